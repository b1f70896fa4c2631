// Stand-in for the reader comm library's audio-jack link, reaching StandInReader.
package com.landicorp.emv.comm.api;

import android.content.Context;

/**
 * Stand-in for the reader comm library's audio-jack link, reaching StandInReader.
 */
public class AudioJackManager extends CommunicationManagerBase {

    private static AudioJackManager instance;

    public static synchronized AudioJackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioJackManager();
        }
        return instance;
    }

    /**
     * Gives back the audio input and output the link held.
     */
    public void closeAudioResource() {
        closeDevice();
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.AUDIOJACK;
    }
}
