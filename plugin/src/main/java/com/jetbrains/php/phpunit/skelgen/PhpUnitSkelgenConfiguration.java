/*
 * Keeps the project's PHPUnit skeleton generator settings as a project service. The platform saves
 * its State bean in the workspace file, so the values stay with the local workspace rather than in
 * shared project files. getState returns the live bean, so changes made through its setters are
 * what gets saved, and loadState swaps in the bean read from disk.
 */
package com.jetbrains.php.phpunit.skelgen;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The project's PHPUnit skeleton generator settings: whether to use it, where it is, and the
 * bootstrap file it runs with.
 */
@com.intellij.openapi.components.State(
  name = "PhpUnitSkelgen",
  storages = {
    @Storage(file = "$WORKSPACE_FILE$")
  }
)
public class PhpUnitSkelgenConfiguration implements PersistentStateComponent<PhpUnitSkelgenConfiguration.State> {
  public static class State {
    private boolean myUseSkeletonGenerator;
    /**
     * For a state that was never saved, the paths default to empty strings rather than null and
     * both flags default to false.
     */
    private String myPathToPhpUnitSkelgen = "";
    private boolean myUseBootstrapFile;
    private String myBootstrapFilePath = "";

    public boolean isUseSkeletonGenerator() {
      return myUseSkeletonGenerator;
    }

    public void setUseSkeletonGenerator(boolean useSkeletonGenerator) {
      myUseSkeletonGenerator = useSkeletonGenerator;
    }

    public String getPathToPhpUnitSkelgen() {
      return myPathToPhpUnitSkelgen;
    }

    public void setPathToPhpUnitSkelgen(String pathToPhpUnitSkelgen) {
      myPathToPhpUnitSkelgen = pathToPhpUnitSkelgen;
    }

    public boolean isUseBootstrapFile() {
      return myUseBootstrapFile;
    }

    public void setUseBootstrapFile(boolean useBootstrapFile) {
      myUseBootstrapFile = useBootstrapFile;
    }

    public String getBootstrapFilePath() {
      return myBootstrapFilePath;
    }

    public void setBootstrapFilePath(String bootstrapFilePath) {
      myBootstrapFilePath = bootstrapFilePath;
    }
  }

  private State myState = new State();

  public static PhpUnitSkelgenConfiguration getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpUnitSkelgenConfiguration.class);
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    // The whole bean is replaced, so a State fetched earlier no longer reflects what is saved.
    myState = state;
  }
}
