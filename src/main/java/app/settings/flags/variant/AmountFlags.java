/*
 * Extends FlagState with a boolean flagged and a BigDecimal amount, both gated by the inherited
 * enabled and editable fields. The amount is saved as its string form under key 1 and flagged
 * under key 3. setAmount and the restore of key 1 need enabled; setFlagged, which the restore of
 * key 3 calls, needs both enabled and editable.
 */
package app.settings.flags.variant;

import app.state.FlagState;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public final class AmountFlags extends FlagState
{
    public boolean flagged;
    /**
     * No method here changes active, so isTaxIncluded returns false unless the field is set directly.
     */
    public boolean active = false;
    public BigDecimal amount;
    
    /**
     * flagged copies the first argument directly, so setFlagged's gate does not apply here; amount
     * starts at zero.
     */
    public AmountFlags(boolean a, boolean b, boolean c, boolean d) {
        super(a,b,c,d);
        amount = BigDecimal.ZERO;
        this.flagged = a;
    }
    
    @Override
    public Map<Integer, ? extends Serializable> extraStateMap() {
        Map<Integer, Serializable> state = new HashMap<>(2);
        // The string form keeps the scale: 1.50 is saved as "1.50" and comes back as 1.50 when
        // parsed with new BigDecimal.
        state.put(1,amount.toString());
        state.put(3,flagged);
        return state;
    }
    
    @Override
    public void applyExtraState(Map<Integer, ? extends Serializable> settings) {
        if(settings.containsKey(1)) {
            // The string is parsed before the enabled check, so a malformed value throws
            // NumberFormatException even when the amount would not be applied.
            BigDecimal amount = new BigDecimal((String)settings.get(1));
            if(enabled) {
                this.amount = amount;
            }
        }
        if(settings.containsKey(3)) {
            this.setFlagged((Boolean)settings.get(3));
        }
    }
    
    public boolean isTaxIncluded() {
        return active;
    }
    
    public boolean isTaxEnabled() {
        return flagged;
    }
    
    public void setAmount(BigDecimal amount) {
        if(enabled) {
            this.amount = amount;
        }
    }
    
    public void setFlagged(boolean flagged) {
        if(enabled && editable) {
            this.flagged = flagged;
        }
    }
}
