// Stand-in for ffmpeg-kit's session: runs one command through a Debian binary and keeps its output.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractSession {
    private static final AtomicLong nextId = new AtomicLong(1);
    static final Set<AbstractSession> running = ConcurrentHashMap.newKeySet();

    private final long sessionId = nextId.getAndIncrement();
    private final String[] arguments;
    private volatile String output = "";
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private volatile Process process;
    private volatile boolean cancelled;

    AbstractSession(String[] arguments) { this.arguments = arguments; }

    public long getSessionId() { return sessionId; }
    public String[] getArguments() { return arguments; }
    public String getCommand() { return String.join(" ", arguments); }
    /** Null until the command has ended, and when it could not be started. */
    public ReturnCode getReturnCode() { return returnCode; }
    /** Everything the binary wrote, stdout and stderr together. */
    public String getOutput() { return output; }
    public String getAllLogsAsString() { return output; }
    /** Set only when the command could not be run at all. */
    public String getFailStackTrace() { return failStackTrace; }

    void run(String binary) {
        List<String> cmd = new ArrayList<>(Arrays.asList(binary, "-hide_banner"));
        cmd.addAll(Arrays.asList(arguments));
        running.add(this);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            if (cancelled) process.destroy();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(log);
            }
            int rc = process.waitFor();
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : rc);
        } catch (IOException | InterruptedException e) {
            // Destroying the process on cancel closes its stream; that ends the read, not the session.
            if (cancelled) { returnCode = new ReturnCode(ReturnCode.CANCEL); return; }
            if (e instanceof InterruptedException) { process.destroy(); Thread.currentThread().interrupt(); }
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
        } finally {
            output = log.toString(StandardCharsets.UTF_8);
            running.remove(this);
        }
    }

    void cancel() {
        cancelled = true;
        Process p = process;
        if (p != null) p.destroy();
    }
}
