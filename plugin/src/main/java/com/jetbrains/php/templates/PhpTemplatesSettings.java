/*
 * Stores, in the project workspace file, the extension last chosen for new PHP files and for new
 * PHP classes. Both default to the PHP file type's default extension.
 */
package com.jetbrains.php.templates;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.lang.PhpFileType;

@State(
  name = "PhpTemplates",
  storages = {@Storage("$WORKSPACE_FILE$")}
)
public class PhpTemplatesSettings implements PersistentStateComponent<PhpTemplatesSettings> {
  public String NEW_PHP_FILE_LAST_EXTENSION = PhpFileType.INSTANCE.getDefaultExtension();
  public String NEW_PHP_CLASS_LAST_EXTENSION = PhpFileType.INSTANCE.getDefaultExtension();

  @Override
  public PhpTemplatesSettings getState() {
    // The instance is its own state, so its public fields are what gets serialized.
    return this;
  }

  @Override
  public void loadState(PhpTemplatesSettings state) {
    // Copies the fields of the loaded state onto this instance, which remains the registered
    // service.
    XmlSerializerUtil.copyBean(state, this);
  }

  public static PhpTemplatesSettings getInstance(Project project) {
    return ServiceManager.getService(project, PhpTemplatesSettings.class);
  }
}
