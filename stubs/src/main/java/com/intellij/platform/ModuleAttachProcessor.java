// Stand-in for the IDE platform's ModuleAttachProcessor: finds the main module of a project opened with attached ones.
package com.intellij.platform;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

public class ModuleAttachProcessor {
  /** The project's first module, or null when it has none. */
  public static Module getPrimaryModule(Project project) {
    Module[] modules = ModuleManager.getInstance(project).getModules();
    return modules.length > 0 ? modules[0] : null;
  }

  /** The project's modules, sorted by name. */
  public static java.util.List<Module> getSortedModules(Project project) {
    java.util.List<Module> modules = new java.util.ArrayList<>(java.util.Arrays.asList(ModuleManager.getInstance(project).getModules()));
    modules.sort(java.util.Comparator.comparing(Module::getName));
    return modules;
  }
}
