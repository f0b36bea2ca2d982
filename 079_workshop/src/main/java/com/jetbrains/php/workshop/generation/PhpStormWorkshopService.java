/*
 * Per-project flag recording that a workshop project was generated; the generator sets it, and the
 * usage collector reads it. The state is saved in the workspace file under the name in the
 * annotation.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpStormWorkshopConfiguration",
  storages = @Storage(StoragePathMacros.WORKSPACE_FILE)
)
public class PhpStormWorkshopService implements PersistentStateComponent<PhpStormWorkshopService> {

  public boolean isEnabled;

  public static PhpStormWorkshopService getInstance(Project project) {
    return ServiceManager.getService(project, PhpStormWorkshopService.class);
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  @Nullable
  @Override
  public PhpStormWorkshopService getState() {
    // Returning this makes the public isEnabled field the serialized state.
    return this;
  }

  @Override
  public void loadState(@NotNull PhpStormWorkshopService state) {
    // Copies the loaded fields onto this instance, restoring the flag after a restart.
    XmlSerializerUtil.copyBean(state, this);
  }

  public boolean isEnabled() {
    return isEnabled;
  }
}
