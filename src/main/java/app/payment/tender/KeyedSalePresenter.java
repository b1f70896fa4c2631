/*
 * Runs a manual card-entry sale screen with four steps: card number, expiry, CVN and ZIP. Each
 * step's text watcher reformats and checks its field, stores the value and its complete flag in
 * fields of the presenter, and may move the step on through advanceStep. refreshView and
 * updateSubmitState read that shared state to redraw labels and enable submission. clear() packs
 * the entered data and the transaction amounts into a tag map and starts the sale, and
 * ResponseCallback turns the processor's reply into authorization data and screen changes. A view
 * must be attached (attachView or onStateChanged) before start(), and stop() undoes what start()
 * registers.
 */
package app.payment.tender;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.data.payment.FieldRule;
import app.data.types.JsonResponses;
import app.device.AnalyticsTracker;
import app.device.LocationHelper;
import app.device.ResourceUtils;
import app.device.ShownEventBus;
import app.main.PaymentApplication;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.payment.TransactionProcessor;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.roam.model.ProductItem;
import app.roam.model.TransactionBasket;
import app.roam.types.CardBrand;
import app.roam.types.CardholderVerification;
import app.roam.types.DisplayMessage;
import app.roam.types.EntryMode;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;
import app.settings.flags.CurrencyInfo;
import app.settings.flags.variant.AmountFlags;
import app.terminal.config.TerminalConfig;
import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import payment.device.CardBrandResolver;
import payment.device.DefaultCardBrandResolver;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyedSalePresenter
    extends BaseTenderPresenter2<PaymentTenderView, TransactionInfo>
    implements SaleInputView {
  // Current input step: 304 card number, 305 expiry date, 306 CVN, 307 ZIP code
  public int step = 304;
  /**
   * Last enabled state pushed to the view's buttons; updateSubmitState calls the view only when
   * the newly computed value differs from this one.
   */
  public boolean submitEnabled;

  /**
   * Set by CardNumberWatcher only after the number passes its length and checksum test; pan then
   * holds the digits without spaces.
   */
  public boolean panComplete;
  public String pan;

  /**
   * Set only for a five-character MM/YY value that falls within the accepted date window.
   */
  public boolean expiryComplete;
  public String expiry;

  /**
   * Set when the CVN length fits the card; updateCardNumberField rechecks it whenever the PAN is
   * complete.
   */
  public boolean cvnComplete;
  public String cvn;

  /**
   * True only while the ZIP field holds exactly five characters.
   */
  public boolean zipComplete;
  public String zip;

  /**
   * Shared model for amounts, configuration, the transaction and the card brand resolver; every
   * watcher and label method reads from it.
   */
  public final ReceiptPrinter context;
  public CardNumberWatcher cardWatcher;
  public ExpiryWatcher expiryWatcher;
  public CvvWatcher cvnWatcher;
  public ZipWatcher zipWatcher;
  /**
   * Receives the reader and processor events for the sale started in start().
   */
  public final ResponseCallback responseCallback = new ResponseCallback();
  /**
   * Registered on the transaction in start() so that completing the transaction wipes the entered
   * card data through resetState.
   */
  public final PaymentTransaction.CompletionListener resetListener =
      this::resetState;
  public PaymentTenderView view4;

  public KeyedSalePresenter(ReceiptPrinter c) {
    super(c, true);
    this.context = c;
    this.cardWatcher = new CardNumberWatcher(c.storage.cardBrandResolver, c.taxInclusive);
    this.expiryWatcher = new ExpiryWatcher(c.storage.cardBrandResolver);
    this.cvnWatcher = new CvvWatcher(c.storage.cardBrandResolver);
    this.zipWatcher = new ZipWatcher();
  }

  /**
   * Binds the same view as view, view2, navigator and view4. A non-null saved state copies the
   * step, the four complete flags and the four entered values back from it; with null, the current
   * values stay.
   */
  @Override
  public void onStateChanged(PaymentTenderView paymentView,
      TransactionInfo state) {
    view = paymentView;
    paymentView.attachPresenter(this);
    view2 = paymentView;
    navigator = paymentView;
    if (state != null) {
      this.step = state.getTenderType();
      this.panComplete = state.isPartialAuth();
      this.expiryComplete = state.isSignatureRequired();
      this.cvnComplete = state.isRefundAllowed();
      this.zipComplete = state.isOffline();
      this.pan = state.getReceiptNumber();
      this.expiry = state.getCardType();
      this.cvn = state.getMerchantName();
      this.zip = state.getTransactionId();
    }
    this.view4 = paymentView;
    this.view4.attachPresenter(this);
  }

  @Override
  public void start() {
    super.start();

    // At most one banner is shown; cashOnly is checked first, so partialAuthEnabled only shows its
    // banner when cashOnly is false.
    BasePaymentTenderModel model = context;
    if (model.cashOnly) {
      view4.showError(R.string.paymentinput_label_indemomode);
    } else if (model.partialAuthEnabled) {
      view4.showError(R.string.paymentinput_label_inuatmode);
    }

    // isSecondaryEnabled drives the CVN controls and isPrimaryEnabled drives the ZIP controls,
    // matching how advanceStep and updateSubmitState use them.
    view4.setInputEnabled(context.isSecondaryEnabled());
    view4.setOptionVisible(context.isSecondaryEnabled());
    view4.setEnabledState(context.isPrimaryEnabled());
    view4.setNoteVisible(context.isPrimaryEnabled());
    context.startLocationUpdates();
    // The reset listener is added before startSale so it is in place before any response can
    // complete the transaction.
    context.transaction.addCompletionListener(resetListener);
    context.startSale(responseCallback);
    view4.showMessage(context.getFormattedAmount());
    // The listener is stored by tag in the event bus; stop() removes the same tag, so start and
    // stop must stay paired.
    ShownEventBus.INSTANCE.statusByTag.put("DIALOG_PARTIALAUTH", this.partialAuthListener);
    refreshView();
  }

  @Override
  public void stop() {
    super.stop();
    context.cancelSale();
    context.releaseLocation();
    ShownEventBus.INSTANCE.statusByTag.remove("DIALOG_PARTIALAUTH");
  }


  /**
   * Attaches the card-number watcher and a mask that hides all but the trailing digits, depending
   * on taxInclusive.
   */
  @Override
  public void bindQtyField(EditText cardNumberField) {
    cardNumberField.setTransformationMethod(
        new PanMaskTransformation(context.storage.cardBrandResolver, context.taxInclusive));
    cardWatcher.cardNumberField = cardNumberField;
    cardNumberField.addTextChangedListener(cardWatcher);
  }

  /**
   * Detaches the ZIP watcher from the given field.
   */
  @Override
  public void bindPriceField(EditText cardNumberField) {
    cardNumberField.removeTextChangedListener(zipWatcher);
  }

  /**
   * Detaches the expiry watcher from the given field.
   */
  @Override
  public void bindTaxField(EditText cardNumberField) {
    cardNumberField.removeTextChangedListener(expiryWatcher);
  }

  /**
   * Detaches the CVN watcher from the given field.
   */
  @Override
  public void bindDiscountField(EditText cardNumberField) {
    cardNumberField.removeTextChangedListener(cvnWatcher);
  }

  /**
   * Detaches the card-number watcher from the given field.
   */
  @Override
  public void bindCodeField(EditText cardNumberField) {
    cardNumberField.removeTextChangedListener(cardWatcher);
  }

  /**
   * Attaches the expiry watcher, which formats input as MM/YY.
   */
  @Override
  public void bindNameField(EditText cardNumberField) {
    expiryWatcher.expiryField = cardNumberField;
    cardNumberField.addTextChangedListener(expiryWatcher);
  }

  /**
   * Attaches the CVN watcher and a mask that shows every character as an asterisk.
   */
  @Override
  public void bindNoteField(EditText cardNumberField) {
    cvnWatcher.cvnField = cardNumberField;
    cardNumberField.addTextChangedListener(cvnWatcher);
    cardNumberField.setTransformationMethod(new CvvMaskTransformation());
  }

  /**
   * The ZIP field is capped at five characters, the same length ZipWatcher treats as complete.
   */
  @Override
  public void bindSearchField(EditText cardNumberField) {
    cardNumberField.setFilters(
        new InputFilter[] { new InputFilter.LengthFilter(5) });
    zipWatcher.zipField = cardNumberField;
    cardNumberField.addTextChangedListener(zipWatcher);
  }

  /**
   * Clears every entered value and flag and returns to the card-number step; it leaves
   * submitEnabled and the view untouched.
   */
  public final void resetState() {
    step = 304;
    panComplete = false;
    pan = null;
    expiryComplete = false;
    expiry = null;
    cvnComplete = false;
    cvn = null;
    zipComplete = false;
    zip = null;
  }

  /**
   * Wipes the card data before leaving, then returns the base class's isComplete result.
   */
  @Override
  public boolean onBack() {
    resetState();
    view4.hideKeyboard();
    return super.isComplete();
  }

  /**
   * Jumps straight back to the card-number step without clearing entered values.
   */
  @Override
  public void onCancel() {
    step = 304;
    refreshView();
  }

  /**
   * Jumps to the expiry step.
   */
  @Override
  public void onSubmit() {
    step = 305;
    refreshView();
  }

  /**
   * Jumps to the CVN step.
   */
  @Override
  public void onFocus() {
    step = 306;
    refreshView();
  }

  /**
   * Jumps to the ZIP step.
   */
  @Override
  public void onNext() {
    step = 307;
    refreshView();
  }

  /**
   * Starts the keyed sale. Location is sent only when the merchant config enables geolocation
   * collection.
   */
  @Override
  public void clear() {
    view4.showMessage3(context.context.getString(R.string.paymentinput_progress_processing));
    boolean locationEnabled = context.session.getMerchantConfig().getCollectGeoLocation().enabled3;
    String latitude = locationEnabled ? LocationHelper.latitude : null;
    String longitude = locationEnabled ? LocationHelper.longitude : null;

    HashMap<String, String> map = new HashMap<>();
    // Amounts go in through CurrencyUtils.toAmountString; the tip is sent as its absolute value,
    // and its label only when a tip exists.
    map.put("DFA7", CurrencyUtils.toAmountString(context.transaction.getRequestedAmount()));
    if (context.transaction.getTipAmount() != null) {
      map.put("DF49", CurrencyUtils.toAmountString(context.transaction.getTipAmount().abs()));
      if (!TextUtils.isEmpty(context.transaction.terminalConfig.label)) {
        map.put("DF4B", context.transaction.terminalConfig.label);
      }
    }
    if (context.transaction.getCurrentTotal() != null) {
      map.put("DF27", CurrencyUtils.toAmountString(context.transaction.getCurrentTotal()));
    }
    BigDecimal discount = context.transaction.pendingAmount;
    if (discount != null) {
      map.put("DF26", CurrencyUtils.toAmountString(discount));
    }
    map.put("DF24", CurrencyUtils.toAmountString(context.transaction.remainingAmount));
    map.put("DFD6", EntryMode.Keyed.toString());
    // Each card field is added only when non-empty, so a skipped CVN or ZIP step leaves its tag
    // out entirely.
    if (!TextUtils.isEmpty(pan)) {
      map.put("DF2A", pan);
    }
    if (!TextUtils.isEmpty(expiry)) {
      map.put("DF2B", expiry);
    }
    if (!TextUtils.isEmpty(cvn)) {
      map.put("DF3F", cvn);
    }
    if (!TextUtils.isEmpty(zip)) {
      map.put("DF32", zip);
    }
    if (!TextUtils.isEmpty(context.transaction.entryMode)) {
      map.put("DF29", context.transaction.entryMode);
    }
    if (!TextUtils.isEmpty(latitude)) {
      map.put("DF53", latitude);
    }
    if (!TextUtils.isEmpty(longitude)) {
      map.put("DF54", longitude);
    }
    // Optional field-rule data: the DFD5 flag is always sent when a rule exists, and its label,
    // code and hint only when non-empty.
    FieldRule details = context.transaction.mode;
    if (details != null) {
      map.put("DFD5", details.required ? "1" : "0");
      if (!TextUtils.isEmpty(details.label)) {
        map.put("DF28", details.label);
      }
      if (!TextUtils.isEmpty(details.code)) {
        map.put("DF2D", details.code);
      }
      if (!TextUtils.isEmpty(details.hint)) {
        map.put("CustomReference", details.hint);
      }
    }
    CommonUtils.logLatency("Keyed sale transaction started");

    TransactionProcessor processor = context.storage;
    List<ProductItem> items = context.transaction.loadCartItems(
        context.context.getContentResolver(), context.session.createDataStore());
    Logger.log("i", "processKeyedSale", Logger.LogLevel.DEBUG);
    map.put("DF48", RoamAction.Sale.toString());
    map.put("DFE1", TenderType2.Credit.toString());
    TerminalConfig config = processor.getConfig();
    // Tip tags added above are dropped again when tips are off in the terminal config, and DF27 is
    // dropped when tax is off, so config wins over transaction values.
    if (!config.getTips().enabled8) {
      map.remove("DF49");
      map.remove("DF4B");
    }
    AmountFlags taxFlags = config.getTax();
    map.put("PriceIncludesTax", taxFlags.isTaxIncluded() ? "1" : "0");
    if (!taxFlags.isTaxEnabled()) {
      map.remove("DF27");
    }
    CurrencyInfo currency = config.getCurrency();
    map.put("DF4C", currency.getCurrencyCode());
    map.put("CurrencyCodeNumeric", Integer.toString(currency.getNumericCode()));
    // A fresh client transaction id is drawn for every call, so each call starts a distinct
    // transaction.
    map.put("DFD0", processor.newClientTransactionId());
    // The brand sent under DF5F is derived from the same PAN put under DF2A.
    if (map.containsKey("DF2A")) {
      map.put("DF5F", processor.cardBrandResolver.detectBrand(map.get("DF2A")).toString());
    }
    // The log gets a copy without the PAN, expiry and CVN tags; the map sent to the processor
    // keeps them.
    Logger.logMap("i", "processKeyedSale", withoutCardData(map), Logger.LogLevel.DEBUG);
    TransactionBasket basket = new TransactionBasket(map, items);
    processor.processor.startTransaction(basket, processor.newSaleResponseHandler(basket),
        processor.core.serviceManager.offlineLogin);

    AnalyticsTracker tracker = AnalyticsTracker.INSTANCE;
    // The analytics event reports the connected reader type, or a fixed text when no reader is
    // connected.
    String readerName = context.config.isConnected()
        ? context.config.getDeviceType().toString()
        : null;
    Bundle bundle = new Bundle();
    bundle.putString("Reader_Name", readerName == null ? "No reader connected" : readerName);
    tracker.analytics.logEvent("Keyed_Transaction_With_Reader_Connected", bundle);
  }

  /**
   * Resets both the entered data and the form's look after a finished or failed response: loading
   * state, cleared input, keypad, cancel button and default card art.
   */
  public static void resetFormState(KeyedSalePresenter boundView) {
    boundView.resetState();
    boundView.view4.showLoading();
    boundView.view4.clearInput();
    boundView.view4.showKeypad();
    boundView.view4.showCancel();
    boundView.view4.setColor(R.drawable.card_default);
    boundView.step = 304;
  }

  /**
   * Reacts to the partial-auth dialog by tag: when it appears the view retries, and when it goes
   * away the flow continues to the signature screen or finishes.
   */
  public final ShownEventBus.StatusListener partialAuthListener = new ShownEventBus.StatusListener() {
    @Override
    public void onTagFound(String tag) {
      if ("DIALOG_PARTIALAUTH".equals(tag)) {
        view4.onRetry();
      }
    }

    @Override
    public void onTagLost(String tag) {
      if ("DIALOG_PARTIALAUTH".equals(tag)) {
        if (context.isSignatureNeeded()) {
          view4.showSignatureScreen();
        } else {
          view4.onDone();
        }
      }
    }

    @Override
    public void onTagError(String tag) {
    }
  };

  /**
   * Handles processor replies for the sale started in start(); only onResponse drives the flow,
   * and both prompt callbacks ignore their input.
   */
  public final class ResponseCallback extends DialogCallback<String, String> {
    @Override
    public void onResponse(Map<String, String> dataStore) {
      Logger.log("h4", "onResponse", Logger.LogLevel.DEBUG);
      Logger.logMap("h4", null, withoutCardData(dataStore), Logger.LogLevel.DEBUG);

      // Outside online mode the response is dropped before any view update, so refreshView is not
      // called either.
      if (!context.isOnlineMode()) {
        return;
      }

      context.resetRetryCount();

      view4.hideProgress();
      view4.setButtonsEnabled(submitEnabled);
      // A missing DF39 code is treated as "0006", which falls into the default branch below.
      String errorCode = dataStore.get("DF39");
      if (errorCode == null) {
        errorCode = "0006";
      }

      ((BasePaymentTenderModel) host).transaction.stringLabels.add(
          JsonResponses.orDefaultError(dataStore.get("TransactionResponseJSON")));
      // A response carrying DF5C skips the code switch entirely: its data is applied, the form
      // reset and its fields shown.
      if (dataStore.get("DF5C") == null) {
        String receipt = dataStore.get("DF5D");
        switch (errorCode) {
          // Code "0000" first fills an empty DF5D value from DF24, then shares the "2105"
          // handling.
          case "0000":
            if (TextUtils.isEmpty(receipt)) {
              receipt = dataStore.get("DF24");
            }
            // fall through
          case "2105":
            String avs = dataStore.get("DF3D");
            if (avs != null && avs.length() > 0) {
              // Only the first character of the DF3D value is logged.
              Logger.log("h4", "AVS Response: " + avs.charAt(0), Logger.LogLevel.DEBUG);
            }
            String cvc = dataStore.get("DF3C");
            // A value that parses to zero is replaced by DF24 unless DF29 is present; for example
            // "0.00" with no DF29 becomes the DF24 value.
            String actualReceipt =
                !TextUtils.isEmpty(receipt) && BigDecimal.ZERO.compareTo(new BigDecimal(receipt)) == 0
                    && !dataStore.containsKey("DF29")
                    ? dataStore.get("DF24")
                    : receipt;
            context.applyAuthorization(
                dataStore.containsKey("TransactionStoredWhileOffline"),
                dataStore.get("DF13"),
                dataStore.get("DF39"),
                actualReceipt,
                dataStore.get("PreviousRefundsTotal"),
                cvc,
                dataStore.get("GatewayPaymentId"),
                dataStore.get("DFD0"),
                dataStore.get("DF70"),
                dataStore.get("DF29"),
                dataStore.get("DFD2"),
                dataStore.get("ReceiptPrinterDocument"),
                null,
                null,
                EntryMode.fromString(dataStore.get("DFD6")),
                CardholderVerification.fromString(dataStore.get("DFE3")),
                dataStore.get("DF74"),
                dataStore.get("DF3A"),
                dataStore.get("DF79"),
                dataStore.get("DFD4")
            );
            // After authorization, a remaining amount due takes priority over signature or
            // completion; if neither an amount due nor approval applies, only the form reset and
            // refresh happen.
            resetFormState(KeyedSalePresenter.this);
            if (context.hasAmountDue()) {
              view4.showSummary(context.getFormattedTotal(),
                  context.getFormattedAmount(), context.getRemainingBalance());
            } else if (context.isApproved()) {
              if (context.isSignatureNeeded()) {
                view4.showSignatureScreen();
              } else {
                view4.onDone();
              }
            }
            break;
          case "2100":
          // These two codes show the response fields without resetting the form, so the entered
          // card data stays.
          case "2001":
            view4.showFields(dataStore);
            break;
          default:
            // Any other code stores the response, clears the form and shows the code as the title.
            context.applyResponseData(dataStore);
            resetFormState(KeyedSalePresenter.this);
            view4.showTitle(errorCode);
            break;
        }
      } else {
        context.applyResponseData(dataStore);
        resetFormState(KeyedSalePresenter.this);
        view4.showFields(dataStore);
      }
      refreshView();
    }

    /**
     * Reader display messages go to the view's receipt area; errors pass their text along too.
     */
    @Override
    public void onCardEvent(DisplayMessage action) {
      view4.showReceipt(action, null);
    }

    @Override
    public void onCardError(DisplayMessage action, String error) {
      view4.showReceipt(action, error);
    }

    @Override
    public void onMessagePrompt(String messageText, String optionMask,
        DialogType dialogType, InputOptions defaultChoice,
        DialogChoice endEvent) {

    }

    @Override
    public void onTransactionPrompt(DisplayMessage messageText,
        DisplayMessage optionMask, DialogType dialogType,
        InputOptions defaultChoice, DialogChoice endEvent) {

    }
  }

  /**
   * Marks the ZIP complete only at exactly five characters and stores it then; shorter input only
   * clears the flag.
   */
  public final class ZipWatcher implements TextWatcher {
    public EditText zipField;
    public String zipValue;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) { }

    @Override
    public void afterTextChanged(Editable s) {
      zipValue = s.toString();
      if (zipValue.length() == 5) {
        zipComplete = true;
        zip = zipValue;
      } else {
        zipComplete = false;
      }

      updateZipLabel(false);
      // Writes the text back with the watcher detached, then rechecks whether submission can be
      // enabled.
      setTextPreservingCursor(this, zipField, zipValue, 5);
      updateSubmitState();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
        int count) { }
  }

  /**
   * Limits the CVN length to the card and, once it fits, records it and may advance to the ZIP
   * step.
   */
  public final class CvvWatcher implements TextWatcher {
    public final CardBrandResolver binLookup;
    public EditText cvnField;
    public String cvnValue;

    public CvvWatcher(CardBrandResolver binLookup) {
      this.binLookup = binLookup;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Submission is disabled on every keystroke and re-enabled only through updateSubmitState.
      submitEnabled = false;
      view4.setButtonsEnabled(submitEnabled);
      String input = s.toString();
      int max;
      // The limit is 4 for an Amex PAN and 3 for other complete PANs; when unvalidated cards are
      // allowed or the PAN is not yet complete, it is 4.
      if (!PaymentApplication.instance.unvalidatedCardAllowed && pan != null && panComplete) {
        max = DefaultCardBrandResolver.isAmex(pan) ? 4 : 3;
      } else {
        max = 4;
      }
      // Input over the limit leaves cvnValue as it was, and the write-back below restores the
      // previous text; for a non-Amex PAN, typing a fourth digit after "123" keeps "123".
      if (input.length() <= max) {
        cvnValue = input;
        if (isCardLengthValid(input, pan)) {
          cvnComplete = true;
          cvn = cvnValue;
          // Only when unvalidated cards are not allowed does a valid CVN move the step forward;
          // otherwise it just updates the submit state.
          if (!PaymentApplication.instance.unvalidatedCardAllowed) {
            boolean animate = advanceStep();
            updateCvnField(animate);
            if (animate) {
              refreshView();
            } else {
              updateSubmitState();
            }
          } else {
            updateSubmitState();
          }
        } else {
          cvnComplete = false;
          updateCvnField(false);
        }
      }
      setTextPreservingCursor(this, cvnField, cvnValue, 4);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
        int count) {
    }

  }

  /**
   * Formats expiry input as MM/YY, checks the date range and colours the field to show an invalid
   * date.
   */
  public final class ExpiryWatcher implements TextWatcher {
    public final CardBrandResolver binLookup;
    public EditText expiryField;
    /**
     * Length of the text this watcher last wrote back, used to spot a deletion over the slash.
     */
    public int expiryLength;
    public boolean expiryDefaultColor = true;

    public ExpiryWatcher(CardBrandResolver binLookup) {
      this.binLookup = binLookup;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Each edit first disables submission and clears the complete flag, so a valid date must be
      // seen again to count.
      submitEnabled = false;
      view4.setButtonsEnabled(false);
      expiryComplete = false;

      String expiryInput = s.toString();
      int newExpiryLength = expiryInput.length();

      // Deleting the digit after the slash would leave the bare slash, for example "12/3" to
      // "12/", so the slash is dropped too, giving "12".
      if (expiryLength == 4 && newExpiryLength == 3) {
        expiryInput = expiryInput.substring(0, 2);
      } else {
        expiryInput = formatExpiry(expiryInput);

        // Only a full "MM/YY" is checked; shorter text is just reformatted.
        if (expiryInput.length() == 5) {
          boolean expiryVerified;
          try {
            String[] parts = expiryInput.split("/");
            if (parts.length == 2) {
              int month = Integer.parseInt(parts[0]);
              int year = Integer.parseInt(parts[1]);
              if (month >= 1 && month <= 12) {
                // The year is compared as two digits, calendar year minus 2000; with current year
                // Y, years Y to Y+20 pass, and in year Y only months from the current month
                // onward.
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                int currentYear = Calendar.getInstance().get(Calendar.YEAR) - 2000;
                // Accept dates from the current month up to twenty years ahead
                expiryVerified = year >= currentYear && year <= currentYear + 20
                    && (month >= currentMonth || year > currentYear);
              } else {
                expiryVerified = false;
              }
            } else {
              expiryVerified = false;
            }
          } catch (NumberFormatException e) {
            Logger.log("a", "Error parsing expiry date", Logger.LogLevel.DEBUG);
            expiryVerified = false;
          }

          if (expiryVerified) {
            expiry = formatExpiry(expiryInput);
            if (!expiryComplete) {
              expiryComplete = true;

              boolean animate = advanceStep();
              updateExpiryField(expiry, animate);
              if (animate) {
                refreshView();
              } else {
                updateSubmitState();
              }

            }
          } else {
            // An invalid full date turns the text to the under colour and records that the default
            // colour must be restored later.
            expiryField.setTextColor(context.context.getResources().getColor(R.color.text_amount_under));
            expiryDefaultColor = false;
            updateExpiryField(expiry, false);
          }
        } else {
          // The default colour is restored once, when the text drops back below five characters.
          if (!expiryDefaultColor) {
            expiryDefaultColor = true;
            expiryField.setTextColor(context.context.getResources().getColor(R.color.text_default));
          }
        }
      }
      // Stored before the write-back so the next edit can compare against the displayed length.
      expiryLength = expiryInput.length();

      setTextPreservingCursor(this, expiryField, expiryInput, 5);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
        int count) {
    }
  }

  /**
   * Formats the card number into groups, limits its length to the brand and accepts it after a
   * length and checksum test.
   */
  public final class CardNumberWatcher implements TextWatcher {
    public final CardBrandResolver binLookup;
    public EditText cardNumberField;
    public CardBrand detectedCardType;
    public final boolean showFullNumber;
    public boolean cardNumberDefaultColor = true;

    public CardNumberWatcher(CardBrandResolver binLookup, boolean showFullNumber) {
      this.binLookup = binLookup;
      this.showFullNumber = showFullNumber;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      submitEnabled = false;
      view4.setButtonsEnabled(submitEnabled);
      String value = s.toString();
      // An empty field clears the PAN and returns early, skipping formatting and the write-back.
      if (value.isEmpty()) {
        panComplete = false;
        pan = null;
        return;
      }
      // A trailing separator is dropped so deleting the digit right after a group leaves no
      // dangling space.
      if (value.endsWith(" ")) {
        value = value.substring(0, value.length() - 1);
      }
      String cardNumber = value.replaceAll("\\s+", "");
      int limit;
      detectedCardType = binLookup.detectBrand(cardNumber);
      view4.setColor(ResourceUtils.getCardLogo(detectedCardType));
      // The length filter allows the brand's PAN length plus its separators: 2 spaces for the
      // 4-6-5 layout of these three brands, 3 for the 4-4-4-4 layout. A PAN length of 15 gives a
      // limit of 17, and 16 gives 19.
      if (detectedCardType == CardBrand.AMEX ||
          detectedCardType == CardBrand.DINERS ||
          detectedCardType == CardBrand.JCB1) {
        limit = binLookup.getPanLength(cardNumber) + 2;
        cardNumberField.setFilters(
            new InputFilter[] { new InputFilter.LengthFilter(limit) });
      } else {
        limit = binLookup.getPanLength(cardNumber) + 3;
        cardNumberField.setFilters(
            new InputFilter[] { new InputFilter.LengthFilter(limit) });
      }

      StringBuilder builder = new StringBuilder();

      // With showFullNumber the digits are written back without separators.
      if (showFullNumber) {
        for (int i = 0; i < cardNumber.length(); i++) {
          char c = cardNumber.charAt(i);
          builder.append(c);
        }
      } else {
        detectedCardType = binLookup.detectBrand(cardNumber);

        if (detectedCardType == CardBrand.AMEX ||
            detectedCardType == CardBrand.DINERS ||
            detectedCardType == CardBrand.JCB1) {
          // Spaces go before index 4 and index 10, giving groups of 4, 6 and 5.
          for (int i = 0; i < cardNumber.length(); i++) {
            char c = cardNumber.charAt(i);
            if (i == 4 || i == 10) {
              builder.append(" ");
            }
            builder.append(c);
          }
        } else {
          // Spaces go before indexes 4, 8 and 12, giving groups of four.
          for (int i = 0; i < cardNumber.length(); i++) {
            char c = cardNumber.charAt(i);
            if (i == 4 || i == 8 || i == 12) {
              builder.append(" ");
            }
            builder.append(c);
          }
        }
      }

      String newText = builder.toString();

      boolean validCardDetected;

      int valueLength = cardNumber.length();
      // With showFullNumber any 14 to 16 digits is accepted without the checksum; otherwise the
      // digit count must equal the brand's PAN length first.
      if (showFullNumber) {
        validCardDetected = valueLength >= 14 && valueLength <= 16;

      } else if (cardNumber.length() != binLookup.getPanLength(cardNumber)) {
        validCardDetected = false;
      } else {
        // Luhn checksum
        boolean checksumValid;
        try {
          int sum = 0;
          boolean doubleDigit = false;
          // Luhn test from the rightmost digit: every second digit is doubled, and a doubled value
          // above 9 becomes its digit sum, for example 8 doubles to 16 and becomes 7. The number
          // passes when the total is a multiple of ten.
          for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int digit = Integer.parseInt(cardNumber.substring(i, i + 1));
            if (doubleDigit) {
              digit *= 2;
              if (digit > 9) {
                digit = digit % 10 + 1;
              }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
          }
          checksumValid = sum % 10 == 0;
        } catch (NumberFormatException e) {
          checksumValid = false;
        }
        validCardDetected = checksumValid;
      }

      if (validCardDetected) {
        // The PAN is read from the field's current text with whitespace removed, before the
        // formatted text is written back.
        pan = cardNumberField.getText().toString().replaceAll("\\s+", "");
        CardBrand brand = context.storage.cardBrandResolver.detectBrand(pan);
        view4.setColor(ResourceUtils.getCardLogo(brand));
        view4.setProgress(R.color.text_default);
        panComplete = true;
        // The step moves on automatically only when taxInclusive is false.
        if (!context.taxInclusive) {
          boolean animate = advanceStep();
          updateCardNumberField(pan, animate);
          if (animate) {
            refreshView();
          } else {
            updateSubmitState();
          }
        } else {
          updateSubmitState();
        }
      } else {
        // The under colour is used only once the full brand length is reached and the check still
        // fails; shorter input, or showFullNumber mode, keeps the default colour.
        if (showFullNumber || valueLength < binLookup.getPanLength(cardNumber)) {
          if (!cardNumberDefaultColor) {
            cardNumberDefaultColor = true;
            cardNumberField.setTextColor(
                context.context.getResources().getColor(R.color.text_default));
          }
        } else {
          cardNumberField.setTextColor(
              context.context.getResources().getColor(R.color.text_amount_under));
          cardNumberDefaultColor = false;
        }
        panComplete = false;
        updateCardNumberField(pan, false);
      }
      setTextPreservingCursor(this, cardNumberField, newText, limit);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
        int count) {
    }
  }

  /**
   * Shows the card number with every non-space character before the trailing digits replaced by an
   * asterisk.
   */
  public final class PanMaskTransformation
      extends PasswordTransformationMethod {
    public final CardBrandResolver binLookup;
    public final boolean maskFullNumber;

    public PanMaskTransformation(CardBrandResolver binLookup,
        boolean maskFullNumber) {
      this.binLookup = binLookup;
      this.maskFullNumber = maskFullNumber;
    }

    @Override
    public CharSequence getTransformation(CharSequence source,
        View view) {
      return new PanMaskedSequence(source, binLookup, maskFullNumber);
    }

    public class PanMaskedSequence implements CharSequence {
      public final CharSequence source;
      public int maskLength;

      public PanMaskedSequence(CharSequence source,
          CardBrandResolver binLookup, boolean maskFullNumber) {
        this.source = source;
        int length = source.length();
        // Without maskFullNumber, the masked span is the PAN length minus four plus the
        // separators. For "4111 1111 1111 1111", a PAN length of 16 gives 12 + 3 = 15, so indexes
        // 0 to 14 are masked and the last four digits stay visible.
        if (!maskFullNumber) {
          length = binLookup.getPanLength(source.toString()) - 4;
        }
        CardBrand type = binLookup.detectBrand(source.toString());
        // Allow for the group separators of the brand's layout
        if (type == CardBrand.AMEX
            || type == CardBrand.DINERS
            || type == CardBrand.JCB1) {
          length = length + 2;
        } else {
          length = length + 3;
        }
        maskLength = length;
      }

      @Override
      public char charAt(int index) {
        // Spaces pass through so the grouping stays visible inside the masked part.
        if (index >= maskLength || source.charAt(index) == ' ') {
          return source.charAt(index);
        } else {
          return '*';
        }
      }

      @Override
      public int length() {
        return source.length();
      }

      @Override
      public CharSequence subSequence(int start, int end) {
        return source.subSequence(start, end);
      }

    }
  }

  /**
   * Shows every character of the CVN field as an asterisk while keeping its length.
   */
  public static final class CvvMaskTransformation
      extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source,
        View view) {
      return new CvvMaskedSequence(source);
    }

    public static class CvvMaskedSequence implements CharSequence {
      public final CharSequence source;

      public CvvMaskedSequence(CharSequence source) {
        this.source = source;
      }

      @Override
      public char charAt(int index) {
        return '*';
      }

      @Override
      public int length() {
        return source.length();
      }

      @Override
      public CharSequence subSequence(int start, int end) {
        return source.subSequence(start, end);
      }


    }
  }

  /**
   * Moves to the next enabled step and reports whether it moved. From 305, a disabled CVN falls
   * through to the ZIP check, so a ZIP-only setup goes from 305 to 307; with both disabled, or at
   * 307, the step stays and false is returned.
   */
  public final boolean advanceStep() {
    int oldStep = step;
    switch (oldStep) {
      case 304:
        step = 305;
        return true;
      case 305:
        if (context.isSecondaryEnabled()) {
          step = 306;
          return true;
        }
      case 306:
        if (context.isPrimaryEnabled()) {
          step = 307;
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Hides all step controls, shows the current step's controls, then redraws each field's summary
   * label. Every label except the current step's shows its entered value, while the current one
   * shows its prompt.
   */
  public final void refreshView() {
    view4.setSignatureVisible(false);
    view4.setLoading(false);
    view4.setOptionVisible(false);
    view4.setNoteVisible(false);

    // The card art follows the brand of the stored PAN, which may be null before a number is
    // accepted.
    CardBrand brand = context.storage.cardBrandResolver.detectBrand(pan);
    view4.setColor(ResourceUtils.getCardLogo(brand));

    switch (step) {
      case 304:
        view4.setSignatureVisible(true);
        view4.setCheckVisible(true);
        view4.refresh();
        break;
      case 305:
        view4.setLoading(true);
        view4.setSubmitEnabled(true);
        view4.showConfirm();
        break;
      case 306:
        view4.setOptionVisible(true);
        view4.setTipVisible(true);
        view4.showSummary();
        break;
      case 307:
        view4.setNoteVisible(true);
        view4.setCardVisible(true);
        view4.hideKeypad();
        break;
      default:
        break;
    }

    updateCardNumberField(pan, step != 304);
    updateExpiryField(expiry, step != 305);
    updateCvnField(step != 306);
    updateZipLabel(step != 307);
    // The submit state is rechecked last, after the labels may have cleared an unfit CVN.
    updateSubmitState();

    view4.setMessageResource(step);
  }

  /**
   * Shows four redacted-digit characters plus the last four PAN digits once the PAN is complete;
   * otherwise it shows the card-number prompt.
   */
  public final void updateCardNumberField(String pan, boolean animate) {
    String text;
    if (panComplete && animate) {
      String sensitive = context.context.getString(R.string.paymentinputkeyed_char_redacteddigit);
      text = sensitive + sensitive + sensitive + sensitive + pan.substring(pan.length() - 4);
    } else {
      text = ReceiptPrinter.wrapWithSpaces(
          context.context.getString(R.string.paymentinputkeyed_label_cardnumber));
    }
    view4.setSubtitle(text);
    // A complete PAN rechecks the stored CVN against it; one that no longer fits, such as 3 digits
    // after switching to an Amex number, is cleared and the keypad shown.
    if (panComplete) {
      cvnComplete = isCardLengthValid(cvn, pan);
      if (!cvnComplete) {
        cvn = null;
        view4.showKeypad();
      }
    }

  }

  /**
   * Shows the formatted expiry once it is complete; otherwise it shows the prompt label.
   */
  public final void updateExpiryField(String expiry, boolean animate) {
    String text;
    if (expiryComplete && animate) {
      text = formatExpiry(expiry);
    } else {
      text = ReceiptPrinter.wrapWithSpaces(
          context.context.getString(R.string.paymentinputkeyed_label_expdate));
    }
    view4.setHint(text);
  }

  /**
   * When the CVN step is enabled and complete, shows one redacted-digit character for each CVN
   * digit instead of the digits themselves.
   */
  public final void updateCvnField(boolean animate) {
    String text =
        ReceiptPrinter.wrapWithSpaces(
            context.context.getString(R.string.paymentinputkeyed_label_cvn));
    if (context.isSecondaryEnabled() && cvnComplete && animate) {
      String cvnLabel =
          context.context.getString(R.string.paymentinputkeyed_char_redacteddigit);
      StringBuilder builder = new StringBuilder();
      int length = cvn.length();
      for (int i = 0; i < length; ++i) {
        builder.append(cvnLabel);
      }
      text = builder.toString();
    }
    view4.setTitleText(text);
  }

  /**
   * The ZIP label is updated only when the ZIP step is enabled.
   */
  public final void updateZipLabel(boolean animateLeft) {
    if (context.isPrimaryEnabled()) {
      String text;
      if (zipComplete && animateLeft) {
        text = zip;
      } else {
        text = ReceiptPrinter.wrapWithSpaces(
            context.context.getString(R.string.paymentinputkeyed_label_avszipcode));
      }
      view4.setAmountText(text);
    }
  }

  /**
   * Checks a CVN's length against the card: exactly 4 for Amex and 3 otherwise, or 3 to 4 for any
   * card when taxInclusive is true. A null CVN or PAN fails.
   */
  public final boolean isCardLengthValid(String cvn, String pan) {
    if (cvn == null || pan == null) {
      return false;
    }
    boolean checkAdvanced = context.taxInclusive;
    int length = cvn.length();
    if (!checkAdvanced) {
      return length == (DefaultCardBrandResolver.isAmex(pan) ? 4 : 3);
    }
    return length >= 3 && length <= 4;
  }

  /**
   * Submission needs the PAN and expiry, plus the CVN and ZIP only when their steps are enabled.
   * The keyboard is hidden only when the enabled state changes.
   */
  public final void updateSubmitState() {
    boolean canSubmit =
        panComplete
            && expiryComplete
            && (!context.isSecondaryEnabled() || (context.isSecondaryEnabled() && cvnComplete))
            && (!context.isPrimaryEnabled() || (context.isPrimaryEnabled() && zipComplete));
    if (canSubmit != submitEnabled) {
      submitEnabled = canSubmit;
      view4.setButtonsEnabled(canSubmit);
      view4.hideKeyboard();
    }
  }

  /**
   * Detaches the watcher while setting the text so the write-back doesn't re-enter
   * afterTextChanged, then reattaches it.
   */
  public static void setTextPreservingCursor(TextWatcher watcher, EditText inputField,
      String newText, int maxLen) {
    int cursorPos = newText.length();
    inputField.removeTextChangedListener(watcher);

    inputField.setText(newText);
    // The field's length filter may shorten the text, so the cursor is capped at maxLen to stay
    // inside it.
    inputField.setSelection(cursorPos > maxLen ? maxLen : cursorPos);

    inputField.addTextChangedListener(watcher);
  }

  /**
   * Copies a tag map for logging without the PAN, expiry and CVN tags; null gives null.
   */
  private static Map<String, String> withoutCardData(Map<String, String> source) {
    if (source == null) {
      return null;
    }
    Map<String, String> copy = new HashMap<>(source);
    copy.remove("DF2A");
    copy.remove("DF2B");
    copy.remove("DF3F");
    return copy;
  }

  /**
   * Removes any slashes and puts one after the first two characters once three or more remain, so
   * "1226" becomes "12/26", "122" becomes "12/2" and "12" stays "12".
   */
  public static String formatExpiry(String expiryInput) {
    expiryInput = expiryInput.replaceAll("/", "");
    if (expiryInput.length() >= 3) {
      StringBuilder builder = new StringBuilder(expiryInput);
      builder.insert(2, "/");
      return builder.toString();
    }
    return expiryInput;
  }

  /**
   * Attaching a view is the same as a state change with no saved state, so current values are
   * kept.
   */
  @Override
  public void attachView(PaymentTenderView view) {
    onStateChanged(view, null);
  }

  @Override
  public TransactionInfo getState() {
    return new KeyedSaleState(
        step, panComplete, expiryComplete, cvnComplete,
        zipComplete, pan, expiry, cvn, zip);
  }
}
