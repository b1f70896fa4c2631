/*
 * Holds a lookup table from RequestType ordinals to consecutive case numbers 1 to 14, so a switch
 * can branch on a dense int. The table is filled once, in the static initializer, when the class
 * first loads.
 */
package app.gateway;

import app.txn.type.RequestType;

// Maps RequestType ordinals to the case numbers of a switch over RequestType
public class ActionTypeSwitchMap
{
    /**
     * Sized to the number of RequestType constants; any ordinal not assigned below keeps 0, which
     * matches no case label. Writing index 27 needs at least 28 constants, since an out-of-range
     * index is not caught.
     */
    public static final int[] switchMap = new int[RequestType.values().length];
    static
    {
        try
        {
            // Each assignment has its own try, so a NoSuchFieldError on one entry leaves the
            // others in place; for example ordinal 17 gives case 1 and ordinal 13 gives case 5.
            switchMap[17] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError1) {
        }
        try {
            switchMap[18] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError2) {
        }
        try {
            switchMap[19] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError3) {
        }
        try {
            switchMap[23] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError4) {
        }
        try {
            switchMap[13] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError5) {
        }
        try {
            switchMap[14] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError6) {
        }
        try {
            switchMap[20] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError7) {
        }
        try {
            switchMap[27] = 8;
        } catch (NoSuchFieldError localNoSuchFieldError8) {
        }
        try {
            switchMap[21] = 9;
        } catch (NoSuchFieldError localNoSuchFieldError9) {
        }
        try {
            switchMap[22] = 10;
        } catch (NoSuchFieldError localNoSuchFieldError10) {
        }
        try {
            switchMap[1] = 11;
        } catch (NoSuchFieldError localNoSuchFieldError11) {
        }
        try {
            switchMap[3] = 12;
        } catch (NoSuchFieldError localNoSuchFieldError12) {
        }
        try {
            switchMap[6] = 13;
        } catch (NoSuchFieldError localNoSuchFieldError13) {
        }
        try {
            switchMap[7] = 14;
        } catch (NoSuchFieldError localNoSuchFieldError14) {
        }
    }
}
