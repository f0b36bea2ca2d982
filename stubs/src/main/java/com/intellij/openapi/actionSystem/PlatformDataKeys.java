// Stand-in for the IDE platform's PlatformDataKeys: keys of the project and other common data.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class PlatformDataKeys {
  public static final DataKey<Project> PROJECT = DataKey.create("project");
  public static final DataKey<com.intellij.pom.Navigatable> NAVIGATABLE = DataKey.create("Navigatable");
}
