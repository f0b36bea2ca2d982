// Stand-in for the IDE platform's ModuleAttachProcessor: finds the primary module of a project that has other projects attached.
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

public final class ModuleAttachProcessor {
  private ModuleAttachProcessor() {
  }

  /** The project's first module, or null when it has none. */
  public static Module getPrimaryModule(Project project) {
    Module[] modules = ModuleManager.getInstance(project).getModules();
    return modules.length == 0 ? null : modules[0];
  }
}
