/*
 * Each run refreshes the reader indicator when a reader is connected. While a user is logged in,
 * it advances the idle counter and logs out once that counter reaches the session timeout,
 * provided no transaction or payment is under way.
 */
package app.reader.ui;

import java.util.TimerTask;

import app.common.util.CommonUtils;

public class SessionTimerTask extends TimerTask {

   public final BaseReaderActivity session;

   public SessionTimerTask(BaseReaderActivity session) {
      this.session = session;
   }

   @Override
   public void run() {
      if (this.session.readerState.connected) {
         this.session.updateReaderStatusIndicator();
      }

      if (this.session.getLoginSession().isLoggedIn()) {
         // Integer division: with a timeout of 5, 299 gives 4 and waits, while 300 gives 5 and
         // logs out.
         if (!this.session.isTransactionInProgress() && !this.session.isPaymentInProgress()) {
            // counter is in seconds, timeout in minutes
            if (this.session.uiState.retries / 60 >= this.session.getTransaction().getSessionTimeout().value) {
               CommonUtils.logLatency("Session expired");
               this.session.logout(true);
            }
         }

         // The counter rises even while a transaction blocks the check, so a logout can fire on
         // the first idle run after it ends.
         this.session.uiState.retries++;
      }

   }
}
