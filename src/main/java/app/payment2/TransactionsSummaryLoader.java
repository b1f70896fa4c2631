/*
 * Collects transaction summaries from the Ingenico SDK for a date range and reports them as one
 * string map. The constructor works out how many days the range spans. start first asks for totals
 * over the whole range, then walks the range one day at a time through requestDay and
 * SummaryCallback, each callback starting the next request. Every path ends in respond, which
 * merges the collected values into the response map and hands it to the dialog callback.
 */
package app.payment2;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.data.TransactionsSummary;

import payment.callback.DialogCallback;
import app.roam.types.RoamAction;
import app.money.imaging.DateFormats;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class TransactionsSummaryLoader {

    /**
     * Number of days in the range, computed once in the constructor; zero when the start falls
     * after the end.
     */
    public int dayCount;
    /**
     * Days fetched so far; also the index that suffixes the per-day keys. It starts at 0 and is
     * not reset by start().
     */
    public int dayIndex;

    public Calendar startDate;
    public Calendar endDate;
    /**
     * Start and end of the day currently being requested; both are copies created in start() so
     * that advancing them leaves startDate unchanged.
     */
    public Calendar cursorDate;
    public Calendar cursorEnd;

    /**
     * Created in start(), so putSummaryTotals and respond need start() to have run first.
     */
    public Map<String, String> summaryValues;
    public DialogCallback<String, String> responseCallback;

    public TransactionsSummaryLoader(DialogCallback<String, String> responseCallback, Calendar startDate, Calendar endDate) {
        this.responseCallback = responseCallback;

        this.startDate = startDate;
        this.endDate = endDate;

        // Only a start not after the end sets dayCount. Reversed dates leave it at
        // 0, and start() then answers at once with zero totals and makes no SDK call.
        if (!startDate.after(endDate)) {
            DateFormats.toStartOfDay(startDate);
            DateFormats.toEndOfDay(endDate);

            // The difference is truncated to whole days and then one is added: a range from
            // midnight on one day to the last millisecond of the third day is just under 3 days,
            // truncates to 2, and gives 3; equal start and end give 1.
            long until = TimeUnit.MILLISECONDS.toDays(Math.abs(endDate.getTimeInMillis() - startDate.getTimeInMillis())) + 1;
            dayCount = (int) until;
        }
    }

    public static TransactionsSummaryLoader create(DialogCallback<String, String> responseCallback, Calendar startDate, Calendar endDate) {
        return new TransactionsSummaryLoader(responseCallback, startDate, endDate);
    }

    /**
     * With no summary, as on an empty range or a failed request, the totals are written as "000"
     * cents and "0" transactions so the keys are always present in the response.
     */
    public final void putSummaryTotals(TransactionsSummary summary) {
        summaryValues.put("TransactionsSummaryNetAmountInCents", summary == null ? "000" : Long.toString(summary.getNetTransactionAmount()));
        summaryValues.put("TransactionsSummaryNetCount", summary == null ? "0" : Long.toString(summary.getTotalNumberOfTransactions()));
    }

    // Requests the summary of the current day, or responds once all days are collected.
    public static void requestDay(final TransactionsSummaryLoader transactionsSummaryLoader) {
        // Stops once dayIndex reaches dayCount and then responds with error code 0, unlike the
        // empty-range case in start(), which passes null.
        if (transactionsSummaryLoader.dayIndex < transactionsSummaryLoader.dayCount) {
            String start = DateFormats.dateFormat().format(transactionsSummaryLoader.cursorDate.getTime());
            String end = DateFormats.dateFormat().format(transactionsSummaryLoader.cursorEnd.getTime());

            // Each call makes a new SummaryCallback that calls back into this method, so days are
            // requested strictly one after another and never in parallel.
            Ingenico.getInstance().user().getTransactionsSummary(start, end, new SummaryCallback(transactionsSummaryLoader));
        } else {
            transactionsSummaryLoader.respond(transactionsSummaryLoader.dayIndex, 0);
        }
    }

    public void start() {
        // A fresh map on each start() drops values from a previous run.
        summaryValues = new HashMap<>();

        if (dayCount == 0) {
            putSummaryTotals(null);
            respond(0, null);

            return;
        }

        // The first request covers the whole range and supplies the net totals; the per-day walk
        // only begins once it succeeds.
        Ingenico.getInstance().user().getTransactionsSummary(DateFormats.dateFormat().format(startDate.getTime()), DateFormats.dateFormat().format(endDate.getTime()), new GetTransactionsSummaryCallback() {
            @Override
            public void done(Integer errorCode, TransactionsSummary transactionsSummary) {
                if (errorCode == 0) {
                    putSummaryTotals(transactionsSummary);

                    cursorDate = Calendar.getInstance();
                    cursorDate.setTime(startDate.getTime());

                    cursorEnd = Calendar.getInstance();
                    // The first day's window runs from the start instant to the end of that same
                    // day.
                    cursorEnd.setTime(startDate.getTime());
                    DateFormats.toEndOfDay(cursorEnd);

                    requestDay(TransactionsSummaryLoader.this);
                } else {
                    // If the range total fails, no day is fetched and the response reports 0 days
                    // with the SDK's error code.
                    putSummaryTotals(null);
                    respond(0, errorCode);
                }
            }
        });
    }

    /**
     * The parameter shadows the dayCount field and carries the number of days actually stored.
     * Keys from summaryValues are added after the base parameters, so a key present in both takes
     * the collected value.
     */
    public final void respond(int dayCount, Integer errorCode) {
        Map<String, String> response = PosMapper.requestParams(RoamAction.GetTransactionsSummary, errorCode);

        response.put("TransactionsSummaryDatesReturned", Integer.toString(dayCount));
        response.putAll(summaryValues);

        responseCallback.onResponse(response);
    }
}
