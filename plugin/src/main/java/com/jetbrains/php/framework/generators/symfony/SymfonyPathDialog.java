/*
 * Dialog for picking a Symfony command-line executable named "console" or "symfony", with an extra
 * panel for choosing the Symfony version. A static factory picks the project-bound or the
 * projectless constructor, and both then attach the version panel. When the path field is empty,
 * the file chooser opens at the usual vendor binary under the project base dir, or at the base dir
 * itself.
 */
package com.jetbrains.php.framework.generators.symfony;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.FrameworkBundle;
import com.jetbrains.php.framework.generators.symfonycomponent.SymfonyVersionPanel;
import com.jetbrains.php.framework.ui.FrameworkPathDialog;

import java.awt.BorderLayout;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SymfonyPathDialog extends FrameworkPathDialog {

  /**
   * A null project selects the projectless constructor, so callers need not branch.
   */
  static SymfonyPathDialog getInstance(@Nullable Project project) {
    return project == null ?
           new SymfonyPathDialog() :
           new SymfonyPathDialog(project);
  }

  /**
   * Versions offered in the panel run from VERSION_3 down to VERSION_1_1_OR_1_2. getVersion
   * returns whichever one is selected.
   */
  private final SymfonyVersionPanel myVersionPanel = new SymfonyVersionPanel(List.of(SymfonyVersion.VERSION_3, SymfonyVersion.VERSION_2_0,
                                                                                     SymfonyVersion.VERSION_1_3_OR_1_4,
                                                                                     SymfonyVersion.VERSION_1_1_OR_1_2));

  private SymfonyPathDialog() {
    // Both accepted executable names go to the base dialog, with "console" listed first.
    super(true, new String[]{SYMFONY_2_EXECUTABLE_NAME, SYMFONY_EXECUTABLE_NAME});

    additionalInitialize();
  }

  private SymfonyPathDialog(@NotNull Project project) {
    super(project, true, new String[]{SYMFONY_2_EXECUTABLE_NAME, SYMFONY_EXECUTABLE_NAME});

    additionalInitialize();
  }

  private void additionalInitialize() {
    // myVersionPanel is already built at this point because field initializers run right after the
    // super call. The panel goes on the west side of the base dialog's extra panel.
    myAdditionalPanel.add(myVersionPanel.getMainPanel(), BorderLayout.WEST);
  }

  public SymfonyVersion getVersion() {
    return myVersionPanel.getVersion();
  }

  @Override
  protected @Nullable VirtualFile getInitialFile(@Nullable final Project project) {
    // Only an empty path field triggers the project-based guess. Otherwise, or when there is no
    // project or base dir, the base class picks the start file. Example: with the project at /p
    // and /p/lib/vendor/symfony/data/bin/symfony present, the chooser opens there; if that file is
    // absent, it opens at /p.
    final String text = getPathFieldText();
    if (StringUtil.isEmpty(text)) {
      final VirtualFile file = project == null ? null : project.getBaseDir();
      if (file != null) {
        final VirtualFile supposedFile = file.findFileByRelativePath(SUPPOSED_RELATIVE_PATH);
        return supposedFile != null ? supposedFile : file;
      }
    }

    return super.getInitialFile(project);
  }

  @Override
  protected @Nls String getDialogTitle() {
    return FrameworkBundle.message("framework.symfony.name.symfony");
  }

  @Override
  protected FileChooserDescriptor getFileChooserDescriptor() {
    return FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withTitle(FrameworkBundle.message("framework.symfony.path.dialog.path.to.symfony"))
      .withDescription(FrameworkBundle.message("framework.symfony.path.dialog.specify.symfony.executable"));
  }

  @Override
  protected @Nls String getPathLabelText() {
    return FrameworkBundle.message("framework.symfony.path.dialog.path.to.symfony");
  }

  @Override
  protected String getDimensionServiceKey() {
    // Key under which the dialog's size and position are remembered between openings.
    return "SymfonyPathDialog";
  }

  @Override
  protected String getHelpId() {
    return "reference.settings.symfony";
  }

  private static final String SYMFONY_EXECUTABLE_NAME = "symfony";
  private static final String SYMFONY_2_EXECUTABLE_NAME = "console";
  /**
   * Resolved against the project base dir and used only as the chooser's starting point.
   */
  private static final String SUPPOSED_RELATIVE_PATH = "lib/vendor/symfony/data/bin/symfony";
}
