/*
 * Keeps a list of PHP servers in the workspace file under the name "PhpServers". The platform
 * calls getState to save the list and loadState to restore it, and loadState replaces the whole
 * State object rather than merging into it.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.AbstractCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(
  name = "PhpServers",
  storages = {
  @Storage(
    file = "$WORKSPACE_FILE$"
  )}
)
public class PhpServersWorkspaceStateComponent implements PersistentStateComponent<PhpServersWorkspaceStateComponent.State> {
  public static class State {
    private List<PhpServer> myServers = new ArrayList<PhpServer>();

    /**
     * Writes each server as its own "servers" element, with no wrapping tag around the list.
     */
    @AbstractCollection(surroundWithTag = false, elementTag = "servers")
    public List<PhpServer> getServers() {
      return myServers;
    }

    public void setServers(@NotNull final List<PhpServer> servers) {
      myServers = servers;
    }
  }

  private State myState = new State();

  public State getState() {
    return myState;
  }

  public void loadState(final State state) {
    myState = state;
  }
}
