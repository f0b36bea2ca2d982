// Stand-in for the IDE platform's WebBrowser: a browser the user can pick, known by its name.
package com.intellij.ide.browsers;

public class WebBrowser {
  private final String myName;

  public WebBrowser(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
