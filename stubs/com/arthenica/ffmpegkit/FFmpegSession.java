/*
 * Stand-in for ffmpeg-kit's FFmpegSession, which no registry here serves: a Session of Debian's
 * ffmpeg program.
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession extends Session {
    FFmpegSession(String command) {
        super("ffmpeg", command);
    }
}
