/*
 * attachView stores the view and registers itself as that view's presenter. start shows model.name
 * as the app version, using an empty string when it is null, and model.value as the SDK version.
 * stop does nothing.
 */
package app.settings.peripherals;

public final class TextDialogPresenter implements AppVersionsPresenter {
  public StringPair model;
  public AppVersionsView view;
  public TextDialogPresenter(StringPair model) {
    this.model = model;
  }

  @Override public void attachView(AppVersionsView view) {
    this.view = view;
    this.view.attachPresenter(this);
  }

  @Override public void start() {
    view.showAppVersion((model.name == null ? "" : model.name ));
    view.showSdkVersion(model.value);
  }

  @Override public void stop() {
    // no-op
  }
}
