/*
 * Turns button taps into a fixed-scale amount: each digit shifts the entry left by one place and
 * enters at the smallest decimal place, delete shifts it right, and add hands the entry to the
 * host and starts again from zero. The host activity, cast to KeypadHost, supplies the scale, the
 * rounding argument, the maximum, the lock state and the formatting. The entry survives recreation
 * through the saved-state bundle, and updateAmountText clamps it to the host's maximum before
 * every display. NewSaleFragment reads and resets the same amount field directly.
 */
package app.payment.tender;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.money.imaging.Logger;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

import java.math.BigDecimal;

/**
 * Fragment containing a grid of buttons to update the payment amount.
 */
public final class NewSaleKeypadFragment extends BaseFragment implements View.OnClickListener {

    /** Debug tag. */
    public static final String TAG = NewSaleKeypadFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach; the click and display paths dereference it, so they
     * run only while attached.
     */
    public KeypadHost host;

    /**
     * Digit buttons that share the plain click listener; the add and delete buttons are wired
     * separately.
     */
    public static final int[] keypadIds = {
            R.id.newsale_keypad_button_1,
            R.id.newsale_keypad_button_2,
            R.id.newsale_keypad_button_3, 
            R.id.newsale_keypad_button_4, 
            R.id.newsale_keypad_button_5, 
            R.id.newsale_keypad_button_6,
            R.id.newsale_keypad_button_7, 
            R.id.newsale_keypad_button_8, 
            R.id.newsale_keypad_button_9,
            R.id.newsale_keypad_button_0
    };
    
    public TextView amountText;
    /**
     * Upper bound from the host; null means no clamping.
     */
    public BigDecimal maxAmount;
    /**
     * Read from the host on each resume; while true, every tap is reported as a locked tap and the
     * amount is left alone.
     */
    public boolean locked;
    
    /**
     * Current entry; it starts at zero or the saved value and is also changed by NewSaleFragment.
     */
    public BigDecimal amount;
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(TAG, "onAttach", Logger.LogLevel.DEBUG);

        try {
            host = (KeypadHost)context;
        } 
        catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement " + KeypadHost.class);
        }
    }

    @Override
    public String getScreenTitle(Context context) {
        return context.getResources().getString(R.string.cart_title);
    }

    @Override
    public void onClick(View view) {
        if (locked) {
            host.onLockedTap();
        }
        else {
            final int id = view.getId();
            double value = 0;
            
            if (R.id.newsale_keypad_button_add == id) {
                host.onAmountAdded(amount);
                
                amount = BigDecimal.ZERO;
                updateAmountText();
            }
            else if (R.id.newsale_keypad_button_delete == id) {
                // Drops the last digit by dividing by ten and flooring at the host's scale; with
                // scale 2, 12.35 becomes 1.235, floored to 1.23.
                amount = amount.divide(BigDecimal.TEN, host.getScale(), BigDecimal.ROUND_FLOOR);
                updateAmountText();
            }
            else {
                // Digits 1 to 9 set the value; the 0 button matches no branch and keeps value at
                // 0, so it only shifts the amount.
                if (id == R.id.newsale_keypad_button_1) {
                    value = 1;
                }
                else if (id == R.id.newsale_keypad_button_2) {
                    value = 2;
                }
                else if (id == R.id.newsale_keypad_button_3) {
                    value = 3;
                }
                else if (id == R.id.newsale_keypad_button_4) {
                    value = 4;
                }
                else if (id == R.id.newsale_keypad_button_5) {
                    value = 5;
                }
                else if (id == R.id.newsale_keypad_button_6) {
                    value = 6;
                }
                else if (id == R.id.newsale_keypad_button_7) {
                    value = 7;
                }
                else if (id == R.id.newsale_keypad_button_8) {
                    value = 8;
                }
                else if (id == R.id.newsale_keypad_button_9) {
                    value = 9;
                }
                
                // the digit enters at the smallest decimal place of the amount
                final BigDecimal convertedAmount = 
                        BigDecimal.valueOf(value / Math.pow(10.0, (double)host.getScale()))
                        .setScale(host.getScale(), host.getRetryCount());
                
                // With scale 2, pressing 5 on 1.23 gives 12.30 plus 0.05, or 12.35.
                amount = amount.multiply(BigDecimal.TEN).add(convertedAmount).setScale(
                        host.getScale(), host.getRetryCount()); 
                updateAmountText();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "onCreate", Logger.LogLevel.DEBUG);
        
        // Restores the entry saved under SAVEKEY_AMOUNT in onSaveInstanceState, or starts at zero.
        amount = 
                savedInstanceState != null ? (BigDecimal)savedInstanceState.getSerializable("SAVEKEY_AMOUNT"): 
                    BigDecimal.ZERO;
    }
    
    @Override
    public View onCreateView(LayoutInflater unused, ViewGroup container, 
            Bundle savedState)
    {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_new_sale_keypad, 
                container, false);
    }

    public final void updateAmountText() {
        // An entry above the maximum is replaced by the maximum and shown in the invalid colour,
        // so a digit that overshoots leaves the maximum in place.
        if (maxAmount != null && maxAmount.compareTo(amount) < 0) {
            amount = maxAmount;
            amountText.setTextColor(getResources().getColor(R.color.keypad_amount_invalid));
        }
        else {
            amountText.setTextColor(getResources().getColor(R.color.keypad_amount_valid));
        }
        amountText.setText(host.formatAmount3(amount));
    }
    
    //// LIFECYCLE METHODS ////
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        final View view = getView();
        
        if (view != null) {
            for (int numbId : keypadIds) {
                view.findViewById(numbId).setOnClickListener(this);
            }

            // Only the add button goes through the throttling wrapper; digit and delete taps reach
            // onClick directly.
            view.findViewById(R.id.newsale_keypad_button_add).setOnClickListener(ThrottledClickListener.wrap(this));
            view.findViewById(R.id.newsale_keypad_button_delete).setOnClickListener(this);
            
            amountText = (TextView)view.findViewById(R.id.keypad_amount_textview);
            // This first display runs before maxAmount is loaded from the host on the next line,
            // so the limit applies from the next update on.
            updateAmountText();
            maxAmount = host.getMaxAmount();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        locked = host.isLocked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved so onCreate can restore the entry after recreation.
        outState.putSerializable("SAVEKEY_AMOUNT", amount);
    }

    /**
     * Callbacks the host activity has to implement.
     */
    public interface KeypadHost extends BaseFragment.ScreenHost {
        boolean isLocked();
        
        void onAmountAdded(BigDecimal amount);
        void onLockedTap();
        
        BigDecimal getMaxAmount();
        
        /** Formats the given amount for display. */
        String formatAmount3(BigDecimal amount);
    }
}
