/*
 * Combines two stores of Pint configurations: one per project and one shared by the whole
 * application. The constructor fills myProjectManager only when a project is given, but it always
 * sets myApplicationManager. A manager made without a project therefore sees only the
 * application-wide store. Both stores extend LaravelPintConfigurationBaseManager, which names the
 * XML root and the old-style path key and says how a local configuration is read.
 */
package com.jetbrains.php.tools.quality.laravelPint;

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
 * The Laravel Pint configurations of a project: the project's own ones beside the application-wide ones.
 */
public class LaravelPintConfigurationManager extends QualityToolConfigurationManager<LaravelPintConfiguration> {
  public LaravelPintConfigurationManager(@Nullable Project project) {
    super(project);
    if (project != null) {
      // The project store is looked up only here; with a null project it stays unset.
      myProjectManager = project.getService(LaravelPintProjectConfigurationManager.class);
    }
    myApplicationManager = ApplicationManager.getApplication().getService(LaravelPintAppConfigurationManager.class);
  }

  public static LaravelPintConfigurationManager getInstance(@NotNull Project project) {
    return project.getService(LaravelPintConfigurationManager.class);
  }

  /** Stores the configurations under "laravel_pint_settings"; the old format kept only the tool path. */
  abstract static class LaravelPintConfigurationBaseManager extends QualityToolConfigurationBaseManager<LaravelPintConfiguration> {
    @Override
    protected @NotNull QualityToolType<LaravelPintConfiguration> getQualityToolType() {
      return LaravelPintQualityToolType.INSTANCE;
    }

    @Override
    protected @NotNull String getOldStyleToolPathName() {
      return "laravelPintPath";
    }

    @Override
    protected @NotNull String getConfigurationRootName() {
      return "laravel_pint_settings";
    }

    @Override
    protected @Nullable LaravelPintConfiguration loadLocal(Element element) {
      // The serializer sets only the attributes present in the element. Any field without an
      // attribute keeps its default: an empty tool path, 50 messages per file and a 5000 ms
      // timeout.
      return XmlSerializer.deserialize(element, LaravelPintConfiguration.class);
    }
  }

  /**
   * This store is looked up as a project service in the constructor, while the identical class
   * below is looked up from the application. The two differ only in which service container holds
   * them.
   */
  @State(name = "LaravelPint", storages = @Storage("php.xml"))
  public static class LaravelPintProjectConfigurationManager extends LaravelPintConfigurationBaseManager {
  }

  @State(name = "LaravelPint", storages = @Storage("php.xml"))
  public static class LaravelPintAppConfigurationManager extends LaravelPintConfigurationBaseManager {
  }
}
