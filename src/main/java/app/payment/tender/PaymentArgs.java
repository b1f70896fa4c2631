/*
 * Bundles the context, payment transaction, launch intent and three text fields for a payment
 * request; context and session are fixed at construction, while the intent and the texts can be
 * reassigned.
 */
package app.payment.tender;

import android.content.Context;
import android.content.Intent;

import app.data.payment.PaymentTransaction;

public final class PaymentArgs implements PaymentRequest {

   public final PaymentTransaction session;

   public Intent intent;

   public String description;

   public String reference;

   public String note;

   public final Context context;

   public PaymentArgs(Context context,
               PaymentTransaction session,
               Intent intent,
               String description,
               String reference,
               String note) {
      super();
      this.context = context;
      this.session = session;
      this.intent = intent;
      this.description = description;
      this.reference = reference;
      this.note = note;
   }
}
