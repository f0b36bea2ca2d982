// Stand-in for the IDE platform's ExceptionUtil: stack traces as text.
package com.intellij.util;

import com.intellij.openapi.diagnostic.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {
  private ExceptionUtil() {
  }

  public static String getThrowableText(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  public static String getUserStackTrace(Throwable t, Logger logger) {
    String text = getThrowableText(t);
    logger.debug(text);
    return text;
  }

  public static void rethrowUnchecked(Throwable t) {
    if (t instanceof RuntimeException) throw (RuntimeException)t;
    if (t instanceof Error) throw (Error)t;
  }
}
