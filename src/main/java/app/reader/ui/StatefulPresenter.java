/*
 * A presenter that exposes its state S and is told when that state changes for a view.
 */
package app.reader.ui;

public interface StatefulPresenter<V extends PresenterView, S extends PresenterState> extends ViewPresenter<V> {

   S getState();

   void onStateChanged(V view, S state);
}
