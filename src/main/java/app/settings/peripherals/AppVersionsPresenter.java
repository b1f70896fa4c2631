/*
 * Presenter contract for the versions screen, adding nothing to ViewPresenter over
 * AppVersionsView.
 */
package app.settings.peripherals;

import app.reader.ui.ViewPresenter;

public interface AppVersionsPresenter extends ViewPresenter<AppVersionsView> { }
