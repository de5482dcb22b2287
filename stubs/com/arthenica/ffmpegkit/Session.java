// Stand-in for ffmpeg-kit's session (com.arthenica:ffmpeg-kit), which no registry here serves: one finished run
// of the system's ffmpeg or ffprobe. Its log is what the process wrote to stdout and stderr, in order; output is
// the same text, as in ffmpeg-kit, where ffprobe's printout reaches the session's log. Only the members
// FFmpegToolKit calls.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Session {
    private final ReturnCode returnCode;
    private final String logs;

    private Session(ReturnCode returnCode, String logs) {
        this.returnCode = returnCode;
        this.logs = logs;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getAllLogsAsString() {
        return logs;
    }

    public String getOutput() {
        return logs;
    }

    static Session run(String program, String command) {
        List<String> args = splitCommand(command);
        args.add(0, program);
        try {
            Process process = new ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .redirectInput(new File("/dev/null"))
                    .start();
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(log);
            }
            int exit = process.waitFor();
            return new Session(new ReturnCode(exit), log.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new Session(new ReturnCode(1), String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Session(new ReturnCode(255), "interrupted");
        }
    }

    /** Splits at spaces outside quotes; a pair of single or double quotes holds one argument and is dropped. */
    static List<String> splitCommand(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) args.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) args.add(current.toString());
        return args;
    }
}
