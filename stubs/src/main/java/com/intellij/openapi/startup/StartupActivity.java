// Stand-in for the IDE platform's StartupActivity: work run once a project is open.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface StartupActivity {
  void runActivity(@NotNull Project project);

  /** An activity that may run while indexes are being built. */
  interface DumbAware extends StartupActivity, com.intellij.openapi.project.DumbAware {
  }
}
