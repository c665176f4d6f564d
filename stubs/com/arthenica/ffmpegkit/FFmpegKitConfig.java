/*
 * Stand-in for ffmpeg-kit's FFmpegKitConfig, which no registry here serves: keeps the signals the
 * app asks to ignore. The stand-in runs ffmpeg as a separate program, so it has no handlers to drop.
 */
package com.arthenica.ffmpegkit;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FFmpegKitConfig {
    public static final Set<Signal> ignoredSignals = new CopyOnWriteArraySet<>();

    public static void ignoreSignal(Signal signal) {
        ignoredSignals.add(signal);
    }
}
