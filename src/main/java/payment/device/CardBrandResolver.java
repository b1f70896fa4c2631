package payment.device;

import app.roam.types.CardBrand;

/**
 * Maps a PAN prefix to a card brand and an expected length.
 */
public abstract class CardBrandResolver {

    public abstract CardBrand detectBrand(String pan);

    /**
     * Returns the pan length based on PAN brand.
     * Returns 16 as default length
     */
    public abstract int getPanLength(String pan);
}
