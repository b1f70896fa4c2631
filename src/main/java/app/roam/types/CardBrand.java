package app.roam.types;

import app.money.imaging.Logger;

import java.util.ArrayList;

/**
 * Each aliases list starts with the constant's own lowercased name, then any extra names, also
 * lowercased. AMEX ends up with amex, americanexpress and american express; MC with mc and
 * mastercard.
 */
public enum CardBrand {

    /**
     * american express
     */
    AMEX("americanexpress", "american express"),
    /**
     * Bankaxept
     */
    BANKAXEPT,
    /**
     * Cabal
     */
    CABAL,
    /**
     * carte bancaire (France)
     */
    CB,
    /**
     * Dankort (Denmark)
     */
    DANKORT,
    /**
     * Diners Club
     */
    DINERS,
    /**
     * Discover
     */
    DISCOVER,
    /**
     * Eftpos (Australia)
     */
    EFTPOS,
    /**
     * Hiper (Brazil)
     */
    HIPER,
    /**
     * Hiper Card (Brazil)
     */
    HIPERCARD,
    /**
     * JCB
     */
    JCB1,
    /**
     * JCB 2
     */
    JCB2,
    /**
     * Maestro
     */
    MAESTRO,
    /**
     * Mais
     */
    MAIS,
    /**
     * MasterCard
     */
    MC("mastercard"),
    /**
     * Pagobancomat (Italy)
     */
    PAGOBANCOMAT,
    /**
     * Sicredi
     */
    SICREDI,
    SOROCRED,
    /**
     * Union Pay
     */
    UNIONPAY,
    /**
     * Fallback of fromString and aliasesFor; it skips its own name, so its aliases list is empty.
     */
    UNKNOWN,
    /**
     * Visa
     */
    VISA,
    /**
     * VPAY (Europe)
     */
    VPAY;

    /**
     * A list of known card brand aliases (commonly used alternate names)
      */
    public ArrayList<String> aliases = new ArrayList<>();

    /**
     * Gets the CardBrand corresponding to a given string
     * @param s - The name of a card brand, as a string
     * @return <see cref="CardBrand"/> entry corresponding to the input, or UNKNOWN
     */
    public static CardBrand fromString(String s)
    {
        // valueOf is case-sensitive: "VISA" matches, while "visa" is logged and gives UNKNOWN.
        // Null gives UNKNOWN without logging.
        if (s != null) {
            try {
                return CardBrand.valueOf(s);
            } catch (Exception ex) {
                Logger.log(CardBrand.class.getSimpleName(),
                        "Returning UNKNOWN for: " + s, Logger.LogLevel.DEBUG);
            }
        }
        return UNKNOWN;
    }

    /**
     * Gets the list of recognized aliases (commonly used alternative names or spellings) for a given card brand
     * @param s - Card brand name
     * @return A list of aliases corresponding to the given brand
     */
    public static ArrayList<String> aliasesFor(String s) {
        // Cash in any case maps to UNKNOWN's empty list. The list returned is the brand's own
        // shared, mutable list, not a copy.
        return ((TenderType2.Cash.toString().equalsIgnoreCase(s))
                ? CardBrand.UNKNOWN
                : CardBrand.fromString(s)
        ).aliases;
    }

    /**
     * Initializes a new instance
     * @param aliases - The set of aliases to include, if any
     */
    CardBrand(String... aliases)
    {
        // Prepopulate the alias collection with the brand's name
        if (!"UNKNOWN".equals(this.toString()))
            this.aliases.add(this.toString().toLowerCase());

        // Add the remaining aliases to the collection
        for (String alias : aliases)
        {
            this.aliases.add(alias.toLowerCase());
        }
    }
}
