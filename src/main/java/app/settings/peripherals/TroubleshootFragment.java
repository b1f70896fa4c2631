/*
 * Troubleshooting screen with send-logs and clear-logs buttons and a text block listing
 * application, reader and payment component details; each resume also logs and toasts the screen
 * metrics. Send logs first checks that some app accepts multiple text attachments. It then runs
 * SendLogsTask, which builds an ACTION_SEND_MULTIPLE intent off the main thread, gathers log
 * attachments from the device manager and the payment application, and opens a chooser. The host's
 * showProgress and hideProgress bracket that task. Clear logs deletes the log files and reports
 * the outcome in a result dialog.
 */
package app.settings.peripherals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.allavik.player.android.threex.R;

import app.device.LogCleaner;
import app.main.PaymentApplication;
import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ResultDialogFragment;
import app.reader.ui.ThrottledClickListener;
import payment.device.DeviceManager2.DeviceInfoKey;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The same listener serves the send and clear buttons, and onClick tells them apart by view id.
 */
public final class TroubleshootFragment extends BaseFragment implements View.OnClickListener
{
    public static final String TAG = TroubleshootFragment.class.getSimpleName();

    /**
     * The host activity, used for the progress indicator while logs are being gathered.
     */
    public ScreenHost listener;

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.settings_troubleshoot_title);
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        try
        {
            listener = (ScreenHost) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity + " must implement " + ScreenHost.class.getSimpleName());
        }
    }

    /**
     * Kept between taps so that a second tap while gathering is still in progress does not start
     * another task.
     */
    public SendLogsTask sendLogsTask;

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.settings_troubleshoot_button_sendlogs: // Send Logs

                // With no app able to take the intent, an error dialog is shown and no task is
                // started.
                if(!isEmailAvailable())
                {
                    showMessageDialog(
                        getString(R.string.settings_troubleshoot_dialog_cannot_sendlogs_title),
                        getString(R.string.settings_troubleshoot_dialog_cannot_sendlogs_message),
                        "general_error");

                    break;
                }

                Logger.LogLevel logLevel = Logger.LogLevel.DEBUG;

                // Logs are gathered only when the reader reports ProvidesTroubleshootInfo and the
                // app config is ready; otherwise the tap ends here without any message.
                if(getAppConfig().getReaderProperties().containsKey(DeviceInfoKey.ProvidesTroubleshootInfo) && getAppConfig().isReady())
                {
                    // An AsyncTask can run only once, so a finished one is replaced. For example,
                    // after one completed send, the next tap creates a fresh task in PENDING
                    // state, which then executes.
                    if((sendLogsTask == null) || (sendLogsTask.getStatus() == AsyncTask.Status.FINISHED))
                    {
                        sendLogsTask = new SendLogsTask(PaymentApplication.instance.getVersionTag(), null);
                    }

                    // Only a PENDING task is started; a RUNNING one is left alone and the tap is
                    // just logged.
                    if(sendLogsTask.getStatus() == AsyncTask.Status.PENDING)
                    {
                        Logger.log("startGetTroublueshootInfoTask", "started GetTroublueshootInfoTask", logLevel);

                        sendLogsTask.execute();
                    }
                    else
                    {
                        Logger.log("startGetTroublueshootInfoTask", "mGetTroublueshootInfoTask is already running", logLevel);
                    }
                }

                break;

            case R.id.settings_troubleshoot_button_clearlogs: // Clear Logs

                // The result is true on success and picks both the message text and the icon of
                // the dialog below.
                boolean result = LogCleaner.deleteLogFiles(getActivity());
                // A failed clear passes true for the third argument and a successful one false,
                // along with the matching text and drawable.
                ResultDialogFragment.newInstance(
                    getString(result ? R.string.settings_troubleshoot_dialog_result_clearlogs_success
                        : R.string.settings_troubleshoot_dialog_result_clearlogs_failed), null, !result,
                    result ? R.drawable.transaction_retrieval_success_tablet
                        : R.drawable.transaction_retrieval_fail_tablet, -1).
                    show(getActivity().getSupportFragmentManager(), "dialog_result");

                break;
        }
    }

    /**
     * Inner class, so it uses the fragment's listener, getString and startActivity, and must
     * finish while the fragment is still attached.
     */
    public class SendLogsTask extends AsyncTask<Void, Void, Intent>
    {
        public final String appVersion;
        public final String attachmentPath;

        public SendLogsTask(String version, String path)
        {
            attachmentPath = null; // the path argument is ignored
            appVersion = version;
        }

        @Override
        public void onPreExecute()
        {
            // Runs on the main thread before doInBackground; hideProgress in onPostExecute ends
            // it.
            listener.showProgress(getString(R.string.common_progress_generic));
        }

        @Override
        public Intent doInBackground(Void... params)
        {
            // ACTION_SEND_MULTIPLE with text/plain is the same action and type isEmailAvailable
            // checked, so the chooser has at least one target.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + "_" + appVersion);

            // Each line of the body is prefixed with a space and separated by a newline; the
            // values come from android.os.Build.
            String emailBody = " Application Name: " + getString(R.string.app_name)
                + "\n Application Version: " + appVersion
                + "\n Android Version: " + Build.VERSION.RELEASE
                + "\n Device Manufacturer: " + Build.MANUFACTURER
                + "\n Device Name: " + Build.PRODUCT
                + "\n Device Model: " + Build.MODEL;

            intent.putExtra(Intent.EXTRA_TEXT, emailBody);

            ArrayList<Uri> attachmentUris = new ArrayList<>();

            File fileAttachment = null;

            // use the specified path
            if(attachmentPath != null)
            {
                fileAttachment = new File(attachmentPath);

                // set the file uri if it exists
                if(fileAttachment.exists() || fileAttachment.canRead())
                {
                    attachmentUris.add(Uri.parse("file://" + fileAttachment));
                }
                else
                {
                    Logger.log(TAG, new StringBuilder().append("Attachment Error : ").append(fileAttachment.getName()).toString(), Logger.LogLevel.DEBUG);
                }
            }

            // attach default Reader logs
            getAppConfig().deviceManager.addAttachments(attachmentUris);

            // attach default Payment logs
            getPaymentApplication().addAttachments(attachmentUris);

            // add attachments if available
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachmentUris);

            // only return valid Intent objects with attachments
            return !attachmentUris.isEmpty() ? intent : null;
        }

        @Override
        public void onPostExecute(Intent intent)
        {
            // Progress is hidden on every result, including a null intent returned when no
            // attachments were found.
            listener.hideProgress();

            // A fragment detached while the logs were gathered (rotated or left) opens no chooser.
            if(intent != null && isAdded())
            {
                startActivity(Intent.createChooser(intent, getString(R.string.settings_troubleshoot_dialog_sendlogs_title)));
            }
        }
    }

    // find out if any app can send multiple text attachments.
    private boolean isEmailAvailable()
    {
        // Counts any activity that takes multiple text attachments, not only email apps.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);
        return resList.size() > 0;
    }

    // StringBuilder used when formatting the info text.
    public static final StringBuilder infoBuilder = new StringBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View contentView = layoutInflater.inflate(R.layout.fragment_settings_troubleshoot, null, false);

        // With no inflated view the fragment shows nothing and the info text is not built.
        if(contentView == null)
        {
            return null;
        }

        // setup button listeners
        if(getPaymentApplication().getPaymentConfig().troubleshootInfoProvided)
        {
            // A payment library that provides troubleshoot info always gets both buttons. Otherwise the buttons are
            // wired only when the reader provides troubleshoot info, and hidden entirely when it
            // does not.
            contentView.findViewById(R.id.settings_troubleshoot_button_sendlogs).setOnClickListener(ThrottledClickListener.wrap(this));
            contentView.findViewById(R.id.settings_troubleshoot_button_clearlogs).setOnClickListener(ThrottledClickListener.wrap(this));
        }
        else if(!getAppConfig().getReaderProperties().containsKey(DeviceInfoKey.ProvidesTroubleshootInfo))
        {
            // Without troubleshoot info from either the payment config or the reader, both buttons
            // are hidden and get no listener.
            contentView.findViewById(R.id.settings_troubleshoot_button_sendlogs).setVisibility(View.GONE);
            contentView.findViewById(R.id.settings_troubleshoot_button_clearlogs).setVisibility(View.GONE);
        }
        else
        {
            contentView.findViewById(R.id.settings_troubleshoot_button_sendlogs).setOnClickListener(ThrottledClickListener.wrap(this));
            contentView.findViewById(R.id.settings_troubleshoot_button_clearlogs).setOnClickListener(ThrottledClickListener.wrap(this));
        }

        // generate the display of components versions
        infoBuilder.setLength(0);

        // The text has three parts in order: Application, reader component info when there is any,
        // then transaction component info.
        infoBuilder.append("Application\n");
        infoBuilder.append("      ").append("Name: ").append(getString(R.string.app_name)).append("\n");
        infoBuilder.append("      ").append("Package: ").append(getActivity().getPackageName()).append("\n");
        infoBuilder.append("      ").append("Version: ").append(PaymentApplication.instance.getVersionTag()).append("\n");

        // As an EnumMap, entries iterate in the enum's declaration order, so the reader lines keep
        // a fixed order.
        EnumMap<DeviceInfoKey, Object> data = (EnumMap<DeviceInfoKey, Object>) getAppConfig().getReaderProperties();

        // With no reader properties, the reader header is skipped entirely.
        boolean hasDeviceInfo = data.size() > 0;

        if(hasDeviceInfo)
        {
            // append all the details
            infoBuilder.append("Reader Component Info -----\n");

            for(Map.Entry<DeviceInfoKey, Object> entry : data.entrySet())
            {
                final Object value = entry.getValue();

                // The key is written by its enum name, and every entry gets its own line even when
                // it has no value.
                infoBuilder.append(entry.getKey()); // add the parameter name

                // A null value or an empty string prints only the key; for example, an
                // empty-string entry becomes just the key followed by a newline.
                if(value == null || (value instanceof String && TextUtils.isEmpty((String) value)))
                {
                    // the data detail is not required for display
                }
                else // else add the info detail
                {
                    infoBuilder.append(": ").append(value); // add the value
                }

                infoBuilder.append("\n");
            }
        }

        // append all the details
        infoBuilder.append("Transaction Component Info -----\n");
        // The payment config's own toString supplies the whole transaction section.
        infoBuilder.append(getPaymentApplication().getPaymentConfig().toString());
        infoBuilder.append("\n");

        // set the text and display it
        final String componentInfoText = infoBuilder.toString();

        // The builder always holds the Application section at this point, so the info area is made
        // visible on each view creation.
        if(!TextUtils.isEmpty(componentInfoText))
        {
            contentView.findViewById(R.id.settings_troubleshoot_component_info_area).setVisibility(View.VISIBLE);
            ((TextView) contentView.findViewById(R.id.settings_troubleshoot_component_info)).setText(componentInfoText);
        }

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home in the action bar acts like the back button.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        // The metrics are computed again on every resume, then logged and shown as a long toast.
        super.onResume();

        StringBuilder aboutScreenDisplayMetrics = new StringBuilder();

        // get the density of the device
        int density = getResources().getDisplayMetrics().densityDpi;

        // Filled from the default display, so width and height follow the current orientation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // get the pixel width of the screen
        int width = displayMetrics.widthPixels;
        // get the pixel height of the screen
        int height = displayMetrics.heightPixels;
        // get the physical scaleFactor of the screen
        float scaleFactor = displayMetrics.density;
        // get the width of the screen dps
        BigDecimal dpsWidth = BigDecimal.valueOf(width).divide(BigDecimal.valueOf(scaleFactor), 5, RoundingMode.HALF_DOWN);
        // get the height of the screen dps
        BigDecimal dpsHeight = BigDecimal.valueOf(height).divide(BigDecimal.valueOf(scaleFactor), 5, RoundingMode.HALF_DOWN);

        // dps values are pixels divided by the density scale, kept to 5 decimals with HALF_DOWN;
        // for example 1080 by 1920 pixels at 2.625 gives 411.42857 by 731.42857.
        aboutScreenDisplayMetrics.append("Device Resolution is ")
            .append(width)
            .append(" X ")
            .append(height)
            .append("\nDevice Density scaleFactor is ")
            .append(scaleFactor)
            .append("\nDevice Density is ");

        // Only the six named buckets get a label; any other densityDpi, such as 420, prints as
        // Intermediate followed by the number.
        switch(density)
        {
            case DisplayMetrics.DENSITY_LOW:
                aboutScreenDisplayMetrics.append("LDPI");
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                aboutScreenDisplayMetrics.append("MDPI");
                break;

            case DisplayMetrics.DENSITY_HIGH:
                aboutScreenDisplayMetrics.append("HDPI");
                break;

            case DisplayMetrics.DENSITY_XHIGH:
                aboutScreenDisplayMetrics.append("XHDPI");
                break;

            case DisplayMetrics.DENSITY_XXHIGH:
                aboutScreenDisplayMetrics.append("XXHDPI");
                break;

            case DisplayMetrics.DENSITY_XXXHIGH:
                aboutScreenDisplayMetrics.append("XXXHDPI");
                break;

            default:
                aboutScreenDisplayMetrics.append("Intermediate ").append(density);
                break;
        }

        // The mask keeps only the size bits of screenLayout; any value other than the four sizes
        // listed prints Undefined.
        int screenSize = getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;

        aboutScreenDisplayMetrics.append("\nDevice Screen Size is ");

        switch (screenSize)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                aboutScreenDisplayMetrics.append("Small");
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                aboutScreenDisplayMetrics.append("Normal");
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                aboutScreenDisplayMetrics.append("Large");
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                aboutScreenDisplayMetrics.append("X-Large");
                break;

            default:
                aboutScreenDisplayMetrics.append("Undefined");
                break;
        }

        // The smaller of the two dp sizes, which does not depend on orientation; in the 1080 by
        // 1920 example at 2.625 it is 411.42857.
        aboutScreenDisplayMetrics.append("\nDevice Screen Smallest Width is ").append(dpsWidth.min(dpsHeight));

        // The same text goes to the debug log and to the toast below.
        Logger.log("DEVICE_INFO", aboutScreenDisplayMetrics, Logger.LogLevel.DEBUG);

        Toast.makeText(getActivity(), aboutScreenDisplayMetrics, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        // Only calls through; no state is saved or released here.
        super.onPause();
    }
}
