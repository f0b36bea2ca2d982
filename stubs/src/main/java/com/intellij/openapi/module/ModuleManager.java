// Stand-in for the IDE platform's ModuleManager: the modules of a project. The project the host opens has one module,
// named as the project, whose content root is the project's folder (see ModuleRootManager).
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public class ModuleManager {
  private static final java.util.Map<Project, ModuleManager> ourManagers =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  private final Module[] myModules;

  private ModuleManager(Project project) {
    myModules = project == null || project.isDefault() ? new Module[0] : new Module[]{new Module() {
      @Override
      public String getName() {
        return project.getName();
      }

      @Override
      public Project getProject() {
        return project;
      }

      @Override
      public GlobalSearchScope getModuleContentScope() {
        return GlobalSearchScope.projectScope(project);
      }

      @Override
      public GlobalSearchScope getModuleContentWithDependenciesScope() {
        return GlobalSearchScope.projectScope(project);
      }

      @Override
      public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
        return GlobalSearchScope.allScope(project);
      }
    }};
  }

  public static ModuleManager getInstance(Project project) {
    return ourManagers.computeIfAbsent(project, ModuleManager::new);
  }

  public Module[] getModules() {
    return myModules.clone();
  }
}
