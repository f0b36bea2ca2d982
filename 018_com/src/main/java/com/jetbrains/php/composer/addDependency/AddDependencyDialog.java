/*
 * Shows a dialog where the user picks a Composer package and version and installs it into a given
 * working directory. The constructor builds the layout, then hides the feedback labels, then calls
 * init and pack. The form's change callback turns the Install button on or off from the form's
 * validation result. On Install, doOKAction reads the chosen package and version and passes them
 * to installPackage. installPackage runs a ComposerCommandExecutor whose callbacks fill in the
 * feedback labels, make Close the default button, and show failure output in a popup over the
 * dialog.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerCommandExecutor;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyDialog extends DialogWrapper {
  private static final Logger LOG = Logger.getInstance("#" + AddDependencyDialog.class.getName());

  /**
   * May be null: it is passed as is to the DialogWrapper, to the executor and to
   * ComposerDataService.getInstance.
   */
  @Nullable private final Project myProject;
  private final VirtualFile myWorkingDir;

  private JPanel myMainPanel;
  private AddDependencyForm myForm;
  private HoverHyperlinkLabel myInstallationFeedbackLinkLabel;
  private JBLabel myInstallationFeedbackLabel;
  /**
   * Kept so that the next install can remove it before adding a new one, so the link only ever
   * shows the latest output.
   */
  private HyperlinkListener myHyperlinkListener;
  /**
   * Stays null until init creates the dialog buttons through createJButtonForAction.
   */
  private JButton myCloseButton;

  public AddDependencyDialog(@Nullable Project project, final VirtualFile workingDir) {
    super(project);
    myProject = project;
    myWorkingDir = workingDir;

    // Must run before the two setVisible calls below, because it is what creates both feedback
    // labels.
    $$$setupUI$$$();

    setTitle(PhpBundle.message("framework.composer.add.composer.dependency.title"));
    myInstallationFeedbackLabel.setVisible(false);
    myInstallationFeedbackLinkLabel.setVisible(false);
    // init builds the buttons, so myCloseButton is set only after this call.
    init();
    pack();
  }

  private void createUIComponents() {
    myInstallationFeedbackLinkLabel = new HoverHyperlinkLabel("");

    // Install stays disabled until the form first reports a valid selection.
    setOKActionEnabled(false);
    setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
    setCancelButtonText(PhpBundle.message("framework.composer.add.dependency.close.button"));

    myForm = new AddDependencyForm(false, false, new Runnable() {
      @Override
      public void run() {
        // The callback runs on form changes; a null result from validate means no error, which
        // enables Install.
        setOKActionEnabled(myForm.validate() == null);
      }
    });
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    // DialogWrapper saves and restores the dialog's size under this key.
    return "PHPComposerAddDependencyDialogDimensionKey";
  }

  @Override
  protected void doOKAction() {
    final ComposerPackage aPackage = myForm.getSelectedPackage();
    // Install is enabled only while the form validates, so a package is expected here; assertTrue
    // logs an error if there is none.
    LOG.assertTrue(aPackage != null);

    final Object selectedItem = myForm.getVersionComboBox().getSelectedItem();
    // A String selection is used as is. Otherwise the first combo item is used, or "" when that
    // item is null: for example, a null selection with "1.0.0" as item 0 gives "1.0.0".
    final String version = selectedItem instanceof String
                           ? (String)selectedItem
                           : StringUtil.notNullize((String)myForm.getVersionComboBox().getItemAt(0));

    installPackage(aPackage, version);
  }

  void installPackage(@NotNull ComposerPackage aPackage, final String version) {
    // The Composer path comes from the project's data service. execute(null) starts the run, and
    // the overrides below supply the command, the titles and the feedback.
    new ComposerCommandExecutor(myProject, aPackage, version, myWorkingDir, ComposerDataService.getInstance(myProject).getPath()) {
      @Override
      protected void provideFeedback(boolean successful, String output, ComposerPackage aPackage, String version) {
        provideInstallationFeedback(successful, output, aPackage, version);
        // After an install attempt, Enter triggers Close instead of running Install again.
        getRootPane().setDefaultButton(getCloseButton());
      }

      @Override
      protected void showFailureOutput(String failureOutput, boolean failed, String commandLine, Project project) {
        final JBPopup popup = createPopupToShow(failureOutput, commandLine, project);
        popup.showInCenterOf(myMainPanel);
      }

      @NotNull
      @Override
      protected String[] getCommand(@NotNull Project project,
                                    @NotNull ComposerPackage aPackage,
                                    @NotNull String version,
                                    @NotNull String composerPath) {
        // The composerPath parameter is not used here; ComposerUtils builds the whole command from
        // the project, package and version.
        return ComposerUtils.getInstallationCommand(myProject, aPackage, version, false);
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.add.dependency.task.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.add.dependency.action.name");
      }
    }.execute(null);
  }

  private JButton getCloseButton() {
    return myCloseButton;
  }

  @Override
  protected JButton createJButtonForAction(Action action) {
    final JButton button = super.createJButtonForAction(action);
    // The cancel action is the one relabelled as Close in createUIComponents, so its button
    // becomes the Close button.
    if (action.equals(getCancelAction())) {
      myCloseButton = button;
    }
    return button;
  }

  private void provideInstallationFeedback(boolean successful, final String output, ComposerPackage aPackage, String version) {
    final String message;
    if (successful) {
      // On success the message names the package and version; on failure it also includes the
      // action name.
      message = PhpBundle.message("framework.composer.add.dependency.successfully.installed.0.version.1", aPackage.getName(), version);
    }
    else {
      message = PhpBundle.message("framework.composer.failed.to.0.1.version.2",
                                  PhpBundle.message("framework.composer.add.dependency.action.name"), aPackage.getName(), version);
    }
    myInstallationFeedbackLabel.setText(message);

    myInstallationFeedbackLinkLabel.setText(PhpBundle.message("framework.composer.add.dependency.show.output"));
    // Removes the previous listener so that clicks don't open output from an older install.
    if (myHyperlinkListener != null) {
      myInstallationFeedbackLinkLabel.removeHyperlinkListener(myHyperlinkListener);
    }
    myHyperlinkListener = new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // The output and message are captured for this run, so the link shows this run's result.
        myForm.showOutput(output, message, myProject);
      }
    };
    myInstallationFeedbackLinkLabel.addHyperlinkListener(myHyperlinkListener);

    // Shown only now, after the text is set, because the constructor hid both labels.
    myInstallationFeedbackLabel.setVisible(true);
    myInstallationFeedbackLinkLabel.setVisible(true);
  }

  @NonNls
  @Nullable
  @Override
  protected String getHelpId() {
    return "composer.add.dependency";
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Runs first so that myForm and the link label exist when they are added to the panels below.
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    // The inner grid has 2 rows and 3 columns. The form fills row 0 across all columns; row 1
    // holds the message label, the link and a growing spacer that keeps both labels at the left.
    panel1.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel1.add(myForm.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    panel1.add(myInstallationFeedbackLinkLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myInstallationFeedbackLabel = new JBLabel();
    panel1.add(myInstallationFeedbackLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel that createCenterPanel puts in the dialog.
    return myMainPanel;
  }
}
