/*
 * Captures a customer signature, sends it to the server, and then tells the host that the
 * signature step is complete. Its SignatureState is Java-serialized into a byte array under the
 * class name, once into the arguments by newInstance and again on each save, and restoreState
 * reads it back in onCreate. For EMV contact payments not yet marked card-removed, it also waits
 * for the card to be removed and animates the header until a device event marks the removal.
 * Handlers and listeners are registered in onResume and removed in onPause, and the upload
 * response unregisters its handlers and reports completion through SignatureListener.
 */
package app.payment.tender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.SignatureView;

import app.common.text.StringUtils;
import app.common.util.CommonUtils;
import app.history.dialog.base.AlertDialogRequest;
import app.money.imaging.Logger;
import app.payment.DeviceConfig;
import app.payment.TransactionManager2;
import payment.callback.DialogCallback;
import payment.callback.StatusListener;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.EntryMode;
import app.roam.types.ReceiptOption;
import app.roam.types.ServerRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public final class SignatureFragment extends BaseFragment
		implements View.OnClickListener, SignatureView.Listener
{
	public static final String TAG = SignatureFragment.class.getSimpleName();

	public UploadCallback uploadCallback;
	public EmvStateListener emvStateListener;
	public CardRemovalCallback cardRemovalCallback;

	/**
	 * Set from getAppConfig in onCreate; drives the card-removal wait and its event registration.
	 */
	public DeviceConfig deviceManager;

	public SignatureListener listener3;

	/**
	 * Never null after onCreate, because restoreState falls back to an empty SignatureState.
	 */
	public SignatureState state;

	public ViewFlipper headerFlipper;
	public View hintView;
	public SignatureView signatureView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);

		setHasOptionsMenu(true);

		this.deviceManager = getAppConfig();

		// Saved state wins over arguments, so flags such as cardRemoved that were set before a
		// recreation survive it.
		restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_payment_signature, container, false);
		if (view != null)
		{
			headerFlipper = view.findViewById(R.id.paymentsignature_header_animator);
			signatureView = view.findViewById(R.id.paymentsignature_signature);
			hintView = view.findViewById(R.id.paymentsignature_hint_signhere);

			view.findViewById(R.id.paymentsignature_button_clear).setOnClickListener(ThrottledClickListener.wrap(this));
			view.findViewById(R.id.paymentsignature_button_done).setOnClickListener(ThrottledClickListener.wrap(this));

			// The offline label is shown only when this payment is not in offline mode while the
			// configuration allows offline payments.
			if (!this.state.offlineMode && getPaymentConfig().getConfigInfo().offlineAllowed)
			{
				TextView statusText = view.findViewById(R.id.paymentsignature_label_status);
				if (statusText != null)
				{
					statusText.setText(R.string.paymentsignature_label_offline);
				}
			}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		TextView amountLabel = getView().findViewById(R.id.paymentsignature_label_headeramount);

		CommonUtils.tintCompoundDrawables(amountLabel, R.color.text_default);

		amountLabel.setText(this.state.amountText);

		this.uploadCallback = new UploadCallback();

		// The removal listener and callback exist only for EMV contact payments whose card is
		// still inserted, and onResume and onPause test the same condition before using them. If
		// the device is not ready yet, the wait can be started later by EmvStateListener.onSetup.
		if (this.state.entryMode == EntryMode.EMVContact && !this.state.cardRemoved)
		{
			this.emvStateListener = new EmvStateListener();
			this.cardRemovalCallback = new CardRemovalCallback();

			if (this.deviceManager.isReady())
			{
				this.deviceManager.startCardRemovalWait();
			}
		}

	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		Logger.log(TAG, "onAttach", Logger.LogLevel.DEBUG);

		try
		{
			this.listener3 = (SignatureListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(StringUtils.joinWithClass(context, new StringBuilder(), " must implement ", SignatureListener.class));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (this.state.entryMode == EntryMode.EMVContact)
		{
			if (this.state.cardRemoved)
			{
				// Card already removed: the flipper stays on its first child instead of animating.
				headerFlipper.setDisplayedChild(0);
			}
			else
			{
				headerFlipper.startFlipping();
				deviceManager.registerEventHandler(ServerRequest.WaitForCardRemoval, cardRemovalCallback);
				deviceManager.addListener(this.emvStateListener);
			}
		}

		this.signatureView.listener = this;

		// A path that was already drawn, for example before a pause, keeps the sign-here hint
		// hidden.
		if (!this.signatureView.path.isEmpty())
		{
			this.hintView.setVisibility(View.INVISIBLE);
		}

		// Both request types report to the same uploadCallback, so either submit branch in onClick
		// ends in UploadCallback.onResponse.
		getMerchantInfo().registerEventHandler(ServerRequest.UploadSignatureImage, uploadCallback);
		getMerchantInfo().registerEventHandler(ServerRequest.StorePostAuthInfo, uploadCallback);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Mirrors onResume; once onCardRemoved has run, the handler and listener are already gone
		// and this check skips them.
		if (this.state.entryMode == EntryMode.EMVContact && !this.state.cardRemoved)
		{

			headerFlipper.stopFlipping();
			deviceManager.unregisterEventHandler(ServerRequest.WaitForCardRemoval);
			deviceManager.removeListener(emvStateListener);
		}

		this.signatureView.listener = null;

		getMerchantInfo().unregisterEventHandler(ServerRequest.UploadSignatureImage);
		getMerchantInfo().unregisterEventHandler(ServerRequest.StorePostAuthInfo);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		String key = SignatureFragment.class.getName();
		SignatureState state = this.state;
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(64);
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(state);
			objectStream.close();
			// Stored under the class name, the same key that newInstance and restoreState use; a
			// serialization failure becomes a RuntimeException.
			outState.putByteArray(key, byteStream.toByteArray());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean shouldHideToolbar()
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public String getScreenTitle(Context context)
	{
		return context.getString(R.string.paymentsignature_title_signature);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.paymentsignature_button_done)
		{
			// An empty, hidden or missing signature view only shows an alert that a touch outside
			// cannot dismiss, and nothing is sent.
			if (isSignatureEmpty())
			{
				AlertDialogRequest request = new AlertDialogRequest(getString(R.string.paymentsignature_alert_signaturemissing_title), getString(R.string.paymentsignature_alert_signaturemissing_message), "missing_signature");
				request.positiveText = getString(R.string.common_button_ok);
				request.useTransaction = false;
				request.cancelableTouch = false;
				request.show(getActivity().getSupportFragmentManager());
			}
			else
			{
				this.listener3.showProgress(getString(R.string.paymentinput_progress_processing));
				this.state.submitting = true;

				// There are two submit paths. With a verified PIN, the image goes out in a
				// post-auth info task together with the reader connection's last receipt text.
				// Otherwise it is dispatched as an upload for the stored transaction id, using the
				// service manager's offline login.
				if (this.listener3.getReaderConnection().pinVerified)
				{
					TransactionManager2 manager = getMerchantInfo();
					String transactionId = this.listener3.getReaderConnection().getLastReceiptText();
					String signatureImage = encodeSignatureImage();
					Logger.log("c", "storePostAuthInfoSignature", Logger.LogLevel.DEBUG);
					HashMap<String, String> params = new HashMap<>();
					params.put("DFD0", transactionId);
					params.put("DF51", signatureImage);
					manager.createAuthInfoTask(params).execute();
				}
				else
				{
					TransactionManager2 manager = getMerchantInfo();
					String transactionId = this.state.transactionId;
					String signatureImage = encodeSignatureImage();
					Logger.log("c", "UploadSignatureImage", Logger.LogLevel.VERBOSE);
					manager.dispatchRequest(transactionId, signatureImage, ServerRequest.UploadSignatureImage, manager.core.serviceManager.offlineLogin);
				}
			}
		}
		else if (v.getId() == R.id.paymentsignature_button_clear)
		{
			clearSignature();
		}
	}

	/**
	 * Empties the path, its points and stroke starts, redraws the view and sets firstMove back to
	 * true; the hint returns because the view is empty again.
	 */
	public final void clearSignature()
	{
		SignatureView view = this.signatureView;
		view.path.reset();
		view.path.points.clear();
		view.path.strokeStarts.clear();
		view.invalidate();
		view.firstMove = true;

		this.hintView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the fragment with its SignatureState serialized into the arguments; cardRemoved and
	 * submitting start false.
	 */
	public static SignatureFragment newInstance(String transactionId
			, EntryMode entryMode
			, String amount
			, boolean offlineAllowed
			, boolean offlineMode)
	{
		SignatureFragment fragment = new SignatureFragment();

		Bundle args = new Bundle();

		String key = SignatureFragment.class.getName();
		SignatureState state = new SignatureState(transactionId, entryMode, amount, offlineAllowed, offlineMode);
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(64);
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(state);
			objectStream.close();
			args.putByteArray(key, byteStream.toByteArray());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * A missing or non-visible view counts as empty, so onClick never submits from a hidden
	 * signature pad.
	 */
	public final boolean isSignatureEmpty()
	{
		return this.signatureView == null
				|| this.signatureView.getVisibility() != View.VISIBLE
				|| (this.signatureView.path.isEmpty());
	}

	/**
	 * Returns the signature as a single-line Base64 PNG scaled to width 500, or an empty string
	 * when isSignatureEmpty is true.
	 */
	public final String encodeSignatureImage()
	{
		String signatureImageBase64;

		if (this.isSignatureEmpty())
		{
			signatureImageBase64 = "";
		}
		else
		{
			Bitmap orgImage = this.signatureView.getBitmap();

			int orgWidth = orgImage.getWidth();
			int orgHeight = orgImage.getHeight();

			// Scale the image to a width of 500, keeping its aspect ratio
			// Horizontal scale that reduces the width to 500
			BigDecimal scaleX = BigDecimal.valueOf(500).divide(BigDecimal.valueOf(orgWidth), 5, RoundingMode.HALF_DOWN);
			// Vertical scale that reduces the height by the same proportion
			BigDecimal scaleY = BigDecimal.valueOf(orgHeight * 500 / orgWidth).divide(BigDecimal.valueOf(orgHeight), 5, RoundingMode.HALF_DOWN);

			// Both scales keep five decimals with HALF_DOWN, and scaleY is built from the integer
			// target height, so it can differ slightly from scaleX. Example: for 1200 by 700,
			// scaleX is 0.41667, and the target height is 350000/1200 = 291, so scaleY is 291/700
			// = 0.41571, giving about 500 by 291. Widths under 500 are enlarged, and a zero width
			// or height throws ArithmeticException.
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(scaleX.floatValue(), scaleY.floatValue());

			Bitmap resizedImage = Bitmap.createBitmap(orgImage
					, 0, 0, orgWidth, orgHeight
					, scaleMatrix, true);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument does not change the output.
			resizedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();

			// NO_WRAP keeps the Base64 text on one line with no line breaks.
			signatureImageBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
		}

		return signatureImageBase64;
	}

	/**
	 * A bundle without the key makes the read fail, which is rethrown as a RuntimeException. A
	 * null bundle leaves state untouched and only fills it with an empty SignatureState if none
	 * exists.
	 */
	public final void restoreState(Bundle state)
	{
		if (state != null)
		{
			String key = SignatureFragment.class.getName();
			Serializable serializable;
			try
			{
				byte[] byteArray = state.getByteArray(key);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArray);
				ObjectInputStream objectStream = new ObjectInputStream(byteStream);
				serializable = (Serializable) objectStream.readObject();
				objectStream.close();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			this.state = (SignatureState) serializable;
		}

		if (this.state == null)
		{
			this.state = new SignatureState();
		}
	}

	/**
	 * Device status listener added only while waiting for removal: a setup event restarts the
	 * wait, and a connected event is taken as the card being removed.
	 */
	public class EmvStateListener implements StatusListener
	{
		@Override
		public void onSetup(boolean success)
		{
			deviceManager.startCardRemovalWait();
		}

		@Override
		public void onDisconnected(boolean gracefully) { }

		@Override
		public void onConnected(boolean ready)
		{
			onCardRemoved(SignatureFragment.this);
		}

		@Override
		public void onBusy(boolean showDialog) { }

		@Override
		public void onDeviceReady(boolean ready) { }

		@Override
		public void onReady(boolean ready) { }

		@Override
		public void onWarning(boolean success, String message) { }

		@Override
		public void onSigned(boolean swiped) { }

		@Override
		public void onTransactionResult(boolean approved
				, String transactionId
				, ReceiptOption printReceipt
				, boolean isSecondTransaction
				, String authCode) { }
	}

	/**
	 * Static so that both the listener and the callback can end the wait. It unregisters both
	 * removal hooks, records cardRemoved in the saved state and parks the header on its first
	 * child. The flipper null check covers calls made when no view exists.
	 */
	public static void onCardRemoved(SignatureFragment self)
	{
		self.deviceManager.unregisterEventHandler(ServerRequest.WaitForCardRemoval);
		self.deviceManager.removeListener(self.emvStateListener);

		self.state.cardRemoved = true;

		if (self.headerFlipper != null)
		{
			self.headerFlipper.stopFlipping();
			self.headerFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * onSignatureComplete receives the state's fields once the upload responds; the progress and
	 * reader calls used above come from the parent listener interface.
	 */
	public interface SignatureListener extends BaseTenderFragment2.TenderFragmentListener
	{
		void onSignatureComplete(String transactionId, EntryMode entryMode, String amount, boolean offlineAllowed);
	}

	/**
	 * Holds everything the screen keeps across recreation; all fields go through default Java
	 * serialization.
	 */
	public static class SignatureState implements Serializable
	{
		public SignatureState()
		{

		}

		public SignatureState(String transactionId
				, EntryMode entryMode
				, String amountText
				, boolean offlineAllowed
				, boolean offlineMode)
		{
			this.transactionId = transactionId;
			this.entryMode = entryMode;
			this.amountText = amountText;
			this.offlineAllowed = offlineAllowed;
			this.offlineMode = offlineMode;
		}

		public String transactionId;
		public EntryMode entryMode;
		public String amountText;
		public boolean offlineAllowed;
		public boolean offlineMode;

		/**
		 * Set by onCardRemoved; once it is true, the removal wait is not registered again.
		 */
		public boolean cardRemoved;
		public boolean submitting;
	}

	public class UploadCallback extends DialogCallback<String, String>
	{
		@Override
		public void onResponse(Map<String, String> resultData)
		{
			getMerchantInfo().unregisterEventHandler(ServerRequest.UploadSignatureImage);
			getMerchantInfo().unregisterEventHandler(ServerRequest.StorePostAuthInfo);

			listener3.hideProgress();

			// The state's transaction id is reported on both submit paths, including the one that
			// sent the receipt text instead.
			listener3.onSignatureComplete(state.transactionId
					, state.entryMode
					, state.amountText
					, state.offlineAllowed);
		}
	}

	/**
	 * Handler for the WaitForCardRemoval request, registered in onResume while the card is still
	 * inserted.
	 */
	public class CardRemovalCallback extends DialogCallback<String, String>
	{
		@Override
		public void onResponse(Map<String, String> resultData)
		{
			SignatureFragment.onCardRemoved(SignatureFragment.this);
		}
	}
}
