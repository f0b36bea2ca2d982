/*
 * Immutable holder of three strings, an app id, a Python executable path and an SDK folder, set
 * once in the constructor and returned unchanged by the getters.
 */
package com.jetbrains.php.gae.generation;

public class AppEnginePhpProjectGeneratorSettings {
  private final String myAppId;
  private final String myPythonPath;
  private final String mySdkFolder;

  public AppEnginePhpProjectGeneratorSettings(String appId, String pythonPath, String sdkFolder) {
    myAppId = appId;
    myPythonPath = pythonPath;
    mySdkFolder = sdkFolder;
  }

  public String getAppId() {
    return myAppId;
  }

  public String getSdkFolder() {
    return mySdkFolder;
  }

  public String getPythonPath() {
    return myPythonPath;
  }
}
