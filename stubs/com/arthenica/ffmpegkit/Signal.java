/*
 * Stand-in for ffmpeg-kit's Signal, which no registry here serves: the signal FFmpegWrapper asks the
 * config to ignore.
 */
package com.arthenica.ffmpegkit;

public enum Signal {
    SIGXCPU
}
