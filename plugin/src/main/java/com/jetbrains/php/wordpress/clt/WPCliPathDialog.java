/*
 * Shows a file-path dialog for WP-CLI and turns the chosen file into a command line through
 * getUserData. getInstance uses the project-bound constructor when a project is given and the
 * projectless one otherwise. Both constructors offer the same two file names, "wp" and
 * "wp-cli.phar". The remaining methods supply the dialog title, the label and the file chooser
 * texts from WPBundle.
 */
package com.jetbrains.php.wordpress.clt;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.framework.ui.FrameworkPathDialog;
import com.jetbrains.php.wordpress.WPBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the wp executable or the wp-cli.phar file.
 */
final class WPCliPathDialog extends FrameworkPathDialog {
  /**
   * Matched with endsWith, so only paths ending in exactly this lowercase suffix get the php
   * prefix.
   */
  @NonNls private static final String PHAR_EXTENSION = ".phar";

  static WPCliPathDialog getInstance(@Nullable Project project) {
    return project == null ? new WPCliPathDialog() : new WPCliPathDialog(project);
  }

  private WPCliPathDialog() {
    super(false, new String[]{"wp", "wp-cli.phar"});
  }

  private WPCliPathDialog(Project project) {
    super(project, false, new String[]{"wp", "wp-cli.phar"});
  }

  /**
   * The wp executable alone, or for a phar the PHP interpreter followed by the phar path.
   */
  String[] getUserData() {
    String path = getPath();
    // A missing path becomes an empty one and yields {""}, the single-element form, because ""
    // does not end with .phar.
    if (path == null) path = "";
    return path.endsWith(PHAR_EXTENSION) ? new String[]{"php", path} : new String[]{path};
  }

  @Override
  protected @Nls String getDialogTitle() {
    return WPBundle.message("wp.cli.path.dialog.title");
  }

  @Override
  protected FileChooserDescriptor getFileChooserDescriptor() {
    return FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withTitle(WPBundle.message("wp.cli.path.dialog.path.to.wp.cli"))
      .withDescription(WPBundle.message("wp.cli.path.dialog.specify.wp.cli"));
  }

  @Override
  protected @Nls String getPathLabelText() {
    return WPBundle.message("wp.cli.path.dialog.path.to.wp.cli");
  }
}
