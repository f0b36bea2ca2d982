package com.jetbrains.php.gae.facet;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * The kind of the Google App Engine for PHP facet: its key, and how a module gets one.
 */
public final class AppEnginePhpFacetType {
  public static final FacetTypeId<AppEnginePhpFacet> ID = new FacetTypeId<>("AppEnginePhp");
  public static final String NAME = "Google App Engine for PHP";

  private AppEnginePhpFacetType() {
  }

  /** New settings rooted at the project directory, or empty settings when the project has none. */
  public static AppEnginePhpFacetConfiguration getDefaultConfiguration(Project project) {
    VirtualFile baseDir = project.getBaseDir();
    return baseDir == null ? new AppEnginePhpFacetConfiguration() : AppEnginePhpFacetConfiguration.fromProjectDirectory(baseDir);
  }

  public static AppEnginePhpFacet createAppEngineFacet(Module module, AppEnginePhpFacetConfiguration configuration) {
    AppEnginePhpFacet facet = new AppEnginePhpFacet(module, configuration);
    final ModifiableFacetModel model = FacetManager.getInstance(module).createModifiableModel();
    model.addFacet(facet);
    ApplicationManager.getApplication().runWriteAction(model::commit);
    return facet;
  }
}
