/*
 * Dialog for locating the Zend Framework 1 tool script, accepting "zf.bat" on Windows and "zf.sh"
 * elsewhere. A static factory picks the project-bound or the projectless constructor. The
 * overrides supply the title, chooser descriptor, label, size key and help id to the base dialog.
 */
package com.jetbrains.php.framework.generators.zendtool.first;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.jetbrains.php.FrameworkBundle;
import com.jetbrains.php.framework.ui.FrameworkPathDialog;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Zend1PathDialog extends FrameworkPathDialog {

  /**
   * A null project selects the projectless constructor.
   */
  static Zend1PathDialog getInstance(@Nullable final Project project) {
    return project == null ?
           new Zend1PathDialog() :
           new Zend1PathDialog(project);
  }

  private Zend1PathDialog() {
    // Passes false to the base dialog, unlike the Symfony dialog, and a single executable name.
    super(false, new String[]{ZEND_EXECUTABLE});
  }

  private Zend1PathDialog(@NotNull Project project) {
    super(project, false, new String[]{ZEND_EXECUTABLE});
  }

  @Override
  protected @Nls String getDialogTitle() {
    return FrameworkBundle.message("framework.zend1.name.zend.tool.framework");
  }

  @Override
  protected FileChooserDescriptor getFileChooserDescriptor() {
    return FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withTitle(FrameworkBundle.message("framework.zend1.path.dialog.path.to.zend"))
      .withDescription(FrameworkBundle.message("framework.zend1.path.dialog.specify.zf.0", ZEND_EXECUTABLE));
  }

  @Override
  protected @Nls String getPathLabelText() {
    return FrameworkBundle.message("framework.zend1.path.to.zf.tool");
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which the dialog's size and position are remembered, separate from the Symfony
    // dialog's key.
    return "ZendPathDialog";
  }

  @Override
  protected String getHelpId() {
    return "reference.settings,zf1tool";
  }

  /**
   * Chosen once, when the class loads, from the running operating system.
   */
  private static final String ZEND_EXECUTABLE = SystemInfo.isWindows ? "zf.bat" : "zf.sh";
}
