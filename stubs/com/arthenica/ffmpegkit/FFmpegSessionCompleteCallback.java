/*
 * Stand-in for ffmpeg-kit's FFmpegSessionCompleteCallback, which no registry here serves: called with
 * the finished session of an asynchronous run.
 */
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
