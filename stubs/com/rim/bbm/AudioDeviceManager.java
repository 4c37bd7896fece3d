// Stand-in for the audio routing part of the native core library's call service, which is not
// served by any public repository. It offers the device's speaker and earpiece only.
package com.rim.bbm;

import android.content.Context;

import java.util.ArrayList;

public final class AudioDeviceManager {

    public enum AudioDevice {
        EARPIECE,
        SPEAKER,
        HEADSET,
        BTSCO
    }

    private static AudioDeviceManager instance;

    private AudioDevice activeDevice = AudioDevice.EARPIECE;

    private AudioDeviceManager() {
    }

    public static synchronized AudioDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioDeviceManager();
        }
        return instance;
    }

    public ArrayList<AudioDevice> getAvailableDevices() {
        ArrayList<AudioDevice> devices = new ArrayList<AudioDevice>();
        devices.add(AudioDevice.EARPIECE);
        devices.add(AudioDevice.SPEAKER);
        return devices;
    }

    public void setActiveDevice(AudioDevice device) {
        activeDevice = device;
    }
}
