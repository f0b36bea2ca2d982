/*
 * Keeps a per-project PHP SDK setting that the platform persists as PhpProjectConfiguration,
 * either in the project file or in php.xml under the config directory. The platform saves it
 * through getState and restores it through loadState, and getInstance looks up the project's
 * service.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

@Deprecated
@com.intellij.openapi.components.State(
  name = "PhpProjectConfiguration",
  storages = {
    @Storage(file = "$PROJECT_FILE$"),
    @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)
  }
)
public class PhpProjectConfigurationOld implements PersistentStateComponent<PhpProjectConfigurationOld.State> {
  public static class State {
    private PhpSdkConfig mySdk = new PhpSdkConfig();

    /**
     * The XML binding writes this property as an "sdk" tag.
     */
    @com.intellij.util.xmlb.annotations.Tag("sdk")
    public PhpSdkConfig getSdk() {
      return mySdk;
    }

    public void setSdk(PhpSdkConfig sdk) {
      mySdk = sdk;
    }
  }

  // Starts with a fresh State so that getState has something to return before any load.
  private State myState = new State();

  public static PhpProjectConfigurationOld getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpProjectConfigurationOld.class);
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // Swaps in the whole object, so a State taken from an earlier getState no longer reflects this
    // component.
    myState = state;
  }
}
