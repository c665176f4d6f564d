/*
 * Stand-in for ffmpeg-kit's FFmpegKit, which no registry here serves: runs Debian's ffmpeg program,
 * blocking or on a background thread, and cancels the runs still going.
 */
package com.arthenica.ffmpegkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKit {
    private static final Set<Session> running = ConcurrentHashMap.newKeySet();

    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(command);
        run(session);
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback) {
        FFmpegSession session = new FFmpegSession(command);
        running.add(session);
        new Thread(() -> {
            run(session);
            completeCallback.apply(session);
        }, "ffmpeg-kit").start();
        return session;
    }

    /** Cancels every session still running. */
    public static void cancel() {
        for (Session session : running) session.cancel();
    }

    static void run(Session session) {
        running.add(session);
        try {
            session.run();
        } finally {
            running.remove(session);
        }
    }
}
