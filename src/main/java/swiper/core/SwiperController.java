/*
 * Provides one shared controller for an audio-jack card swiper and drives a SwiperApi object
 * through its state field. createInstance sets up the single instance and deleteSwiper tears it
 * down, so the two calls must alternate. Each command method first checks the state, raises the
 * volume to maximum, and reports through the listener when no headset is connected; otherwise it
 * sends an FskEncoder command. Timing and detection settings are written straight into SwiperApi
 * fields.
 */
package swiper.core;

import android.content.Context;

import app.audio.FskEncoder;
import app.audio.SwiperApi;

import java.util.HashMap;

public class SwiperController {

    public SwiperApi swiper;
    /**
     * Set by createInstance and cleared by deleteSwiper; it stays set until deleteSwiper runs.
     */
    public static SwiperController instance;

    public enum SwiperState {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING,
        STATE_DECODING;
    }

    public enum DecodeResult {
        // decoding of swipe/tap track succeeded
        DECODE_SUCCESS,
        // decoding of swipe track failed
        DECODE_SWIPE_FAIL,
        // decoding of tap track failed
        DECODE_TAP_FAIL,
        // response failed the CRC check
        DECODE_CRC_ERROR,
        // device communication error
        DECODE_COMM_ERROR,
        // card not supported
        DECODE_CARD_NOT_SUPPORTED,
        // unknown error
        DECODE_UNKNOWN_ERROR
    }

    /**
     * Swiper event listener.
     */
    public interface SwiperListener {
        /**
         * Called when an error occurs.
         */
        void onError(String errorMessage);

        /**
         * Triggered when waiting for the device.
         */
        void onWaitingForDevice();

        /**
         * Triggered when waiting for card swipe.
         */
        void onWaitingForCardSwipe();

        /**
         * Triggered when the swiper is interrupted.
         */
        void onInterrupted();

        /**
         * Called when a reader is plugged in.
         */
        void onDevicePlugged();

        /**
         * Called when a reader is unplugged.
         */
        void onDeviceUnplugged();

        /**
         * Swipe detected.
         */
        void onCardSwipeDetected();

        /**
         * Called when the card data has been successfully decoded.
         *
         * @param data card data.
         */
        void onDecodeCompleted(HashMap<String, String> data);

        void onDecodeError(DecodeResult decodeError);

        /**
         * Triggered when a timeout has occurred while decoding.
         */
        void onTimeout();

        void onGetKsnCompleted(String ksn);

        void onNoDeviceDetected();

        void onSwiperHere(boolean idle);
    }

    /**
     * Synchronized so two threads cannot both see instance as null. A second call without
     * deleteSwiper throws IllegalStateException.
     */
    public static synchronized SwiperController createInstance(Context appContext, SwiperListener eventsListener) {
        if (appContext == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (instance != null) {
            throw new IllegalStateException(
                    "Creating multiple instances of shared class SwiperController. Call SwiperController.deleteSwiper() before SwiperController.createInstance()");
        }
        instance = new SwiperController(appContext, eventsListener);
        return instance;
    }

    /**
     * Public, so calling it directly builds a controller without registering it in instance. It
     * also clears SwiperApi.debugEnabled, a static flag shared by all SwiperApi objects.
     */
    public SwiperController(Context appContext, SwiperListener swiperListener) {
        this.swiper = new SwiperApi(appContext, swiperListener);
        SwiperApi.debugEnabled = false;
    }

    public void deleteSwiper() {
        SwiperApi swiper = this.swiper;
        SwiperApi.HeadsetReceiver receiver = swiper.headsetReceiver;
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored so teardown can go on.
        if (receiver != null) {
            try {
                swiper.context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            swiper.headsetReceiver = null;
        }
        swiper.stopDecoding();
        System.gc();
        // After this, methods on this object that use swiper throw NullPointerException, and
        // createInstance can run again.
        this.swiper = null;
        instance = null;
    }

    public SwiperState getState() {
        SwiperState swiperState = this.swiper.state;
        swiperState.name();
        return swiperState;
    }

    /**
     * Needs IDLE. Returns an empty string when no headset is connected, and otherwise whatever
     * startCommand returns, cast to String.
     */
    public String getFirmwareVersion() {
        SwiperState idle = SwiperState.STATE_IDLE;
        if (this.swiper.state != idle) {
            throw new IllegalStateException("SwiperController is not in IDLE state");
        }
        swiper.setMaxVolume();
        SwiperApi swiper = this.swiper;
        SwiperState re = swiper.state;
        String firmwareVersion = "";
        if (re == idle && swiper.isHeadsetConnected()) {
            // The state is WAITING_FOR_DEVICE only while the command runs, and is set back to IDLE
            // afterwards.
            swiper.state = SwiperState.STATE_WAITING_FOR_DEVICE;
            firmwareVersion = (String) swiper.startCommand(FskEncoder.Command.GET_FIRMWARE_VERSION, firmwareVersion);
            swiper.state = idle;
        }
        return firmwareVersion;
    }

    /**
     * Allowed in IDLE or WAITING_FOR_DEVICE. It returns nothing; it notifies waiting first, then
     * either starts GET_KSN or reports that no device was detected.
     */
    public void getKsn() {
        // Check if reader is in the correct state to start
        SwiperState idle = SwiperState.STATE_IDLE;
        SwiperState ready = SwiperState.STATE_WAITING_FOR_DEVICE;

        if (this.swiper.state != idle && this.swiper.state != ready) {
            throw new IllegalStateException("SwiperController is not in IDLE state");
        }

        swiper.setMaxVolume();
        SwiperApi swiper = this.swiper;
        SwiperState re = swiper.state;
        if (re == idle || re == ready) {
            swiper.notifyWaitingForDevice();
            if (swiper.isHeadsetConnected()) {
                swiper.startCommand(FskEncoder.Command.GET_KSN, "");
            } else {
                swiper.notifyNoDeviceDetected();
            }
        }
    }

    /**
     * Unlike getKsn and enableSwipe, only IDLE is accepted here, so a WAITING_FOR_DEVICE state
     * throws.
     */
    public void checkSwiperHere() {
        SwiperState re;
        SwiperState idle = SwiperState.STATE_IDLE;

        if (this.swiper.state != idle) {
            throw new IllegalStateException("SwiperController is not in IDLE state");
        }
        swiper.setMaxVolume();
        SwiperApi decoder = this.swiper;
        re = decoder.state;
        if (re == idle) {
            decoder.notifyWaitingForDevice();
            if (decoder.isHeadsetConnected()) {
                decoder.startCommand(FskEncoder.Command.IS_SWIPER_HERE, "");
            } else {
                decoder.notifyNoDeviceDetected();
            }
        }
    }

    /**
     * Follows the same order as getKsn: check the state, set maximum volume, notify waiting, then
     * run ENABLE_SWIPE or report no device.
     */
    public void enableSwipe() {
        SwiperState re;
        SwiperState idle = SwiperState.STATE_IDLE;
        SwiperState ready = SwiperState.STATE_WAITING_FOR_DEVICE;

        if (this.swiper.state != idle && this.swiper.state != ready) {
            throw new IllegalStateException("SwiperController is not in IDLE state");
        }
        swiper.setMaxVolume();
        SwiperApi decoder = this.swiper;
        re = decoder.state;
        if (re == idle || re == ready) {
            decoder.notifyWaitingForDevice();
            if (decoder.isHeadsetConnected()) {
                decoder.startCommand(FskEncoder.Command.ENABLE_SWIPE, "");
            } else {
                decoder.notifyNoDeviceDetected();
            }
        }
    }

    public void setAutoDetectEnabled(boolean enable) {
        this.swiper.autoDetectEnabled = enable;
    }

    public boolean isDevicePresent() {
        return this.swiper.isHeadsetConnected();
    }

    /**
     * Rejects only values below -1 and exactly 0. For example, -1 and 0.5 are stored, while -1.5
     * and 0 throw.
     */
    public void setTimeout(double timeout) {
        if (timeout < -1 || timeout == 0.00) {
            throw new IllegalArgumentException("Invalid timeout value");
        } else {
            this.swiper.timeout = timeout;
        }
    }

    /**
     * change-up time
     */
    public void setChangeUpTime(double time) {
        // Zero is accepted and only negative values throw; setChangeDownTime applies the same
        // rule.
        if (time < 0.0) {
            throw new IllegalArgumentException("Invalid change up time");
        } else {
            this.swiper.changeUpTime = time;
        }
    }

    /**
     * change-down time
     */
    public void setChangeDownTime(double time) {
        if (time < 0.0) {
            throw new IllegalArgumentException("Invalid change up time");
        } else {
            this.swiper.changeDownTime = time;
        }
    }

    /**
     * Does nothing when the flag already matches. Enabling records the current headset presence in
     * headsetPlugged, while disabling leaves headsetPlugged as it was.
     */
    public void setSwipeDetectionEnabled(boolean start) {
        SwiperApi switchSwipe = this.swiper;
        boolean state = switchSwipe.started;
        if (state != start) {
            if (start) {
                if (switchSwipe.isHeadsetConnected()) {
                    switchSwipe.headsetPlugged = true;
                } else {
                    switchSwipe.headsetPlugged = false;
                }
            }
            switchSwipe.started = start;
        }
    }

    /**
     * Throws when already IDLE; in any other state it calls stopDecoding, and this method does not
     * set the state itself.
     */
    public void stop() {
        SwiperApi decoder = this.swiper;
        SwiperState state = decoder.state;
        SwiperState idle = SwiperState.STATE_IDLE;
        if (state != idle) {
            decoder.stopDecoding();
        } else {
            throw new IllegalStateException("SwiperController is stopped");
        }
    }
}
