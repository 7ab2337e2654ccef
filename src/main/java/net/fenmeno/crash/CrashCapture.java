/*
 * Turns failures into JSON report files and serves them back. The uncaught-exception Hook and
 * recordRenderGone both feed write(), which adds app and device lines and the in-memory crumbs,
 * scrubs title and text, and stores one file under crash-reports in the app's files; list, read
 * and delete reach that directory again through file() and load(). install must run before
 * anything else, since every disk and package lookup goes through that context without a null
 * check, and crumbs is shared by crumb and write under its own lock.
 */
package net.fenmeno.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The crash store and hooks: an uncaught exception or a WebView renderer death becomes a report
 * (one JSON file in the app's own files), carrying the recent crumbs. Reports are handed to other
 * people, so URLs, e-mail addresses and file paths are replaced before anything is written.
 */
public final class CrashCapture {
    private CrashCapture() {}

    /** One report on disk. text is null when it was listed without text. */
    public static final class Report {
        public final String id, kind, title, text;
        public final long time;
        Report(String id, String kind, String title, long time, String text) {
            this.id = id; this.kind = kind; this.title = title; this.time = time; this.text = text;
        }
    }

    /**
     * Cap on remembered crumbs: once 50 are held, crumb drops the oldest, so the 51st call evicts
     * the first.
     */
    private static final int MAX_CRUMBS = 50;
    private static final ArrayDeque<String> crumbs = new ArrayDeque<>();
    /**
     * Set by install and read everywhere else; volatile so a context set on one thread is seen by
     * the crash hook on another.
     */
    private static volatile Context app;

    /** Remembers the application context; reports live in its files. */
    public static void install(Context ctx) {
        app = ctx.getApplicationContext();
    }

    /** Makes the default uncaught-exception handler ours, wrapping the one it replaces, once. */
    public static synchronized void ensureHandler() {
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // A second call finds its own Hook as the default and returns, so it doesn't wrap itself.
        if (prev instanceof Hook) return;
        Thread.setDefaultUncaughtExceptionHandler(new Hook(prev));
    }

    private static final class Hook implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler prev;
        Hook(Thread.UncaughtExceptionHandler prev) { this.prev = prev; }

        @Override public void uncaughtException(Thread t, Throwable e) {
            try { recordCrash(t, e); } catch (Throwable ignored) {}
            // The app still dies the way it did before.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }

    private static void recordCrash(Thread t, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        String title = e.getClass().getName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
        write("crash", title, "Thread: " + t.getName() + "\n\n" + trace);
    }

    /** The WebView renderer died: crashed, or killed by the system at the given priority. */
    public static void recordRenderGone(boolean crashed, int priority) {
        write("renderer", crashed ? "WebView renderer crashed" : "WebView renderer was killed",
            "Renderer crashed: " + crashed + "\nRenderer priority at exit: " + priority + "\n");
    }

    /** Keeps the last crumbs in memory for the next report. */
    public static void crumb(String level, String msg) {
        synchronized (crumbs) {
            if (crumbs.size() == MAX_CRUMBS) crumbs.removeFirst();
            crumbs.addLast(new Date() + " [" + level + "] " + msg);
        }
    }

    public static SharedPreferences prefs() {
        return app.getSharedPreferences("net.fenmeno.crash", Context.MODE_PRIVATE);
    }

    public static String appLabel() {
        return String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
    }

    /** Reports on disk, newest first. */
    public static List<Report> list(boolean withText) {
        List<Report> out = new ArrayList<>();
        // listFiles gives null when the directory can't be read, and load gives null for files it
        // can't parse; both just mean fewer reports.
        File[] files = dir().listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                Report r = load(f, withText);
                if (r != null) out.add(r);
            }
        }
        // Newest first: a report at time 9 sorts before one at time 5.
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    /** One of this app's reports, or null. */
    public static Report read(String id, boolean withText) {
        File f = file(id);
        return f == null ? null : load(f, withText);
    }

    /** Deletes one of this app's reports; false when there was none. */
    public static boolean delete(String id) {
        File f = file(id);
        return f != null && f.delete();
    }

    // Ids are file names made by write(); anything else (null, a path) names no report.
    private static File file(String id) {
        // Only letters, digits and dashes pass, which covers the names write() makes and rules out
        // separators, so an id like ../x can't leave the reports directory.
        if (id == null || !id.matches("[A-Za-z0-9-]+")) return null;
        File f = new File(dir(), id + ".json");
        return f.isFile() ? f : null;
    }

    private static File dir() {
        File d = new File(app.getFilesDir(), "crash-reports");
        d.mkdirs();
        return d;
    }

    private static Report load(File f, boolean withText) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            // Reads the whole file; any I/O or JSON error, including a missing kind, title, time
            // or (when wanted) text key, returns null.
            byte[] b = new byte[(int) f.length()];
            in.readFully(b);
            JSONObject o = new JSONObject(new String(b, StandardCharsets.UTF_8));
            // The id is the file name minus .json, e.g. 12-crash-34.json gives 12-crash-34.
            String id = f.getName().substring(0, f.getName().length() - ".json".length());
            return new Report(id, o.getString("kind"), o.getString("title"), o.getLong("time"),
                withText ? o.getString("text") : null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(String kind, String title, String body) {
        long time = System.currentTimeMillis();
        StringBuilder text = new StringBuilder();
        text.append(appLabel()).append(" (").append(app.getPackageName());
        // A failed package lookup only leaves the version name out of the header.
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            text.append(' ').append(pi.versionName);
        } catch (Exception ignored) {}
        text.append(")\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(", Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
            .append(")\nTime: ").append(new Date(time)).append("\n").append(body).append("\nCrumbs:\n");
        // Copied under the same lock crumb uses, so a crumb added from another thread can't change
        // the deque mid-iteration.
        synchronized (crumbs) {
            for (String c : crumbs) text.append(c).append('\n');
        }
        // Any failure while building or writing the JSON drops the report without throwing, so the
        // crash path carries on.
        try {
            JSONObject o = new JSONObject();
            o.put("kind", kind);
            o.put("title", scrub(title));
            o.put("time", time);
            o.put("text", scrub(text.toString()));
            // createTempFile adds a unique part between prefix and suffix, so two reports of one
            // kind in the same millisecond still get separate files; the name starts with the time
            // and kind.
            File f = File.createTempFile(time + "-" + kind + "-", ".json", dir());
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /** Replaces URLs, e-mail addresses and file paths with plain placeholders. */
    static String scrub(String s) {
        return s.replaceAll("\\b[A-Za-z][A-Za-z0-9+.-]*://\\S+", "<url>")
            .replaceAll("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", "<email>")
            .replaceAll("(?<![\\w.])/[^\\s'\"),;]+", "<path>");
    }
}
