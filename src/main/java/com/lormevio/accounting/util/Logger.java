/*
 * Wraps android.util.Log with a fixed tag and lenient message formatting. Every level method
 * funnels into print. print pulls a trailing Throwable out of the arguments, formats the rest, and
 * appends the stack trace. format uses String.format only when the message contains '%' and the
 * arguments fit. Otherwise it appends the arguments separated by spaces, so a bad format string
 * never throws. Several method names per level are aliases with identical behaviour.
 */
package com.lormevio.accounting.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * 日志。消息可以是 String.format 的格式串, 最后一个参数是 Throwable 时连同堆栈一起输出。
 * 没有给出标签时用创建它的类的类名。
 */
public class Logger {

    private final String tag;

    public Logger() {
        // The tag is taken from the stack at construction time, so a Logger kept in a static field
        // is tagged with the class that created it.
        this(callerTag());
    }

    public Logger(String tag) {
        // Null or empty tags fall back to "jz".
        this.tag = tag == null || tag.length() == 0 ? "jz" : tag;
    }

    public String getTag() {
        return tag;
    }

    private static String callerTag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            String cls = element.getClassName();
            // Skips frames of this Logger, its inner classes and the identically named Logger in
            // the utils package. The first remaining frame is the creating class.
            if (!cls.equals(Logger.class.getName()) && !cls.startsWith(Logger.class.getName() + "$")
                    && !cls.equals("com.lormevio.accounting.utils.Logger")) {
                int dot = cls.lastIndexOf('.');
                String simple = dot >= 0 ? cls.substring(dot + 1) : cls;
                int inner = simple.indexOf('$');
                // Returns the simple outer class name: "com.example.MainActivity$1" becomes
                // "MainActivity". If every frame belongs to a logger, the tag falls back to "jz".
                return inner > 0 ? simple.substring(0, inner) : simple;
            }
        }
        return "jz";
    }

    public void v(String msg, Object... args) {
        print(Log.VERBOSE, msg, args);
    }

    public void verbose(String msg, Object... args) {
        print(Log.VERBOSE, msg, args);
    }

    public void d(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void debug(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void log(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void logFormat(String msg, Object... args) {
        print(Log.DEBUG, msg, args);
    }

    public void i(String msg, Object... args) {
        print(Log.INFO, msg, args);
    }

    public void info(String msg, Object... args) {
        print(Log.INFO, msg, args);
    }

    public void w(String msg, Object... args) {
        print(Log.WARN, msg, args);
    }

    public void warn(String msg, Object... args) {
        print(Log.WARN, msg, args);
    }

    public void e(String msg, Object... args) {
        print(Log.ERROR, msg, args);
    }

    public void error(String msg, Object... args) {
        print(Log.ERROR, msg, args);
    }

    /**
     * The throwable becomes the only vararg, so print removes it and logs msg unformatted,
     * followed by its stack trace.
     */
    public void logException(String msg, Throwable throwable) {
        print(Log.ERROR, msg, throwable);
    }

    public void logFailure(String msg, Object... args) {
        print(Log.ERROR, msg, args);
    }

    private void print(int level, String msg, Object... args) {
        Throwable throwable = null;
        Object[] formatArgs = args == null ? new Object[0] : args;
        // Only the last argument is checked. A Throwable in an earlier position stays a normal
        // format argument. For example, w("failed: %s", uri, e) formats with uri and then appends
        // e's trace.
        if (formatArgs.length > 0 && formatArgs[formatArgs.length - 1] instanceof Throwable) {
            throwable = (Throwable) formatArgs[formatArgs.length - 1];
            Object[] rest = new Object[formatArgs.length - 1];
            System.arraycopy(formatArgs, 0, rest, 0, rest.length);
            formatArgs = rest;
        }
        String text = format(msg, formatArgs);
        if (throwable != null) {
            text = text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(level, tag, text);
    }

    /**
     * Never throws for a bad pattern. With no arguments the message is returned as is, even if it
     * contains '%'. A null message becomes "null".
     */
    static String format(String msg, Object[] args) {
        String text = String.valueOf(msg);
        if (args.length == 0) {
            return text;
        }
        // Messages without '%' skip String.format entirely and go straight to appending the
        // arguments.
        if (text.indexOf('%') >= 0) {
            try {
                return String.format(text, args);
            } catch (IllegalFormatException ignored) {
                // 不是格式串时退回到拼接
            }
        }
        // For example, format("x=%d", {"a"}) fails the conversion and gives "x=%d a".
        // format("saved", {3}) gives "saved 3".
        StringBuilder sb = new StringBuilder(text);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }
}
