/*
 * Security settings screen with one change-password button. onAttach requires the context to
 * implement BaseFragment.ScreenHost. A click on the button shows the host's offline notice when
 * the reader settings report an offline login, and otherwise opens a new ChangePasswordDialog
 * through the activity's support fragment manager under a fixed tag.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

public final class SecuritySettingsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public void onAttach (final Context context) {
        super.onAttach(context);
        try { host = (BaseFragment.ScreenHost)context; }
        catch (final ClassCastException exception) {
            throw new ClassCastException(context.getClass().getSimpleName() + " must implement "
                    + BaseFragment.ScreenHost.class.getSimpleName());
        }
    }

    @Override
    public String getScreenTitle (final Context context) {
        return context.getString(R.string.settings_security_title);
    }

    @Override
    public View onCreateView (
           final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent; the layout must contain the change-password button, whose
        // click goes through ThrottledClickListener.
        final View layoutView = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_settings_security, null, false);
        if (null != layoutView) {
            final View view = layoutView.findViewById(R.id.rpx5_settings_button_changepassword);
            view.setOnClickListener(ThrottledClickListener.wrap(this));
        }
        return layoutView;
    }

    @Override
    public void onClick (final View view) {
        final int id = view.getId();
        if (id == R.id.rpx5_settings_button_changepassword) {
            if (getReaderSettings().offlineLogin) {
                host.showOfflineNotice();
            } else {
                // A new dialog is created on every accepted click; the tag names it within the
                // fragment manager.
                final FragmentActivity activity = getActivity();
                final FragmentManager manager = activity.getSupportFragmentManager();
                final ChangePasswordDialog dialogFragment = new ChangePasswordDialog();
                dialogFragment.show(manager, FRAGMENT_TAG);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Tag under which the dialog is added to the fragment manager.
     */
    private static final String FRAGMENT_TAG = "change_password";

    public BaseFragment.ScreenHost host;

}
