/*
 * Shows a dialog where the user picks a Composer package and version, then installs or updates it
 * by running a Composer command, and reports the result inline. The constructor builds the UI
 * through setupUI, which first runs createUIComponents to create the form, the settings panel and
 * a change listener. It then seeds the form with already installed packages and calls init and
 * initValidation. The shared change listener keeps the OK button enabled only while input
 * validates, and labels it Install or Update depending on whether the selected package is
 * installed. doOKAction picks updatePackage or installPackage, and each builds a
 * ComposerCommandExecutor whose callbacks write a feedback message and an output link into the
 * dialog and make the Close button the default.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HideableTitledPanel;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerCommandExecutor;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.InstalledPackageData;

import java.awt.Insets;
import java.util.List;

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

  @NotNull
  private final Project myProject;
  /**
   * Working directory handed to the ComposerCommandExecutor for both install and update runs.
   */
  private final VirtualFile myWorkingDir;

  private JPanel myMainPanel;
  private AddDependencyForm myForm;
  /**
   * The feedback label and link stay hidden until provideFeedback reports the first finished
   * command.
   */
  private HoverHyperlinkLabel myInstallationFeedbackLinkLabel;
  private JBLabel myInstallationFeedbackLabel;
  private HideableTitledPanel myExtraSettingsPanel;
  private AddDependencySettingsPanel myAddDependencySettingsPanel;

  /**
   * The listener currently attached to the output link, kept so it can be removed before a newer
   * one replaces it.
   */
  private HyperlinkListener myHyperlinkListener;
  /**
   * Filled in by createJButtonForAction when DialogWrapper builds its buttons during init(), so it
   * is null before that.
   */
  private JButton myCloseButton;
  /**
   * Shared between the form, which calls it on input changes, and the install executor, which
   * calls it after feedback so the OK button reflects the new state.
   */
  private Runnable myChangesListener;

  public AddDependencyDialog(@NotNull Project project,
                             VirtualFile workingDir,
                             @NotNull List<InstalledPackageData> installedPackages) {
    super(project);
    myProject = project;

    myWorkingDir = workingDir;

    // Must run before the labels and the form are used below, because those fields are only
    // created inside setupUI.
    setupUI();
    setTitle(PhpBundle.message("framework.composer.add.composer.dependency.title"));
    myInstallationFeedbackLabel.setVisible(false);
    myInstallationFeedbackLinkLabel.setVisible(false);

    // Seeding installed packages lets the form report whether the selected package is already
    // installed, which switches OK to Update.
    for (InstalledPackageData installedPackage : installedPackages) {
      myForm.addInstalledPackage(installedPackage.getName(), installedPackage.getVersion());
    }

    myAddDependencySettingsPanel.reset(myProject);
    // init() needs myMainPanel already built, since createCenterPanel returns it, and it creates
    // the buttons, which is when myCloseButton is captured.
    init();

    pack();

    initValidation();
  }

  @Override
  protected boolean postponeValidation() {
    // Returning false means validation is not postponed, so messages can appear as soon as the
    // dialog opens.
    return false;
  }

  private void createUIComponents() {
    myInstallationFeedbackLinkLabel = new HoverHyperlinkLabel("");
    // OK starts disabled and is enabled only by the change listener once both the form and the
    // settings validate.
    setOKActionEnabled(false);

    setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
    setOKButtonMnemonic('I');

    setCancelButtonText(PhpBundle.message("framework.composer.add.dependency.close.button"));

    // Re-evaluated on each form change: OK is enabled only when both validate() calls return null.
    // The button becomes "Update" with mnemonic U for an installed package, otherwise "Install"
    // with I.
    myChangesListener = new Runnable() {
      @Override
      public void run() {
        setOKActionEnabled(myForm.validate() == null &&
                           myAddDependencySettingsPanel.validate(myProject) == null);
        boolean packageInstalled = myForm.isSelectedPackageInstalled();
        if (packageInstalled) {
          setOKButtonText(PhpBundle.message("framework.composer.add.dependency.update.button"));
          setOKButtonMnemonic('U');
        }
        else {
          setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
          setOKButtonMnemonic('I');
        }
      }
    };
    myForm = new AddDependencyForm(false, false, myChangesListener);

    myAddDependencySettingsPanel = new AddDependencySettingsPanel(null);
    myExtraSettingsPanel = new HideableTitledPanel(PhpBundle.message("framework.composer.add.dependency.settings.title"),
                                                   myAddDependencySettingsPanel.getMainPanel(), false);
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    ValidationInfo validationInfo = myForm.validate();
    if (validationInfo != null) {
      return new ValidationInfo(validationInfo.message, null);
    }
    final ValidationInfo settingsValidationInfo = myAddDependencySettingsPanel.validate(myProject);
    if (settingsValidationInfo != null) {
      if (!myExtraSettingsPanel.isExpanded()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.settings.validation.0.in.settings",
                                                    settingsValidationInfo.message), null);
      }
      return settingsValidationInfo;
    }
    return null;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Override
  @Nullable
  protected String getDimensionServiceKey() {
    // DialogWrapper stores and restores the dialog's size and position under this key.
    return "PHPComposerAddDependencyDialogDimensionKey";
  }

  @Override
  protected void doOKAction() {
    ComposerPackage aPackage = myForm.getSelectedPackage();
    LOG.assertTrue(aPackage != null);
    if (myForm.isSelectedPackageInstalled()) {
      updatePackage(aPackage);
    }
    else {
      // A String selection is used as the version. Otherwise the combo's first item is used, and
      // notNullize turns a null first item into an empty string.
      Object selectedValue = myForm.getVersionComboBox().getSelectedItem();
      String version;
      if (selectedValue instanceof String) {
        version = (String)selectedValue;
      }
      else {
        version = StringUtil.notNullize((String)myForm.getVersionComboBox().getItemAt(0));
      }
      // Settings are applied to the project first, then their command-line parameters are read for
      // this run.
      myAddDependencySettingsPanel.apply(myProject);
      String commandLineOptions = myAddDependencySettingsPanel.getCommandLineParameters();
      installPackage(aPackage, version, commandLineOptions);
    }
  }

  /**
   * Runs the install in a ComposerCommandExecutor. The command comes from ComposerUtils with the
   * captured command-line options, and the composerPath argument passed to getCommand is not used.
   */
  void installPackage(final ComposerPackage aPackage, final String version, final String commandLineOptions) {
    final ComposerCommandExecutor commandExecutor =
      new ComposerCommandExecutor(myProject, aPackage, version, myWorkingDir, ComposerDataService.getInstance(myProject).getPath()) {
        @Override
        protected void provideFeedback(boolean success, String output, ComposerPackage aPackage, String version) {
          provideInstallationFeedback(success, output, aPackage, version);
          // Making Close the default button lets Enter dismiss the dialog after a run instead of
          // starting another install.
          getRootPane().setDefaultButton(getCloseButton());

          // Re-running the listener re-validates and re-labels OK against the form's current
          // installed state.
          myChangesListener.run();
        }

        @Override
        protected void showFailureOutput(String outputToReport, boolean cancelledByUser, String message, Project project) {
          createPopupToShow(outputToReport, message, project)
            .showInCenterOf(myMainPanel);
        }

        @Override
        protected String[] getCommand(Project project, ComposerPackage aPackage, String version, String composerPath) {
          return ComposerUtils.getInstallationCommand(myProject, aPackage, version, commandLineOptions);
        }

        @Override
        protected String getProgressTitle() {
          return PhpBundle.message("framework.composer.add.dependency.task.title");
        }

        @Override
        protected String getActionName() {
          return PhpBundle.message("framework.composer.install.action.name");
        }

        @Override
        protected void onFinish(boolean succeed) {
          // On success the package is recorded with the version just installed and the list is
          // refreshed, so the form sees it as installed.
          if (succeed) {
            myForm.addInstalledPackage(aPackage.getName(), version);
            myForm.refreshPackagesList();
          }
        }
      };
    commandExecutor.execute();
  }

  /**
   * Runs an update with a null version. Unlike install, it has no onFinish override and does not
   * re-run the change listener.
   */
  void updatePackage(final ComposerPackage aPackage) {
    final ComposerCommandExecutor commandExecutor =
      new ComposerCommandExecutor(myProject, aPackage, null, myWorkingDir, ComposerDataService.getInstance(myProject).getPath()) {
        @Override
        protected void provideFeedback(boolean success, String output, ComposerPackage aPackage, String version) {
          provideUpdateFeedback(success, output, aPackage);
          getRootPane().setDefaultButton(getCloseButton());
        }

        @Override
        protected void showFailureOutput(String outputToReport, boolean cancelledByUser, String message, Project project) {
          createPopupToShow(outputToReport, message, project)
            .showInCenterOf(myMainPanel);
        }

        @Override
        protected String[] getCommand(Project project, ComposerPackage aPackage, String version, String composerPath) {
          return ComposerUtils.getUpdatePackageCommand(myProject, aPackage);
        }

        @Override
        protected String getProgressTitle() {
          return PhpBundle.message("framework.composer.updating.package.task.title");
        }

        @Override
        protected String getActionName() {
          return PhpBundle.message("framework.composer.update.action.name");
        }
      };
    commandExecutor.execute();
  }

  private JButton getCloseButton() {
    return myCloseButton;
  }

  @Override
  protected JButton createJButtonForAction(Action action) {
    JButton button = super.createJButtonForAction(action);
    // Keeps the Cancel action's button, which is relabelled Close in createUIComponents, so
    // feedback code can make it the default button.
    if (action.equals(getCancelAction())) {
      myCloseButton = button;
    }
    return button;
  }

  private void provideInstallationFeedback(final boolean successful, final String output, ComposerPackage aPackage, String version) {
    final String message;
    if (successful) {
      message = PhpBundle.message("framework.composer.add.dependency.successfully.installed.0.version.1", aPackage.getName(), version);
    }
    else {
      // The failure message embeds the localized action name plus the package name and attempted
      // version.
      message = PhpBundle.message("framework.composer.failed.to.0.1.version.2", PhpBundle
        .message("framework.composer.install.action.name"), aPackage.getName(), version);
    }
    provideFeedback(message, output);
  }

  private void provideUpdateFeedback(final boolean successful, final String output, ComposerPackage aPackage) {
    final String message;
    if (successful) {
      message = PhpBundle.message("framework.composer.add.dependency.successfully.updated.0", aPackage.getName());
    }
    else {
      // An update failure uses a message stating the script was cancelled, without a version.
      message = PhpBundle.message("framework.composer.failed.to.0.1.script.was.cancelled",
                                  PhpBundle.message("framework.composer.update.action.name"), aPackage.getName());
    }
    provideFeedback(message, output);
  }

  /**
   * Each run shows its message and a "show output" link. The previous hyperlink listener is
   * removed first, so clicking the link opens only the latest run's output rather than every
   * earlier one too.
   */
  private void provideFeedback(final String message, final String output) {
    myInstallationFeedbackLabel.setText(message);
    myInstallationFeedbackLinkLabel.setText(PhpBundle.message("framework.composer.add.dependency.show.output"));
    if (myHyperlinkListener != null) {
      myInstallationFeedbackLinkLabel.removeHyperlinkListener(myHyperlinkListener);
    }
    myHyperlinkListener = new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        myForm.showOutput(output, message, myProject);
      }
    };
    myInstallationFeedbackLinkLabel.addHyperlinkListener(myHyperlinkListener);
    myInstallationFeedbackLabel.setVisible(true);
    myInstallationFeedbackLinkLabel.setVisible(true);
  }

  @Override
  @NonNls
  @Nullable
  protected String getHelpId() {
    return "composer.add.dependency";
  }

  /**
   * Lays out a grid: row 0 holds the form across three columns, and row 1 holds the collapsible
   * settings panel. Row 2 holds the feedback label, the output link and a spacer that takes the
   * extra width. createUIComponents runs first because the form, link label and settings panel
   * placed here are created there.
   */
  private void setupUI() {
    createUIComponents();
    final JPanel panel1 = new JPanel();
    myMainPanel = panel1;
    panel1.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    panel2.add(myForm.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                                    GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                    GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                    GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                    GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    panel2.add(myInstallationFeedbackLinkLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0,
                                                                    null, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    myInstallationFeedbackLabel = jBLabel1;
    panel2.add(jBLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null,
                                            null));
    final HideableTitledPanel hideableTitledPanel1 = myExtraSettingsPanel;
    hideableTitledPanel1.setTitle("Settings");
    panel2.add(hideableTitledPanel1, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                         null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }
}
