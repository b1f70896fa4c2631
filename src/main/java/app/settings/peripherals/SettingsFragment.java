/*
 * Settings container that shows a category list and, for the chosen category, a detail screen. The
 * inflated layout decides whether it runs in two panes. In two panes, details go into a child
 * container beside the list; otherwise they go into the list's own container. The chosen position
 * survives recreation through saved state. The screen title and activity results are passed to the
 * current detail fragment, and stopping saves the session configuration.
 */
package app.settings.peripherals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.allavik.player.android.threex.R;

import app.payment.SessionManager;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.util.StringUtils;

public final class SettingsFragment extends BaseFragment {

	public static final String TAG = SettingsFragment.class.getSimpleName();

	private static final String SAVEKEY_LISTPOSITION = "SAVEKEY_LISTPOSITION";

	/**
	 * Index of the category shown in detail, -1 when none; showDetail sets it and saved state
	 * restores it.
	 */
	public int listPosition;
	public boolean dualPane;

	public Fragment detailFragment;

	public SettingsListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			listener = (SettingsListener) context;

		} catch (ClassCastException e) {
			throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ", SettingsListener.class));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log(TAG, "onCreateView", Logger.LogLevel.DEBUG);

		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		// Only the two-pane layout has the secondary container, so finding it sets dualPane.
		dualPane = (view.findViewById(R.id.rpx5_fragment_settings_secondary_container) != null);

		listPosition = (savedInstanceState == null) ? -1 : savedInstanceState.getInt(SAVEKEY_LISTPOSITION);

		// Runs only on first creation: after recreation the fragment manager restores the list
		// fragment itself, and adding it again would stack a second copy. The initial position
		// passed is therefore always -1 here.
		if (savedInstanceState == null) {
			Fragment fragment = new SettingsCategoryFragment();
			Bundle args = new Bundle();
			args.putInt("ARGKEY_INITIAL_POSITION", listPosition);
			fragment.setArguments(args);

			showChildFragment(R.id.rpx5_fragment_settings_primary_container, fragment, false);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SAVEKEY_LISTPOSITION, listPosition);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The configuration is saved only for a logged-in session that is not in guest mode.
		if (getReaderSettings().isLoggedIn()) {
			SessionManager settings = getReaderSettings();
			if (!settings.guestMode) { settings.saveConfiguration(); }
		}
	}

	@Override
	public String getScreenTitle(Context context) {
		if (dualPane) {
			FragmentManager manager = getActivity().getSupportFragmentManager();
			// In two panes, the title comes from the detail pane only while the activity back
			// stack has entries; otherwise the generic settings title is used.
			if (manager.getBackStackEntryCount() > 0) {
				Fragment fragment = manager.findFragmentById(R.id.rpx5_fragment_settings_secondary_container);
				if (fragment instanceof BaseFragment) { return ((BaseFragment) fragment).getScreenTitle(getActivity()); }
			}
			return context.getResources().getString(R.string.settings_title);
		}

		BaseFragment fragment = getCurrentFragment();
		if (fragment == null) { return context.getResources().getString(R.string.settings_title); }

		return fragment.getScreenTitle(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// The detail container is looked up first in the activity's manager and then in this
		// fragment's child manager. The result goes to the first fragment found, or to none.
		Fragment fragment = fragmentManager.findFragmentById((dualPane) ? R.id.rpx5_fragment_settings_secondary_container
				: R.id.rpx5_fragment_settings_primary_container);

		if (fragment == null) {
			fragment = getChildFragmentManager().findFragmentById((dualPane) ? R.id.rpx5_fragment_settings_secondary_container
					: R.id.rpx5_fragment_settings_primary_container);
		}

		if (fragment != null) { fragment.onActivityResult(requestCode, resultCode, data); }
	}

	/**
	 * Returns the detail-holding fragment for the current mode. It returns null if that fragment
	 * is missing or is not a BaseFragment, or if, in single-pane mode, the fragment has no
	 * activity.
	 */
	public BaseFragment getCurrentFragment() {
		Fragment fragment = null;
		if (dualPane) {
			fragment = getChildFragmentManager().findFragmentById(R.id.rpx5_fragment_settings_secondary_container);
		} else if (getActivity() != null) {
			fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.rpx5_fragment_settings_primary_container);
		}

		return (fragment instanceof BaseFragment) ? (BaseFragment) fragment : null;
	}

	public final void showInPane(Fragment fragment) {
		showFragment((dualPane) ? R.id.rpx5_fragment_settings_secondary_container : R.id.rpx5_fragment_settings_primary_container,
				fragment,
				true);
	}

	/**
	 * Maps a list position to a new detail fragment and shows it. A negative position, a missing
	 * category list or an unmapped type gives no fragment, leaves state unchanged and returns
	 * null. The position must be below the adapter's item count.
	 */
	public BaseFragment showDetail(int position) {
		BaseFragment fragment = null;
		Fragment detail = getChildFragmentManager().findFragmentById(R.id.rpx5_fragment_settings_primary_container);

		SettingsCategoryFragment categoryFragment = null;
		if (detail instanceof SettingsCategoryFragment) { categoryFragment = (SettingsCategoryFragment) detail; }
		SettingsCategoryAdapter adapter = (categoryFragment == null) ? null : categoryFragment.adapter;
		SettingsCategoryFragment.CategoryItem item = (adapter == null || position < 0) ? null : adapter.items.get(position);

		if (item != null) {
			// cases follow the declaration order of the category types
			switch (item.type.ordinal()) {
				case 0:
					fragment = new TransactionsSettingsFragment();
					break;

				case 1:
					fragment = new ReceiptSettingsFragment();
					break;

				case 2:
					fragment = new ReceiptPrintersFragment();
					break;

				case 3:
					fragment = new SecuritySettingsFragment();
					break;

				case 4:
					fragment = new ManageReadersFragment();
					break;

				case 5:
					// Example: with a payment in progress, the message is null so its label is not
					// revealed, and the help center and terms buttons stay off. With no payment in
					// progress, all three are shown. Troubleshooting is never enabled from here.
					String message = listener.isPaymentInProgress() ? null : getString(R.string.settings_help_label_message);
					boolean helpCenterEnabled = !listener.isPaymentInProgress();
					boolean termsEnabled = !listener.isPaymentInProgress();
					boolean showTroubleshoot = false;
					fragment = new HelpDialogFragment();
					Bundle args = new Bundle();
					args.putString("ARGKEY_MESSAGE", message);
					args.putBoolean("ARGKEY_ENABLEHELPCENTER", helpCenterEnabled);
					args.putBoolean("ARGKEY_ENABLETERMSANDCONDITIONS", termsEnabled);
					args.putBoolean("ARGKEY_ENABLETROUBLESHOOT", showTroubleshoot);
					fragment.setArguments(args);
					break;
			}
		}

		if (fragment != null) {
			listPosition = position;
			detailFragment = fragment;
			if (dualPane) {
				// In two panes, the activity back stack is popped first unless a payment is in
				// progress, and the detail goes into the secondary pane as a child fragment. In
				// one pane it goes through showFragment into the primary container, which the list
				// also uses.
				if (!listener.isPaymentInProgress()) { getActivity().getSupportFragmentManager().popBackStackImmediate(); }
				showChildFragment(R.id.rpx5_fragment_settings_secondary_container, fragment, false);
			} else { showFragment(R.id.rpx5_fragment_settings_primary_container, fragment, true); }
		}

		return fragment;
	}

	public interface SettingsListener extends BaseFragment.ScreenHost {

	}
}
