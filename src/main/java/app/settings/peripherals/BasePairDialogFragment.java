/*
 * Base dialog for discovering and pairing card readers. It acts as the view of a discovery
 * presenter and passes scan, stop and release requests on to the host activity. The presenter must
 * be attached before the dialog resumes, because onResume starts it and onPause stops it.
 * Subclasses build their screen with createPairingView, which binds the shared devices list to the
 * adapter. Presenter results arrive in showDiscoveredReaders, and a tapped row goes back to the
 * presenter by its position.
 */
package app.settings.peripherals;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.roam.model.DeviceInfo;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.UnpairedReaderAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePairDialogFragment extends BaseDialogFragment
		implements
		DiscoveryView,
		View.OnClickListener,
		AdapterView.OnItemClickListener {
	public PairDialogListener listener;
	public DiscoveryPresenter presenter;

	/**
	 * The list is final, so the instance handed to the adapter is never replaced;
	 * showDiscoveredReaders refills it in place.
	 */
	public final List<DeviceInfo> devices = new ArrayList<>();
	public UnpairedReaderAdapter deviceAdapter;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement PairDialogListener fails here with a
			// ClassCastException naming the host's class.
			listener = (PairDialogListener) context;

		} catch (final ClassCastException e) {
			throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + PairDialogListener.class.getSimpleName());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		presenter.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		presenter.start();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		presenter.onHidden();
	}

	@Override
	public void attachPresenter(DiscoveryPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onClick(View view) {
		// Only the left action-bar button is given this listener in createPairingView, and its
		// click becomes the presenter's onDestroyView.
		if (view.getId() == R.id.actionbar_button_left) {
			presenter.onDestroyView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position follows the order of the last list passed to showDiscoveredReaders, because
		// that list backs the adapter's rows.
		presenter.pairReader(position);
	}

	public View createPairingView(int layout, int titleId, int listId, int emptyViewId) {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(layout, null, false);

		if (view != null) {
			// Touches outside the dialog are ignored, so the left button and back press are the
			// ways out; back press reaches onCancel and then the presenter's onHidden.
			getDialog().setCanceledOnTouchOutside(false);

			View button = view.findViewById(R.id.actionbar_button_left);
			button.setOnClickListener(ThrottledClickListener.wrap(this));
			button.setVisibility(View.VISIBLE);

			// INVISIBLE, unlike GONE, keeps the button's space, so the header layout keeps its
			// shape with one button hidden.
			view.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);

			BaseDialogFragment.setActionBarHeader(view, getString(titleId), null);
		}

		final ListView listView = (ListView) view.findViewById(listId);
		View emptyView = view.findViewById(emptyViewId);
		deviceAdapter = new UnpairedReaderAdapter(getActivity(), devices);
		listView.setAdapter(deviceAdapter);
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void showDiscoveredReaders(List<DeviceInfo> readers) {
		// The contents are replaced, not the list. The elements are copied, so later changes to
		// the caller's list do not show here, and then the adapter is told to redraw.
		devices.clear();
		devices.addAll(readers);
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	public void showScanning() {
		listener.onStartScan();
	}

	@Override
	public void showReleasing() {
		listener.onReleaseRequested();
		// The host is told first, and only then does the dialog close.
		dismiss();
	}

	public void setStepLabel(View view, int labelId, int stringId, int imageResId) {
		// Set up the label of the step with the proper image icon
		String text = getString(stringId);
		// The string must contain a '%', and the icon span covers the first one. Without it, index
		// is -1 and setSpan rejects the range -1 to 0.
		int index = text.indexOf('%');

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(text);
		ImageSpan span = new ImageSpan(getActivity(), imageResId, ImageSpan.ALIGN_BOTTOM);
		builder.setSpan(span, index, index + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		TextView textView = (TextView) view.findViewById(labelId);
		textView.setText(builder);
	}

	@Override
	public void dismissView() {
		dismiss();
	}

	@Override
	public void showStopped() {
		listener.onStopRequested();
	}

	public interface PairDialogListener extends BaseFragment.ScreenHost {
		void onStopRequested();

		void onStartScan();

		void onReleaseRequested();
	}
}
