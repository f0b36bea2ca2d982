// Stand-in for the IDE platform's BrowserUtil: opens a link in the web browser (here: opens nothing).
package com.intellij.ide;

public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void browse(String url) {
  }

  public static void browse(String url, com.intellij.openapi.project.Project project) {
    browse(url);
  }
}
