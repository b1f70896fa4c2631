/*
 * Displays two version strings in a settings screen as the passive view of a presenter. The
 * presenter arrives through attachPresenter, is started in onResume and stopped in onPause, and in
 * between it pushes text through showAppVersion and showSdkVersion into the two labels found in
 * onCreateView. The toolbar home item is turned into a back press.
 */
package app.settings.peripherals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ComponentActivity;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;

/**
 * Shows the app and SDK versions. attachPresenter must be called before onResume and onPause, since
 * both call the presenter without a null check.
 */
public final class AppVersionsFragment extends BaseFragment implements AppVersionsView {

    @Override
    public String getScreenTitle (final Context context) {
        return context.getString(R.string.settings_appversions_title);
    }

    /**
     * Options-menu callbacks, including onOptionsItemSelected for the home item, reach this
     * fragment only after setHasOptionsMenu(true).
     */
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView
    (final LayoutInflater inflater, final ViewGroup container,
     final Bundle savedInstanceState) {
        // Starts as null, so a detached fragment returns no view; the labels are then left
        // unassigned, and the show methods need them assigned.
        View view = null;
        final Activity activity = getActivity();
        if (null != activity) {
            view = activity.getLayoutInflater().inflate(
                    R.layout.fragment_settings_applicationversions, container, false);
            if (null != view) {
                appVersionLabel = view.findViewById(R.id.settings_appversions_label_appvalue);
                sdkVersionLabel = view.findViewById(R.id.settings_appversions_label_sdkvalue);
            }
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The home (up) arrow acts like the system back key and is reported as handled; other
        // items, or a home press with no activity, go to the superclass.
        if (itemId == android.R.id.home) {
            final ComponentActivity activity = getActivity();
            if (null != activity) {
                activity.onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void attachPresenter(final AppVersionsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public void onPause() {
        super.onPause();
        presenter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.start();
    }

    @Override public void showAppVersion(final String data) {
        appVersionLabel.setText(data);
    }

    @Override public void showSdkVersion(final String data) {
        sdkVersionLabel.setText(data);
    }

    public AppVersionsPresenter presenter;
    public TextView appVersionLabel, sdkVersionLabel;

}
