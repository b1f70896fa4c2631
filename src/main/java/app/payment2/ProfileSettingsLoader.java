/*
 * Turns an SDK UserProfile into a TerminalConfig whose configs map holds one typed flag or value
 * object for each ConfigKey. load checks the profile, its user info and its configuration, then
 * builds a fresh TerminalConfig, fills the keys one after another, and marks it enabled as its
 * last step. The static isOptional, isRequired and isOptionalOrRequired helpers turn a
 * ConfigOptions value into the visible, enabled, editable and shown booleans that several entries
 * use. The result lives in the settings field of the shared INSTANCE, where getSettings reads it
 * and clear drops it.
 */
package app.payment2;

import com.alnolix.mpos.sdk.constants.ConfigOptions;
import com.alnolix.mpos.sdk.constants.TenderType;
import com.alnolix.mpos.sdk.data.Configuration;
import com.alnolix.mpos.sdk.data.Currency;
import com.alnolix.mpos.sdk.data.Processor;
import com.alnolix.mpos.sdk.data.UserInfo;
import com.alnolix.mpos.sdk.data.UserProfile;

import app.terminal.config.TerminalConfig;
import app.terminal.config.TransactionProcessorConfig;
import app.roam.types.CallbackType;
import app.roam.types.DataField;
import app.roam.types.TenderType2;
import app.settings.flags.OptionState;
import app.settings.flags.BoolOption;
import app.settings.flags.BooleanQuad;
import app.settings.flags.CodeOptionState;
import app.settings.flags.CurrencyInfo;
import app.settings.flags.HiddenFlag;
import app.settings.flags.IntOption;
import app.settings.flags.ItemList;
import app.settings.flags.LockedFlag;
import app.settings.flags.ReadOnlyFlag;
import app.settings.flags.VisibleFlag;
import app.settings.flags.ComponentState;
import app.settings.flags.TextPair;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.DimensionFlags;
import app.settings.flags.variant.FlagVariant;
import app.settings.flags.variant.LeveledFlags;
import app.settings.flags.variant.QuadFlags;
import app.settings.flags.variant.SwitchFlag;
import app.settings.flags.variant.TaggedFlags;
import app.settings.flags.variant.TimedFlags;
import app.settings.flags.variant.ToggleFlag;
import app.settings.flags.variant.ValueFlag;
import app.settings.flags.SwitchFlags;
import app.settings.flags.PairFlags;
import app.settings.flags.ActiveFlag;

import app.money.imaging.Logger;

import java.math.BigDecimal;
import java.util.ArrayList;

public final class ProfileSettingsLoader
{

  /**
   * Shared instance created when the class is initialized, so load, getSettings and clear called
   * through it all act on the one settings field below.
   */
  public static ProfileSettingsLoader INSTANCE = new ProfileSettingsLoader();
  /**
   * Null until a load gets past its null checks, and null again after clear; each such load
   * replaces it with a new object instead of updating the old one.
   */
  public TerminalConfig settings;

  /**
   * Builds the TerminalConfig settings object from the given UserProfile.
   *
   * @param userProfile Source UserProfile.
   * @return true, if TerminalConfig setting object was successfully built.
   */
  public boolean load(UserProfile userProfile)
  {
    // Returning here and at the next check leaves settings untouched, so a failed load keeps
    // whatever an earlier load built.
    if (null == userProfile)
    {
      return false;
    }

    UserInfo userProfileUserInfo = userProfile.getUserInfo();
    Configuration userProfileConfig = userProfile.getConfiguration();

    if ((null == userProfileUserInfo) ||
    (null == userProfileConfig))
    {
      return false;
    }

    // Created only after the checks pass; every put below goes into this new map.
    settings = new TerminalConfig();

    Processor userProfileProcessor = userProfile.getProcessor();
    // With no processor, no TRANSACTION_PROCESSOR entry is put at all, so readers must expect that
    // key to be missing.
    if (null != userProfileProcessor)
    {
      TransactionProcessorConfig value = new TransactionProcessorConfig(
        userProfileProcessor.getName(),
        userProfileProcessor.getProcessorProfile(),
        userProfileProcessor.getProcessorProfileLastModified());
      this.settings.configs.put(TerminalConfig.ConfigKey.TRANSACTION_PROCESSOR, value);
    }

    LeveledFlags smallTicketFlags;
    ConfigOptions smallTicketConfig = userProfileConfig.getSmallTicketConfig();
    // The four booleans follow the helpers below: Required gives visible=true, enabled=false,
    // editable=true and shown taken from the profile's visibility setting; Optional gives true,
    // true, false, true; Off or any other value gives all false. The contactless, tax and
    // signature blocks repeat this mapping.
    if (null != smallTicketConfig)
    {
      boolean visible = ProfileSettingsLoader.isOptionalOrRequired(smallTicketConfig);
      boolean enabled = ProfileSettingsLoader.isOptional(smallTicketConfig);
      boolean editable = ProfileSettingsLoader.isRequired(smallTicketConfig);
      boolean shown = ProfileSettingsLoader.isRequired(smallTicketConfig)
        ? userProfileConfig.isSmallTicketVisibile()
        : ProfileSettingsLoader.isOptional(smallTicketConfig);
      smallTicketFlags = new TimedFlags(visible, enabled, editable, shown);
    }
    else
    {
      // A null option gets the same all-false flags that Off would produce.
      smallTicketFlags = new TimedFlags(false, false, false, false);
    }
    // The threshold is set on both branches, so a small-ticket level is stored even when the
    // option is null.
    smallTicketFlags.setLevel(userProfileConfig.getSmallTicketThreshold());
    this.settings.configs.put(TerminalConfig.ConfigKey.SMALL_TICKET, smallTicketFlags);

    LeveledFlags smallTicketContactlessFlags;
    ConfigOptions smallTicketContactlessConfig = userProfileConfig.getSmallTicketContactlessConfig();
    if (null != smallTicketContactlessConfig)
    {
      boolean visible = ProfileSettingsLoader.isOptionalOrRequired(smallTicketContactlessConfig);
      boolean enabled = ProfileSettingsLoader.isOptional(smallTicketContactlessConfig);
      boolean editable = ProfileSettingsLoader.isRequired(smallTicketContactlessConfig);
      boolean shown = ProfileSettingsLoader.isRequired(smallTicketContactlessConfig)
        ? userProfileConfig.isSmallTicketContactlessVisible()
        : ProfileSettingsLoader.isOptional(smallTicketContactlessConfig);
      smallTicketContactlessFlags = new CountedFlags(visible, enabled, editable, shown);
    }
    else
    {
      smallTicketContactlessFlags = new CountedFlags(false, false, false, false);
    }
    smallTicketContactlessFlags.setLevel(userProfileConfig.getSmallTicketContactlessThreshold());
    this.settings.configs.put(TerminalConfig.ConfigKey.SMALL_TICKET_CONTACTLESS, smallTicketContactlessFlags);

    // All three profile-driven booleans come from the single AVS switch, while editable is fixed
    // at false; the CVV, geolocation and email-receipt entries follow the same pattern.
    OptionState avsVerificationFlags = new QuadFlags(
      userProfileConfig.isAvsVerificationEnabled(),
      userProfileConfig.isAvsVerificationEnabled(),
      false,
      userProfileConfig.isAvsVerificationEnabled()
    );
    avsVerificationFlags.setFlags(1);
    this.settings.configs.put(TerminalConfig.ConfigKey.AVS_VERIFICATION, avsVerificationFlags);

    OptionState cvvVerificationFlags = new FlagVariant(
      userProfileConfig.isCvvVerificationEnabled(),
      userProfileConfig.isCvvVerificationEnabled(),
      false,
      userProfileConfig.isCvvVerificationEnabled()
    );
    cvvVerificationFlags.setFlags(1);
    this.settings.configs.put(TerminalConfig.ConfigKey.CVV_VERIFICATION, cvvVerificationFlags);

    ConfigOptions taxConfig = userProfileConfig.getTaxConfig();
    // No null check is needed here because each helper compares with ==, so a null taxConfig
    // yields false from all three and the tax flags come out all false.
    boolean optionalOrRequired = ProfileSettingsLoader.isOptionalOrRequired(taxConfig);
    boolean optional = ProfileSettingsLoader.isOptional(taxConfig);
    boolean required = ProfileSettingsLoader.isRequired(taxConfig);
    boolean taxShown = ProfileSettingsLoader.isRequired(taxConfig)
      ? userProfileConfig.isTaxVisible()
      : ProfileSettingsLoader.isOptional(taxConfig);

    AmountFlags taxFlags = new AmountFlags(optionalOrRequired, optional, required, taxShown);
    BigDecimal amount;
    String defaultTaxRate = userProfileConfig.getDefaultTaxRate();
    // A rate of "7.25" becomes 7.25. An unparsable string throws NumberFormatException and a null
    // throws NullPointerException; both are caught and give a rate of zero, and a debug log
    // records the raw value.
    try
    {
      amount = new BigDecimal(defaultTaxRate);
    }
    catch (Exception e)
    {
      amount = BigDecimal.ZERO;
      String message = "Error parsing default tax rate: " + defaultTaxRate;
      Logger.log("h0", message, Logger.LogLevel.DEBUG);
    }
    taxFlags.setAmount(amount);
    // Stored with active set to false whatever the profile says about tax.
    taxFlags.active = false;
    this.settings.configs.put(TerminalConfig.ConfigKey.TAX, taxFlags);

    ToggleFlag geoLocationFlags = new ToggleFlag(
      userProfileConfig.isCollectGeoLocationEnabled(),
      userProfileConfig.isCollectGeoLocationEnabled(),
      false,
      userProfileConfig.isCollectGeoLocationEnabled()
    );
    this.settings.configs.put(TerminalConfig.ConfigKey.COLLECT_GEO_LOCATION, geoLocationFlags);

    SwitchFlag signatureCaptureFlags;
    ConfigOptions signatureCaptureConfig = userProfileConfig.getSignatureCaptureConfig();
    if (null != signatureCaptureConfig)
    {
      boolean orRequired = ProfileSettingsLoader.isOptionalOrRequired(signatureCaptureConfig);
      boolean optional2 = ProfileSettingsLoader.isOptional(signatureCaptureConfig);
      boolean required2 = ProfileSettingsLoader.isRequired(signatureCaptureConfig);
      boolean visible = ProfileSettingsLoader.isRequired(signatureCaptureConfig)
        ? userProfileConfig.isSignatureCaptureVisible()
        : ProfileSettingsLoader.isOptional(signatureCaptureConfig);
      signatureCaptureFlags = new SwitchFlag(orRequired, optional2, required2, visible);
    }
    else
    {
      signatureCaptureFlags = new SwitchFlag(false, false, false, false);
    }
    this.settings.configs.put(TerminalConfig.ConfigKey.SIGNATURE_CAPTURE, signatureCaptureFlags);

    // -1 means no timeout configured; fall back to 15 minutes
    int timeout = (userProfileConfig.getSessionTimeoutInMins() == -1)
      ? 15
      : userProfileConfig.getSessionTimeoutInMins();
    // The existing -1 fallback is the only case that is remapped; any other value, including 0, is
    // stored unchanged.
    IntOption sessionTimeout = new IntOption(timeout);
    this.settings.configs.put(TerminalConfig.ConfigKey.SESSION_TIMEOUT, sessionTimeout);

    // Used when the user info has no locale.
    String locale = "en-US";
    if (userProfileUserInfo.getLocale() != null)
    {
      locale = userProfileUserInfo.getLocale();
    }
    CodeOptionState localeFlags = new CodeOptionState(locale);
    this.settings.configs.put(TerminalConfig.ConfigKey.DEFAULT_LOCALE, localeFlags);

    boolean inventoryManagementEnabled = userProfileConfig.isInventoryManagementEnabled();
    HiddenFlag inventoryFlags = new HiddenFlag(inventoryManagementEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.INVENTORY, inventoryFlags);

    Currency userProfileCurrency = userProfileConfig.getCurrency();
    CurrencyInfo currencyInfo = null;
    if (userProfileCurrency != null)
    {
      String codeAlpha = userProfileCurrency.getCodeAlpha();
      String symbol = userProfileCurrency.getSymbol();
      int codeNumeric = userProfileCurrency.getCodeNumeric();
      currencyInfo = new CurrencyInfo(codeAlpha,
                                      symbol, codeNumeric);
    }
    else
    {
      // Used when the profile has no currency; 840 is the ISO 4217 numeric code for USD.
      String codeAlpha = "USD";
      String symbol = "$";
      int codeNumeric = 840;
      currencyInfo = new CurrencyInfo(codeAlpha, symbol, codeNumeric);
    }
    this.settings.configs.put(TerminalConfig.ConfigKey.CURRENCY, currencyInfo);

    boolean manualEntryEnabled = userProfileConfig.isManualEntryEnabled();
    LockedFlag manualEntryFlags = new LockedFlag(manualEntryEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.MANUAL_CARD_ENTRY, manualEntryFlags);

    ArrayList<TenderType2> tenders = new ArrayList<TenderType2>();
    TenderType2 cash = TenderType2.Cash;
    TenderType2 credit = TenderType2.Credit;
    // Only Cash and Credit are mapped and every other tender type is skipped. A duplicate in the
    // source becomes a duplicate in the list, for example [Credit, Credit] stays as two Credit
    // entries.
    for (TenderType tender : userProfileConfig.getTenderTypes())
    {
      if (TenderType.Cash == tender)
      {
        tenders.add(cash);
      }
      else if (TenderType.Credit == tender)
      {
        tenders.add(credit);
      }
    }
    // No tender types configured: allow both cash and credit
    if (0 == tenders.size())
    {
      tenders.add(cash);
      tenders.add(credit);
    }
    // Keyed types are added only alongside Credit. For example, source [Cash] with manual entry
    // enabled stays [Cash], while an empty source with both manual flags on becomes [Cash, Credit,
    // Keyed, KeyedOnPinPad].
    if (tenders.contains(credit))
    {
      if (userProfileConfig.isManualEntryEnabled())
      {
        tenders.add(TenderType2.Keyed);
      }
      if (userProfileConfig.isPinpadManualEntryEnabled())
      {
        tenders.add(TenderType2.KeyedOnPinPad);
      }
    }
    ItemList tenderTypes = new ItemList(tenders);
    this.settings.configs.put(TerminalConfig.ConfigKey.TENDER_TYPES, tenderTypes);

    boolean refundEnabled = userProfileConfig.isRefundEnabled();
    boolean mobileRefundEnabled = userProfileConfig.isMobileRefundEnabled();
    boolean smartRefundEnabled = userProfileConfig.isSmartRefundEnabled();
    // The three refund switches fill the first three slots and the fourth is always false.
    BooleanQuad refundButtonFlags = new BooleanQuad(
      refundEnabled,
      mobileRefundEnabled,
      smartRefundEnabled,
      false
    );
    this.settings.configs.put(TerminalConfig.ConfigKey.REFUND_BUTTON, refundButtonFlags);

    boolean userProfileConfigVoidSettings = userProfileConfig.isVoidEnabled();
    BoolOption voidButtonFlags = new BoolOption(userProfileConfigVoidSettings);
    this.settings.configs.put(TerminalConfig.ConfigKey.VOID_BUTTON, voidButtonFlags);

    boolean editEmailReceiptEnabled = userProfileConfig.isEditEmailReceiptEnabled();
    ValueFlag editEmailReceiptFlags = new ValueFlag(
      editEmailReceiptEnabled,
      editEmailReceiptEnabled,
      false,
      editEmailReceiptEnabled
    );
    this.settings.configs.put(TerminalConfig.ConfigKey.EDIT_EMAIL_RECEIPT, editEmailReceiptFlags);

    boolean collectOptionalInformationEnabled = userProfileConfig.isCollectOptionalInformationEnabled();
    VisibleFlag customerInfoFlags = new VisibleFlag(collectOptionalInformationEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.CUSTOMER_INFO, customerInfoFlags);

    boolean discountEnabled = userProfileConfig.isDiscountEnabled();
    // One profile switch drives all four flags, so discounts are either fully on or fully off; the
    // tips entry below works the same way.
    TaggedFlags discountFlags = new TaggedFlags(discountEnabled, discountEnabled, discountEnabled, discountEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.DISCOUNT, discountFlags);

    boolean tipEnabled = userProfileConfig.isTipEnabled();
    DimensionFlags tipFlags = new DimensionFlags(tipEnabled, tipEnabled, tipEnabled, tipEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.TIPS, tipFlags);

    boolean pinpadEnabled = userProfileConfig.isPinpadManualEntryEnabled();
    // The card reader entry takes its value from the pinpad manual-entry setting, the same switch
    // that decides whether KeyedOnPinPad is added to the tenders.
    ActiveFlag cardReaderFlags = new ActiveFlag(pinpadEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.CARD_READER, cardReaderFlags);

    ConfigOptions capturePurchaseNotes = userProfileConfig.getCapturePurchaseNotesConfig();
    // Optional gives visible=true and mandatory=false, Required gives true and true, and Off or
    // null gives false and false. The invoice-number block below uses the same rule.
    boolean purchaseNotesVisible = (null != capturePurchaseNotes) && (ConfigOptions.Off != capturePurchaseNotes);
    boolean purchaseNotesMandatory = ConfigOptions.Required == capturePurchaseNotes;
    SwitchFlags purchaseNotesFlags = new SwitchFlags(purchaseNotesVisible, purchaseNotesMandatory);
    this.settings.configs.put(TerminalConfig.ConfigKey.CAPTURE_PURCHASE_NOTES, purchaseNotesFlags);

    ConfigOptions captureInvoiceNumber = userProfileConfig.getCaptureInvoiceNumberConfig();
    boolean invoiceNumberVisible = (captureInvoiceNumber != null) && (captureInvoiceNumber != ConfigOptions.Off);
    boolean invoiceNumberMandatory = captureInvoiceNumber == ConfigOptions.Required;
    PairFlags customRefFlags = new PairFlags(invoiceNumberVisible, invoiceNumberMandatory);
    this.settings.configs.put(TerminalConfig.ConfigKey.CAPTURE_CUSTOM_REFERENCE, customRefFlags);

    String deeplinkCallbackUrl = userProfileConfig.getDeeplinkConfiguration().getCallbackUrl();
    String deeplinkCallbackSecret = userProfileConfig.getDeeplinkConfiguration().getCallbackSecret();
    TextPair deeplinkCallbackFields = new TextPair(deeplinkCallbackUrl, deeplinkCallbackSecret);
    // Both strings are stored as returned, with no null or empty check.
    this.settings.configs.put(TerminalConfig.ConfigKey.DEEPLINK_CALLBACK_URL, deeplinkCallbackFields);

    CallbackType callbackTypeValue = CallbackType.Unknown;
    // The SDK reply-strategy enum is matched by name, ignoring case, against CallbackType; if no
    // name matches, Unknown is kept, so a constant that exists only in the SDK does not fail the
    // load.
    String callbackType = userProfileConfig.getDeeplinkConfiguration().getReplyStrategy().name();
    for (CallbackType callbackType2 : CallbackType.values())
    {
      if (callbackType2.name().equalsIgnoreCase(callbackType) == true)
      {
        callbackTypeValue = callbackType2;
        break;
      }
    }
    DataField dataFieldsToInclude = DataField.Unknown;
    // Same name-based, case-insensitive mapping for the PII data field, with DataField.Unknown
    // kept when nothing matches.
    String dataFields = userProfileConfig.getDeeplinkConfiguration().getSingularPiiDataToInclude().name();
    for (DataField dataField : DataField.values())
    {
      if (dataField.name().equalsIgnoreCase(dataFields) == true)
      {
        dataFieldsToInclude = dataField;
        break;
      }
    }
    ComponentState deeplinkBehaviorFlags = new ComponentState(callbackTypeValue, dataFieldsToInclude);
    this.settings.configs.put(TerminalConfig.ConfigKey.DEEPLINK_BEHAVIOR, deeplinkBehaviorFlags);

    boolean quickflowEnabled = userProfileConfig.getQuickflowConfiguration().isEnabled();
    ReadOnlyFlag quickflowFlags = new ReadOnlyFlag(quickflowEnabled);
    this.settings.configs.put(TerminalConfig.ConfigKey.QUICKFLOW, quickflowFlags);

    // Set only after every entry has been put, as the step just before returning true.
    this.settings.enabled = true;

    return true;
  }

  /**
   * Is the source setting option flag an <i>optional</i> option?
   *
   * @param option Source setting option flag.
   * @return true, if the given option is an <i>optional</i> option; false, otherwise.
   */
  public static boolean isOptional(ConfigOptions option)
  {
    // Compared with ==, so null returns false.
    return ConfigOptions.Optional == option;
  }

  /**
   * Is the source setting option flag an <i>optional or required</i> option?
   *
   * @param option Source setting option flag.
   * @return true, if the given option is an <i>optional or required</i> option; false, otherwise.
   */
  public static boolean isOptionalOrRequired(ConfigOptions option)
  {
    // True for Optional or Required; false for Off, for any other constant and for null.
    return ConfigOptions.Optional == option || ConfigOptions.Required == option;
  }

  /**
   * Is the source setting option flag an <i>required</i> option?
   *
   * @param option Source setting option flag.
   * @return true, if the given option is an <i>required</i> option; false, otherwise.
   */
  public static boolean isRequired(ConfigOptions option)
  {
    // Compared with ==, so null returns false.
    return ConfigOptions.Required == option;
  }

  /**
   * Clears internal TerminalConfig object.
   */
  public void clear()
  {
    // After this, getSettings returns null until the next load passes its null checks.
    this.settings = null;
  }

  /**
   * Returns internal TerminalConfig object.
   *
   * @return Internal TerminalConfig object.
   */
  public TerminalConfig getSettings()
  {
    // Returns the same object load filled, not a copy, so changes made through it are seen by
    // every caller of the shared instance.
    return this.settings;
  }
}
