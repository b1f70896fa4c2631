package com.alnolix.mpos.sdk.constants;

/**
 * Card brand. Read by ordinal in PosMapper.cardBrandOf.
 */
public enum CardType {
    Unknown,
    AMEX,
    Discover,
    MasterCard,
    Visa,
    JCB,
    DinersClub
}
