/*
 * Keeps the project's web server validation settings and persists them in the workspace file
 * rather than the shared project files. The settings are the local script path, the web path to
 * that script, the deployment server id and the selected local or remote mode. Callers reach the
 * single per-project instance through getInstance. The platform then calls getState when it saves
 * and loadState when it restores, and each call hands over the whole State object.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(
  name = "PhpWebServerValidation",
  storages = {
    @Storage("$WORKSPACE_FILE$")
  }
)
public class PhpWebServerValidationCache implements PersistentStateComponent<PhpWebServerValidationCache.State> {
  // Starts as an empty State, so every getter returns null until a setter runs or loadState
  // supplies stored values.
  private State myState = new State();

  public static PhpWebServerValidationCache getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpWebServerValidationCache.class);
  }

  @Override
  public State getState() {
    return myState;
  }

  // Replaces the State by reference rather than merging values, so any earlier State a caller is
  // still holding no longer reflects what gets saved.
  @Override
  public void loadState(State state) {
    myState = state;
  }

  public enum PhpWebServerValidationType {
    LOCAL,
    REMOTE,
  }

  // Each getter carries an @Attribute name, so that name becomes the XML attribute key the
  // serializer reads and writes for the value.
  public static class State {
    private String myPathToValidationScript;
    private String myWebPathToValidationScript;
    private String myDeploymentServerId;
    private PhpWebServerValidationType myType;

    @Attribute("path_to_validation_script")
    public String getPathToValidationScript() {
      return myPathToValidationScript;
    }

    public void setPathToValidationScript(String pathToValidationScript) {
      myPathToValidationScript = pathToValidationScript;
    }

    @Attribute("web_path_to_validation_script")
    public String getWebPathToValidationScript() {
      return myWebPathToValidationScript;
    }

    public void setWebPathToValidationScript(String webPathToValidationScript) {
      myWebPathToValidationScript = webPathToValidationScript;
    }

    @Attribute("deployment_server_id")
    public String getDeploymentServerId() {
      return myDeploymentServerId;
    }

    public void setDeploymentServerId(String deploymentServerId) {
      myDeploymentServerId = deploymentServerId;
    }

    @Attribute("selected_validation_type")
    public PhpWebServerValidationType getType() {
      return myType;
    }

    public void setType(PhpWebServerValidationType type) {
      myType = type;
    }
  }

}
