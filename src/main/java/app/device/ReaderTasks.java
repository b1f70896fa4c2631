package app.device;

import android.database.Cursor;

import com.allavik.roampayx.library.providers.RoamPayProvider;

import app.main.PaymentApplication;
import app.money.imaging.Logger;

/** Background jobs around the reader and catalog that report to analytics. */
public final class ReaderTasks {

    /** A reader setup run; succeeded tells ReaderInfoCallback which analytics event to send. */
    public static class ReaderSetupTask {
        public boolean succeeded;
    }

    /**
     * Counts the products in the catalog off the main thread and reports the count bucket. A
     * failed query reports nothing.
     */
    public static void queryCatalogItemCount() {
        SharedExecutor.instance.executor.execute(() -> {
            try (Cursor cursor = PaymentApplication.instance.getContentResolver()
                    .query(RoamPayProvider.CONTENT_URI_PRODUCT, null, null, null, null)) {
                if (cursor != null) {
                    AnalyticsTracker.INSTANCE.logCatalogItemCount(cursor.getCount());
                }
            } catch (Exception e) {
                Logger.logException("ReaderTasks", e);
            }
        });
    }
}
