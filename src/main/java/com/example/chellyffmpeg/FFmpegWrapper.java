/*
 * Bridges FFmpegKit and FFprobeKit to Unity callers. A blocking run returns "success" or null. An
 * async run reports "true" or "false" to the named Unity object's OnRecieveFFmpegCallback. A probe
 * returns ffprobe's captured output.
 */
package com.example.chellyffmpeg;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Signal;
import com.unity3d.player.UnityPlayer;

public class FFmpegWrapper {
    static String TAG = "NorriniaVideo";
    /**
     * Tells FFmpegKit's native layer not to handle SIGXCPU.
     */
    public static void ignoreSignal() {
        FFmpegKitConfig.ignoreSignal(Signal.SIGXCPU);
    }

    /**
     * Blocks the calling thread until FFmpeg finishes. Null is returned both for a failed run and
     * when execution throws, so callers cannot tell the two apart.
     */
    public static String executeFFmpegCommand(String command) {
        try {
            FFmpegSession session = FFmpegKit.execute(command);
            System.out.println(session);
            if (ReturnCode.isSuccess(session.getReturnCode())) {
                System.out.println("SUCCESS");
                return "success";
            }
            System.out.println("FAIL ffmpeg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns at once, and the callback runs later when the session completes. The object named
     * gameObjectName receives one message per call: "true" on success, or "false" on a failed run
     * or when submitting the command throws.
     */
    public static void executeFFmpegCommandAsync(final String gameObjectName, String command) {
        try {
            FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {

                @Override
                public void apply(FFmpegSession session) {
                    StringBuilder logMessage = new StringBuilder();

                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        logMessage.append("SUCCESS: ").append(gameObjectName).append("\n");

                        // Log the session output for success
                        if (session.getOutput() != null) {
                            logMessage.append("FFmpeg Output: ").append(session.getOutput()).append("\n");
                        }

                        System.out.println(logMessage.toString());
                        // The method name, spelled as it stands, must match the receiving Unity
                        // script's method exactly, or the message is dropped.
                        UnityPlayer.UnitySendMessage(gameObjectName, "OnRecieveFFmpegCallback", "true");

                    } else {
                        logMessage.append("FAILURE: ").append(gameObjectName).append("\n");

                        // Log the return code for failure
                        logMessage.append("Return Code: ").append(session.getReturnCode()).append("\n");

                        // Log the session output for failure
                        if (session.getOutput() != null) {
                            logMessage.append("FFmpeg Output: ").append(session.getOutput()).append("\n");
                        }

                        // Log the error stack trace if available
                        if (session.getFailStackTrace() != null) {
                            logMessage.append("Error Stack Trace: ").append(session.getFailStackTrace()).append("\n");
                        }
                        System.out.println(logMessage.toString());
                        UnityPlayer.UnitySendMessage(gameObjectName, "OnRecieveFFmpegCallback", "false");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(gameObjectName, "OnRecieveFFmpegCallback", "false");
        }
    }


    /**
     * With no session id, FFmpegKit cancels every running FFmpeg session. A cancelled async run
     * does not return a success code, so its callback sends "false".
     */
    public static void  cancelFFmpegCommand() {
        FFmpegKit.cancel();
    }
    /**
     * Synchronous like executeFFmpegCommand, but with no try/catch, so exceptions reach the caller
     * instead of turning into null.
     */
    public static String executeFFProbe(String command) {
        Session session = FFprobeKit.execute(command);
        if (ReturnCode.isSuccess(session.getReturnCode())) {
            return session.getOutput();

        } else {
            System.err.println("Failed executeFFProbe");
            return null;
        }

    }
}
