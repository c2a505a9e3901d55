/*
 * Stand-in for the phone's light and vibrator, which no registry serves. It drives no device:
 * each call prints one line saying what the phone would do, so a run of the torch shows its effect.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /** Sets the given light (0 is the display backlight) to a level from 0 to 100. */
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: light " + num + " at level " + level);
    }

    /** Starts a buzz at the given frequency for the given number of milliseconds. */
    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl: vibrate at frequency " + freq + " for " + duration + " ms");
    }

    /** Stops any buzz. */
    public static void stopVibra() {
        System.out.println("DeviceControl: vibration stopped");
    }
}
