// Stand-in for the IDE platform's UiUtils: paths shown to the user.
package com.intellij.openapi.ui;

import java.io.File;

public final class UiUtils {
  private UiUtils() {
  }

  /** The path with the platform's separators and the user's home folder written as "~". */
  public static String getPresentablePath(String path) {
    String shown = path.replace('/', File.separatorChar);
    String home = System.getProperty("user.home");
    if (home != null && !home.isEmpty() && (shown.equals(home) || shown.startsWith(home + File.separator))) {
      shown = "~" + shown.substring(home.length());
    }
    return shown;
  }
}
