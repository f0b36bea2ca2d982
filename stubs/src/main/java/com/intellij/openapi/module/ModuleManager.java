// Stand-in for the IDE platform's ModuleManager: the modules of a project. The project the host opens has the modules its
// .idea/modules.xml names (their roots read from their module files), else one module, named as the project, whose content
// root is the project's folder (see ModuleRootManager).
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public class ModuleManager {
  private static final java.util.Map<Project, ModuleManager> ourManagers =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  private final Module[] myModules;

  private ModuleManager(Project project) {
    myModules = project == null || project.isDefault() ? new Module[0] : modules(project);
  }

  /** As the IDE reads them: the modules that the project's .idea/modules.xml names, each named as its module file, else one. */
  private static Module[] modules(Project project) {
    java.util.List<Module> modules = new java.util.ArrayList<>();
    org.jdom.Element manager = com.intellij.openapi.components.impl.stores.ComponentStore.componentElement(
      new java.io.File(project.getBasePath(), ".idea/modules.xml"), "ProjectModuleManager");
    for (Object each : manager == null || manager.getChild("modules") == null ? java.util.List.of() : manager.getChild("modules").getChildren("module")) {
      java.nio.file.Path file = java.nio.file.Path.of(((org.jdom.Element)each).getAttributeValue("filepath").replace("$PROJECT_DIR$", project.getBasePath()));
      modules.add(module(project, file.getFileName().toString().replaceFirst("\\.iml$", ""), file));
    }
    return modules.isEmpty() ? new Module[]{module(project, project.getName(), null)} : modules.toArray(new Module[0]);
  }

  private static Module module(Project project, String name, java.nio.file.Path file) {
    return new Module() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public java.nio.file.Path getModuleNioFile() {
        return file;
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
    };
  }

  public static ModuleManager getInstance(Project project) {
    return ourManagers.computeIfAbsent(project, ModuleManager::new);
  }

  public Module[] getModules() {
    return myModules.clone();
  }
}
