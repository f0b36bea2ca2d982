/*
 * Keeps per-project workshop settings, the chosen workshop type and an enabled flag, saved in the
 * workspace file as PhpStormWorkshopConfiguration. The platform saves through getState and
 * restores through loadState, each copying values between the service fields and a State bean.
 * Other code, such as the usage collector, gets the project's instance through getInstance and
 * reads isEnabled and getType.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpStormWorkshopConfiguration", storages = @Storage("$WORKSPACE_FILE$"))
public class PhpStormWorkshopService implements PersistentStateComponent<PhpStormWorkshopService.State> {
  private PhpStormWorkshopState.PhpStormWorkshopType myType;
  private boolean isEnabled;

  public static PhpStormWorkshopService getInstance(final Project project) {
    return ServiceManager.getService(project, PhpStormWorkshopService.class);
  }

  @Nullable
  @Override
  public State getState() {
    return new State(myType, isEnabled);
  }

  @Override
  public void loadState(@NotNull PhpStormWorkshopService.State state) {
    // Until a state has been loaded, type is null and enabled is false, so callers of getType must
    // allow for null.
    myType = state.myType;
    isEnabled = state.isEnabled;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public PhpStormWorkshopState.PhpStormWorkshopType getType() { 
    return myType;
  }

  /**
   * This bean is what gets serialized. The no-arg constructor and the setters let the XML
   * serializer rebuild it, and the annotated getters map to the enabled and type attributes.
   */
  public static class State {
    private PhpStormWorkshopState.PhpStormWorkshopType myType;
    private boolean isEnabled;

    public State(PhpStormWorkshopState.PhpStormWorkshopType type, boolean enabled) {
      myType = type;
      isEnabled = enabled;
    }

    public State() {
    }

    @Attribute("enabled")
    public boolean isEnabled() { 
      return isEnabled;
    }

    public void setEnabled(boolean enabled) {
      isEnabled = enabled;
    }

    @Attribute("type")
    public PhpStormWorkshopState.PhpStormWorkshopType getType() { 
      return myType;
    }

    public void setType(PhpStormWorkshopState.PhpStormWorkshopType type) {
      myType = type;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      State state = (State)o;
      // Type is compared by reference, which works because it is an enum constant. hashCode uses
      // the same two fields, keeping it consistent with equals.
      return isEnabled == state.isEnabled &&
             myType == state.myType;
    }

    @Override
    public int hashCode() {

      return Objects.hash(myType, isEnabled);
    }
  }

}
