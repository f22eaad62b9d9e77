package com.fenvotor.game.sdklibrary.tools;

/**
 * The tools SDK's one error-log helper: prints the stack trace and logs prefix + message.
 */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(Throwable e, StringBuilder prefix, String tag) {
        e.printStackTrace();
        ToolsLogUtils.e(tag, prefix.append(e.getMessage()).toString());
    }
}
