/*
 * Streams filtered logcat lines to Unity's LogCollector object on a background thread until
 * stopReadingLogcat is called.
 */
package com.example.chellyffmpeg;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatReader {

    /**
     * Volatile, so a stop set from another thread is seen by the reading loop.
     */
    private static volatile boolean keepReading = true;

    public static void startReadingLogcat() {
        new Thread(() -> {
            Process process = null;
            try {
                // Start the process to read logcat with filters
                process = Runtime.getRuntime().exec("logcat unity:I ffmpeg-kit:I *:S");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;

                // Continuously read the logcat output
                while ((line = bufferedReader.readLine()) != null && keepReading) {
                    // Send the logcat line to Unity via UnitySendMessage
                    UnityPlayer.UnitySendMessage("LogCollector", "HandleAndroidLog", line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Ends the logcat child process however the loop exits.
                if (process != null) process.destroy();
            }
        }).start();
    }

    public static void stopReadingLogcat() {
        keepReading = false;
    }
}
