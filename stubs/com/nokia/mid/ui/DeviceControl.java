/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. A device
 * with no lights or vibrator: it keeps what it was told and does nothing else. Only what
 * GameScreen calls.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lightLevel;
    public static int vibraFrequency;
    public static long vibraDuration;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int freq, long duration) {
        vibraFrequency = freq;
        vibraDuration = duration;
    }

    public static void stopVibra() {
        vibraDuration = 0;
    }
}
