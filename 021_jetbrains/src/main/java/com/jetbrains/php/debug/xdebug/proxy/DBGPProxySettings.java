/*
 * Holds the per-project DBGp proxy settings (IDE key, proxy host and port) and lets the platform
 * persist them. The State bean is serialized through its annotated getters as the attributes
 * ide_key, host and port. loadState swaps in the deserialized bean. Callers get the project
 * service with getInstance, then read or change fields on the State that getState returns.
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

/**
 * Stored in the workspace file, so the values belong to the project on this machine rather than
 * being shared project settings.
 */
@com.intellij.openapi.components.State(name = "PhpXdebugProxy", storages = @Storage(file = "$WORKSPACE_FILE$"))
public class DBGPProxySettings implements PersistentStateComponent<DBGPProxySettings.State> {

  public static class State {
    private String myIdeKey = null;
    private String myProxyHost = null;
    /**
     * Port used until a setter or a loaded state replaces it.
     */
    private int myProxyPort = 9001;

    @Attribute(value = "ide_key")
    @Nullable
    public String getIdeKey() {
      return myIdeKey;
    }

    public void setIdeKey(@Nullable String ideKey) {
      // An empty string is stored as null, so readers see either null or a non-empty key;
      // setProxyHost below does the same.
      myIdeKey = StringUtil.nullize(ideKey);
    }

    @Attribute(value = "host")
    @Nullable
    public String getProxyHost() {
      return myProxyHost;
    }

    public void setProxyHost(@Nullable String proxyHost) {
      myProxyHost = StringUtil.nullize(proxyHost);
    }

    @Attribute(value = "port")
    public int getProxyPort() {
      return myProxyPort;
    }

    public void setProxyPort(int proxyPort) {
      myProxyPort = proxyPort;
    }
  }

  private State myState = new State();

  public static DBGPProxySettings getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, DBGPProxySettings.class);
  }

  public State getState() {
    return myState;
  }

  public void loadState(State state) {
    // The loaded bean replaces the current one outright, so a State reference obtained earlier is
    // no longer the one getState returns.
    myState = state;
  }
}
