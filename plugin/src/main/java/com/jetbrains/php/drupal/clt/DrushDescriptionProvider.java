/*
 * Connects the Drush command-line tool to the generic framework description machinery. The
 * description and command list for an executable path come from DrushUtils. The path itself is
 * entered by the user in a dialog, or read back from the first word of a saved invocation text.
 */
package com.jetbrains.php.drupal.clt;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.RunCanceledByUserException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkConfigurationDescription;
import com.jetbrains.php.framework.data.FrameworkDescription;
import com.jetbrains.php.framework.generators.AbstractFrameworkDescriptionProvider;

import java.awt.Component;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrushDescriptionProvider extends AbstractFrameworkDescriptionProvider<String> {

  @NonNls public static final String FRAMEWORK_NAME = "Drush";
  /**
   * The returned id identifies this provider, and FRAMEWORK_NAME is its display name.
   */
  @NonNls static final String DRUSH_FRAMEWORK_ID = "ws.drush";

  @Override
  public FrameworkDescription getFrameworkDescription(String path) {
    return DrushUtils.getDrushFrameworkDescription(path);
  }

  @Override
  protected List<FrameworkCommand> getFrameworkCommands(String frameworkInterpreterPath,
                                                        @Nullable Component callbackParentComponent,
                                                        @NotNull ProgressIndicator pi)
      throws FrameworkExecutionException, FrameworkParseException {
    // Execution failures are rethrown as the framework's own exception type, with the original as
    // the cause. Parse failures come straight from DrushUtils.
    try {
      return DrushUtils.getFrameworkCommands(frameworkInterpreterPath, pi);
    }
    catch (ExecutionException e) {
      throw new FrameworkExecutionException(e);
    }
  }

  @Override
  public String getFrameworkName() {
    return FRAMEWORK_NAME;
  }

  @Override
  public String getFrameworkUserData(@Nullable Component callbackParentComponent) throws RunCanceledByUserException {
    final DrushPathDialog dialog = DrushPathDialog.getInstance(callbackParentComponent);
    // Closing the dialog without confirming throws a cancellation exception instead of returning
    // an empty path.
    if (!dialog.showAndGet()) {
      throw new RunCanceledByUserException();
    }
    return dialog.getPath();
  }

  @Override
  public String getFrameworkId() {
    return DRUSH_FRAMEWORK_ID;
  }

  @Override
  public String parseUserData(FrameworkConfigurationDescription configurationDescription) {
    String invokeText = configurationDescription.getInvokeText();
    if (invokeText == null) {
      return "";
    }

    // The split keeps quoted spaces, so "C:/my tools/drush.bat" status gives C:/my tools/drush.bat
    // with the quotes removed. A missing or empty invocation text gives an empty string.
    List<String> strings = StringUtil.splitHonorQuotes(invokeText, ' ');
    return strings.isEmpty() ? "" : StringUtil.unquoteString(strings.get(0));
  }
}
