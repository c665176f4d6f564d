/*
 * Stand-in for ffmpeg-kit's FFprobeKit, which no registry here serves: runs Debian's ffprobe program
 * and blocks until it ends.
 */
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static Session execute(String command) {
        Session session = new Session("ffprobe", command);
        FFmpegKit.run(session);
        return session;
    }
}
