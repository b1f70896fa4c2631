package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import swiper.core.SwiperController;

/**
 * SwiperApi drives the audio card reader and reports its events to the listener.
 *
 */
public final class SwiperApi {
  private static final String SIMPLIFY_TAG = "[Listener] ";

  public Context context;

  public AudioRecorder recorder;
  public Thread decodeThread;
  public SwiperController.SwiperListener listener;
  public HeadsetReceiver headsetReceiver;

  /**
   * The gain passed to ProcessingTask: gainDefault for ENABLE_SWIPE, gainNexus for every other
   * command.
   */
  public double gainDefault;
  public double gainNexus;
  public double timeout;
  /**
   * Swiper settings kept for the controller: automatic device detection, and the signal's
   * change-up and change-down times.
   */
  public boolean autoDetectEnabled;
  public double changeUpTime;
  public double changeDownTime;

  public SwiperController.SwiperState state;
  /**
   * The plug and unplug callbacks fire only while this is true.
   */
  public boolean started;
  public boolean headsetPlugged;
  /**
   * Set by an audio-becoming-noisy broadcast and cleared by the next headset-plug broadcast. While
   * it is set, isHeadsetConnected returns false.
   */
  public boolean interrupted;



  public static boolean debugEnabled = true;

  public ProcessingTask currentTask;

  // Handler to talk with the current task running in the background
  public SwiperApi.SwiperHandler handler = new SwiperApi.SwiperHandler(this);

  public boolean enabled;

  /**
   * Constructor.
   *
   * @param context
   *            the parent Activity's Context.
   * @param swiperStateChangedListener
   *            the interface to send the events back to the main activity.
   */
  public SwiperApi(Context context, SwiperController.SwiperListener swiperStateChangedListener) {
    this.context = context;
    this.listener = swiperStateChangedListener;
    this.state = SwiperController.SwiperState.STATE_IDLE;
    this.started = false;
    this.headsetPlugged = false;
    this.interrupted = false;

    this.gainNexus = 0.6;
    this.gainDefault = 0.6;
    this.timeout = 120;
    this.enabled = true;

    // Plug events are tracked from construction on, and later registerReceivers calls do nothing.
    registerReceivers();
    // This only probes the volume; setMaxVolume restores the previous level before returning.
    setMaxVolume();


    // Create recorder instance for reuse across command functions
    this.recorder = new AudioRecorder();
    try {
      this.recorder.start();
    } catch (Exception e) {
      logDebug("error at setting phone settings");
      this.recorder = null;
    }
  }

  /**
   * Tracks headset plug events and stops decoding when the reader is unplugged
   * or the audio becomes noisy.
   */
  public final class HeadsetReceiver extends BroadcastReceiver {
    public SwiperApi swiperApi = SwiperApi.this;

    public HeadsetReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
      // Decoding stops, and isHeadsetConnected reports false until the next headset-plug
      // broadcast.
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        swiperApi.interrupted = true;
        swiperApi.stopDecoding();
      }

      if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        swiperApi.interrupted = false;
        boolean headsetPluggedFlag = false;
        // retrieve the state of the headset
        int state = intent.getExtras().getInt("state");
        // retrieve wether headset has a microphone
        int microphone = intent.getExtras().getInt("microphone");

        // both audio input and output
        if (state == 1 && microphone == 1) {
          // A headset without a microphone counts as unplugged, because both audio input and
          // output are required.
          headsetPluggedFlag = true;
        }

        // Callbacks fire only when the plugged flag changes, so repeated broadcasts with the same
        // state are ignored.
        if (headsetPluggedFlag == swiperApi.headsetPlugged) {
          // no change in the state of the headset
        } else {
          swiperApi.headsetPlugged = headsetPluggedFlag;
          // headset plugged
          if (swiperApi.headsetPlugged) {
            logDebug("onDevicePlugged()");
            // only notify once started
            if (swiperApi.started) {
              if (listener != null) {
                listener.onDevicePlugged();
              } else {
                logDebug("SwiperStateChangedListener is null, "
                    + "failed to invoke callback!");
              }
            }
          }
          // headset unplugged
          else {
            logDebug("onDeviceUnplugged()");
            if (swiperApi.started) {
              if (listener != null) {
                listener.onDeviceUnplugged();
              } else {
                logDebug("SwiperStateChangedListener is null, "
                    + "failed to invoke callback!");
              }
            }
            // Decoding stops on unplug even when no callback was sent. stopDecoding blocks this
            // receiver until the decode thread ends.
            swiperApi.stopDecoding();
          }
        }
      }
    }
  }

  /**
   * This static class will hold the messages from the ProcessingTask
   */
  public static final class SwiperHandler extends Handler {

    /* Using a WeakReference so that the handler does not keep the SwiperApi alive.
     */
    public WeakReference<SwiperApi> swiperRef;

    public SwiperHandler(SwiperApi swiper) {
      // The handler is bound to the main looper, so every listener callback below runs on the main
      // thread.
      super(Looper.getMainLooper());
      swiperRef = new WeakReference<>(swiper);
    }

    @Override
    public final void handleMessage(Message msg) {
      // If the SwiperApi has been collected, the message is dropped.
      SwiperApi swiper = this.swiperRef.get();
        if (swiper != null)
          if (msg.what == 2) {
            // arg1 carries a TaskMessage ordinal, so reordering that enum changes which case runs.
            // An out-of-range value throws.
            ProcessingTask.TaskMessage update =
                ProcessingTask.TaskMessage.values()[msg.arg1];

            switch (update) {
              case ERROR:
              case ERROR_INVALID_COMMAND:
                swiper.notifyError((String) msg.obj);
                break;

              case GET_FIRMWARE_VERSION_COMPLETED:
              case GET_BATTERY_VOLTAGE_COMPLETED:
              case GET_KSN_COMPLETED:
              case DEAL_WITH_RESPONSE_COMPLETE:
              case SET_AMOUNT_COMPLETED:
              case SET_FORMAT_ID_COMPLETED:
                logDebug("onGetInfoCompleted()");
                swiper.state = SwiperController.SwiperState.STATE_IDLE;
                break;

              case GET_KSN_FAILED:
                swiper.notifyError("Failed to get KSN");
                break;

              case INTERRUPTED:
                swiper.state = SwiperController.SwiperState.STATE_IDLE;
                if (swiper.listener != null) {
                  logDebug("onInterrupted()");
                  swiper.listener.onInterrupted();
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              case DEAL_WITH_RESPONSE_TIMEOUT:
                swiper.state = SwiperController.SwiperState.STATE_IDLE;
                logDebug("onTimeout()");
                if (swiper.listener != null) {
                  swiper.listener.onTimeout();
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              case GET_KSN_COMPLETED_DATA:
                String ksn = (String) msg.obj;
                swiper.state = SwiperController.SwiperState.STATE_IDLE;
                logDebug("onGetKsnCompleted()");
                if (swiper.listener != null) {
                  swiper.listener.onGetKsnCompleted(ksn);
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              case NO_DEVICE:
                swiper.notifyNoDeviceDetected();
                break;

              case DECODE_DATA_COMPLETED_DATA:
                HashMap decodeData = (HashMap) msg.obj;
                swiper.state = SwiperController.SwiperState.STATE_IDLE;
                logDebug("onDecodeCardCompleted()");
                if (swiper.listener != null){
                  swiper.listener.onDecodeCompleted(decodeData);
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              case DECODE_DATA_ERROR:
              case DECODE_TRACK_ERROR:
                // For these cases msg.obj must be a HashMap holding a DecodeResult under
                // "decoderResult".
                SwiperController.DecodeResult decodeResult = (SwiperController.DecodeResult) ((HashMap) msg.obj).get("decoderResult");
                swiper.state = SwiperController.SwiperState.STATE_IDLE;
                logDebug("onDecodeError() decoderResult=" + decodeResult.name());
                if (swiper.listener != null) {
                  swiper.listener.onDecodeError(decodeResult);
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              // Swipe detection and waiting-for-swipe leave state unchanged, because recording is
              // still going on.
              case SWIPE_DETECTED:
                logDebug("onCardSwipeDetected()");
                if (swiper.listener != null) {
                  swiper.listener.onCardSwipeDetected();
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              case SWIPER_HERE:
                notifySwiperHere(swiper, true);
                break;

              case SWIPER_NOT_HERE:
                notifySwiperHere(swiper, false);
                break;

              case WAITING_FOR_CARD_SWIPE:
                logDebug("onWaitingForCardSwipe()...");
                if (swiper.listener != null){
                  swiper.listener.onWaitingForCardSwipe();
                } else {
                  logDebug("SwiperStateChangedListener is null, "
                      + "failed to invoke callback!");
                }
                break;

              default:
                break;
            }
          }
    }
  }

  /**
   * Notifies the user that the device is currently in the hold phone here position(port upwards).
   * If <code>portUp</code> is true, the port is upwards.
   *
   * @param portUp
   *            notifies the card reader state(up or down).
   */
  public static void notifySwiperHere(SwiperApi swiper, boolean portUp) {
    swiper.state = SwiperController.SwiperState.STATE_IDLE;
    logDebug("onSwiperHere(): output=" + portUp);
    if (swiper.listener != null)
      swiper.listener.onSwiperHere(portUp);
    else
      logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
  }

  /**
   * Starts a command while waiting for the device. Firmware version, battery voltage
   * and format id commands run at once and return their result; others run on a thread.
   */
  public final Object startCommand(FskEncoder.Command command, String data) {
    // A new receiver is registered only while headsetReceiver is null.
    registerReceivers();

    // Commands are accepted only in STATE_WAITING_FOR_DEVICE; in any other state nothing runs and
    // null is returned.
    if (state == SwiperController.SwiperState.STATE_WAITING_FOR_DEVICE) {
      if (this.recorder == null) {
        this.recorder = new AudioRecorder();
        try {
          this.recorder.start();
        } catch (Exception e) {
          notifyError("Failed to start recorder.");
          return null;
        }
      }

      double gain;
      if (command != FskEncoder.Command.ENABLE_SWIPE) {
        // Example: on a model whose name contains "Nexus 9", a gainNexus of 0.6 becomes 1.2. Other
        // models use 0.6.
        if (Build.MODEL.contains("Nexus 9"))
          gain = gainNexus * 2;
        else
          gain = gainNexus;
      } else {
        gain = gainDefault;
      }

      currentTask = new ProcessingTask(context, handler, command,
              this.enabled, gain, timeout, data, recorder);
      // state is RECORDING before the task runs; handler messages that set STATE_IDLE mark the
      // command as ended.
      state = SwiperController.SwiperState.STATE_RECORDING;
      // These three commands run execute() on the calling thread and return the field it filled
      // in. The caller blocks until execute() finishes.
      if (command == FskEncoder.Command.GET_FIRMWARE_VERSION) {
          currentTask.execute();
        return currentTask.firmwareVersion;
      } else if (command == FskEncoder.Command.GET_BATTERY_VOLTAGE) {
          currentTask.execute();
        return currentTask.batteryVoltage;
      } else if (command == FskEncoder.Command.SET_FORMAT_ID) {
          currentTask.execute();
        return currentTask.formatId;
      }

      // Other commands run on a new thread and return null; their results arrive only through
      // handler.
      decodeThread = new Thread(currentTask);
      decodeThread.start();
    }

    return null;
  }

  /**
   * Notifies the user of important messages/alerts. Possible errors include invalid command.
   *
   * @param errorMessage
   *            the message describing the error.
   */
  public final void notifyError(String errorMessage) {
    state = SwiperController.SwiperState.STATE_IDLE;
    logDebug("onError(): " + errorMessage);
    if (listener != null)
      listener.onError(errorMessage);
    else
      logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
  }

  /**
   * Checks whether a headset with a microphone is plugged in.
   *
   * @return true if the headset has both audio input and output.
   */
  public final boolean isHeadsetConnected() {
    if (interrupted)
      return false;

    IntentFilter ifilter = new IntentFilter();
    ifilter.addAction(Intent.ACTION_HEADSET_PLUG);
    // Passing a null receiver registers nothing. The call returns the last sticky headset-plug
    // broadcast, or null if none has been sent.
    Intent intent = context.registerReceiver(null, ifilter);
    if (intent == null) {
      return false;
    }

    int state = intent.getExtras().getInt("state");
    int microphone = intent.getExtras().getInt("microphone");
    return state == 1 && microphone == 1;
  }

  /**
   * Alerts the user that no card reader was detected.
   */
  public final void notifyNoDeviceDetected() {
    state = SwiperController.SwiperState.STATE_IDLE;
    logDebug("onNoDeviceDetected()");
    if (listener != null)
      listener.onNoDeviceDetected();
    else
      logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
  }

  /**
   * Sets the device volume to max and returns whether or not the operation succeded.
   *
   * @return flag denoting whether or not the device volume was successfuly set to 100%.
   */
  public final boolean setMaxVolume() {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    // set mobile volume to max
    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    // The volume is raised only to test whether the maximum can be reached. The old level is
    // restored right after, so the volume ends unchanged.
    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);

    boolean maxVolumeSet = (am.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_VIBRATE);

    return maxVolumeSet;
  }

  /**
   * Adds a broadcast receiver(HeadsetReceiver) for the audio jack.
   */
  public final void registerReceivers() {
    // The null check keeps registration to one, however often this is called.
    if (headsetReceiver == null) {
      headsetReceiver = new HeadsetReceiver();

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
      intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
      context.registerReceiver(headsetReceiver, intentFilter);
    }
  }

  /**
   * Stops the recording and decoding processes immediately.
   */
  public final void stopDecoding() {
    if (currentTask != null) {
      // The task is asked to stop through these flags. The join below then blocks the caller until
      // the thread finishes.
      currentTask.running = false;
      currentTask.status = ProcessingTask.TaskMessage.INTERRUPTED;
    }

    try {
      if (decodeThread != null && decodeThread.isAlive()) {
        decodeThread.join();
      }
    } catch (InterruptedException e1) {
    }

    // state returns to idle even if the join was interrupted.
    state = SwiperController.SwiperState.STATE_IDLE;
  }

  /**
   * Tells the user that the reader is waiting for the device.
   */
  public final void notifyWaitingForDevice() {
    state = SwiperController.SwiperState.STATE_WAITING_FOR_DEVICE;
    logDebug("onWaitingForDevice()");
    if (listener != null)
      listener.onWaitingForDevice();
    else
      logDebug("SwiperStateChangedListener is null, failed to invoke callback!");
  }


  /**
   * Logs a string.
   *
   * @param message
   *            the message to display in the log.
   */
  public static void logDebug(String message) {
    // Logging is on by default, since debugEnabled starts true.
    if (debugEnabled) {
      Log.d("com.bbpos.swiper.SwiperAPI", SIMPLIFY_TAG + message);
    }
  }

}
