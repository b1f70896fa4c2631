/*
 * Drives an audio-jack magnetic stripe reader through the SwiperController library, turning the
 * adapter calls open, execute and close into controller requests, and turning the controller's
 * listener events back into ConnectionCallback and CommandCallback calls. open creates and
 * configures the controller lazily and asks whether the reader is present; the answer arrives
 * later in onSwiperHere. Version reads and KSN requests run on the Runner, while swipe commands
 * pass through a bounded queue guarded by commandRunning, which processNextCommand sets and the
 * listener events clear before draining the next command. currentCommand, callback and
 * swipeCallback are shared with the listener, which reads them to decide whom to notify.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import device.util.DeviceUtils;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import swiper.core.Base642;
import swiper.core.SwiperController;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BbposCommunicationAdapter implements CommunicationAdapterInterface {

	public Context context;
	public SwiperController swiperController;
	/**
	 * Kept from the latest open so that later listener events (onSwiperHere, onDeviceUnplugged,
	 * onDevicePlugged) can report the connection result asynchronously.
	 */
	public ConnectionCallback connectionCallback;

	/**
	 * Pending RetrieveKSN callback, answered and cleared by onGetKsnCompleted, or answered by
	 * onTimeout, onError or onInterrupted.
	 */
	public CommandCallback callback;
	/**
	 * Pending swipe callback, kept apart from callback so a KSN request and a swipe can be
	 * outstanding together; the decode handlers null it after answering.
	 */
	public CommandCallback swipeCallback;
	/**
	 * Set by execute before dispatch; onGetKsnCompleted and onError only answer a callback when
	 * this still names the matching command.
	 */
	public Command currentCommand;

	/**
	 * True while a queued command is with the controller; processNextCommand sets it and the
	 * listener events clear it, so only one queued command runs at a time.
	 */
	public final AtomicBoolean commandRunning = new AtomicBoolean(false);
	/**
	 * Holds at most 20 commands; add throws IllegalStateException when a 21st arrives while all 20
	 * are still queued.
	 */
	public final ArrayBlockingQueue<Command> commandQueue = new ArrayBlockingQueue<>(20);

	public static final String LOG_TAG = BbposCommunicationAdapter.class.getSimpleName();

	@Override
	public void setContext (Context context) {
		this.context = context;
	}

	private void initSwiper (Context context) {
		SwiperEventListener eventListener = new SwiperEventListener();
		swiperController = SwiperController.createInstance(context.getApplicationContext(), eventListener);
		configureSwiper();
	}

	/**
	 * Runs once per new controller; close discards the controller, so the next open builds and
	 * configures a fresh one.
	 */
	private void configureSwiper () {
		swiperController.setSwipeDetectionEnabled(true);
		swiperController.setAutoDetectEnabled(false);
		swiperController.setTimeout(-1.0);
		swiperController.setChangeUpTime(0.6);
		swiperController.setChangeDownTime(0.6);

	}

	@Override
	public CommunicationType getActiveCommunicationType () {
		return CommunicationType.AudioJack;
	}

	@Override
	public void open (DeviceConnectionInfo deviceInfo, ConnectionCallback timeout) {
		if (context == null) {
			if (timeout != null) {
				timeout.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
			}
			return;
		}
		connectionCallback = timeout;
		if (swiperController == null) {
			initSwiper(context);
		}

		LogUtils.write(LOG_TAG, DeviceUtils.newBuilder("initReader: Swiper state = ").append(swiperController.getState()).toString());
		if (swiperController.getState() == SwiperController.SwiperState.STATE_IDLE) {
			swiperController.checkSwiperHere();
		}
	}

	@Override
	public void cancelOpen () {
		// NOOP
	}

	@Override
	public void close (String modalText, ConnectionCallback callback) {
		// The flag and queue are cleared before the controller is stopped, so listener events
		// fired by stop find nothing left to resume.
		commandRunning.set(false);
		commandQueue.clear();
		if(swiperController != null){
			if (swiperController.getState() != SwiperController.SwiperState.STATE_IDLE) {
				swiperController.stop();
			}
			// Nulling the field makes isConnected report false and lets the next open recreate the
			// controller.
			swiperController.deleteSwiper();
			swiperController = null;
		}

	}

	private void resetSwiper () {
		// The KSN arrives through onGetKsnCompleted, or a failure through onTimeout, onError or
		// onInterrupted, all of which answer the callback field set by execute.
		Runner.getInstance().run(new Runnable()
		{
			public void run () {
				if (null != swiperController) {
					swiperController.getKsn();
				}
			}
		});
	}

	private void readVersion (final CommandCallback callback) {
		Runner.getInstance().run(new Runnable() {
			public void run() {
				// With no controller the firmware part is empty, giving a string such as "Firmware
				// version :  API Version: 4.3.13".
				String versionInfo = DeviceUtils.newBuilder("Firmware version : ").append(null != swiperController?swiperController.getFirmwareVersion():"").append(" API Version: ").append("4.3.13").toString();
				if (callback != null){
					callback.onSuccess(Command.ReadVersion, versionInfo.getBytes());
				}
				// Cleared only if still ReadVersion, so a command passed to execute while this
				// task was waiting on the Runner keeps its currentCommand.
				if (currentCommand == Command.ReadVersion) {
					currentCommand = null;
				}
			}
		});
	}

	private void setSwiperVolume (int amount) {
		if (null != swiperController) {
			swiperController.setTimeout(amount);
		}
	}

	private void processNextCommand () {
		// getAndSet makes the check and the claim one step, so a second caller logs and returns
		// instead of running a command alongside the current one.
		if (!commandRunning.getAndSet(true)) {
			try {
				Command command = commandQueue.poll();
				if (command == null) {
					commandRunning.set(false);
					return;
				}
				LogUtils.write(LOG_TAG, "about to execute command: " + command);
				if (swiperController != null) {
					SwiperController.SwiperState state = getSwiperState();
					switch (command) {
						case StopWaitingForMagneticCardSwipe:
							if (state != SwiperController.SwiperState.STATE_IDLE) {
								// Returning here leaves commandRunning set; the controller's next
								// listener event clears it and pulls the following command.
								swiperController.stop();
								// the running flag is cleared by the swiper listener callbacks
								return;
							}
							LogUtils.write(LOG_TAG, "swiper idle. not stopping swiper");
							break;
						case WaitForMagneticCardSwipe:
							if (state == SwiperController.SwiperState.STATE_IDLE) {
								swiperController.enableSwipe();
								// the running flag is cleared by the swiper listener callbacks
								return;
							}
							LogUtils.write(LOG_TAG, "swiper not idle. not starting swiper");
							break;
						default:
							LogUtils.write(LOG_TAG, "no action for command. clearing command running flag");
							break;
					}
				} else {
					LogUtils.write(LOG_TAG, "swiperController is not initialized");
					if (swipeCallback != null){
						swipeCallback.onError(command, ErrorCode.ReaderNotInitialized, "", null);
					}
					// Without a controller the command fails at once with ReaderNotInitialized,
					// and the flag is then cleared below so the rest of the queue is still
					// drained.
					swipeCallback = null;
				}
			} catch (IllegalStateException e) {
				LogUtils.write(LOG_TAG, "illegal state exception: " + e.toString());
			}
			commandRunning.set(false);
			// Each recursive call takes one command, so a queue of n commands that finish without
			// device work nests n calls.
			if (commandQueue.size() > 0){
				processNextCommand();
			}
		} else {
			LogUtils.write(LOG_TAG, "unable to execute next command. command already running");
		}
	}

	/**
	 * Queueing before processing means that while a command is running, the new one waits until a
	 * listener event calls processNextCommand.
	 */
	private void enqueueCommand (Command command) {
		commandQueue.add(command);

		processNextCommand();
	}

	@Override
	public void execute (Command command, String modalText, int volume, CommandCallback callback) {
		if(command == null) {
			return;
		}
		// Recorded before the switch so listener events can match their result to the request;
		// commands outside the three cases only update this field.
		currentCommand = command;
		switch (command) {
			case ReadVersion:
				readVersion(callback);
				break;
			case RetrieveKSN:
				this.callback = callback;
				resetSwiper();
				break;
			case WaitForMagneticCardSwipe:
				setSwiperVolume(volume);
				swipeCallback = callback;
				enqueueCommand(command);
				break;
		}
	}

	@Override
	public boolean cancelExecute () {
		return true;
	}

	@Override
	public boolean isConnected () {
		// False before the first open and after close, since both leave the controller null.
		if (swiperController == null)
			return false;
		return swiperController.isDevicePresent();
	}

	@Override
	public void startCalibration (CalibrationListener callback) {
		//NOOP
	}

	@Override
	public void stopCalibration () {
		//NOOP
	}

	@Override
	public void updateFirmware (String firmwareFile, DeviceConnectionInfo deviceInfo, CommandCallback callback, ConnectionCallback timeout) {
		//NOOP
	}

	@Override
	public void cancelFirmwareUpdate () {
		//NOOP
	}

	@Override
	public void triggerRki (String rkiData, DeviceConnectionInfo deviceInfo, CommandCallback callback) {
		//NOOP
	}

	public final class SwiperEventListener implements SwiperController.SwiperListener {
		public void onWaitingForDevice () {
			LogUtils.write(LOG_TAG, "onWaitingForDevice");
		}

		public void onNoDeviceDetected () {
			LogUtils.write(LOG_TAG, "onNoDeviceDetected");
		}

		/**
		 * A newly plugged reader is re-checked only from the idle state; an IllegalStateException
		 * from the controller is reported to the connection callback as an UNKNOWN open error.
		 */
		public void onDevicePlugged () {
			LogUtils.write(LOG_TAG, "onDevicePlugged");
			try {
				if (getSwiperState() == SwiperController.SwiperState.STATE_IDLE) {
					swiperController.checkSwiperHere();
				}
			} catch (IllegalStateException e) {
				//State of Swiper is in Invalid state
				LogUtils.write(LOG_TAG, "Invalid state");
				connectionCallback.onOpenError(DeviceStatus.UNKNOWN);

			}
			LogUtils.write(LOG_TAG, "device plugged in. clearing command running flag");
			// Plugging in releases the running flag and resumes any command queued while no reader
			// was attached.
			commandRunning.set(false);
			processNextCommand();
		}

		public void onDeviceUnplugged () {
			LogUtils.write(LOG_TAG, "onDeviceUnplugged");
			if (connectionCallback != null) {
				connectionCallback.onClose("");
			} else {
				LogUtils.write(LOG_TAG, "Connection callback is null.");
			}

			LogUtils.write(LOG_TAG, "device disconnected. clearing command running flag and command queue");
			// Unplugging ends the connection and drops every queued command; the stored callbacks
			// are left as they are.
			commandRunning.set(false);
			commandQueue.clear();
		}

		public void onGetKsnCompleted (String result) {
			LogUtils.write(LOG_TAG, "onGetKsnCompleted::" + result);
			if (currentCommand == Command.RetrieveKSN) {
				// A null or empty KSN is reported as ERROR_READING_KSN rather than as an empty
				// success.
				if (result != null && !result.isEmpty()) {
					callback.onSuccess(Command.RetrieveKSN, result.getBytes());
				} else {
					callback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, null, null);
				}
				callback = null;
			}

		}

		public void onWaitingForCardSwipe () {
			LogUtils.write(LOG_TAG, "onWaitingForCardSwipe");
			swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
			LogUtils.write(LOG_TAG, "waiting for swipe. clearing command running flag");
			// Once the reader waits for a swipe, the flag is released so a following queued
			// command such as a stop can run during the wait.
			commandRunning.set(false);
			processNextCommand();
		}

		public void onCardSwipeDetected () {
			LogUtils.write(LOG_TAG, "onCardSwipeDetected");
			swipeCallback.onProgress(Command.WaitForMagneticCardSwipe, ProgressMessage.SwipeDetected, "Swipe detected...");
		}

		public void onDecodeError (SwiperController.DecodeResult decodeResult) {
			if (swipeCallback != null) {


				String errorMessage = "";
				// Each known decode result maps to its own code and message, for example
				// DECODE_CRC_ERROR gives G4X_DECODE_CRC_ERROR with "CRC error"; a null or unlisted
				// result falls back to the unknown error.
				ErrorCode errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
				if (decodeResult != null) {
					switch (decodeResult) {
						case DECODE_SWIPE_FAIL:
							errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
							errorMessage = "Swipe fail";
							break;
						case DECODE_TAP_FAIL:
							errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
							errorMessage = "Tap fail";
							break;
						case DECODE_CRC_ERROR:
							errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
							errorMessage = "CRC error";
							break;
						case DECODE_COMM_ERROR:
							errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
							errorMessage = "Communication error";
							break;
						case DECODE_CARD_NOT_SUPPORTED:
							errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
							errorMessage = "Card not supported";
							break;
						default:
							errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
							errorMessage = "Unknown decode error";
							break;
					}
				} else {
					errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
					errorMessage = "Unknown decode error";
				}

				LogUtils.write(LOG_TAG, errorMessage);
				LogUtils.write(LOG_TAG, DeviceUtils.newBuilder("Swiper state = ").append(getSwiperState().name()).toString());
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, errorMessage, null);
				swipeCallback = null;
			}
			LogUtils.write(LOG_TAG, "decode error. clearing command running flag");
			// The flag is cleared even with no swipe callback left, so the queue keeps moving
			// after an unclaimed decode error.
			commandRunning.set(false);
			processNextCommand();
		}

		/**
		 * Called when the decode is completed
		 *
		 * @param decodeDataHashMap decoded key-value pairs
		 */
		public void onDecodeCompleted (HashMap<String, String> decodeDataHashMap) {
			LogUtils.write(LOG_TAG, "onDecodeCompleted");
			LogUtils.write(LOG_TAG, decodeDataHashMap.keySet().toString());
			if (swipeCallback != null) {
				// Copies the decoded map so packedEncryptedTrack is added without changing the
				// controller's map; missing keys become empty strings.
				HashMap<String, String> result = new HashMap<String, String>(decodeDataHashMap);
				String formatId = (decodeDataHashMap.containsKey("formatID")) ? decodeDataHashMap.get("formatID") : null;
				String encTrack = (decodeDataHashMap.containsKey("encTrack")) ? decodeDataHashMap.get("encTrack") : null;
				String partialTrack = (decodeDataHashMap.containsKey("partialTrack")) ? decodeDataHashMap.get("partialTrack") : null;

				formatId = formatId == null ? "" : formatId;
				encTrack = encTrack == null ? "" : encTrack;
				partialTrack = partialTrack == null ? "" : partialTrack;

				String packedEncryptedTrack = "";
				//format ID = 1 , the encrypted track is appended as is
				//else the hex track is packed as Base64 after the format ID and partial track
				try {
					// Format ID 1 gives "$01$" plus the hex track as is, e.g. "$01$ABCD".
					// Otherwise "3" is padded to "03", hex "0AFF" becomes bytes 0x0A, 0xFF, and
					// the result is "$03" plus the partial track plus "$" plus the Base642 form of
					// those bytes. An empty or non-numeric ID throws and leaves the value empty.
					if (Integer.parseInt(formatId) == 1) {
						packedEncryptedTrack = "$01$" + encTrack;
					} else {
						DecimalFormat df = new DecimalFormat("00");
						formatId = df.format(Integer.parseInt(formatId));
						byte[] encTrackByteArray = new byte[encTrack.length() / 2]; // 2 hex chars == 1 encTrack bytes, so length is /2

						for (int i = 0; i < encTrack.length(); i += 2) {
							encTrackByteArray[i / 2] = (byte) ((Character.digit(encTrack.charAt(i), 16) << 4) +
									Character.digit(encTrack.charAt(i + 1), 16));
						}
						char[] encodedEncTrack = Base642.encode(encTrackByteArray);
						packedEncryptedTrack = "$" + formatId + partialTrack + "$" + new String(encodedEncTrack);
					}


				} catch (Exception e) {
				}
				// The callback is then cast to G4XDeviceManager.BbposCommandCallback for the map
				// overload, so a swipe callback of any other type ends in a ClassCastException
				// here.
				result.put("packedEncryptedTrack", packedEncryptedTrack);

				((G4XDeviceManager.BbposCommandCallback) swipeCallback).onSuccess(Command.WaitForMagneticCardSwipe, result);
				swipeCallback = null;
			}
			LogUtils.write(LOG_TAG, "decode completed. clearing command running flag");
			commandRunning.set(false);
			processNextCommand();
		}

		public void onTimeout () {
			LogUtils.write(LOG_TAG, "onTimeout");
			// A pending KSN request takes priority; the swipe callback only hears the timeout when
			// no KSN callback is waiting.
			if (callback != null) {
				callback.onError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, null, null);
				callback = null;
			} else if (swipeCallback != null) {
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, null, null);
				swipeCallback = null;
			}
		}

		public void onError (String message) {
			LogUtils.write(LOG_TAG, "onError:: " + message);
			// Dispatches on currentCommand, skipping a callback that has already been cleared.
			if (currentCommand == Command.RetrieveKSN && callback != null) {
				callback.onError(Command.RetrieveKSN, ErrorCode.ERROR_READING_KSN, message, null);
			} else if (currentCommand == Command.WaitForMagneticCardSwipe && swipeCallback != null) {
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderGeneralError, message, null);
			}
			commandRunning.set(false);
			processNextCommand();
		}

		public void onInterrupted () {
			LogUtils.write(LOG_TAG, "onInterrupted");
			ErrorCode errorCode = ErrorCode.ReaderInterrupted;
			// As in onTimeout, the KSN callback is tried first; with neither callback pending the
			// error is only logged.
			if (callback != null) {
				callback.onError(Command.RetrieveKSN, errorCode, null, null);
			} else if (swipeCallback != null) {
				swipeCallback.onError(Command.WaitForMagneticCardSwipe, errorCode, null, null);
			} else {
				LogUtils.writeInfo(LOG_TAG, DeviceUtils.newBuilder("onInterrupted::failed to notify handler of error::").append(errorCode.toString()).toString());
			}
			LogUtils.write(LOG_TAG, "interrupted. clearing command running flag");
			commandRunning.set(false);
			processNextCommand();
		}


		@Override
		public void onSwiperHere (final boolean isSwiperHere) {
			LogUtils.write(LOG_TAG, "onSwiperHere::" + isSwiperHere);
			if (connectionCallback == null) {
				LogUtils.write(LOG_TAG, "connection callback is null");
				return;
			}
			// A reader that is not present gets onClose(null) followed by onOpenError with
			// OPEN_DEVICE_FAILED, in that order.
			if (isSwiperHere) {
				connectionCallback.onOpenSuccess();
			} else {
				LogUtils.write(LOG_TAG, "Swiper is in Invalid state.");
				connectionCallback.onClose(null);
				connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
			}
		}
	}

	/**
	 * Mapping a missing controller to STATE_WAITING_FOR_DEVICE lets callers such as
	 * processNextCommand and onDecodeError read a state without a null check.
	 */
	private SwiperController.SwiperState getSwiperState () {
		if (swiperController == null) {
			return SwiperController.SwiperState.STATE_WAITING_FOR_DEVICE;
		}
		return swiperController.getState();
	}


}
