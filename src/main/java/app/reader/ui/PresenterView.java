/*
 * Lets a view receive its presenter, where T is a ViewPresenter type.
 */
package app.reader.ui;

public interface PresenterView<T extends ViewPresenter> {

   void attachPresenter(T presenter);
}
