/*
 * Handles the SDK result for one day of a TransactionsSummaryLoader run. On success it records
 * that day's month, day of month, net amount and count in the owner's map under keys suffixed by
 * the day index. It then moves the owner's cursors to the next day and asks the loader for the
 * next request. On failure it ends the run by responding with the number of days already
 * collected.
 */
package app.payment2;

import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.data.TransactionsSummary;

import app.common.util.CommonUtils;

import java.util.Calendar;

public class SummaryCallback implements GetTransactionsSummaryCallback {

    /**
     * The loader whose dayIndex, cursors and summaryValues this callback reads and advances; it
     * must have been started so that its map and cursors are not null.
     */
    public final TransactionsSummaryLoader owner;

    public SummaryCallback(TransactionsSummaryLoader owner) {
        this.owner = owner;
    }

    @Override
    public void done(Integer errorCode, TransactionsSummary transactionsSummary) {
        if (errorCode == 0) {
            // Calendar.MONTH counts from 0, hence the +1: a cursor in March reads 2 and is stored
            // as "3".
            owner.summaryValues.put("TransactionsSummaryMonth" + CommonUtils.prefixWithUnderscore(owner.dayIndex), Integer.toString(owner.cursorDate.get(Calendar.MONTH) + 1));
            owner.summaryValues.put("TransactionsSummaryDate" + CommonUtils.prefixWithUnderscore(owner.dayIndex), Integer.toString(owner.cursorDate.get(Calendar.DAY_OF_MONTH)));
            owner.summaryValues.put("TransactionsSummaryAmountInCents" + CommonUtils.prefixWithUnderscore(owner.dayIndex), Long.toString(transactionsSummary.getNetTransactionAmount()));
            owner.summaryValues.put("TransactionsSummaryCount" + CommonUtils.prefixWithUnderscore(owner.dayIndex), Long.toString(transactionsSummary.getTotalNumberOfTransactions()));

            // The index is raised before the cursors move and the next request is made, so the
            // four keys above stay tied to the day just fetched and requestDay sees the updated
            // count.
            owner.dayIndex++;

            owner.cursorDate.add(Calendar.DAY_OF_MONTH, 1);
            owner.cursorEnd.add(Calendar.DAY_OF_MONTH, 1);

            TransactionsSummaryLoader.requestDay(owner);
        } else {
            // dayIndex here is the count of days already stored, so a failure on the third day
            // reports 2 days returned along with the SDK's error code.
            owner.respond(owner.dayIndex, errorCode);
        }
    }
}
