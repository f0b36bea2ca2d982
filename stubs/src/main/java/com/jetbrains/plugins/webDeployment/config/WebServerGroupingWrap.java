// Stand-in for the deployment plugin's WebServerGroupingWrap: a named group of deployment servers in the server chooser.
package com.jetbrains.plugins.webDeployment.config;

public class WebServerGroupingWrap {
  private final String myName;

  public WebServerGroupingWrap(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
