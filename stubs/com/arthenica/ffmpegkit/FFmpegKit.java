// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica:ffmpeg-kit), which no registry here serves: it runs the
// command with the system's ffmpeg binary (Debian's /usr/bin/ffmpeg). Only the member FFmpegToolKit calls.
package com.arthenica.ffmpegkit;

public final class FFmpegKit {
    private FFmpegKit() {}

    /** Runs ffmpeg with the arguments of {@code command} and waits for it to end. */
    public static Session execute(String command) {
        return Session.run("ffmpeg", command);
    }
}
