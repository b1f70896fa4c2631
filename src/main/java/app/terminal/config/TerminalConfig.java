/*
 * Builds a terminal settings object whose persisted entries live in an EnumMap keyed by ConfigKey.
 * Two instance initializer blocks fill that map with defaults, running at construction in source
 * order. Each ConfigKey names the Persistable class its entry is expected to hold, and the typed
 * getters and setters read and replace map entries by key, casting to that class. The second block
 * ends by checking that every ConfigKey has an entry, so a new key without a default makes
 * construction throw. Two more settings, deviceConfig and receiptConfig, sit in plain fields
 * outside the map and outside that check.
 */
package app.terminal.config;

import e.g.a.a.pricing.PriceCalculator;
import app.roam.types.CallbackType;
import app.roam.types.DataField;
import app.roam.types.TenderType2;
import app.settings.flags.ActiveFlag;
import app.settings.flags.ActiveFlag2;
import app.settings.flags.BoolOption;
import app.settings.flags.BooleanQuad;
import app.settings.flags.CodeOptionState;
import app.settings.flags.ComponentState;
import app.settings.flags.CurrencyInfo;
import app.settings.flags.EmptyState;
import app.settings.flags.EmptyState2;
import app.settings.flags.FlagHolder;
import app.settings.flags.HiddenFlag;
import app.settings.flags.IntOption;
import app.settings.flags.ItemList;
import app.settings.flags.LockedFlag;
import app.settings.flags.NullState;
import app.settings.flags.OrderCalculator;
import app.settings.flags.PairFlags;
import app.settings.flags.ReadOnlyFlag;
import app.settings.flags.ReverseFlags;
import app.settings.flags.SwitchFlags;
import app.settings.flags.TextPair;
import app.settings.flags.TimeZoneAdjustment;
import app.settings.flags.TimestampConfig;
import app.settings.flags.TimestampConfig.TimezoneOption;
import app.settings.flags.TimestampConfig.TimestampOption;
import app.settings.flags.ValueState;
import app.settings.flags.VisibleFlag;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.BoolFlag;
import app.settings.flags.variant.BooleanPair;
import app.settings.flags.variant.ContextFlags;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.DimensionFlags;
import app.settings.flags.variant.EmptyFlags;
import app.settings.flags.variant.FlagVariant;
import app.settings.flags.variant.ModeFlags;
import app.settings.flags.variant.OptionalFlag;
import app.settings.flags.variant.QuadFlags;
import app.settings.flags.variant.SwitchFlag;
import app.settings.flags.variant.TaggedFlags;
import app.settings.flags.variant.TimedFlags;
import app.settings.flags.variant.ToggleFlag;
import app.settings.flags.variant.ValueFlag;
import app.state.FlagState;
import app.state.Persistable;

import java.io.InvalidClassException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

public class TerminalConfig {

    /**
     * Holds the simple class name, "TerminalConfig", computed once per instance.
     */
    public final String tag = TerminalConfig.class.getSimpleName();

    /**
     * Declared above the initializer blocks so it is already assigned when they run, because field
     * initializers and instance blocks execute in source order; moved below them, configs would
     * still be null at the first put. EnumMap keeps one value per key, so putting a key again
     * replaces the earlier value rather than adding an entry.
     */
    public final Map<ConfigKey, Persistable> configs = new EnumMap<>(ConfigKey.class);

    /**
     * Casts whatever is stored under this key, so a differently typed object written through the
     * public map would surface here as a ClassCastException.
     */
    public TimestampConfig getTransactionHistoryTimeDisplay() {
        return (TimestampConfig) configs.get(ConfigKey.TRANSACTION_HISTORY_TIME_DISPLAY);
    }

    /**
     * Nothing shown here assigns it, so it stays false until a caller sets it.
     */
    public boolean enabled;

    /**
     * Kept as a field rather than a map entry, so the size check at the end of construction does
     * not cover it; the second initializer block gives it its default.
     */
    public FlagHolder deviceConfig;

    /**
     * Also outside the map and the size check; its default of ActiveFlag2(false) is set in a
     * nested block inside the second initializer.
     */
    public ActiveFlag2 receiptConfig;

    {
        // The three processor settings start from these locals and are handed to
        // TransactionProcessorConfig below.
        String defaultProcessorId = "";
        String defaultProcessorHost = "";
        String defaultProcessorKey = "";

        BoolFlag defaultTermsAndConditions = new BoolFlag(); configs.put(ConfigKey.TERMS_AND_CONDITIONS, defaultTermsAndConditions);
        // SESSION_TIMEOUT is stored on this line as IntOption(60), while the tips object is built
        // here but stored on the next line; both keys still have to reach the map for the final
        // count to pass.
        DimensionFlags defaultTips = new DimensionFlags(false, false, false, false); configs.put(ConfigKey.SESSION_TIMEOUT, new IntOption(60));
        configs.put(ConfigKey.TIPS, defaultTips);

        // Captures TimeZone.getDefault() when the object is constructed, so the entry reflects the
        // JVM default zone at that moment.
        TimestampConfig transactionHistoryTimeDisplay = new TimestampConfig(TimestampOption.DEVICE, TimezoneOption.LOCAL, TimeZone.getDefault());
        configs.put(ConfigKey.TRANSACTION_HISTORY_TIME_DISPLAY, transactionHistoryTimeDisplay);

        // Built from the three locals of this block, which exist only here and are not visible to
        // the second block.
        TransactionProcessorConfig transactionProcessor = new TransactionProcessorConfig(defaultProcessorId, defaultProcessorHost, defaultProcessorKey);
        configs.put(ConfigKey.TRANSACTION_PROCESSOR, transactionProcessor);

    }

    {
        // Every boolean default below derives from this local: with it true, each argument written
        // !countryRequiresPin is false, so ReverseFlags gets (false, false) while ContextFlags
        // gets four trues. Changing it flips all of those together, while arguments written as a
        // literal true stay fixed.
        boolean countryRequiresPin = true;

        ContextFlags defaultApplicationPin = new ContextFlags(countryRequiresPin, countryRequiresPin, countryRequiresPin, countryRequiresPin);
        configs.put(ConfigKey.APPLICATION_PIN, defaultApplicationPin);
        ReverseFlags defaultCaptureInvoiceNumber = new ReverseFlags(!countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.CAPTURE_INVOICE_NUMBER, defaultCaptureInvoiceNumber);
        SwitchFlags defaultCapturePurchaseNotes = new SwitchFlags(!countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.CAPTURE_PURCHASE_NOTES, defaultCapturePurchaseNotes);
        PairFlags defaultCaptureCustomReference = new PairFlags(!countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.CAPTURE_CUSTOM_REFERENCE, defaultCaptureCustomReference);
        ActiveFlag defaultCardReader = new ActiveFlag(countryRequiresPin);
        configs.put(ConfigKey.CARD_READER, defaultCardReader);
        // These three locals feed CurrencyInfo below as code, symbol and numeric code; 840 is the
        // ISO 4217 numeric code for USD.
        String countryDefaultCurrency = "USD";
        String countryDefaultSymbol = "$";
        int countryIsoNumericCode = 840;
        NullState defaultCloseBatch = new NullState(!countryRequiresPin);
        configs.put(ConfigKey.CLOSE_BATCH, defaultCloseBatch);
        ToggleFlag defaultCollectGeoLocation = new ToggleFlag(!countryRequiresPin, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.COLLECT_GEO_LOCATION, defaultCollectGeoLocation);
        CurrencyInfo defaultCurrency = new CurrencyInfo(countryDefaultCurrency, countryDefaultSymbol, countryIsoNumericCode);
        configs.put(ConfigKey.CURRENCY, defaultCurrency);
        VisibleFlag defaultCustomerInfo = new VisibleFlag(!countryRequiresPin);
        configs.put(ConfigKey.CUSTOMER_INFO, defaultCustomerInfo);
        // A BCP 47 language tag, wrapped in CodeOptionState for the DEFAULT_LOCALE entry.
        String defaultLocaleCode = "en-US";
        CodeOptionState defaultLocale = new CodeOptionState(defaultLocaleCode);
        configs.put(ConfigKey.DEFAULT_LOCALE, defaultLocale);
        ModeFlags defaultDefaultPrinter = new ModeFlags();
        configs.put(ConfigKey.DEFAULT_PRINTER, defaultDefaultPrinter);
        TaggedFlags defaultDiscount = new TaggedFlags(!countryRequiresPin, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.DISCOUNT, defaultDiscount);
        ValueFlag defaultEditEmailReceipt = new ValueFlag(true, true, !countryRequiresPin, true);
        configs.put(ConfigKey.EDIT_EMAIL_RECEIPT, defaultEditEmailReceipt);
        OptionalFlag defaultEmvBatteryTipsConfig = new OptionalFlag(true, true, !countryRequiresPin, true);
        configs.put(ConfigKey.EMV_BATTERY_TIPS_CONFIG, defaultEmvBatteryTipsConfig);
        EmptyState defaultFaq = new EmptyState();
        configs.put(ConfigKey.FAQ, defaultFaq);
        EmptyFlags defaultInstallments = new EmptyFlags(!countryRequiresPin, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.INSTALLMENTS, defaultInstallments);
        HiddenFlag defaultInventory = new HiddenFlag(true);
        configs.put(ConfigKey.INVENTORY, defaultInventory);
        LockedFlag defaultManualCardEntry = new LockedFlag(!countryRequiresPin);
        configs.put(ConfigKey.MANUAL_CARD_ENTRY, defaultManualCardEntry);
        // The ValueState wraps a null, but the map entry itself is a non-null object, so it still
        // counts toward the final size check.
        ValueState defaultMerchantInfo = new ValueState(null);
        configs.put(ConfigKey.MERCHANT_INFO, defaultMerchantInfo);
        BooleanPair defaultAllowOfflineTransactions = new BooleanPair();
        configs.put(ConfigKey.ALLOW_OFFLINE_TRANSACTIONS, defaultAllowOfflineTransactions);
        // Like the history time display, this takes the JVM default zone as of construction.
        TimeZoneAdjustment defaultTimestampAdjustment = new TimeZoneAdjustment(TimeZone.getDefault());
        configs.put(ConfigKey.PROCESSOR_TIMESTAMP_ADJUSTMENT, defaultTimestampAdjustment);
        BooleanQuad defaultRefundButton = new BooleanQuad(true, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.REFUND_BUTTON, defaultRefundButton);
        SwitchFlag defaultSignatureCapture = new SwitchFlag(true, true, !countryRequiresPin, true);
        configs.put(ConfigKey.SIGNATURE_CAPTURE, defaultSignatureCapture);
        TimedFlags defaultSmallTicket = new TimedFlags(!countryRequiresPin, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.SMALL_TICKET, defaultSmallTicket);
        CountedFlags defaultSmallTicketContactless = new CountedFlags(!countryRequiresPin, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
        configs.put(ConfigKey.SMALL_TICKET_CONTACTLESS, defaultSmallTicketContactless);
        // Assigns the field directly instead of writing to configs, so it adds nothing to the size
        // counted at the end.
        deviceConfig = new FlagHolder(!countryRequiresPin);

        { receiptConfig = new ActiveFlag2(false); }
        {
            EmptyState2 defaultVerifyReader = new EmptyState2(!countryRequiresPin);
            configs.put(ConfigKey.VERIFY_READER, defaultVerifyReader);
            BoolOption defaultVoidButton = new BoolOption(true);
            configs.put(ConfigKey.VOID_BUTTON, defaultVoidButton);
            TextPair defaultDeeplinkCallbackUrl = new TextPair("", "");
            configs.put(ConfigKey.DEEPLINK_CALLBACK_URL, defaultDeeplinkCallbackUrl);
            // Both deeplink settings start at their Unknown values, and the callback pair starts
            // as two empty strings.
            ComponentState defaultDeeplinkBehavior = new ComponentState(CallbackType.Unknown, DataField.Unknown);
            configs.put(ConfigKey.DEEPLINK_BEHAVIOR, defaultDeeplinkBehavior);
            ReadOnlyFlag defaultQuickflow = new ReadOnlyFlag(!countryRequiresPin);
            configs.put(ConfigKey.QUICKFLOW, defaultQuickflow);

            QuadFlags defaultAvsVerification = new QuadFlags(true, true, !countryRequiresPin, true);
            // The map stores a reference to this same object, so setFlags affects the stored entry
            // whether it runs before or after the put.
            defaultAvsVerification.setFlags(0x01);
            configs.put(ConfigKey.AVS_VERIFICATION, defaultAvsVerification);
            // A fresh list is built for every TerminalConfig, holding DISCOUNT first and TAX
            // second, so instances do not share it through this code.
            ArrayList<PriceCalculator.CalculatorType> calculatorTypes = new ArrayList<>();
            calculatorTypes.add(PriceCalculator.CalculatorType.DISCOUNT);
            calculatorTypes.add(PriceCalculator.CalculatorType.TAX);
            OrderCalculator defaultCalculationLogic = new OrderCalculator(calculatorTypes);
            configs.put(ConfigKey.CALCULATION_LOGIC, defaultCalculationLogic);

            FlagVariant defaultCvvVerification = new FlagVariant(true, true, !countryRequiresPin, true);
            // Follows the same pattern as AVS_VERIFICATION: four-boolean construction, then
            // setFlags(0x01), then the put.
            defaultCvvVerification.setFlags(0x01);
            configs.put(ConfigKey.CVV_VERIFICATION, defaultCvvVerification);
            AmountFlags defaultTax = new AmountFlags(!countryRequiresPin, !countryRequiresPin, !countryRequiresPin, !countryRequiresPin);
            // new BigDecimal(0) with scale 2 gives 0.00; the rounding mode only matters when the
            // scale shrinks digits, so it has no effect on zero.
            defaultTax.setAmount(new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP));
            configs.put(ConfigKey.TAX, defaultTax);
            // The default tender list holds Credit followed by KeyedOnPinPad.
            ArrayList<TenderType2> tenderTypes = new ArrayList<>();
            tenderTypes.add(TenderType2.Credit);
            tenderTypes.add(TenderType2.KeyedOnPinPad);
            ItemList defaultTenderTypes = new ItemList(tenderTypes);
            configs.put(ConfigKey.TENDER_TYPES, defaultTenderTypes);
        }

        //perform a quick sanity check
        if ( configs.size() < ConfigKey.values().length ) {
            // Because an EnumMap holds at most one value per key, a size below the number of
            // constants means some key has no default. With 40 constants and, say, 39 puts, the
            // message reads "Missing 1 configs" and no TerminalConfig is built. Only the count is
            // checked, so a wrongly typed value still passes and shows up later as a
            // ClassCastException in its getter. The check sits at the end of the last block so
            // entries from both blocks are counted.
            throw new IllegalStateException("Must include a default config when using stubbed " +
                    "constructor. Missing " + (ConfigKey.values().length - configs.size()) + " configs");
        }
    }

    /**
     * Contains every terminal config that is persisted.
     * When a new config is added, implement the {@link Persistable} interface, and add it to this enum.
     * This enum helps to ensure that every config is added to the config collection.
     */
    public enum ConfigKey {
        SMALL_TICKET(TimedFlags.class),
        TAX(AmountFlags.class),
        AVS_VERIFICATION(QuadFlags.class),
        CLOSE_BATCH(NullState.class),
        ALLOW_OFFLINE_TRANSACTIONS(BooleanPair.class),
        SESSION_TIMEOUT(IntOption.class),
        CURRENCY(CurrencyInfo.class),
        DEFAULT_LOCALE(CodeOptionState.class),
        INVENTORY(HiddenFlag.class),
        VERIFY_READER(EmptyState2.class),
        CVV_VERIFICATION(FlagVariant.class),
        MANUAL_CARD_ENTRY(LockedFlag.class),
        TENDER_TYPES(ItemList.class),
        INSTALLMENTS(EmptyFlags.class),
        COLLECT_GEO_LOCATION(ToggleFlag.class),
        REFUND_BUTTON(BooleanQuad.class),
        VOID_BUTTON(BoolOption.class),
        CARD_READER(ActiveFlag.class),
        EDIT_EMAIL_RECEIPT(ValueFlag.class),
        CUSTOMER_INFO(VisibleFlag.class),
        SIGNATURE_CAPTURE(SwitchFlag.class),
        DISCOUNT(TaggedFlags.class),
        TIPS(DimensionFlags.class),
        APPLICATION_PIN(ContextFlags.class),
        CALCULATION_LOGIC(OrderCalculator.class),
        TRANSACTION_HISTORY_TIME_DISPLAY(TimestampConfig.class),
        FAQ(EmptyState.class),
        PROCESSOR_TIMESTAMP_ADJUSTMENT(TimeZoneAdjustment.class),
        TERMS_AND_CONDITIONS(BoolFlag.class),
        DEFAULT_PRINTER(ModeFlags.class),
        SMALL_TICKET_CONTACTLESS(CountedFlags.class),
        EMV_BATTERY_TIPS_CONFIG(OptionalFlag.class),
        CAPTURE_INVOICE_NUMBER(ReverseFlags.class),
        CAPTURE_PURCHASE_NOTES(SwitchFlags.class),
        TRANSACTION_PROCESSOR(TransactionProcessorConfig.class),
        MERCHANT_INFO(ValueState.class),
        CAPTURE_CUSTOM_REFERENCE(PairFlags.class),
        DEEPLINK_CALLBACK_URL(TextPair.class),
        DEEPLINK_BEHAVIOR(ComponentState.class),
        QUICKFLOW(ReadOnlyFlag.class);

        /**
         * Records the class the key's entry is expected to have. The map does not enforce it, but
         * the getters cast to these types and createConfigInstance uses it to look up a
         * constructor reflectively.
         */
        public final Class<? extends Persistable> configClass;

        ConfigKey(Class<? extends Persistable> configClass) {
            this.configClass = configClass;
        }

        /**
         * Creates a new instance of the {@link FlagState} that this key configures, through the
         * config class's constructor that accepts 4 boolean values.
         * @return an instance of the sub class, all flags are set to true
         */
        public FlagState createConfigInstance() throws InvalidClassException {
            try {
                // getConstructor finds only public constructors with exactly four primitive
                // boolean parameters. TransactionProcessorConfig, for example, has only a
                // three-String constructor, so TRANSACTION_PROCESSOR fails here with
                // NoSuchMethodException and ends in InvalidClassException.
                Constructor<? extends  Persistable> constructor = configClass.getConstructor(Boolean.TYPE, Boolean.TYPE,Boolean.TYPE,Boolean.TYPE);
                // All four flags are passed as true. The FlagState cast is inside the try, but
                // ClassCastException is not among the caught exceptions, so for a class that is
                // not a FlagState that exception propagates instead of InvalidClassException.
                return (FlagState) constructor.newInstance(true, true, true, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Reached only after one of the four caught reflection failures, whose stack trace has
            // already been printed. An exception thrown by the target constructor itself arrives
            // as InvocationTargetException and is reported with this same message.
            throw new InvalidClassException("Subclass must contain constructor with 4 booleans");
        }
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Each map-backed getter looks up its key and casts to the class listed in ConfigKey,
     * returning whatever is currently stored, so a replacement made through a setter or the public
     * map is what later calls see.
     */
    public QuadFlags getAvsVerification() { return (QuadFlags) configs.get(ConfigKey.AVS_VERIFICATION); }

    public OrderCalculator getCalculationLogic() { return (OrderCalculator) configs.get(ConfigKey.CALCULATION_LOGIC); }

    public PairFlags getCaptureCustomReference() { return (PairFlags) configs.get(ConfigKey.CAPTURE_CUSTOM_REFERENCE); }

    public ReverseFlags getCaptureInvoiceNumber() { return (ReverseFlags) configs.get(ConfigKey.CAPTURE_INVOICE_NUMBER); }

    public SwitchFlags getCapturePurchaseNotes() { return (SwitchFlags) configs.get(ConfigKey.CAPTURE_PURCHASE_NOTES); }

    public ToggleFlag getCollectGeoLocation() { return (ToggleFlag) configs.get(ConfigKey.COLLECT_GEO_LOCATION); }

    public CurrencyInfo getCurrency() { return (CurrencyInfo) configs.get(ConfigKey.CURRENCY); }

    public FlagVariant getCvvVerification() { return (FlagVariant) configs.get(ConfigKey.CVV_VERIFICATION); }

    public ComponentState getDeeplinkBehavior() { return (ComponentState) configs.get(ConfigKey.DEEPLINK_BEHAVIOR); }

    public TextPair getDeeplinkCallbackUrl() { return (TextPair) configs.get(ConfigKey.DEEPLINK_CALLBACK_URL); }

    public CodeOptionState getDefaultLocale() { return (CodeOptionState) configs.get(ConfigKey.DEFAULT_LOCALE); }

    public ModeFlags getDefaultPrinter() { return (ModeFlags) configs.get(ConfigKey.DEFAULT_PRINTER); }

    public TaggedFlags getDiscount() { return (TaggedFlags) configs.get(ConfigKey.DISCOUNT); }

    public OptionalFlag getEmvBatteryTipsConfig() { return (OptionalFlag) configs.get(ConfigKey.EMV_BATTERY_TIPS_CONFIG); }

    public LockedFlag getManualCardEntry() { return (LockedFlag) configs.get(ConfigKey.MANUAL_CARD_ENTRY); }

    public ValueState getMerchantInfo() { return (ValueState) configs.get(ConfigKey.MERCHANT_INFO); }

    public BooleanQuad getRefundButton() { return (BooleanQuad) configs.get(ConfigKey.REFUND_BUTTON); }

    public IntOption getSessionTimeout() { return (IntOption) configs.get(ConfigKey.SESSION_TIMEOUT); }


    public SwitchFlag getSignatureCapture() { return (SwitchFlag) configs.get(ConfigKey.SIGNATURE_CAPTURE); }

    public TimedFlags getSmallTicket() { return (TimedFlags) configs.get(ConfigKey.SMALL_TICKET); }

    public CountedFlags getSmallTicketContactless() { return (CountedFlags) configs.get(ConfigKey.SMALL_TICKET_CONTACTLESS); }

    /**
     * Unlike the getters around it, this returns the receiptConfig field rather than a map entry.
     */
    public ActiveFlag2 getReceiptConfig() { return receiptConfig; }

    public AmountFlags getTax() { return (AmountFlags) configs.get(ConfigKey.TAX); }

    public ItemList getTenderTypes() { return (ItemList) configs.get(ConfigKey.TENDER_TYPES); }


    public BoolFlag getTermsAndConditions() { return (BoolFlag) configs.get(ConfigKey.TERMS_AND_CONDITIONS); }
    public DimensionFlags getTips() { return (DimensionFlags) configs.get(ConfigKey.TIPS);}

    /**
     * Replaces the entry under its key. EnumMap accepts a null value, so passing null makes
     * getEmvBatteryTipsConfig return null while the key still counts as present.
     */
    public void setEmvBatteryTipsConfig(OptionalFlag emvBatteryTipsConfig) {
        configs.put(ConfigKey.EMV_BATTERY_TIPS_CONFIG, emvBatteryTipsConfig);
    }


    /**
     * Writes the field only; configs is untouched.
     */
    public void setDeviceConfig(FlagHolder deviceConfig) {
        this.deviceConfig = deviceConfig;

    }

    public void setReceiptConfig(ActiveFlag2 receiptConfig) {
        this.receiptConfig = receiptConfig;
    }
    /**
     * Replaces the TERMS_AND_CONDITIONS entry in the same way as setEmvBatteryTipsConfig,
     * including storing a null argument as a null value.
     */
    public void setTermsAndConditions(BoolFlag turnOn) { configs.put(ConfigKey.TERMS_AND_CONDITIONS, turnOn);}
}
