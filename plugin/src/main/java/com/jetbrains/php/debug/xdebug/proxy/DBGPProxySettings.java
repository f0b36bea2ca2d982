/*
 * Keeps per-project DBGp proxy settings (IDE key, proxy host and port), stored as "PhpXdebugProxy"
 * in the workspace file. The platform saves the State returned by getState, writing each annotated
 * getter as an attribute, and passes a loaded State back through loadState. Callers reach the
 * shared instance through getInstance. The setters turn empty strings into null, so blank input is
 * stored as "not set".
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

@com.intellij.openapi.components.State(
  name = "PhpXdebugProxy",
  storages = {
    @Storage(file = "$WORKSPACE_FILE$")
  }
)
public class DBGPProxySettings implements PersistentStateComponent<DBGPProxySettings.State> {
  public static class State {
    private String myIdeKey = null;
    private String myProxyHost = null;
    /**
     * Stays 9001 until a loaded state or setProxyPort replaces it.
     */
    private int myProxyPort = 9001;

    @Attribute("ide_key")
    @Nullable
    public String getIdeKey() {
      return myIdeKey;
    }

    public void setIdeKey(@Nullable String ideKey) {
      myIdeKey = StringUtil.nullize(ideKey);
    }

    @Attribute("host")
    @Nullable
    public String getProxyHost() {
      return myProxyHost;
    }

    public void setProxyHost(@Nullable String proxyHost) {
      myProxyHost = StringUtil.nullize(proxyHost);
    }

    @Attribute("port")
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

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Swaps in the whole State object, so a State reference taken earlier from getState no longer
    // reflects what is saved.
    myState = state;
  }
}
