// Stand-in for ffmpeg-kit's FFprobeKit (com.arthenica:ffmpeg-kit), which no registry here serves: it runs the
// command with the system's ffprobe binary (Debian's /usr/bin/ffprobe). Only the member FFmpegToolKit calls.
package com.arthenica.ffmpegkit;

public final class FFprobeKit {
    private FFprobeKit() {}

    /** Runs ffprobe with the arguments of {@code command} and waits for it to end. */
    public static Session execute(String command) {
        return Session.run("ffprobe", command);
    }
}
