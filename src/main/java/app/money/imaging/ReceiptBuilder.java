/*
 * Renders a payment receipt as ESC/POS text from tag-keyed transaction fields, optional line items
 * and optional merchant data. buildReceipt stores its arguments and derives total, tendered
 * amount, tender type, action and the offline flag. It then calls the print sections in a fixed
 * order. Each section writes to the shared PrinterCommandBuilder and reads that derived state, so
 * none works before buildReceipt has set it. Amounts are parsed leniently to zero and formatted
 * with the caller's scale, rounding mode and DecimalFormat. An exception in any section is logged
 * and the receipt built so far is still returned.
 */
package app.money.imaging;

import android.text.TextUtils;

import app.roam.model.MerchantInfo;
import app.roam.model.PrintJob;
import app.roam.model.PrinterCommandBuilder;
import app.roam.model.PrinterCommandBuilder.TextStyle;
import app.roam.model.ProductItem;
import app.roam.types.CardBrand;
import app.roam.types.EntryMode;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class ReceiptBuilder
{
    /**
     * Items for printLineItems; null or empty skips that section.
     */
    public List<ProductItem> lineItems;
    /**
     * Data for the top block and the notes line; null omits both.
     */
    public MerchantInfo transaction;
    /**
     * Tag-keyed transaction values; a missing amount tag parses to zero.
     */
    public Map<String, String> fields;
    public CopyType copyType;
    public PrinterCommandBuilder printer;
    /**
     * Abbreviated month, day and year, then 24-hour time and zone name separated by bars, in the
     * default locale and time zone.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("MMM dd',' yyyy '|' HH:mm:ss '|' z");
    /**
     * Set when fields contains the TransactionStoredWhileOffline key, whatever its value; it
     * switches outcome text to ACCEPTED and the ID line to the client ID.
     */
    public boolean offline;
    /**
     * Subtotal minus discount plus tax plus tip, computed once in buildReceipt.
     */
    public BigDecimal total;
    /**
     * Read from DF5D; compared with total to choose between a full approval and a balance-due
     * block.
     */
    public BigDecimal tendered;
    public TenderType2 paymentType;
    public RoamAction transactionType;
    /**
     * Used with scale by formatAmount and for each line-item price.
     */
    public int roundingMode;
    public int scale;
    public DecimalFormat formatter;
    /**
     * Width of the quantity column, recomputed on each printLineItems call.
     */
    public int labelWidth;

    /**
     * Selects the copy label printed by printFooter.
     */
    public enum CopyType
    {
        CUSTOMER,
        MERCHANT
    }

    public ReceiptBuilder()
    {
    }

    /**
     * Prints subtotal always, discount negated, tax and tip only above zero, then a bold total;
     * right-hand values are padded to at least 10 characters. Example: DFA7 10.00, DF49 1.00, no
     * DF27 gives Subtotal, Discount and Total with no Tax line.
     */
    public final void printTotals()
    {
        this.printer.appendLeftRight(String.format("%1$s", "Subtotal"), String.format("%1$10s", this.formatAmount(this.parseAmount(this.fields.get("DFA7")))));
        BigDecimal discountAmt = parseAmount(fields.get("DF49"));
        if (discountAmt.compareTo(BigDecimal.ZERO) > 0)
        {
            this.printer.appendLeftRight(String.format("%1$s", "Discount"), String.format("%1$10s", this.formatAmount(discountAmt.negate())));
        }

        BigDecimal taxAmt = parseAmount(fields.get("DF27"));
        if (taxAmt.compareTo(BigDecimal.ZERO) > 0)
        {
            this.printer.appendLeftRight(String.format("%1$s", "Tax"), String.format("%1$10s", this.formatAmount(taxAmt)));
        }

        BigDecimal tipAmt = parseAmount(fields.get("DF26"));
        if (tipAmt.compareTo(BigDecimal.ZERO) > 0)
        {
            this.printer.appendLeftRight(String.format("%1$s", "Tip"), String.format("%1$10s", this.formatAmount(tipAmt)));
        }

        // Total is this.total from buildReceipt, not DFA7, so it already includes discount, tax
        // and tip.
        this.printer.setTextStyle(TextStyle.BOLD);
        this.printer.appendLeftRight(String.format("%1$s", "Total"), String.format("%1$10s", this.formatAmount(this.total)));
        this.printer.setTextStyle(TextStyle.NORMAL);
        this.printer.appendNewLines(1);
    }

    /**
     * Prints tagDFA5 centered in bold; nothing when transaction is null.
     */
    public final void printNotes()
    {
        if(this.transaction != null)
        {
            this.printer.alignCenter();
            this.printer.setTextStyle(TextStyle.BOLD);
            this.printer.appendLine(this.transaction.tagDFA5);
            this.printer.setTextStyle(TextStyle.NORMAL);
            this.printer.appendNewLines(2);
        }
    }

    /**
     * Prints the top block from transaction: tagDFEF in bold, then address lines and further tags;
     * two blank lines come first even when transaction is null.
     */
    public final void printCustomerInfo()
    {
        this.printer.appendNewLines(2);
        if(this.transaction != null)
        {
            this.printer.alignCenter();
            this.printer.setTextStyle(TextStyle.BOLD);
            this.printer.appendLine(this.transaction.tagDFEF);
            this.printer.setTextStyle(TextStyle.NORMAL);
            // A null merchantAddressLine2 prints as nothing, while other null values in these
            // format calls print as the text null.
            this.printer.appendLine(String.format("%1$s %2$s", this.transaction.tagDFF0, (this.transaction.merchantAddressLine2 == null) ? "" : this.transaction.merchantAddressLine2));
            // City and state are comma-separated, and two spaces precede the postal code.
            this.printer.appendLine(String.format("%1$s, %2$s  %3$s", this.transaction.merchantCity, this.transaction.merchantState, this.transaction.merchantPostalCode));
            this.printer.appendLine(this.transaction.tagDFD7);
            this.printer.appendLine(this.transaction.tagDF8D);
            this.printer.appendLine(this.transaction.tagDF8F);
            this.printer.appendLine(this.transaction.tagDF40);
            this.printer.appendNewLines(2);
        }
    }

    /**
     * Quantities are right-aligned to the longest quantity string. Example: quantities "2" and
     * "12" give labelWidth 2, so "2" gets one leading space. As the basket's product tags carry them,
     * an item's count is in brand (DF7E), its name in quantity (DF89) and its unit price in color (DF7F).
     */
    public final void printLineItems()
    {
        if(this.lineItems != null && this.lineItems.size() > 0)
        {
            this.printer.alignLeft();
            // Starting at 1 keeps labelWidth at least 1; a null quantity counts as length 0.
            int maxLength = 1;
            for(ProductItem item : this.lineItems)
            {
                int len = (item.brand == null) ? 0 : item.brand.length();
                if (len > maxLength) {
                    maxLength = len;
                }
            }

            this.labelWidth = maxLength;
            StringBuilder spaceBuf = new StringBuilder();
            // indent holds labelWidth - 1 spaces and leads each unit-price line, so it shifts with
            // the quantity column.
            for(int i = 1; i < this.labelWidth; i++)
            {
                spaceBuf.append(' ');
            }
            String indent = spaceBuf.toString();
            for(ProductItem item : this.lineItems)
            {
                // Unit price comes from item.color; extended price is unit price times the
                // quantity in item.brand, both rounded to scale. Example: 2.50 and 3 give 7.50; a
                // non-numeric quantity parses to zero and gives 0.00.
                BigDecimal unitPrice = this.parseAmount(item.color).setScale(this.scale, this.roundingMode);
                BigDecimal extPrice = unitPrice.multiply(this.parseAmount(item.brand)).setScale(this.scale, this.roundingMode);
                spaceBuf = new StringBuilder();
                // A null quantity gets no padding and prints as null x followed by the name.
                if(item.brand != null)
                {
                    // right-align the quantity column
                    for(int i = item.brand.length(); i < this.labelWidth; i++)
                    {
                        spaceBuf.append(' ');
                    }
                }

                // The product name is cut to 14 characters; the extended price goes on the right
                // of the same line.
                String label = new StringBuilder(spaceBuf.toString()).append(String.format("%1$s x %2$s", item.brand, this.truncate(item.quantity, 14))).toString();
                this.printer.appendLeftRight(label, this.formatAmount(extPrice));
                this.printer.appendLine(new StringBuilder(indent).append(String.format("   @ %1$s", this.formatAmount(unitPrice))).toString());
            }

            this.printer.appendNewLines(2);
        }
    }

    /**
     * Used for refunds and voids: offline prints only ACCEPTED; otherwise the DF24 amount is
     * printed above a bold REFUNDED.
     */
    public final void printAcceptedOrRefunded()
    {
        final TextStyle normal = TextStyle.NORMAL;
        if(this.offline)
        {
            this.printer.appendLine("ACCEPTED");
        }
        else
        {
            this.printer.setTextStyle(normal);
            this.printer.appendLine(this.formatAmount(this.parseAmount(this.fields.get("DF24"))));
            this.printer.setTextStyle(TextStyle.BOLD);
            this.printer.appendLine("REFUNDED");
            this.printer.setTextStyle(normal);
        }
    }

    /**
     * Checked in order: a DF75 other than 0000, a missing one included, gives DECLINED; else
     * offline gives ACCEPTED; else a tendered amount equal to total gives APPROVED, or nothing for
     * a cash sale; else a partial block with the balance due. Style ends as normal.
     */
    public final void printApprovalBlock()
    {
        final TextStyle normal = TextStyle.NORMAL;
        final TextStyle bold = TextStyle.BOLD;
        boolean isCashSale = TenderType2.Cash == this.paymentType && RoamAction.Sale == this.transactionType;
        this.printer.setTextStyle(bold);
        this.printer.alignCenter();
        if(!"0000".equals(this.fields.get("DF75")))
        {
            this.printer.appendLine("DECLINED");
        }
        else if(this.offline)
        {
            this.printer.appendLine("ACCEPTED");
        }
        else if(tendered.compareTo(this.total) == 0)
        {
            // The equality test uses compareTo, which ignores scale, so 10.0 tendered equals a
            // total of 10.00.
            if(!isCashSale)
            {
                this.printer.appendLine("APPROVED");
            }
        }
        else
        {
            // Balance due is DF24 minus tendered, not total minus tendered; e.g. DF24 20.00 and
            // tendered 15.00 print 5.00 above BALANCE DUE.
            final BigDecimal balanceDue = this.parseAmount(this.fields.get("DF24")).subtract(tendered);
            this.printer.setTextStyle(normal);
            this.printer.appendLine(this.formatAmount(tendered));
            this.printer.setTextStyle(bold);
            this.printer.appendLine(isCashSale ? "CASH RECEIVED" : "APPROVED");
            this.printer.appendNewLines(1);
            this.printer.setTextStyle(normal);
            this.printer.appendLine(this.formatAmount(balanceDue));
            this.printer.setTextStyle(bold);
            this.printer.appendLine("BALANCE DUE");
        }

        this.printer.setTextStyle(normal);
    }

    public final void printTransactionInfo()
    {
        // Shown only when DFD5 is exactly 1 and DF2D is non-empty; DFD5 gates the invoice and
        // custom-reference lines the same way.
        if("1".equals(this.fields.get("DFD5")))
        {
            String info;
            if(!(TextUtils.isEmpty(info = this.fields.get("DF2D"))))
            {
                this.printer.appendNewLines(1);
                this.printer.alignLeft();
                this.printer.appendLine("Transaction Info:");
                // Rule lines of = fill the full printer width above and below the DF2D text.
                char[] line = new char[this.printer.width];
                Arrays.fill(line, '=');
                this.printer.appendLine(new String(line));
                this.printer.appendLine(info);
                line = new char[this.printer.width];
                Arrays.fill(line, '=');
                this.printer.appendLine(new String(line));
            }
        }
    }

    /**
     * Cash gets totals and the approval block for a sale, the refund block for refunds and voids,
     * then IDs and currency. Credit gets totals for a sale, card brand, entry mode, masked account
     * and holder, the outcome block, IDs, the EMV tag list and the agreement text. Any other
     * payment type, Debit included, prints nothing here.
     */
    public final void printPaymentDetails()
    {
        final RoamAction voidAction = RoamAction.Void;
        final RoamAction refundAction = RoamAction.Refund;
        final RoamAction saleAction = RoamAction.Sale;
        if(TenderType2.Cash == this.paymentType)
        {
            if(saleAction == this.transactionType)
            {
                this.printTotals();
                this.printApprovalBlock();
            }
            else if(refundAction == this.transactionType || voidAction == this.transactionType)
            {
                this.printAcceptedOrRefunded();
            }

            this.printer.appendNewLines(1);
            this.printTransactionInfo();
            this.printer.alignLeft();
            this.printTransactionId();
            this.printInvoiceNumber();
            this.printer.appendLeftRight("Currency:", this.fields.get("DF4C"));
            this.printCustomRef();
            this.printer.appendNewLines(1);
        }
        else if(TenderType2.Credit == this.paymentType)
        {
            if(saleAction == this.transactionType)
            {
                this.printTotals();
            }

            this.printer.appendLeftRight("Payment Type:", "Credit");
            String value;
            // labels are picked by the enum's ordinal
            switch(CardBrand.fromString(this.fields.get("DF5F")).ordinal())
            {
                case 0:
                    value = "AMEX";
                    break;
                case 6:
                    value = "Discover";
                    break;
                case 14:
                    value = "Mastercard";
                    break;
                case 20:
                    value = "Visa";
                    break;
                // Any other brand passes a null value to appendLeftRight.
                default:
                    value = null;
                    break;
            }
            this.printer.appendLeftRight("Card Brand:",
                    value);
            final String entryMode;
            // Entry mode from DFD6 is mapped by ordinal as well; ordinals 3 and 7 share the
            // Contactless label.
            switch(EntryMode.fromString(this.fields.get("DFD6")).ordinal())
            {
                case 0:
                    entryMode = "Manual";
                    break;
                case 2:
                    entryMode = "Chip Read";
                    break;
                case 3:
                case 7:
                    entryMode = "Contactless";
                    break;
                case 5:
                    entryMode = "Virtual Terminal";
                    break;
                // Any ordinal not listed prints Mag Stripe.
                default:
                    entryMode = "Mag Stripe";
                    break;
            }
            this.printer.appendLeftRight("Entry Mode:", entryMode);
            // DF5E, when non-empty, supplies the digits shown after twelve asterisks; only
            // otherwise are the last four characters of DF74 used.
            if(TextUtils.isEmpty(value = this.fields.get("DF5E")))
            {
                String cardNumber;
                if((cardNumber = this.fields.get("DF74")) != null && cardNumber.length() > 4)
                {
                    // Example: DF74 1234567890 gives ************7890; a missing DF74 or one of
                    // four characters or fewer leaves value null.
                    value = String.format("************%1$s", cardNumber.substring(cardNumber.length() - 4));
                }
                else
                {
                    value = null;
                }
            }
            else
            {
                value = String.format("************%1$s", value);
            }

            this.printer.appendLeftRight("ACCT:", value);
            this.printer.appendLeftRight("Card Holder Name:", this.fields.get("DF50"));
            this.printer.appendNewLines(1);
            if(saleAction == this.transactionType)
            {
                this.printApprovalBlock();
            }
            else if(refundAction == this.transactionType || voidAction == this.transactionType)
            {
                this.printAcceptedOrRefunded();
            }

            this.printer.appendNewLines(1);
            this.printTransactionInfo();
            this.printer.appendNewLines(1);
            this.printer.appendLeftRight("Auth Code:", this.fields.get("DF3A"));
            this.printTransactionId();
            this.printInvoiceNumber();
            this.printCustomRef();
            this.printer.appendLeftRight("Txn Ref:", this.fields.get("EmvOfflineDataTrnRef"));
            this.printer.appendLeftRight("Currency:", this.fields.get("DF4C"));
            this.printer.appendLeftRight("MID:", this.fields.get("EmvOfflineDataMid"));
            this.printer.appendLeftRight("TID:", this.fields.get("EmvOfflineDataTid"));
            this.printer.appendLeftRight("Val Code:", this.fields.get("EmvOfflineDataValCode"));
            this.printer.appendLeftRight("AID:", this.fields.get("EmvDataAppIdentifier"));
            this.printer.appendLeftRight("APN:", this.fields.get("EmvDataAppLabel"));
            this.printer.appendLeftRight("App Label:", this.fields.get("EmvDataAppLabel"));
            this.printer.appendLeftRight("PAN Seq #:", this.fields.get("EmvOfflineDataPanSeqNum"));
            this.printer.appendLeftRight("IAD:", this.fields.get("EmvOfflineDataIad"));
            this.printer.appendLeftRight("AIP:", this.fields.get("EmvOfflineDataAip"));
            this.printer.appendLeftRight("TVR:", this.fields.get("EmvOfflineDataTvr"));
            this.printer.appendLeftRight("IAC Default:", this.fields.get("EmvOfflineDataIacDefault"));
            this.printer.appendLeftRight("IAC Denial:", this.fields.get("EmvOfflineDataIacDenial"));
            this.printer.appendLeftRight("IAC Online:", this.fields.get("EmvOfflineDataIacOnline"));
            this.printer.appendLeftRight("TCC:", this.fields.get("EmvOfflineDataTcc"));
            this.printer.appendLeftRight("Cryp Type:", this.fields.get("EmvDataCryptogramType"));
            this.printer.appendLeftRight("Cryptogram:", this.fields.get("EmvOfflineDataAppCryptogram"));
            this.printer.appendLeftRight("CID:", this.fields.get("EmvOfflineDataCid"));
            this.printer.appendLeftRight("CVM Result:", this.fields.get("EmvOfflineDataCvmResults"));
            this.printer.appendLeftRight("ATC:", this.fields.get("EmvOfflineDataAtc"));
            this.printer.appendLeftRight("UPN:", this.fields.get("EmvOfflineDataUpn"));
            this.printer.appendLeftRight("TAC Default:", this.fields.get("EmvOfflineDataTacDefault"));
            this.printer.appendLeftRight("TAC Denial:", this.fields.get("EmvOfflineDataTacDenial"));
            this.printer.appendLeftRight("TAC Online:", this.fields.get("EmvOfflineDataTacOnline"));
            final String avsResults;
            // AVS results fall back to DF3D when the EMV offline value is empty or missing.
            this.printer.appendLeftRight("AVS Results:", TextUtils.isEmpty(avsResults = this.fields.get("EmvOfflineDataAvsResults")) ? this.fields.get("DF3D") : avsResults);
            this.printer.appendLeftRight("Decline Code:", this.fields.get("EmvOfflineDataDeclineCode"));
            this.printer.appendLeftRight("Decline Statement:", this.fields.get("EmvOfflineDataDeclineStatement"));
            this.printer.appendNewLines(2);
            this.printer.alignCenter();
            this.printer.appendLine("I AGREE TO PAY THE ABOVE TOTAL\nAMOUNT ACCORDING TO THE\nCARDHOLDER AGREEMENT");
        }
    }

    /**
     * Stores the arguments, derives the shared state and builds into a new PrinterCommandBuilder
     * of printerWidth; fields must be non-null, as containsKey is called on it before any check.
     */
    public PrintJob buildReceipt(final int printerWidth, final CopyType copyType, final Map<String, String> fields, final List<ProductItem> lineItems, final MerchantInfo transaction, final DecimalFormat formatter, final int roundingMode, final int scale)
    {
        this.copyType = copyType;
        this.fields = fields;
        this.lineItems = lineItems;
        this.transaction = transaction;
        this.formatter = formatter;
        this.roundingMode = roundingMode;
        this.scale = scale;
        this.printer = new PrinterCommandBuilder(printerWidth);
        this.offline = fields.containsKey("TransactionStoredWhileOffline");
        // Example: DFA7 10.00, DF49 1.00, DF27 0.80 and DF26 2.00 give total 11.80; missing tags
        // count as zero.
        final BigDecimal subtotalLessDiscount = this.parseAmount(this.fields.get("DFA7")).subtract(this.parseAmount(this.fields.get("DF49")));
        this.total = subtotalLessDiscount.add(this.parseAmount(this.fields.get("DF27"))).add(this.parseAmount(this.fields.get("DF26"))).setScale(this.scale, this.roundingMode);
        // Tendered is not rounded to scale; printApprovalBlock compares it with total by value.
        this.tendered = this.parseAmount(this.fields.get("DF5D"));
        final String tenderType = this.fields.get("DF10");
        final TenderType2 cash = TenderType2.Cash;
        final TenderType2 credit = TenderType2.Credit;
        final TenderType2 debit = TenderType2.Debit;
        // A DF10 prefix is matched against the TenderType2 names in the order Cash, Credit, Debit,
        // and no match gives Unknown; without DF10, DFE1 is parsed instead.
        if(tenderType != null)
        {
            this.paymentType = tenderType.startsWith(cash.toString())
                    ?
                    cash :
                    tenderType.startsWith(credit.toString())
                            ?
                            credit :
                            tenderType.startsWith(debit.toString())
                                    ?
                                    debit : TenderType2.Unknown;
        }
        else
        {
            this.paymentType = TenderType2.fromString(this.fields.get("DFE1"));
        }

        // DF10 holds the tender type followed by the action name
        String actionName = this.fields.get("DF10");
        if(actionName != null)
        {
            if(actionName.startsWith(cash.toString()))
            {
                // replace removes every occurrence of the tender name, leaving the action name for
                // RoamAction.fromString; a DF10 with no known prefix is passed on whole.
                actionName = actionName.replace(cash.toString(), "");
            }
            else if(actionName.startsWith(credit.toString()))
            {
                actionName = actionName.replace(credit.toString(), "");
            }
            else if(actionName.startsWith(debit.toString()))
            {
                actionName = actionName.replace(debit.toString(), "");
            }
        }
        else
        {
            // With no DF10 the action name is read from DF48.
            actionName = this.fields.get("DF48");
        }

        this.transactionType = RoamAction.fromString(actionName);
        // The call order fixes the receipt layout top to bottom; header and payment details read
        // the paymentType and transactionType set above.
        try
        {
            this.printCustomerInfo();
            this.printTransactionHeader();
            this.printDateTime();
            this.printLineItems();
            this.printPaymentDetails();
            this.printFooter();
            this.printNotes();
        }
        catch(final Exception e)
        {
            // A failing section is only logged; the buffer written up to that point still becomes
            // the ESC/POS print job.
            Logger.logException("e", e);
        }

        return new PrintJob(this.printer.buffer.toString(), PrintJob.PrintMode.ESC_POS);
    }

    /**
     * Null or empty text gives zero silently; text BigDecimal rejects, such as 1,000, is logged at
     * debug level and also gives zero. Example: 12.5 parses to 12.5 with its scale kept.
     */
    public final BigDecimal parseAmount(final String s)
    {
        BigDecimal amount = BigDecimal.ZERO;
        if(!TextUtils.isEmpty(s))
        {
            try
            {
                amount = new BigDecimal(s);
            }
            catch(final Exception e)
            {
                Logger.log("e", "Error parsing: " + s, Logger.LogLevel.DEBUG);
            }
        }
        return amount;
    }

    /**
     * Centered bold title for the tender and action pair: Sale, Void or Refund for Credit and
     * Debit, Cash Sale or Refund for Cash. Other pairs, such as a cash void or an unknown tender,
     * print no title and no blank line.
     */
    public final void printTransactionHeader()
    {
        final RoamAction refundAction = RoamAction.Refund;
        final RoamAction saleAction = RoamAction.Sale;
        String text = null;
        if(TenderType2.Credit == this.paymentType || TenderType2.Debit == this.paymentType)
        {
            if(saleAction == this.transactionType)
            {
                text = "Sale";
            }
            else if(RoamAction.Void == this.transactionType)
            {
                text = "Void";
            }
            else if(refundAction == this.transactionType)
            {
                text = "Refund";
            }
        }
        else if(TenderType2.Cash == this.paymentType)
        {
            if(saleAction == this.transactionType)
            {
                text = "Cash Sale";
            }
            else if(refundAction == this.transactionType)
            {
                text = "Refund";
            }
        }

        if(text != null)
        {
            this.printer.alignCenter();
            this.printer.setTextStyle(TextStyle.BOLD);
            this.printer.appendLine(text);
            this.printer.setTextStyle(TextStyle.NORMAL);
            this.printer.appendNewLines(1);
        }
    }

    /**
     * Prints CustomReference cut to 20 characters, only when DFD5 is 1 and the value is non-empty.
     */
    public final void printCustomRef()
    {
        if("1".equals(this.fields.get("DFD5")))
        {
            String customRef;
            if(!TextUtils.isEmpty(customRef = this.fields.get("CustomReference")))
            {
                this.printer.appendLeftRight("Custom Ref:", this.truncate(customRef, 20));
            }
        }
    }

    /**
     * Same gate as printCustomRef, for the DF28 invoice number cut to 15 characters.
     */
    public final void printInvoiceNumber()
    {
        if("1".equals(this.fields.get("DFD5")))
        {
            String invoiceNumber;
            if(!TextUtils.isEmpty(invoiceNumber = this.fields.get("DF28")))
            {
                this.printer.appendLeftRight("Invoice #:", this.truncate(invoiceNumber, 15));
            }
        }
    }

    /**
     * The copy label is skipped when copyType is null; the retention notice is printed every time.
     */
    public final void printFooter()
    {
        this.printer.appendNewLines(2);
        this.printer.alignCenter();
        final CopyType copyType = this.copyType;
        if(copyType != null)
        {
            String s;
            if(copyType == CopyType.CUSTOMER)
            {
                s = "Customer Copy";
            }
            else if(copyType == CopyType.MERCHANT)
            {
                s = "Merchant Copy";
            }
            else
            {
                s = "";
            }

            this.printer.appendLine(s);
        }

        this.printer.appendLine("Important - Please retain this\ncopy for your personal records.");
        this.printer.appendNewLines(2);
    }

    /**
     * Takes DF73, or McmTimestamp when DF73 is empty; a missing or unparseable value is replaced
     * by the current time, so a date line is always printed.
     */
    public final void printDateTime()
    {
        this.printer.alignCenter();
        String utcDate = this.fields.get("DF73");
        if(TextUtils.isEmpty(utcDate))
        {
            utcDate = this.fields.get("McmTimestamp");
        }
        Date date = null;
        if(!TextUtils.isEmpty(utcDate))
        {
            try
            {
                date = DateFormats.getTimestampParser().parse(utcDate);
            }
            catch(Exception e)
            {
                // unparseable timestamp: fall back to the current time below
            }
        }
        if(date == null)
        {
            date = Calendar.getInstance().getTime();
        }

        // Formatting with dateFormat shows the instant in the default time zone.
        this.printer.appendLine(this.dateFormat.format(date));
        this.printer.appendNewLines(2);
    }

    /**
     * Offline transactions show the client-side DF13 ID; online ones show DF3C.
     */
    public final void printTransactionId()
    {
        if(this.offline)
        {
            this.printer.appendLeftRight("Client Trans ID:", this.fields.get("DF13"));
        }
        else
        {
            this.printer.appendLeftRight("Trans ID:", this.fields.get("DF3C"));
        }
    }

    /**
     * Rounds to scale with roundingMode before formatting; e.g. with scale 2, 7.5 becomes 7.50
     * first.
     */
    public final String formatAmount(final BigDecimal bigDecimal)
    {
        return this.formatter.format(bigDecimal.setScale(this.scale, this.roundingMode));
    }

    /**
     * Returns the first n characters of s, or s unchanged when it is null or not longer than n;
     * e.g. ABCDEFGHIJ with n 4 gives ABCD.
     */
    public final String truncate(final String s, final int n)
    {
        String substring;
        if(s != null && n < s.length())
        {
            substring = s.substring(0, n);
        }
        else
        {
            substring = s;
        }

        return substring;
    }
}
