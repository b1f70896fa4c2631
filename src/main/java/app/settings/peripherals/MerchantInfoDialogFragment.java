/*
 * Loads the merchant's receipt profile, shows it in editable fields with a logo, checks the user's
 * edits and uploads them. onAttach takes the host as MerchantInfoListener, and onCreateView wires
 * the fields and restores saved flags. onStart fetches the profile unless it is already loaded or
 * an image pick is pending. Between onResume and onPause, ResponseCallback receives the get and
 * update responses. It fills the fields, keeps trimmed original values for change detection and
 * loads the logo from a URL or from Base64 text. The right action-bar button compares each field
 * with its original, validates in a fixed order, and then either resets the session when offline
 * or sends all values to the gateway.
 */
package app.settings.peripherals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.device.CharSequenceValidator;
import app.device.InputConstants;
import app.device.InteractionWatcher;
import app.money.imaging.Logger;
import app.payment2.UserGateway;
import payment.callback.DialogCallback;
import app.reader.ui.BaseFragment;
import app.reader.ui.BaseReaderActivity;
import app.reader.ui.TextLengthWatcher;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.MerchantInfo;
import app.roam.types.DisplayMessage;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public final class MerchantInfoDialogFragment extends BaseDialogFragment implements View.OnClickListener, BaseReaderActivity.BitmapCallback {

    /**
     * Log tag shared by the dialog and its image download task.
     */
    public static final String TAG6 = MerchantInfoDialogFragment.class.getSimpleName();
    /**
     * Set when the logo button opens the picker and cleared when a cropped bitmap arrives. It is
     * saved across recreation, and while true onStart does not fetch the profile.
     */
    public boolean imageImportRequested;
    /**
     * Both filters remove every space after each edit, so typed or pasted spaces never stay in the
     * email or URL fields.
     */
    public final TextWatcher emailSpaceFilter = new CharFilterWatcher() {
        @Override
        public boolean isStrippedChar(char c) {
            return c == ' ';
        }
    };
    public final TextWatcher urlSpaceFilter = new CharFilterWatcher() {
        @Override
        public boolean isStrippedChar(char c) {
            return c == ' ';
        }
    };
    /**
     * Logo currently shown, whether from the server or from a crop. When non-null at save time it
     * is uploaded, even if the user did not change it.
     */
    public Bitmap logoBitmap;
    public EditText emailField;
    public EditText facebookField;
    public EditText instagramField;
    /**
     * Set only by onBitmapLoaded. It makes save treat the form as changed even when no text
     * differs from the originals.
     */
    public boolean logoChanged;
    public MerchantInfo merchantInfo;
    public EditText messageField;
    /**
     * Set by ResponseCallback on any response, including error responses, so onStart does not
     * fetch again.
     */
    public boolean profileLoaded;
    public EditText phoneField;
    public CharSequenceValidator validator;
    public MerchantInfoListener listener;
    public ImageView logoView;
    /**
     * True once a crop has been delivered; it is kept across recreation. onStart then reports the
     * screen change and a back press to the host instead of fetching.
     */
    public boolean imageImported;
    public ResponseCallback merchantInfoCallback;
    public ResponseCallback updateCallback;
    public EditText websiteField;
    public EditText twitterField;
    /**
     * Trimmed server values from the GetMerchantInfo response, used to detect edits. Each one
     * stays empty if the server sent no value or an empty value for it.
     */
    public String originalMessage = "";
    public String originalEmail = "";
    public String originalPhone = "";
    public String originalWebsite = "";
    public String originalTwitter = "";
    public String originalFacebook = "";
    public String originalInstagram = "";

    public MerchantInfoDialogFragment() {
        validator = new CharSequenceValidator();
    }

    /**
     * Turns an error code chosen in onClick into the title, message and tag of a non-cancelable
     * alert. Any code not listed shows nothing. For example, 132 formats the too-long message with
     * 255, the same limit onClick checks.
     */
    public final void showValidationError(int error) {
        String title;
        String message;
        String tag;
        String positiveChoice;
        switch (error) {
            case 131:
                title = getString(R.string.common_alert_invalidemailaddress_title);
                message = getString(R.string.common_alert_invalidemailaddress_message_tooshort);
                positiveChoice = getString(R.string.common_button_ok);
                tag = "email_too_short";
                break;
            case 132:
                title = getString(R.string.common_alert_invalidemailaddress_title);
                message = String.format(getString(R.string.common_alert_invalidemailaddress_message_toolong), new Object[]{255});
                positiveChoice = getString(R.string.common_button_ok);
                tag = "email_too_long";
                break;
            case 133:
                title = getString(R.string.common_alert_invalidemailaddress_title);
                message = getString(R.string.common_alert_invalidemailaddress_message);
                positiveChoice = getString(R.string.common_button_ok);
                tag = "email_invalid";
                break;
            case 134:
                title = getString(R.string.settings_receipt_alert_phonenumbertoolong_title);
                message = getString(R.string.settings_receipt_alert_phonenumbertoolong_message);
                positiveChoice = getString(R.string.common_button_ok);
                tag = "merchant_phone_number_too_long";
                break;
            case 117:
                title = getString(R.string.settings_receipt_alert_messagetoolong_title);
                message = getString(R.string.settings_receipt_alert_messagetoolong_message);
                positiveChoice = getString(R.string.common_button_ok);
                tag = "merchant_info_message_too_long";
                break;
            case 135:
                title = getString(R.string.settings_receipt_alert_facebookurltoolong_title);
                message = getString(R.string.settings_receipt_alert_facebookurltoolong_message);
                positiveChoice = getString(R.string.common_button_ok);
                tag = "merchant_facebookurl_too_long";
                break;
            case 137:
                title = getString(R.string.settings_receipt_alert_instagramurltoolong_title);
                message = getString(R.string.settings_receipt_alert_instagramurltoolong_message);
                positiveChoice = getString(R.string.common_button_ok);
                tag = "merchant_instagramurl_too_long";
                break;
            default:
                return;
        }

        // The tag tells these alerts apart in the activity's fragment manager.
        AlertDialogRequest alertRequest = new AlertDialogRequest(title, message, tag);
        alertRequest.positiveText = positiveChoice;
        alertRequest.useTransaction = false;
        alertRequest.cancelableTouch = false;
        alertRequest.show(getActivity().getSupportFragmentManager());
    }

    /**
     * Copies the seven profile values into their fields. The MerchantInfo field names match the
     * response keys that ResponseCallback reads for the original values.
     */
    public final void populateFields(MerchantInfo merchantInfo) {
        websiteField.setText(merchantInfo.tagDF8B);
        phoneField.setText(merchantInfo.tagDF40);
        emailField.setText(merchantInfo.tagDFD7);
        messageField.setText(merchantInfo.tagDFA5);
        twitterField.setText(merchantInfo.tagDF8E);
        facebookField.setText(merchantInfo.tagDF8D);
        instagramField.setText(merchantInfo.tagDF8F);
    }

    /**
     * Called when the picker delivers a crop. The view may not exist yet, so the bitmap is kept in
     * logoBitmap and onCreateView shows it later.
     */
    @Override
    public void onBitmapLoaded(final Bitmap cropped) {
        logoBitmap = cropped;
        if (logoView != null) {
            logoView.setImageBitmap(cropped);
        }
        // Removes the picker fragment that the logo button added to this dialog's child back
        // stack.
        getChildFragmentManager().popBackStack();
        logoChanged = true;
        imageImportRequested = false;
        imageImported = true;
    }

    /**
     * Reached through the InteractionWatcher reset listener attached to every text field; it sets
     * the host screen's retries counter back to zero.
     */
    public void clearPendingChange() {
        listener.getScreenState().retries = 0;
    }

    @Override
    public void onClick(View view) {
        // The logo button adds the picker fragment supplied by the host, with slide animations.
        // The left button cancels and the right button saves.
        if (R.id.settings_receipt_dialog_button_logo == view.getId()) {
            imageImportRequested = true;
            hideKeyboard();
            addFragment(R.id.rpx5_dialogfragment_settings_receipt_edit, listener.createFragment(this), true, R.anim.push_left_in, R.anim.push_right_out, R.anim.push_right_in, R.anim.push_right_out, true);
        } else if (R.id.actionbar_button_left == view.getId()) {
            hideKeyboard();
            dismiss();
        } else if (R.id.actionbar_button_right == view.getId()) {
            hideKeyboard();
            int changed;

            // The first difference found ends the chain. Email counts only through hasNewEmail, so
            // clearing a stored email alone is not a change. For example, if only the Twitter text
            // differs, changed becomes 1.
            if (logoChanged) {
                changed = 1;
            } else if (!messageField.getText().toString().equals(originalMessage)) {
                changed = 1;
            } else if (!phoneField.getText().toString().equals(originalPhone)) {
                changed = 1;
            } else if (hasNewEmail()) {
                changed = 1;
            } else if (!websiteField.getText().toString().equals(originalWebsite)) {
                changed = 1;
            } else if (!twitterField.getText().toString().equals(originalTwitter)) {
                changed = 1;
            } else if (!facebookField.getText().toString().equals(originalFacebook)) {
                changed = 1;
            } else if (!instagramField.getText().toString().equals(originalInstagram)) {
                changed = 1;
            } else {
                changed = 0;
            }

            // -1 means no error. Checks run in the order message, email, phone, Facebook,
            // Instagram, and only the first failure is shown.
            if (changed != 0) {
                int errorCode = -1;
                // The message is checked only when edited. Its limit of 140 matches the counter
                // set up in onCreateView, so 141 edited characters give 117.
                if (!messageField.getText().toString().equals(originalMessage) && messageField.getText().toString().length() > 140) {
                    errorCode = 117;
                } else if (hasNewEmail()) {
                    String addr = emailField.getText().toString();
                    int length = addr.length();

                    // An empty address passes. One shorter than MIN_EMAIL_LENGTH gives 131, and
                    // one over 255 gives 132: a 256-character address gives 132. Otherwise the
                    // validator decides, and a rejected address gives 133.
                    if (length > 0 && length < InputConstants.MIN_EMAIL_LENGTH) {
                        errorCode = 131;
                    } else if (length > 255) {
                        errorCode = 132;
                    } else if (length >= InputConstants.MIN_EMAIL_LENGTH && !validator.isValid(addr)) {
                        errorCode = 133;
                    }

                }
                // The second group runs only when the message and email checks passed.
                if (errorCode == -1) {
                    String phoneNumber = phoneField.getText().toString();
                    // The phone is checked whether or not it was edited: more than 64 characters
                    // gives 134.
                    if ((phoneNumber == null ? 0 : phoneNumber.length() <= 64 ? 1 : 0) == 0) {
                        errorCode = 134;
                    } else if (!facebookField.getText().toString().equals(originalFacebook) && facebookField.getText().toString().length() > 64) {
                        errorCode = 135;
                    } else if (!instagramField.getText().toString().equals(originalInstagram) && instagramField.getText().toString().length() > 50) {
                        errorCode = 137;
                    }
                }

                if (errorCode == -1) {
                    Logger.log(TAG6, "saveAndUpload", Logger.LogLevel.DEBUG);
                    // With an offline login nothing is sent: the host resets the session, and this
                    // path does not dismiss the dialog.
                    if (getAccount().offlineLogin) {
                        listener.resetSession();
                    } else {
                        // The progress stays up until the UpdateMerchantInfo response reaches
                        // ResponseCallback, which hides it and dismisses the dialog.
                        listener.showProgress(getString(R.string.settings_receipt_dialog_progress_saving));
                        // Stays null when there is no logo, and the gateway is then called with a
                        // null image.
                        String encodedImage = null;
                        if (logoBitmap != null) {
                            ByteArrayOutputStream binaryImageStream = new ByteArrayOutputStream();
                            // JPEG at quality 75, then Base64 with NO_WRAP, gives a single-line
                            // string for the request.
                            logoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, binaryImageStream);
                            byte[] binaryImage = binaryImageStream.toByteArray();
                            encodedImage = Base64.encodeToString(binaryImage, Base64.NO_WRAP);
                        }
                        ((UserGateway) getAccount().gateway).updateMerchantInfo(getAccount().newUpdateMerchantHandler(), encodedImage, messageField.getText().toString(), emailField.getText().toString(), phoneField.getText().toString(), websiteField.getText().toString(), twitterField.getText().toString(), facebookField.getText().toString(), instagramField.getText().toString());
                    }
                } else {
                    showValidationError(errorCode);
                }
            } else {
                // With no change at all the dialog closes without a request.
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through the activity's inflater, ignoring the inflater and
        // container passed in, and it is not attached to a parent.
        View parent = getActivity().getLayoutInflater().inflate(R.layout.dialogfragment_settings_receipt_edit, null, false);
        if (parent != null) {
            logoView = parent.findViewById(R.id.settings_receipt_dialog_button_logo);
            logoView.setOnClickListener(ThrottledClickListener.wrap(this));
            // The host must be a BaseReaderActivity. This check runs after the logo listener is
            // set, so a wrong host fails here during view creation.
            if (!(getActivity() instanceof BaseReaderActivity)) {
                throw new ClassCastException(new StringBuilder("Calling activity must be of type ").append(BaseReaderActivity.class.getSimpleName()).toString());
            }
            // These callbacks are only registered between onResume and onPause. Server responses
            // therefore reach the dialog only while it is in the foreground.
            merchantInfoCallback = new ResponseCallback();
            updateCallback = new ResponseCallback();

            // One watcher instance is shared by all seven text fields.
            InteractionWatcher interactionWatcher = new InteractionWatcher(new InteractionWatcher.ResetListener() {
                @Override
                public final void reset() {
                    clearPendingChange();
                }
            });
            messageField = parent.findViewById(R.id.settings_receipt_dialog_edit_personalmessage);
            TextView personalMessageCountView = parent.findViewById(R.id.settings_receipt_dialog_edit_personalmessagecount);
            // Binds the message field to its counter view with the same 140 limit used in save
            // validation.
            new TextLengthWatcher(messageField, personalMessageCountView, 140);
            messageField.addTextChangedListener(interactionWatcher);

            emailField = parent.findViewById(R.id.email_address);
            emailField.addTextChangedListener(interactionWatcher);
            emailField.addTextChangedListener(emailSpaceFilter);

            phoneField = parent.findViewById(R.id.phone);
            phoneField.addTextChangedListener(interactionWatcher);

            websiteField = parent.findViewById(R.id.website_url);
            websiteField.addTextChangedListener(interactionWatcher);
            websiteField.addTextChangedListener(urlSpaceFilter);

            twitterField = parent.findViewById(R.id.twitter_url);
            twitterField.addTextChangedListener(interactionWatcher);
            twitterField.addTextChangedListener(urlSpaceFilter);

            facebookField = parent.findViewById(R.id.facebook_url);
            facebookField.addTextChangedListener(interactionWatcher);
            facebookField.addTextChangedListener(urlSpaceFilter);

            instagramField = parent.findViewById(R.id.instagram_url);
            instagramField.addTextChangedListener(interactionWatcher);
            instagramField.addTextChangedListener(urlSpaceFilter);

            if (logoBitmap != null) {
                logoView.setImageBitmap(logoBitmap);
            }
            // Only the profile and the two import flags come back from the bundle.
            if (savedInstanceState != null) {
                imageImportRequested = savedInstanceState.getBoolean("SAVEKEY_IMAGE_IMPORT_REQUESTED", false);
                merchantInfo = (MerchantInfo) savedInstanceState.getSerializable("SAVEKEY_MERCHANT_INFO");
                imageImported = savedInstanceState.getBoolean("SAVEKEY_IMAGE_IMPORTED");
            }
            // If a pick was pending when the dialog was recreated, the host is told again through
            // onScreenChanged.
            if (imageImportRequested) {
                listener.onScreenChanged(this);
            }
            if (merchantInfo != null) {
                populateFields(merchantInfo);
            }
            // A touch outside does not dismiss, so unsaved edits are lost only through the left
            // button.
            getDialog().setCanceledOnTouchOutside(false);
            View actionBarLeft = parent.findViewById(R.id.actionbar_button_left);
            actionBarLeft.setOnClickListener(ThrottledClickListener.wrap(this));
            actionBarLeft.setVisibility(View.VISIBLE);
            View actionBarRight = parent.findViewById(R.id.actionbar_button_right);
            actionBarRight.setOnClickListener(ThrottledClickListener.wrap(this));
            actionBarRight.setVisibility(View.VISIBLE);
            setActionBarHeader(parent, getString(R.string.settings_receipt_dialog_edit_title), null);
            getDialog().getWindow().setSoftInputMode(2);
        }
        return parent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Three cases: after a crop the host is told and a back press is sent, and no fetch
        // happens. With no profile and no pending pick, a progress is shown and the profile is
        // fetched. Otherwise nothing happens.
        Logger.log(TAG6, new StringBuilder("MerchantProfile.onStart() profileLoaded:").append(profileLoaded).append(" imageImportRequested:").append(imageImportRequested).toString(), Logger.LogLevel.DEBUG);
        if (imageImported) {
            listener.onScreenChanged(this);
            listener.onBackPressed();
        } else if (!profileLoaded && !imageImportRequested) {
            listener.showProgress(getString(R.string.settings_receipt_dialog_progress_loading));
            getAccount().fetchMerchantInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getAccount().registerEventHandler(ServerRequest.GetMerchantInfo, merchantInfoCallback);
        getAccount().registerEventHandler(ServerRequest.UpdateMerchantInfo, updateCallback);
    }

    /**
     * Pops the picker fragment from this dialog's child back stack.
     */
    public void onBackPressed2() {
        getChildFragmentManager().popBackStack();
    }

    public final boolean hasNewEmail() {
        if (emailField.getText().toString().trim().length() > 0) {
            if (!emailField.getText().toString().equals(originalEmail)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement MerchantInfoListener; the rethrown exception names the host
            // and the interface it lacks.
            listener = (MerchantInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(new StringBuilder().append(context).append(" must implement ").append(MerchantInfoListener.class.getSimpleName()).toString());
        }
    }

    /**
     * The pairs registered in onResume are removed here. A response arriving while paused goes to
     * no callback from this dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        getAccount().unregisterEventHandler(ServerRequest.GetMerchantInfo);
        getAccount().unregisterEventHandler(ServerRequest.UpdateMerchantInfo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these three values go into the bundle.
        outState.putSerializable("SAVEKEY_MERCHANT_INFO", merchantInfo);
        outState.putBoolean("SAVEKEY_IMAGE_IMPORT_REQUESTED", imageImportRequested);
        outState.putBoolean("SAVEKEY_IMAGE_IMPORTED", imageImported);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the dialog leaves the screen.
        hideKeyboard();
    }

    /**
     * Host callbacks for progress, errors, responses and session reset.
     */
    public interface MerchantInfoListener extends BaseDialogFragment.DialogHost, BaseFragment.FragmentCallbacks {
        @Override
        void hideProgress();

        @Override
        void showProgress(String message);

        @Override
        void handleResponse(Map<String, String> response);

        void onUserInteraction();

        void onRequestError(DisplayMessage displayMessage, String errorCode);

        @Override
        void resetSession();
    }

    /**
     * Downloads the first URL on a background thread and decodes it into a bitmap. Any exception
     * is logged and yields null.
     */
    public class ImageUrlLoadTask extends AsyncTask<String, Void, Bitmap> {

        public final ImageView imageView;

        public ImageUrlLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(urls[0]);
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Logger.logException(MerchantInfoDialogFragment.TAG6, e);
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result also replaces logoBitmap and clears the image.
            logoBitmap = result;
            imageView.setImageBitmap(result);
        }
    }

    /**
     * One class serves both requests and tells them apart by the DF48 action value.
     */
    public final class ResponseCallback extends DialogCallback<String, String> {

        @Override
        public void onCardError(DisplayMessage displayMessage, String errorCode) {
            listener.onRequestError(displayMessage, errorCode);
        }

        @Override
        public void onResponse(Map<String, String> response) {
            Logger.debugMap(getClass().getName(), response);
            listener.onUserInteraction();
            profileLoaded = true;
            // A response with DF5C present, or a DF39 other than "0000", goes to the host and
            // closes the dialog. A missing DF39 also takes this branch, because
            // "0000".equals(null) is false.
            if (response.get("DF5C") != null || !"0000".equals(response.get("DF39"))) {
                listener.handleResponse(response);
                dismiss();
                // When the fragment is already detached, the host reference is dropped.
                if (isDetached()) {
                    listener = null;
                }
            } else if (response.get("DF48").equals(RoamAction.GetMerchantInfo.toString())) {
                merchantInfo = new MerchantInfo(response);
                populateFields(merchantInfo);
                listener.hideProgress();
                // A non-empty DFA6 URL is preferred to the embedded Base64 logo in DFB8 when both
                // are present.
                if (response.get("DFA6") != null && response.get("DFA6").length() > 0) {
                    new ImageUrlLoadTask(logoView).execute(response.get("DFA6"));
                } else if (response.get("DFB8") != null && response.get("DFB8").length() > 0) {
                    byte[] decodedByte = Base64.decode(response.get("DFB8"), 0);
                    Bitmap mLogoBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                    logoBitmap = mLogoBitmap;
                    logoView.setImageBitmap(mLogoBitmap);
                }
                // Originals are overwritten only with non-empty values, so an empty server value
                // keeps the previous original.
                if (response.get("DFA5") != null && response.get("DFA5").length() > 0) {
                    originalMessage = response.get("DFA5").trim();
                }
                if (response.get("DFD7") != null && response.get("DFD7").length() > 0) {
                    originalEmail = response.get("DFD7").trim();
                }
                if (response.get("DF40") != null && response.get("DF40").length() > 0) {
                    originalPhone = response.get("DF40").trim();
                }
                if (response.get("DF8B") != null && response.get("DF8B").length() > 0) {
                    originalWebsite = response.get("DF8B").trim();
                }
                if (response.get("DF8E") != null && response.get("DF8E").length() > 0) {
                    originalTwitter = response.get("DF8E").trim();
                }
                if (response.get("DF8D") != null && response.get("DF8D").length() > 0) {
                    originalFacebook = response.get("DF8D").trim();
                }
                if (response.get("DF8F") != null && response.get("DF8F").length() > 0) {
                    originalInstagram = response.get("DF8F").trim();
                }
            } else if (response.get("DF48").equals(RoamAction.UpdateMerchantInfo.toString())) {
                // Upload succeeded, so the progress from onClick is hidden and the dialog closes.
                listener.hideProgress();
                dismiss();
            }


        }
    }

    /**
     * Removes every character for which isStrippedChar returns true from the Editable after each
     * change.
     */
    public abstract static class CharFilterWatcher implements TextWatcher {
        public abstract boolean isStrippedChar(char c);

        CharFilterWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Walking from the end keeps the not-yet-visited indices valid after a delete: "a b "
            // loses index 3 and then index 1, giving "ab". Each delete triggers this watcher
            // again, and that pass finds nothing to remove.
            for (int i = editable.length() - 1; i >= 0; i--) {
                if (isStrippedChar(editable.charAt(i))) {
                    editable.delete(i, i + 1);
                }
            }
        }
    }
}
