/*
 * Holds one step of a light sequence as four flags that are set once in the constructor and never
 * change. Each flag can be read either as a public final field or through its isXOn getter.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * One step of an LED pairing sequence: which of the four LEDs are lit.
 */
public class LedSequence {

    /**
     * Shared instances for the all-lit and all-dark steps. No field can change after construction,
     * so sharing them among callers cannot alter them.
     */
    public static final LedSequence ALL_ON = new LedSequence(true, true, true, true);
    public static final LedSequence ALL_OFF = new LedSequence(false, false, false, false);

    public final boolean RED;
    public final boolean YELLOW;
    public final boolean ORANGE;
    public final boolean BLUE;

    public LedSequence(boolean red, boolean yellow, boolean orange, boolean blue) {
        RED = red;
        YELLOW = yellow;
        ORANGE = orange;
        BLUE = blue;
    }

    public boolean isRedOn() {
        return RED;
    }

    public boolean isYellowOn() {
        return YELLOW;
    }

    public boolean isOrangeOn() {
        return ORANGE;
    }

    public boolean isBlueOn() {
        return BLUE;
    }
}
