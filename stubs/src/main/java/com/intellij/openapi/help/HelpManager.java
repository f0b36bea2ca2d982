// Stand-in for the IDE platform's HelpManager: opens help topics; no help browser opens here.
package com.intellij.openapi.help;

public class HelpManager {
  private static final HelpManager INSTANCE = new HelpManager();

  public static HelpManager getInstance() {
    return INSTANCE;
  }

  public void invokeHelp(String helpId) {
  }
}
