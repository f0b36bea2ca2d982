/*
 * Connects the WP-CLI command-line tool to the PHP framework-tools support, using a String array
 * as the per-tool user data. The array holds one or two entries and is produced in two ways:
 * getFrameworkUserData asks the user through a path dialog, and parseUserData rebuilds it from a
 * saved invoke text. Both the framework description and the command list are built by WPCliUtils
 * from that same array.
 */
package com.jetbrains.php.wordpress.clt;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.RunCanceledByUserException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.framework.data.FrameworkCommand;
import com.jetbrains.php.framework.data.FrameworkConfigurationDescription;
import com.jetbrains.php.framework.data.FrameworkDescription;
import com.jetbrains.php.framework.generators.AbstractFrameworkDescriptionProvider;
import com.jetbrains.php.framework.generators.FrameworkDescriptionProvider;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPDescriptionProvider extends AbstractFrameworkDescriptionProvider<String[]> {

  @NonNls
  public static final String FRAMEWORK_NAME = "WP-CLI";

  @NonNls
  static final String WP_CLI_FRAMEWORK_ID = "org.wp-cli";

  public WPDescriptionProvider() {
  }

  @Override
  public FrameworkDescription getFrameworkDescription(String[] idData) {
    return WPCliUtils.getWPCliFrameworkDescription(idData);
  }

  /**
   * Delegates to WPCliUtils and rewraps any ExecutionException as FrameworkExecutionException, so
   * callers only see the provider's declared exception types.
   */
  @Override
  public List<FrameworkCommand> getFrameworkCommands(String[] idData,
                                                     @Nullable Project project,
                                                     @NotNull ProgressIndicator pi)
    throws FrameworkDescriptionProvider.FrameworkExecutionException, FrameworkDescriptionProvider.FrameworkParseException {
    try {
      return WPCliUtils.getFrameworkCommands(idData, project, pi);
    }
    catch (ExecutionException e) {
      throw new FrameworkExecutionException(e);
    }
  }

  @NotNull
  public String getFrameworkName() {
    return FRAMEWORK_NAME;
  }

  /**
   * Returns the dialog's data only when the user confirms it; closing or cancelling the dialog
   * throws RunCanceledByUserException instead of returning null.
   */
  @Override
  public String[] getFrameworkUserData(@Nullable Project project) throws RunCanceledByUserException {
    WPCliPathDialog dialog = WPCliPathDialog.getInstance(project);
    if (dialog.showAndGet()) {
      return dialog.getUserData();
    }
    throw new RunCanceledByUserException();
  }


  public String getFrameworkId() {
    return WP_CLI_FRAMEWORK_ID;
  }

  /**
   * Splits the invoke text on spaces while respecting quotes, then unquotes each kept part. For
   * example, "\"/usr/bin/php\" wp.phar extra" yields {"/usr/bin/php", "wp.phar"}, because parts
   * after the second are dropped. A null invoke text or no parts gives {""}.
   */
  @Override
  public String[] parseUserData(FrameworkConfigurationDescription framework) {
    String invokeLocation = framework.getInvokeText();
    if (invokeLocation == null) {
      return new String[]{""};
    }
    List<String> elements = StringUtil.splitHonorQuotes(invokeLocation, ' ');
    switch (elements.size()) {
      case 0:
        return new String[]{""};
      case 1:
        return new String[]{StringUtil.unquoteString(elements.get(0))};
      default:
        return new String[]{StringUtil.unquoteString(elements.get(0)), StringUtil.unquoteString(elements.get(1))};
    }
  }

}
