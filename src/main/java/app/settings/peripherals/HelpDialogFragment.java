/*
 * Help screen whose content is set entirely by its arguments bundle, as filled by
 * SettingsFragment.showDetail. Each optional part is shown and wired only when its argument asks
 * for it. Every button click is routed by view id to the host activity, which must implement
 * HelpListener, and the toolbar home item acts as a back press.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.util.StringUtils;

public final class HelpDialogFragment extends BaseFragment implements View.OnClickListener {
	public HelpListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host without HelpListener fails here, with a message built from the context and
			// the interface.
			listener = (HelpListener) context;

		} catch (final ClassCastException e) {
			throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ", HelpListener.class));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate
		final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		// The inflater passed in is not used; the view comes from the activity's inflater with no
		// parent.
		final View view = layoutInflater.inflate(R.layout.fragment_settings_help, null, false);

		if (view != null) {
			Bundle args = getArguments();

			// Without arguments nothing is wired, not even the versions button.
			if (args != null) {
				String message = args.getString("ARGKEY_MESSAGE");
				// TextUtils.isEmpty is true for a missing key and for an empty string, so the
				// label is revealed only for actual text.
				if (!TextUtils.isEmpty(message)) {
					TextView label = (TextView) view.findViewById(R.id.settings_help_label_message);
					label.setText(message);
					label.setVisibility(View.VISIBLE);
				}

				// getBoolean returns false for a missing key, so each button keeps its layout
				// state unless its flag is set.
				if (args.getBoolean("ARGKEY_ENABLEHELPCENTER")) {
					View button = view.findViewById(R.id.settings_help_button_helpcenter);
					button.setOnClickListener(ThrottledClickListener.wrap(this));
					button.setVisibility(View.VISIBLE);
				}

				if (args.getBoolean("ARGKEY_ENABLETERMSANDCONDITIONS")) {
					View button = view.findViewById(R.id.settings_help_button_termsandconditions);
					button.setOnClickListener(ThrottledClickListener.wrap(this));
					button.setVisibility(View.VISIBLE);
				}

				if (args.getBoolean("ARGKEY_ENABLETROUBLESHOOT")) {
					View button = view.findViewById(R.id.settings_help_button_troubleshoot);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(ThrottledClickListener.wrap(this));
				}

				// Whenever arguments exist the versions button gets a listener, whatever the flags
				// say.
				view.findViewById(R.id.settings_help_button_versions).setOnClickListener(ThrottledClickListener.wrap(this));
			}
		}

		return view;
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();

		if (id == R.id.settings_help_button_helpcenter) {
			listener.onHelpCenterClicked();

		} else if (id == R.id.settings_help_button_termsandconditions) {
			listener.onTermsClicked();

		} else if (id == R.id.settings_help_button_troubleshoot) {
			listener.onTroubleshootClicked();

		} else if (id == R.id.settings_help_button_versions) {
			listener.onVersionsClicked();
		}
	}

	@Override
	public String getScreenTitle(Context context) {
		return context.getString(R.string.settings_help_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here, as a back press; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public interface HelpListener extends BaseFragment.ScreenHost {
		void onHelpCenterClicked();

		void onTermsClicked();

		void onVersionsClicked();

		void onTroubleshootClicked();
	}
}
