/*
 * Project service that remembers which PHP CS Fixer configuration is selected. It persists to the
 * workspace file by serializing the object itself. It also reports the tool name and the
 * configuration manager that its inherited lookups use.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Which PHP CS Fixer configuration the project uses, kept in the workspace file.
 */
@State(name = "PhpCSFixerProjectConfiguration", storages = @Storage("$WORKSPACE_FILE$"))
public class PhpCSFixerProjectConfiguration extends QualityToolProjectConfiguration<PhpCSFixerConfiguration>
  implements PersistentStateComponent<PhpCSFixerProjectConfiguration> {

  public static PhpCSFixerProjectConfiguration getInstance(Project project) {
    return project.getService(PhpCSFixerProjectConfiguration.class);
  }

  @Override
  public PhpCSFixerProjectConfiguration getState() {
    // The object is its own state, so the saved fields are exactly the properties the XML
    // serializer finds on it.
    return this;
  }

  @Override
  public void loadState(@NotNull PhpCSFixerProjectConfiguration state) {
    // Copies the loaded bean's properties into this instance rather than replacing it, so existing
    // references to the service stay current.
    XmlSerializerUtil.copyBean(state, this);
  }

  @Override
  protected @NotNull String getQualityToolName() {
    return "PHP CS Fixer";
  }

  @Override
  protected @NotNull QualityToolConfigurationManager<PhpCSFixerConfiguration> getConfigurationManager(@NotNull Project project) {
    return PhpCSFixerConfigurationManager.getInstance(project);
  }
}
