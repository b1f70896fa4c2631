/*
 * Static precondition checks that throw IllegalArgumentException with the caller's message when an
 * argument breaks its rule, and return silently otherwise. The one-argument overloads pass a null
 * message.
 */
package com.alnolix.mpos.sdk.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Validations for methods call
 */
public class InputParameterValidation {

    /**
     * Equality passes: with max 5, a value of 5 is accepted and 6 throws.
     */
    public static void requiresLessThanOrEqualTo(int valueToCheck, int max, String errorMsg) {
        if (valueToCheck > max) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    public static void requiresNonEmpty(List valueToCheck) {
        requiresNonEmpty(valueToCheck, null);
    }

    /**
     * Only emptiness is tested; the list itself is expected to be non-null.
     */
    public static void requiresNonEmpty(List valueToCheck, String errorMsg) {
        if (valueToCheck.size() == 0) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    public static void requiresNonNull(Object value) {
        requiresNonNull(value, null);
    }

    public static void requiresNonNull(Object value, String errorMsg) {
        if (value == null) {
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * Collects every entry missing from the reference list before throwing, so one message names
     * all of them. For example, "Bad list." with entries A and B gives "Bad list. Unsupported
     * device types found - A ,B". An empty input list always passes, and a repeated unsupported
     * entry is listed once per occurrence.
     */
    public static void requiresSupportedDeviceTypes(final List<DeviceType> unvalidatedDeviceList,
                                                    final List<DeviceType> referenceDeviceList,
                                                    final String errorMsg) {
        List<DeviceType> unsupportedDeviceList = new ArrayList<DeviceType>();

        for (DeviceType unvalidatedDevice : unvalidatedDeviceList) {
            if (!referenceDeviceList.contains(unvalidatedDevice)) {
                unsupportedDeviceList.add(unvalidatedDevice);
            }
        }

        if (unsupportedDeviceList.size() > 0) {
            throw new IllegalArgumentException(errorMsg
                    + " Unsupported device types found - "
                    + TextUtils.join(" ,", unsupportedDeviceList));
        }

    }

    /**
     * Both bounds are inclusive: with min 1 and max 10, the values 1 and 10 pass while 0 and 11
     * throw.
     */
    public static void requiresWithinRange(int valueToCheck, int min, int max, String errorMsg) {
        if (valueToCheck < min || valueToCheck > max) {
            throw new IllegalArgumentException(errorMsg);
        }
    }
}
