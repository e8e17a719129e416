// Stand-in for ffmpeg-kit (not served here): command parsing and the async pool; commands run Debian's ffmpeg/ffprobe.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKitConfig {
    private static int asyncConcurrencyLimit = 10;
    private static ExecutorService asyncExecutor = Executors.newFixedThreadPool(asyncConcurrencyLimit);

    private FFmpegKitConfig() {}

    /** Sessions started with executeAsync run on a pool of at most [limit] threads. */
    public static synchronized void setAsyncConcurrencyLimit(int limit) {
        if (limit <= 0) return;
        asyncConcurrencyLimit = limit;
        ExecutorService old = asyncExecutor;
        asyncExecutor = Executors.newFixedThreadPool(limit);
        old.shutdown();
    }

    public static synchronized int getAsyncConcurrencyLimit() { return asyncConcurrencyLimit; }

    static synchronized ExecutorService asyncExecutor() { return asyncExecutor; }

    /** ffmpeg-kit's rules: spaces split arguments; single or double quotes (not after '\') group one, and are dropped. */
    public static String[] parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean single = false, dbl = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            boolean escaped = i > 0 && command.charAt(i - 1) == '\\';
            if (c == ' ') {
                if (single || dbl) current.append(c);
                else if (current.length() > 0) { args.add(current.toString()); current.setLength(0); }
            } else if (c == '\'' && !escaped) {
                if (single) single = false; else if (dbl) current.append(c); else single = true;
            } else if (c == '"' && !escaped) {
                if (dbl) dbl = false; else if (single) current.append(c); else dbl = true;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) args.add(current.toString());
        return args.toArray(new String[0]);
    }
}
