package com.valnetia.roamreaderunifiedapi.constants;

import swiper.core.SwiperController;

public enum DeviceStatus {
    OPEN_DEVICE_SUCCESS,
    OPEN_DEVICE_FAILED,
    UNKNOWN;

    /**
     * Maps the comm library's openDevice result: 0 is success, anything else a failure.
     */
    public static DeviceStatus getReaderState(int openResult) {
        return openResult == 0 ? OPEN_DEVICE_SUCCESS : OPEN_DEVICE_FAILED;
    }

    /**
     * A swiper that is still waiting for its device (or no state) is UNKNOWN; any other state
     * means the swiper answered, so the device is open.
     */
    public static DeviceStatus getReaderState(SwiperController.SwiperState state) {
        if (state == null || state == SwiperController.SwiperState.STATE_WAITING_FOR_DEVICE) {
            return UNKNOWN;
        }
        return OPEN_DEVICE_SUCCESS;
    }
}
