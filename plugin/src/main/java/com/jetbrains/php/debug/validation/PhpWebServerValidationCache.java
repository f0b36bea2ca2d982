/*
 * Project service that keeps the last validation settings in the workspace file: the script path,
 * its web path, the deployment server id and whether local or remote validation was selected.
 * getState hands out the live State bean, and loadState replaces it as a whole.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "PhpWebServerValidation", storages = @Storage(file = "$WORKSPACE_FILE$"))
public class PhpWebServerValidationCache implements PersistentStateComponent<PhpWebServerValidationCache.State> {
  /**
   * Starts with all fields null until the platform loads saved state or the setters are called.
   */
  private State myState = new State();

  public static PhpWebServerValidationCache getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpWebServerValidationCache.class);
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    myState = state;
  }

  /**
   * The two validation modes, local or remote, stored by name in the selected_validation_type
   * attribute.
   */
  public enum PhpWebServerValidationType {
    LOCAL,
    REMOTE;
  }

  /**
   * Serialized through its getters, each annotated as a named XML attribute; any field left null
   * is simply absent until set.
   */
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
