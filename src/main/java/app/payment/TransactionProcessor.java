/*
 * Builds tag-keyed request maps for cash sales, refunds against earlier transactions and voids,
 * and hands each one as a TransactionBasket to the PaymentProcessor with a response callback and
 * the session's offline flag. Currency, tax inclusion and the tips setting come from the merchant
 * config of core.serviceManager, and each request gets a fresh random id under DFD0. Refunds and
 * voids for tender ordinals 0 and 1 are refused locally with DF39 "5001" when the processor
 * requires a card reader and none is connected. SaleResponseHandler merges the processor's answer
 * into the sale basket, attaches a customer receipt when printing is possible, and clears the
 * processor's active flag.
 */
package app.payment;

import android.text.TextUtils;

import com.alnolix.mpos.sdk.Ingenico;

import payment.callback.DialogCallback;
import app.terminal.config.TerminalConfig;
import payment.device.CardBrandResolver;
import payment.device.PaymentProcessor;
import app.roam.model.ProductItem;
import app.roam.model.TransactionBasket;
import app.roam.model.TransactionProduct;
import app.settings.flags.CurrencyInfo;
import app.roam.types.RoamAction;
import app.roam.types.ServerRequest;
import app.roam.types.TenderType2;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.money.imaging.ReceiptBuilder;
import app.payment2.MobileSdkPlugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TransactionProcessor extends EventRouter {
   /**
    * Set only through setCardBrandResolver.
    */
   public CardBrandResolver cardBrandResolver;
   public boolean inProgress;
   /**
    * abortTransactionWithCardReader needs this to be a MobileSdkPlugin, since it casts without a
    * check.
    */
   public final PaymentProcessor processor;

   @Override
   public void shutDown() {
      Logger.log("i", "ShutDown", Logger.LogLevel.VERBOSE);
      if((MobileSdkPlugin)this.processor == null) {
         throw null;
      }
      super.shutDown();
   }

   /**
    * The plugin is marked cancelled and inactive before the SDK singleton's abortTransaction is
    * called.
    */
   public void abortTransactionWithCardReader() {
      Logger.log("i", "abortTransactionWithCardReader", Logger.LogLevel.DEBUG);
      MobileSdkPlugin plugin = (MobileSdkPlugin)this.processor;
      plugin.cancelled = true;
      plugin.active = false;
      Ingenico.getInstance().payment().abortTransaction();
   }

   /**
    * Amounts are formatted by CurrencyUtils.toAmountString. Empty or null optional strings add no
    * tag. The basket keeps the request map and the products, and newSaleResponseHandler gets the
    * same basket so the response can be merged into it.
    */
   public void processCashSale(BigDecimal amount, BigDecimal discount, String discountDescription, BigDecimal tip, BigDecimal tax,
         BigDecimal total, String invoiceId, String transactionNote, String merchantReference, boolean confirmed, String customField1, String customField2,
         List<ProductItem> products, String customReference) {
      Logger.LogLevel level = Logger.LogLevel.DEBUG;
      Logger.log("i", "processCashSale", level);
      TerminalConfig config = this.core.serviceManager.getMerchantConfig();
      HashMap<String, String> map = new HashMap<>();
      // The merchant config must be non-null; its tax and currency settings are read without
      // checks.
      boolean priceIncludesTax = config.getTax().isTaxIncluded();
      String enabledValue = "1";
      map.put("PriceIncludesTax", priceIncludesTax ? "1" : "0");
      map.put("DF48", RoamAction.Sale.toString());
      map.put("DFE1", TenderType2.Cash.toString());
      map.put("DFA7", CurrencyUtils.toAmountString(amount));
      if(discount != null) {
         // The discount is sent as its absolute value, so -5.00 and 5.00 give the same DF49. A
         // description is sent only with a discount.
         map.put("DF49", CurrencyUtils.toAmountString(discount.abs()));
         if(discountDescription != null && discountDescription.length() > 0) {
            map.put("DF4B", discountDescription);
         }
      }

      // A tip is sent only when it is given and the config's tips flag enabled8 is set; otherwise
      // the tip is dropped silently.
      if(tip != null && this.core.serviceManager.getMerchantConfig().getTips().enabled8) {
         map.put("DF27", CurrencyUtils.toAmountString(tip));
      }

      if(tax != null) {
         map.put("DF26", CurrencyUtils.toAmountString(tax));
      }

      map.put("DF24", CurrencyUtils.toAmountString(total));
      if(invoiceId != null && invoiceId.length() > 0) {
         // Example: "inv-12" is sent as "INV-12".
         map.put("DF29", invoiceId.toUpperCase());
      }

      // DFD5 is "1" for a confirmed sale and "0" otherwise.
      map.put("DFD5", !confirmed ? "0" : enabledValue);
      if(!TextUtils.isEmpty(merchantReference)) {
         map.put("DF28", merchantReference);
      }

      if(!TextUtils.isEmpty(transactionNote)) {
         map.put("DF2D", transactionNote);
      }

      if(customField1 != null && customField1.length() > 0) {
         map.put("DF53", customField1);
      }

      if(customField2 != null && customField2.length() > 0) {
         map.put("DF54", customField2);
      }

      CurrencyInfo currencyInfo = config.getCurrency();
      map.put("DF4C", currencyInfo.getCurrencyCode());
      map.put("CurrencyCodeNumeric", Integer.toString(currencyInfo.getNumericCode()));
      // A new UUID for each sale; SaleResponseHandler puts it back after merging the response.
      map.put("DFD0", this.newClientTransactionId());
      if(!TextUtils.isEmpty(customReference)) {
         map.put("CustomReference", customReference);
      }

      TransactionBasket basket = new TransactionBasket(map, products);
      Logger.logMap("i", "processCashSale", map, level);
      this.processor.startTransaction(basket, this.newSaleResponseHandler(basket), this.core.serviceManager.offlineLogin);
   }

   /**
    * A null callback is replaced by a plain RouterCallback for Refund; refundAgainstTransaction
    * always passes null.
    */
   public void processRefundAgainstTransaction(String tenderType, String originalClientTransactionId, String originalTransactionId, String gatewayPaymentId, String customField1, String customField2, BigDecimal amount,
         DialogCallback<String, String> callback) {
      ServerRequest request = ServerRequest.Refund;
      Logger.log("i", "ProcessRefundAgainstTransaction", Logger.LogLevel.VERBOSE);
      HashMap<String, String> map = new HashMap<>();
      map.put("DF48", RoamAction.RefundAgainstTransaction.toString());
      map.put("DFE1", tenderType);
      // Example: with a reader required and reportManager not connected, tender ordinal 0 is
      // rejected, while ordinal 2 goes ahead whatever the reader state.
      int ordinal = TenderType2.fromString(tenderType).ordinal();
      // The request is rejected locally only when three things hold together: the tender ordinal
      // is 0 or 1, the processor needs a card reader for refunds, and no reader is connected.
      if(ordinal != 0 && ordinal != 1 || !this.getConfigInfo().isCardReaderRequiredForRefund() || this.core.reportManager.isConnected()) {
         TerminalConfig config = this.core.serviceManager.getMerchantConfig();
         CurrencyInfo currencyInfo = config.getCurrency();
         map.put("PriceIncludesTax", config.getTax().isTaxIncluded() ? "1" : "0");
         // DF24 carries the refund amount. The earlier transaction is identified by DF3C,
         // GatewayPaymentId and DFD4, each only when given.
         map.put("DF24", CurrencyUtils.toAmountString(amount));
         map.put("DF4C", currencyInfo.getCurrencyCode());
         map.put("CurrencyCodeNumeric", Integer.toString(currencyInfo.getNumericCode()));
         if(originalTransactionId != null) {
            map.put("DF3C", originalTransactionId);
         }

         if(gatewayPaymentId != null) {
            map.put("GatewayPaymentId", gatewayPaymentId);
         }

         if(originalClientTransactionId != null) {
            map.put("DFD4", originalClientTransactionId);
         }

         // This refund gets its own new id; the earlier transaction's client id goes in DFD4.
         map.put("DFD0", this.newClientTransactionId());
         if(customField1 != null && customField1.length() > 0) {
            map.put("DF53", customField1);
         }

         if(customField2 != null && customField2.length() > 0) {
            map.put("DF54", customField2);
         }

         Logger.logMap("i", "ProcessRefundAgainstTransaction", map, Logger.LogLevel.DEBUG);
         this.processor.startTransaction(new TransactionBasket(map), callback == null ? new RouterCallback<>(this, request) : callback, this.core.serviceManager.offlineLogin);
         return;
      }

      // rejected locally without contacting the processor
      map.put("DF39", "5001");
      // The rejection map still holds DF48 and DFE1 and is posted under the Refund request; no
      // transaction is started.
      this.postResponse(request, map);
   }

   /**
    * Follows the refund gate, using isCardReaderRequiredForVoid. It also adds DF13 and DF3A, and
    * always answers through a plain RouterCallback for Void.
    */
   public void processVoid(String tenderType, String customField1, String customField2, String voidReason, String originalClientTransactionId, String referenceNumber, String originalTransactionId, String gatewayPaymentId,
         BigDecimal amount) {
      ServerRequest request = ServerRequest.Void;
      Logger.log("i", "ProcessVoid", Logger.LogLevel.VERBOSE);
      HashMap<String, String> map = new HashMap<>();
      map.put("DF48", RoamAction.Void.toString());
      map.put("DFE1", tenderType);
      int ordinal = TenderType2.fromString(tenderType).ordinal();
      if(ordinal != 0 && ordinal != 1 || !this.getConfigInfo().isCardReaderRequiredForVoid() || this.core.reportManager.isConnected()) {
         TerminalConfig config = this.core.serviceManager.getMerchantConfig();
         map.put("PriceIncludesTax", config.getTax().isTaxIncluded() ? "1" : "0");
         CurrencyInfo currencyInfo = config.getCurrency();
         map.put("DF24", CurrencyUtils.toAmountString(amount));
         map.put("DF4C", currencyInfo.getCurrencyCode());
         map.put("CurrencyCodeNumeric", Integer.toString(currencyInfo.getNumericCode()));
         if(referenceNumber != null) {
            map.put("DF13", referenceNumber);
         }

         if(originalTransactionId != null) {
            map.put("DF3C", originalTransactionId);
         }

         if(gatewayPaymentId != null) {
            map.put("GatewayPaymentId", gatewayPaymentId);
         }

         if(originalClientTransactionId != null) {
            map.put("DFD4", originalClientTransactionId);
         }

         if(voidReason != null) {
            map.put("DF3A", voidReason);
         }

         if(customField1 != null && customField1.length() > 0) {
            map.put("DF53", customField1);
         }

         if(customField2 != null && customField2.length() > 0) {
            map.put("DF54", customField2);
         }

         // Each void gets a new id, while DFD4 still names the voided transaction.
         map.put("DFD0", this.newClientTransactionId());
         Logger.logMap("i", "ProcessVoid", map, Logger.LogLevel.DEBUG);
         this.processor.startTransaction(new TransactionBasket(map), new RouterCallback<>(this, request), this.core.serviceManager.offlineLogin);
         return;
      }

      // rejected locally without contacting the processor
      map.put("DF39", "5001");
      // Posted under the Void request, with no processor call.
      this.postResponse(request, map);
   }

   public TransactionProcessor(PaymentCore core, PaymentProcessor processor) {
      super(core);
      this.processor = processor;
   }

   /**
    * The handler keeps the basket so the response can be merged into the original request data.
    */
   public SaleResponseHandler newSaleResponseHandler(TransactionBasket basket) {
      return new SaleResponseHandler(ServerRequest.Sale, this, basket);
   }

   /**
    * A random 36-character UUID string, for example "123e4567-e89b-12d3-a456-426614174000".
    */
   public String newClientTransactionId() {
      return UUID.randomUUID().toString();
   }

   /**
    * Read from the processor on each call, so the refund and void gates see its current settings.
    */
   public PaymentProcessor.ConfigInfo getConfigInfo() {
      return this.processor.getConfig();
   }

   public void refundAgainstTransaction(String tenderType, String originalClientTransactionId, String originalTransactionId, String gatewayPaymentId, String customField1, String customField2, BigDecimal amount) {
      this.processRefundAgainstTransaction(tenderType, originalClientTransactionId, originalTransactionId, gatewayPaymentId, customField1, customField2, amount, null);
   }

   public void setCardBrandResolver(CardBrandResolver resolver) {
      this.cardBrandResolver = resolver;
   }

   /**
    * Merges a sale response into its basket and adds a customer receipt when the card manager can
    * print.
    */
   public class SaleResponseHandler extends RouterCallback<String, String> {
      public final TransactionBasket basket;

      @Override
      public void onResponse(Map<String, String> map) {
         // Read before the merge, because putAll overwrites every key the response also holds,
         // DFD0 included.
         String requestClientTransactionId = this.basket.data.get("DFD0");
         this.basket.data.putAll(map);
         // After the merge, DFD0 is set back to the id that the request sent, so the forwarded
         // data can be matched to the request.
         this.basket.data.put("DFD0", requestClientTransactionId);
         if(TransactionProcessor.this.core.cardManager.canPrint()) {
            EventRouter router = TransactionProcessor.this;
            TransactionBasket current = this.basket;
            Map data = current.data;
            List<TransactionProduct> products = current.products;
            ArrayList<ProductItem> items = new ArrayList<>();
            if(products != null) {
               // rebuild receipt items from the product tags of the basket
               for(TransactionProduct product : products) {
                  // One ProductItem per basket product. Empty tag values are skipped, so the
                  // item's defaults stand.
                  ProductItem item = new ProductItem();
                  Map<String, String> productData = product.data;
                  if(!TextUtils.isEmpty(productData.get("DF67"))) {
                     item.sku = productData.get("DF67");
                  }

                  if(!TextUtils.isEmpty(productData.get("DF89"))) {
                     item.quantity = productData.get("DF89");
                  }

                  if(!TextUtils.isEmpty(productData.get("DF7F"))) {
                     item.color = productData.get("DF7F");
                  }

                  if(!TextUtils.isEmpty(productData.get("DF7E"))) {
                     item.brand = productData.get("DF7E");
                  }

                  if(!TextUtils.isEmpty(productData.get("DF68"))) {
                     item.category = productData.get("DF68");
                  }

                  if(!TextUtils.isEmpty(productData.get("DF7D"))) {
                     item.unitOfMeasure = productData.get("DF7D");
                  }

                  if(!TextUtils.isEmpty(productData.get("ProductTaxAmount"))) {
                     item.taxAmount = productData.get("ProductTaxAmount");
                  }

                  if(!TextUtils.isEmpty(productData.get("ProductDiscountAmount"))) {
                     item.discountAmount = productData.get("ProductDiscountAmount");
                  }

                  if(!TextUtils.isEmpty(productData.get("ProductImageFormat"))) {
                     item.imageFormat = productData.get("ProductImageFormat");
                  }

                  if(!TextUtils.isEmpty(productData.get("ProductTaxRate"))) {
                     // new BigDecimal accepts text such as "8.25" and throws NumberFormatException
                     // on non-numeric text.
                     item.taxRate = new BigDecimal(productData.get("ProductTaxRate"));
                  }

                  String taxable = productData.get("ProductIsTaxable");
                  if(!TextUtils.isEmpty(taxable)) {
                     // Only "1" means taxable; any other non-empty value, such as "0" or "true",
                     // gives false.
                     item.taxable = taxable.equals("1");
                  }

                  items.add(item);
               }
            }

            if(router.core.cardManager.canPrint()) {
               // The customer copy is stored under ReceiptPrinterDocument in the merged data, so
               // it travels with the forwarded response.
               data.put("ReceiptPrinterDocument", router.core.cardManager.buildPrintJob(data, items, ReceiptBuilder.CopyType.CUSTOMER).getData());
            }
         }

         // The merged basket data is forwarded, not the raw response, and the processor is marked
         // inactive only after that.
         super.onResponse(this.basket.data);
         TransactionProcessor.this.processor.active = false;
      }

      public SaleResponseHandler(ServerRequest request, EventRouter router, TransactionBasket basket) {
         super(router, request);
         this.basket = basket;
      }
   }
}
