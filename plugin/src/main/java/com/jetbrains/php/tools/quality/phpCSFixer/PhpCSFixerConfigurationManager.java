/*
 * Gathers PHP CS Fixer configurations from two stored sources: a project-level store and an
 * application-level store. Both are built on one abstract base that fixes the tool type, the XML
 * root name, the legacy tool-path key and how a local entry is read. The outer manager looks up
 * both stores when it is constructed. With a null project, only the application store is set.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The PHP CS Fixer configurations of a project: the project's own ones beside the application-wide ones.
 */
public class PhpCSFixerConfigurationManager extends QualityToolConfigurationManager<PhpCSFixerConfiguration> {
  public PhpCSFixerConfigurationManager(@Nullable Project project) {
    super(project);
    // Without a project there is no project store, so myProjectManager keeps whatever value the
    // base class gives it.
    if (project != null) {
      myProjectManager = project.getService(PhpCSFixerProjectConfigurationManager.class);
    }
    // The application-wide store is looked up whether or not a project was given.
    myApplicationManager = ApplicationManager.getApplication().getService(PhpCSFixerAppConfigurationManager.class);
  }

  public static PhpCSFixerConfigurationManager getInstance(@NotNull Project project) {
    return project.getService(PhpCSFixerConfigurationManager.class);
  }

  /** Stores the configurations under "phpcs_fixer_settings"; the old format kept only the tool path. */
  abstract static class PhpCSFixerConfigurationBaseManager extends QualityToolConfigurationBaseManager<PhpCSFixerConfiguration> {
    @Override
    protected @NotNull QualityToolType<PhpCSFixerConfiguration> getQualityToolType() {
      // Ties both stores to the single PHP CS Fixer tool type instance.
      return PhpCSFixerQualityToolType.INSTANCE;
    }

    @Override
    protected @NotNull String getOldStyleToolPathName() {
      return "PhpCSFixerPath";
    }

    @Override
    protected @NotNull String getConfigurationRootName() {
      return "phpcs_fixer_settings";
    }

    @Override
    protected @Nullable PhpCSFixerConfiguration loadLocal(Element element) {
      // Local entries are read into PhpCSFixerConfiguration by XML binding, matching the
      // @Attribute names on its getters, such as tool_path and timeout.
      return XmlSerializer.deserialize(element, PhpCSFixerConfiguration.class);
    }
  }

  /**
   * Both stores save under the state name "PhpCSFixer" in php.xml. The platform places that file
   * in the project or the application configuration, depending on the scope in which the service
   * is registered.
   */
  @State(name = "PhpCSFixer", storages = @Storage("php.xml"))
  public static class PhpCSFixerProjectConfigurationManager extends PhpCSFixerConfigurationBaseManager {
  }

  @State(name = "PhpCSFixer", storages = @Storage("php.xml"))
  public static class PhpCSFixerAppConfigurationManager extends PhpCSFixerConfigurationBaseManager {
  }
}
