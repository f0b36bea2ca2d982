/*
 * An application-level persistent service that holds the user-defined PHP interpreter list in
 * php.xml under the state name "PhpInterpreters". Its nested State bean is what the platform
 * serializes, and loadState swaps in the deserialized instance. The public getter and setter copy
 * the list at the boundary, so callers never share the stored list's structure. findInterpreter
 * looks up an interpreter by name and is used by the PhpInfo cache to refresh entries.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.Condition;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Tag;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(
  name = "PhpInterpreters",
  storages = {
  @Storage(file = "$APP_CONFIG$/php.xml")
}
)
public class PhpInterpretersManager implements PersistentStateComponent<PhpInterpretersManager.State> {
  public static PhpInterpretersManager getInstance() {
    return ServiceManager.getService(PhpInterpretersManager.class);
  }

  // Bean serialized through its getter and setter pair; each interpreter becomes an "interpreters"
  // element, and no extra wrapping tag is added around the collection.
  public static class State {
    private List<PhpInterpreter> myInterpreters = new ArrayList<PhpInterpreter>();

    @Tag("interpreters")
    @AbstractCollection(surroundWithTag = false, elementTag = "interpreters")
    @NotNull
    public List<PhpInterpreter> getInterpreters() {
      List<PhpInterpreter> list = myInterpreters;
      if (list == null) {
        throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersManager$State.getInterpreters must not return null");
      }
      return list;
    }

    public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
      if (interpreters == null) {
        throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersManager$State.setInterpreters must not be null");
      }
      myInterpreters = interpreters;
    }
  }

  private State myState = new State();

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Replaces the whole state object with the loaded one instead of merging into the existing
    // list.
    myState = state;
  }

  @NotNull
  public List<PhpInterpreter> getInterpreters() {
    // Returns a fresh list, so adding or removing entries on it does not change the stored list.
    ArrayList<PhpInterpreter> interpreters = new ArrayList<PhpInterpreter>(myState.getInterpreters());
    if (interpreters == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersManager.getInterpreters must not return null");
    }
    return interpreters;
  }

  public void setInterpreters(@NotNull List<PhpInterpreter> interpreters) {
    if (interpreters == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersManager.setInterpreters must not be null");
    }
    myState.setInterpreters(new ArrayList<PhpInterpreter>(interpreters));
  }

  @Nullable
  public PhpInterpreter findInterpreter(@Nullable final String interpreterName) {
    // Compares names exactly and case-sensitively and returns the first match in list order. A
    // null name or an unknown name gives null.
    return interpreterName == null ? null : ContainerUtil.find(getState().getInterpreters(), new Condition<PhpInterpreter>() {
      @Override
      public boolean value(PhpInterpreter item) {
        return interpreterName.equals(item.getName());
      }
    });
  }

}
