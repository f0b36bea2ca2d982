package com.jetbrains.php.remote.interpreter.ui;

import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks that the deployment server an interpreter runs through is kept at a level the interpreter
 * can reach: an interpreter visible to all projects can't use a server that only one project holds.
 */
public class PhpDeploymentConfigurationValidator {
  private final List<ChangeListener> myListeners = new CopyOnWriteArrayList<>();
  private boolean myIsProjectLevel;

  public PhpDeploymentConfigurationValidator(boolean isProjectLevel) {
    myIsProjectLevel = isProjectLevel;
  }

  @Nullable
  public String validate(@NotNull WebServerConfig config) {
    if (!myIsProjectLevel && config.isProjectLevel()) {
      return PhpRemoteSdkBundle.message("remote.interpreter.deployment.level.incompatibility");
    }
    return null;
  }

  /**
   * The interpreter was moved to the project level; listeners learn of it so that warnings shown for
   * the old level go away.
   */
  public void setIsProjectLevel() {
    myIsProjectLevel = true;
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : myListeners) {
      listener.stateChanged(event);
    }
  }

  public void addListener(@NotNull ChangeListener listener) {
    myListeners.add(listener);
  }
}
