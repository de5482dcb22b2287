// Stand-in for ffmpeg-kit's ReturnCode (com.arthenica:ffmpeg-kit), which no registry here serves: the exit code
// of the ffmpeg / ffprobe process. Only the member FFmpegToolKit calls.
package com.arthenica.ffmpegkit;

public final class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
