/*
 * Keeps the project's DBGP proxy settings (IDE key, host and port) in a project service whose
 * state the platform saves under "PhpXdebugProxy" in the workspace file.
 */
package com.jetbrains.php.debug.xdebug.proxy;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "PhpXdebugProxy", storages = {
  @Storage("$WORKSPACE_FILE$")
})
public class DBGPProxySettings implements PersistentStateComponent<DBGPProxySettings.State> {
  // Each getter's @Attribute gives the saved attribute name. The port is 9001 until a saved value
  // is loaded.
  public static class State {
    private String myIdeKey = null;
    private String myProxyHost = null;
    private int myProxyPort = 9001;

    @Attribute("ide_key")
    @Nullable
    public String getIdeKey() {
      return myIdeKey;
    }

    public void setIdeKey(@Nullable final String ideKey) {
      // nullize turns an empty string into null, so an empty key and a missing key are both kept
      // as null.
      myIdeKey = StringUtil.nullize(ideKey);
    }

    @Attribute("host")
    @Nullable
    public String getProxyHost() {
      return myProxyHost;
    }

    public void setProxyHost(@Nullable final String proxyHost) {
      myProxyHost = StringUtil.nullize(proxyHost);
    }

    @Attribute("port")
    public int getProxyPort() {
      return myProxyPort;
    }

    public void setProxyPort(final int proxyPort) {
      myProxyPort = proxyPort;
    }
  }

  private State myState = new State();

  public static DBGPProxySettings getInstance(@NotNull final Project project) {
    return ServiceManager.getService(project, DBGPProxySettings.class);
  }

  // Returns the live object, so changes made through it are what gets saved.
  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(final State state) {
    // Replaces the whole state with the loaded object instead of copying its fields.
    myState = state;
  }
}
