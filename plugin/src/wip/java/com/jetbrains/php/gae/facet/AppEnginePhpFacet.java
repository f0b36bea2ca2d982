package com.jetbrains.php.gae.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

/**
 * The Google App Engine for PHP facet of a module: present when the module is set up for App Engine,
 * holding its SDK, interpreter and account settings.
 */
public class AppEnginePhpFacet extends Facet<AppEnginePhpFacetConfiguration> {
  public AppEnginePhpFacet(Module module, AppEnginePhpFacetConfiguration configuration) {
    super(AppEnginePhpFacetType.ID, module, AppEnginePhpFacetType.NAME, configuration);
  }

  @Nullable
  public static AppEnginePhpFacet getInstance(Module module) {
    return FacetManager.getInstance(module).getFacetByType(AppEnginePhpFacetType.ID);
  }

  public static boolean isPresent(Module module) {
    return getInstance(module) != null;
  }

  @Nullable
  public static AppEnginePhpFacetConfiguration getConfig(Module module) {
    AppEnginePhpFacet facet = getInstance(module);
    return facet == null ? null : facet.getConfiguration();
  }

  /** The settings of the first module of the project that has the facet, or null when none has. */
  @Nullable
  public static AppEnginePhpFacetConfiguration getConfig(Project project) {
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      AppEnginePhpFacetConfiguration config = getConfig(module);
      if (config != null) return config;
    }
    return null;
  }
}
