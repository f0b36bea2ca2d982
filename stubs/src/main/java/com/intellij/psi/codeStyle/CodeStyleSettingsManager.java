// Stand-in for the IDE platform's CodeStyleSettingsManager: the code style of a project.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.project.Project;

public class CodeStyleSettingsManager {
  private static final CodeStyleSettings ourSettings = new CodeStyleSettings();

  /**
   * The project is ignored: every project shares one settings object, unlike the platform, which
   * keeps settings per project.
   */
  public static CodeStyleSettings getSettings(Project project) {
    return ourSettings;
  }

  private static final CodeStyleSettingsManager ourInstance = new CodeStyleSettingsManager();

  public static CodeStyleSettingsManager getInstance(Project project) {
    return ourInstance;
  }

  public static CodeStyleSettingsManager getInstance() {
    return ourInstance;
  }

  public CodeStyleSettings getCurrentSettings() {
    return ourSettings;
  }
}
