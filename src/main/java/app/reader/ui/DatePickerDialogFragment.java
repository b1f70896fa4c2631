/*
 * Shows a date picker dialog that the user cannot cancel, with the selectable range and the
 * starting date taken from the Calendars passed as fragment arguments. The host context must
 * implement DatePickerListener, which onAttach checks. The Done button reports the picked date to
 * that listener together with the ARG_PICKER_ID argument, so one host can tell several pickers
 * apart. The left button and the Done button both hide the keyboard and dismiss the dialog.
 */
package app.reader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.util.StringUtils;

import java.util.Calendar;

public final class DatePickerDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
    public DatePickerListener listener;
    public DatePicker datePicker;

    // -------------------------------------------------------------------------
    // BaseDialogFragment Overrides
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_date_picker, container, false);

        // Both flags are needed: setCancelable stops back-key dismissal and
        // setCanceledOnTouchOutside stops taps outside the dialog, so only the two buttons close
        // it.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (view != null)
        {
            setHeaderText(view, R.string.reporting_dialog_selectdate_title, null);
            // ARG_MIN_DATE and ARG_MAX_DATE must both be present, since a missing one is null and
            // the getTimeInMillis call below would throw.
            final Calendar minDate = (Calendar) getArguments().getSerializable("ARG_MIN_DATE");
            final Calendar maxDate = (Calendar) getArguments().getSerializable("ARG_MAX_DATE");
            datePicker = (DatePicker) view.findViewById(R.id.datepicker);
            datePicker.setMinDate(minDate.getTimeInMillis());
            datePicker.setMaxDate(maxDate.getTimeInMillis());
            // The picker starts on the maximum date. Calendar.MONTH is zero-based like
            // DatePicker's month, so no conversion is needed. The null listener means the date is
            // read only when Done is pressed.
            datePicker.init(maxDate.get(Calendar.YEAR),
                    maxDate.get(Calendar.MONTH),
                    maxDate.get(Calendar.DAY_OF_MONTH),
                    null);

            View actionBarLeftButton = view.findViewById(R.id.actionbar_button_left);
            actionBarLeftButton.setOnClickListener(ThrottledClickListener.wrap(this));
            actionBarLeftButton.setVisibility(View.VISIBLE);

            View actionBarDoneButton = view.findViewById(R.id.actionbar_button_right);
            actionBarDoneButton.setOnClickListener(ThrottledClickListener.wrap(this));
            actionBarDoneButton.setVisibility(View.VISIBLE);
        }

        return view;
    }


    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        try
        {
            // Fails early with a descriptive ClassCastException if the host does not implement
            // DatePickerListener, rather than failing later inside onClick.
            listener = (DatePickerListener) context;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(StringUtils.buildErrorMessage(context, new StringBuilder(), " must implement ",
                                                           DatePickerListener.class));
        }
    }

    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();

        if (id == R.id.actionbar_button_right)
        {
            // The date goes to the listener only while the view exists. monthOfYear is zero-based,
            // so March arrives as 2.
            if (getView() != null)
            {
                listener.onDateSet(getArguments().getString("ARG_PICKER_ID"),
                        datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth());
            }
        }
        else if (id != R.id.actionbar_button_left)
        {
            return;
        }

        hideKeyboard();
        dismiss();
    }


    public interface DatePickerListener
    {
        public abstract void onDateSet(String tag, final int year, final int monthOfYear, final int dayOfMonth);
    }
}
