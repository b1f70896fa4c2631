/*
 * Presenter lifecycle: start and stop, plus attaching its PresenterView.
 */
package app.reader.ui;

public interface ViewPresenter<V extends PresenterView> {

   void start();

   void stop();

   void attachView(V view);
}
