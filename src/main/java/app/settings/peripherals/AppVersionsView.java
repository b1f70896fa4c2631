/*
 * Lets the presenter push the app and SDK version strings into the screen.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterView;

public interface AppVersionsView extends PresenterView<AppVersionsPresenter> {
    void showSdkVersion(String sdkVersion);
    void showAppVersion(String appVersion);
}
