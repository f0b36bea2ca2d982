// Stand-in for the IDE platform's BrowserLauncher: opens a URL in a browser (does nothing here).
package com.intellij.ide.browsers;

import com.intellij.openapi.project.Project;

public class BrowserLauncher {
  private static final BrowserLauncher INSTANCE = new BrowserLauncher();

  public static BrowserLauncher getInstance() {
    return INSTANCE;
  }

  public void browse(String url, WebBrowser browser, Project project) {
  }
}
