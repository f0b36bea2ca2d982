package com.jetbrains.php.framework.generators;

import com.intellij.execution.RunCanceledByUserException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkConfigurationDescription;
import com.jetbrains.php.framework.data.FrameworkDescription;

import java.awt.Component;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A command-line tool provider whose tool is identified by user data of type T (for example the
 * path to its executable): the data is asked from the user, stored in the tool's invoke text and
 * parsed back from it, and both the description and the commands are built from it.
 */
public abstract class AbstractFrameworkDescriptionProvider<T> implements FrameworkDescriptionProvider {
  public abstract FrameworkDescription getFrameworkDescription(T idData);

  public List<FrameworkCommand> getFrameworkCommands(T idData, @Nullable Project project, @NotNull ProgressIndicator pi)
    throws FrameworkExecutionException, FrameworkParseException {
    return getFrameworkCommands(idData, (Component)null, pi);
  }

  /**
   * Asks the user for the data; cancelling throws.
   */
  public T getFrameworkUserData(@Nullable Project project) throws RunCanceledByUserException {
    return getFrameworkUserData((Component)null);
  }

  // Providers of the other version (Drush) take the component their dialog and progress show over in place of the project.
  protected List<FrameworkCommand> getFrameworkCommands(T idData, @Nullable Component callbackParentComponent, @NotNull ProgressIndicator pi)
    throws FrameworkExecutionException, FrameworkParseException {
    throw new UnsupportedOperationException(getClass().getName());
  }

  public T getFrameworkUserData(@Nullable Component callbackParentComponent) throws RunCanceledByUserException {
    throw new UnsupportedOperationException(getClass().getName());
  }

  /**
   * Reads the data back from a stored tool configuration.
   */
  public abstract T parseUserData(FrameworkConfigurationDescription framework);
}
