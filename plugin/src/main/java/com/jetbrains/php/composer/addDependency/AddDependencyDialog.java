/*
 * Shows a dialog where the user picks a Composer package and version in a form, edits extra
 * command line options, and then installs, updates or removes that package for one composer.json.
 * The constructor runs setupUI, which first calls createUIComponents so the form and the change
 * listener exist before the panels are built. It then loads the installed packages and the stored
 * options into the form. The OK button runs an install or an update executor, depending on whether
 * the selected package is already installed, and RemoveAction runs a remove executor. Each
 * executor reports its result back into the dialog's feedback labels and form. The static
 * factories also accept a null dialog, which is how the rerun generators rebuild executors from a
 * stored path and command prefix.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.execution.ExecutionException;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerPackagedVersionedCommandExecutor;
import com.jetbrains.php.composer.ComposerRunningData;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.InstalledPackageData;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyDialog extends DialogWrapper {
  private static final Logger LOG = Logger.getInstance(AddDependencyDialog.class);
  /**
   * Statistics place tag passed to every executor started from this dialog; executors rebuilt by
   * the rerun generators use "ComposerLog Rerun" instead.
   */
  private static final String PLACE = "AddDependency dialog";
  @NotNull private final Project myProject;
  /**
   * The composer.json the commands act on. Its parent folder is the executors' working directory
   * and also the key under which the command line options are read and saved.
   */
  @NotNull private final VirtualFile myComposerJson;
  private JPanel myMainPanel;
  private AddDependencyForm myForm;
  /**
   * Created in createUIComponents rather than in setupUI, so it already exists when setupUI places
   * it in the feedback panel.
   */
  private HoverHyperlinkLabel myInstallationFeedbackLinkLabel;
  private JBLabel myInstallationFeedbackLabel;
  private RawCommandLineEditor myCommandLineParametersEditor;
  /**
   * The listener currently attached to the link label. It is kept so that provideFeedback can
   * detach it before attaching a new one.
   */
  private HyperlinkListener myHyperlinkListener;
  /**
   * Captured in createJButtonForAction when the Cancel button is built. Executors make it the
   * default button after a command finishes.
   */
  private JButton myCloseButton;
  /**
   * Recomputes whether OK is enabled, the OK text and mnemonic, and whether Remove is enabled, all
   * from the form's current selection. The install executor also runs it after reporting.
   */
  private Runnable myChangesListener;
  /**
   * Created in createDefaultActions and disabled at first; only the change listener turns it on,
   * and only while the selected package is already installed.
   */
  private RemoveAction myRemoveAction;


  public AddDependencyDialog(@NotNull final Project project, @NotNull final VirtualFile composerJson,
                             @NotNull final List<InstalledPackageData> installedPackages) {
    super(project);
    myProject = project;
    myComposerJson = composerJson;

    // setupUI creates the labels, the editor and the form used in the lines below, so it must run
    // first.
    setupUI();
    setTitle(PhpBundle.message("framework.composer.add.composer.dependency.title"));

    // Both feedback labels stay hidden until a command reports its result through provideFeedback.
    myInstallationFeedbackLabel.setVisible(false);
    myInstallationFeedbackLinkLabel.setVisible(false);

    // Seeds the form with the name and version of each installed package, which is what lets the
    // change listener tell an install from an update.
    for (InstalledPackageData installedPackage : installedPackages) {
      myForm.addInstalledPackage(installedPackage.getName(), installedPackage.getVersion());
    }

    // Options are looked up per project and per composer.json folder, the same key doOKAction
    // writes them back to after trimming.
    final String commandLineOptions = ComposerOptionsManager.getCommandLineOptions(project,
                                                                                    ComposerOptionsManager.Command.ADD_DEPENDENCY,
                                                                                    myComposerJson.getParent());
    myCommandLineParametersEditor.setText(commandLineOptions);

    // init builds the buttons and the center panel from the fields set above, so it must follow
    // setupUI. initValidation then starts the doValidate checks.
    init();
    pack();
    initValidation();
  }

  /**
   * Turns off postponed validation, so form errors and the OK button state are checked from the
   * start rather than after the first OK press.
   */
  @Override
  protected boolean postponeValidation() {
    return false;
  }

  @Override
  protected void createDefaultActions() {
    super.createDefaultActions();
    myRemoveAction = new RemoveAction();
    myRemoveAction.setEnabled(false);
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    final Action helpAction = getHelpAction();
    final Action[] actions;
    if (helpAction == myHelpAction && getHelpId() == null) {
      actions = new Action[]{getOKAction(), myRemoveAction, getCancelAction()};
    }
    else {
      actions = new Action[]{getOKAction(), myRemoveAction, getCancelAction(), helpAction};
    }
    return actions;
  }

  /**
   * Runs from setupUI before any layout is built. OK starts disabled, labelled Install with
   * mnemonic I, and Close replaces the Cancel text until the listener sees a valid selection.
   */
  private void createUIComponents() {
    myInstallationFeedbackLinkLabel = new HoverHyperlinkLabel("");
    setOKActionEnabled(false);
    setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
    setOKButtonMnemonic('I');
    setCancelButtonText(PhpBundle.message("framework.composer.add.dependency.close.button"));
    myChangesListener = () -> {
      // OK is enabled exactly when the form reports no validation problem.
      setOKActionEnabled(myForm.validate() == null);
      final boolean packageInstalled = myForm.isSelectedPackageInstalled();
      if (packageInstalled) {
        setOKButtonText(PhpBundle.message("framework.composer.add.dependency.update.button"));
        setOKButtonMnemonic('U');
        myRemoveAction.setEnabled(true);
      } else {
        setOKButtonText(PhpBundle.message("framework.composer.add.dependency.install.button"));
        setOKButtonMnemonic('I');
        myRemoveAction.setEnabled(false);
      }
    };
    myForm = new AddDependencyForm(false, false, myChangesListener, false);
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    final ValidationInfo validate = myForm.validate();
    if (validate != null) {
      return new ValidationInfo(validate.message, null);
    }
    return null;
  }


  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }


  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    return "PHPComposerAddDependencyDialogDimensionKey";
  }


  @Override
  protected void doOKAction() {
    final ComposerPackage aPackage = myForm.getSelectedPackage();
    // OK is enabled only while the form validates, and this assertion relies on a valid form
    // always having a selected package.
    LOG.assertTrue(aPackage != null);
    String commandLineOptions = myCommandLineParametersEditor.getText();
    // Update path: no version is passed, and the options are used as typed, neither trimmed nor
    // saved.
    if (myForm.isSelectedPackageInstalled()) {
      createUpdatingExecutor(aPackage.getName(), commandLineOptions, ComposerDataService.getInstance(myProject), this, myProject,
                             myComposerJson, PLACE).execute();
    }
    else {
      // Install path: a typed or chosen String is used as the version. Otherwise the first combo
      // item is used, or an empty string when that item is null.
      final Object selectedValue = myForm.getVersionComboBox().getSelectedItem();

      final String version;
      if (selectedValue instanceof String) {
        version = (String)selectedValue;
      } else {
        version = StringUtil.notNullize((String)myForm.getVersionComboBox().getItemAt(0));
      }

      // The trimmed options are saved under the same key the constructor reads, so the next dialog
      // for this composer.json starts with them.
      if (commandLineOptions != null) {
        commandLineOptions = commandLineOptions.trim();
      }
      ComposerOptionsManager.setCommandLineOptions(myProject,
                                                   ComposerOptionsManager.Command.ADD_DEPENDENCY,
                                                   myComposerJson.getParent(), commandLineOptions);
      createInstallingExecutor(aPackage.getName(), version, commandLineOptions,
                               ComposerDataService.getInstance(myProject),
                               this,
                               myProject,
                               myComposerJson,
                               PLACE)
        .execute();
    }
  }


  @NotNull
  static ComposerCommandExecutor createInstallingExecutor(@NotNull final String packageName,
                                                          final String version,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull final ComposerRunningData runningData,
                                                          @Nullable final AddDependencyDialog dialog,
                                                          @NotNull final Project project,
                                                          @NotNull final VirtualFile composerJson,
                                                          @NotNull final String placeForStatistics) {
    final ComposerActionStatistics actionStatistics
      = ComposerActionStatistics.create("require", placeForStatistics, ComposerOptionsManager.Command.ADD_DEPENDENCY, commandLineOptions);
    return new AddDependencyCommandExecutor(dialog, project, composerJson,
                                            packageName, version, commandLineOptions, runningData, actionStatistics) {

      @Override
      protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<String> command,
                                    boolean success,
                                    List<Pair<String, Key>> output,
                                    ExecutionException exception,
                                    boolean cancelledByUser) {
        super.reportFeedback(builder, command, success, output, exception, cancelledByUser);
        // With a dialog present, it shows the result, makes Close the default button so Enter no
        // longer triggers Install, and reruns the change listener so the OK text and Remove state
        // match the form again.
        if (myDialog != null) {
          myDialog.provideInstallationFeedback(success, createText(output), myPackageName, myVersion);
          myDialog.getRootPane().setDefaultButton(myDialog.getCloseButton());
          myDialog.myChangesListener.run();
        }
      }

      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return ComposerUtils.getInstallationCommand(runningData, myPackageName, myVersion);
      }


      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.add.dependency.task.title");
      }


      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.install.action.name");
      }


      @NotNull
      @Override
      protected String getCommandDescriptionInPast() {
        return "installed";
      }

      @Override
      protected void onFinish(boolean success) {
        if (success && myDialog != null) {
          myDialog.myForm.addInstalledPackage(myPackageName, version);
          myDialog.myForm.refreshPackagesList(true);
        }
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        final List<String> beginning = myRunningData.getComposerCommandBeginning();
        final String composerJsonPath = myComposerJson.getPath();
        return createInstallingGenerator(beginning, composerJsonPath, myCommandLineOptions, myPackageName, myVersion);
      }
    };
  }


  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createInstallingGenerator(final List<String> beginning,
                                                                                                                          final String composerJsonPath,
                                                                                                                          final String commandLineOptions,
                                                                                                                          final String packageName,
                                                                                                                          final String version) {
    // Each rerun looks composer.json up again by its stored path and lets checkFileExists handle a
    // missing file. It then builds an executor with no dialog and the rerun statistics tag.
    return generatorProject -> {
      final VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      ComposerCommandExecutor.checkFileExists(composerJsonPath, composerJson);
      // The lambda serves as the running data and always returns the command prefix captured when
      // the generator was built.
      return createInstallingExecutor(packageName, version, commandLineOptions, () -> beginning, null,
                                      generatorProject, composerJson, "ComposerLog Rerun");
    };
  }


  @NotNull
  static ComposerCommandExecutor createUpdatingExecutor(@NotNull final String packageName,
                                                        @Nullable String commandLineOptions,
                                                        @NotNull final ComposerRunningData runningData,
                                                        @Nullable final AddDependencyDialog dialog,
                                                        @NotNull final Project project,
                                                        @NotNull final VirtualFile composerJson,
                                                        @NotNull final String placeForStatistics) {
    final ComposerActionStatistics actionStatistics
      = ComposerActionStatistics.create("updatePackage", placeForStatistics, ComposerOptionsManager.Command.ADD_DEPENDENCY, commandLineOptions);
    return new AddDependencyCommandExecutor(dialog, project, composerJson,
                                            packageName, null, commandLineOptions, runningData, actionStatistics) {

      @Override
      protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<String> command,
                                    boolean success,
                                    List<Pair<String, Key>> output,
                                    ExecutionException exception,
                                    boolean cancelledByUser) {
        super.reportFeedback(builder, command, success, output, exception, cancelledByUser);
        if (myDialog != null) {
          myDialog.provideUpdateFeedback(success, createText(output), myPackageName);
          myDialog.getRootPane().setDefaultButton(myDialog.getCloseButton());
        }
      }

      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return ComposerUtils.getUpdatePackageCommand(myRunningData, myPackageName);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        final List<String> beginning = myRunningData.getComposerCommandBeginning();
        final String composerJsonPath = myComposerJson.getPath();
        // createUpdatingGenerator takes the package name before the options, the reverse of the
        // argument order used by createInstallingGenerator.
        return createUpdatingGenerator(beginning, composerJsonPath, myPackageName, myCommandLineOptions);
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.updating.package.task.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.update.action.name");
      }

      @NotNull
      @Override
      protected String getCommandDescriptionInPast() {
        return "updated";
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createUpdatingGenerator(final List<String> beginning,
                                                                                                                        final String composerJsonPath,
                                                                                                                        final String packageName,
                                                                                                                        final String commandLineOptions) {
    return generatorProject -> {
      final VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      ComposerCommandExecutor.checkFileExists(composerJsonPath, composerJson);
      return createUpdatingExecutor(packageName, commandLineOptions, () -> beginning, null, generatorProject, composerJson,
                                    "ComposerLog Rerun");
    };
  }

  @NotNull
  static ComposerCommandExecutor createRemovingExecutor(@NotNull final String packageName,
                                                        @Nullable String commandLineOptions,
                                                        @NotNull final ComposerRunningData runningData,
                                                        @Nullable final AddDependencyDialog dialog,
                                                        @NotNull final Project project,
                                                        @NotNull final VirtualFile composerJson,
                                                        @NotNull final String placeForStatistics) {
    final ComposerActionStatistics actionStatistics
      = ComposerActionStatistics.create("remove", placeForStatistics, ComposerOptionsManager.Command.ADD_DEPENDENCY, commandLineOptions);
    return new AddDependencyCommandExecutor(dialog, project, composerJson,
                                            packageName, null, commandLineOptions, runningData, actionStatistics) {

      @Override
      protected void reportFeedback(@NotNull ComposerLogMessageBuilder builder,
                                    @NotNull List<String> command,
                                    boolean success,
                                    List<Pair<String, Key>> output,
                                    ExecutionException exception,
                                    boolean cancelledByUser) {
        super.reportFeedback(builder, command, success, output, exception, cancelledByUser);
        if (myDialog != null) {
          myDialog.provideRemoveFeedback(success, createText(output), myPackageName);
          myDialog.getRootPane().setDefaultButton(myDialog.getCloseButton());
        }
      }

      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return ComposerUtils.getRemovePackageCommand(myRunningData, myPackageName);
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.removing.package.task.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.remove.action.name");
      }

      @NotNull
      @Override
      protected String getCommandDescriptionInPast() {
        return "removed";
      }

      @Override
      protected void onFinish(boolean success) {
        // On success, the package leaves the form's installed list before the refresh, so a later
        // change-listener run sees it as not installed and turns OK back into Install.
        if (success && myDialog != null) {
          myDialog.myForm.removeInstalledPackage(myPackageName);
          myDialog.myForm.refreshPackagesList(false);
        }
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        final List<String> beginning = myRunningData.getComposerCommandBeginning();
        final String composerJsonPath = myComposerJson.getPath();
        return createRemovingGenerator(beginning, composerJsonPath, myPackageName, myCommandLineOptions);
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createRemovingGenerator(final List<String> beginning,
                                                                                                                        final String composerJsonPath,
                                                                                                                        final String packageName,
                                                                                                                        final String commandLineOptions) {
    return generatorProject -> {
      final VirtualFile composerJson = LocalFileSystem.getInstance().findFileByPath(composerJsonPath);
      ComposerCommandExecutor.checkFileExists(composerJsonPath, composerJson);
      return createRemovingExecutor(packageName, commandLineOptions, () -> beginning, null, generatorProject, composerJson,
                                    "ComposerLog Rerun");
    };
  }


  /**
   * Null until createJButtonForAction has built the Cancel button.
   */
  private JButton getCloseButton() {
    return myCloseButton;
  }


  @Override
  protected JButton createJButtonForAction(Action action) {
    final JButton jButton = super.createJButtonForAction(action);
    if (action.equals(getCancelAction())) {
      myCloseButton = jButton;
    }
    return jButton;
  }


  /**
   * The success text names the package and version. The failure text nests the install action
   * name, the package and the version into the generic failed message. Both go to provideFeedback
   * with an information or error icon.
   */
  private void provideInstallationFeedback(final boolean successful, final String output, @NotNull final String packageName, final String version) {
    final String message;
    if (successful) {
      message = PhpBundle.message("framework.composer.add.dependency.successfully.installed.0.version.1", packageName, version);
    }
    else {
      final String presentableCommand =
        PhpBundle.message("framework.composer.0.1.version.2", PhpBundle.message("framework.composer.install.action.name"), packageName, version);
      message = PhpBundle.message("framework.composer.failed.to.0", presentableCommand);
    }
    provideFeedback(message, output, getLabelIcon(successful));
  }

  private static Icon getLabelIcon(boolean success) {
    return success ? AllIcons.General.BalloonInformation : AllIcons.General.BalloonError;
  }

  /**
   * Failed updates and failed removals share the "script was cancelled" message, differing only in
   * the action name passed to it.
   */
  private void provideUpdateFeedback(final boolean successful, final String output, @NotNull final String packageName) {
    final String message;
    if (successful) {
      message = PhpBundle.message("framework.composer.add.dependency.successfully.updated.0", packageName);
    }
    else {
      message =
        PhpBundle.message("framework.composer.failed.to.0.1.script.was.cancelled", PhpBundle.message("framework.composer.update.action.name"),
                          packageName);
    }
    provideFeedback(message, output, getLabelIcon(successful));
  }

  private void provideRemoveFeedback(final boolean successful, final String output, @NotNull final String packageName) {
    final String message;
    if (successful) {
      message = PhpBundle.message("framework.composer.add.dependency.successfully.removed.0", packageName);
    }
    else {
      message =
        PhpBundle.message("framework.composer.failed.to.0.1.script.was.cancelled", PhpBundle.message("framework.composer.remove.action.name"),
                          packageName);
    }
    provideFeedback(message, output, getLabelIcon(successful));
  }


  /**
   * Reuses the same two labels for every run, so each new result overwrites the icon, the text and
   * the output link of the previous one.
   */
  private void provideFeedback(String message, String output, Icon icon) {
    myInstallationFeedbackLabel.setIcon(icon);
    myInstallationFeedbackLabel.setText(message);
    myInstallationFeedbackLinkLabel.setText(PhpBundle.message("framework.composer.add.dependency.show.output"));
    // Detaching the old listener first keeps one listener on the label; without it, a click would
    // also fire the listeners from earlier runs and show their output.
    if (myHyperlinkListener != null) {
      myInstallationFeedbackLinkLabel.removeHyperlinkListener(myHyperlinkListener);
    }
    myHyperlinkListener = new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Captures this run's output and message, so the link shows the result that produced the
        // current label text.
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
    // A fixed id, which also makes createActions add the help button.
    return "composer.add.dependency";
  }

  // Builds the dialog layout: the dependency form, the command line options editor and the feedback labels
  private void setupUI() {
    // createUIComponents must run first, because the form and the link label it creates are added
    // below.
    createUIComponents();
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    final JPanel contentPanel = new JPanel();
    // Three rows: the form across all columns in row 0, the options label and editor in row 1, the
    // feedback panel and a spacer in row 2.
    contentPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(contentPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    contentPanel.add(myForm.getRootComponent(), new GridConstraints(0, 0, 1, 3, 0, 3, 7, 7, null, null, null));
    contentPanel.add(new Spacer(), new GridConstraints(2, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    final RawCommandLineEditor editor = new RawCommandLineEditor();
    myCommandLineParametersEditor = editor;
    // The editor spans columns 1 and 2 of row 1, next to its label in column 0.
    contentPanel.add(editor, new GridConstraints(1, 1, 1, 2, 0, 1, 3, 3, null, null, null));
    final JLabel optionsLabel = new JBLabel();
    // The label text comes from the PhpBundle resources and may contain '&' mnemonic markers,
    // which loadLabelText strips out.
    loadLabelText(optionsLabel,
                  ResourceBundle.getBundle("messages/PhpBundle").getString("framework.composer.add.dependency.settings.cl.label"));
    contentPanel.add(optionsLabel, new GridConstraints(1, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    final JPanel feedbackPanel = new JPanel();
    feedbackPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The feedback panel holds the message label in column 0 and the "show output" link in column
    // 1.
    contentPanel.add(feedbackPanel, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    feedbackPanel.add(myInstallationFeedbackLinkLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    final JBLabel feedbackLabel = new JBLabel();
    myInstallationFeedbackLabel = feedbackLabel;
    feedbackPanel.add(feedbackLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    // Ties the label to the editor, so the label's mnemonic moves focus into the editor.
    optionsLabel.setLabelFor(editor);
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // The first single '&' marks the mnemonic character; "&&" stands for a literal '&'
  private void loadLabelText(JLabel label, String text) {
    // Example: "Command &line && options" becomes "Command line & options" with mnemonic 'l' at
    // index 8, since eight characters were buffered before it. Later single '&' markers are
    // dropped without changing the mnemonic, and a trailing lone '&' ends the loop.
    final StringBuffer buffer = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = buffer.length();
        }
      }
      buffer.append(text.charAt(i));
    }
    label.setText(buffer.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Shared base for the three anonymous executors. It runs in the composer.json folder, keeps the
   * optional dialog for feedback, and builds log summaries that link to composer.json.
   */
  private abstract static class AddDependencyCommandExecutor extends ComposerPackagedVersionedCommandExecutor {
    @Nullable protected final AddDependencyDialog myDialog;
    @NotNull protected final VirtualFile myComposerJson;

    protected AddDependencyCommandExecutor(@Nullable final AddDependencyDialog dialog,
                                           @NotNull final Project project,
                                           @NotNull final VirtualFile composerJson,
                                           @NotNull final String packageName,
                                           final String version,
                                           @Nullable final String commandLineOptions,
                                           @NotNull final ComposerRunningData runningData,
                                           @NotNull final ComposerActionStatistics actionStatistics) {
      // The working directory passed to the base executor is the folder that contains
      // composer.json.
      super(project, packageName, version, composerJson.getParent().getPath(), commandLineOptions, runningData, actionStatistics, false);
      myDialog = dialog;
      myComposerJson = composerJson;
    }

    @Override
    protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
      // Example: installing vendor/pkg yields the text "Successfully installed dependency
      // vendor/pkg for " followed by a link to composer.json.
      return new ComposerLogMessageBuilder.SummaryMessage()
        .appendText("Successfully " + getCommandDescriptionInPast() + " dependency " + myPackageName + " for ")
        .appendLink(myComposerJson, myProject);
    }

    @NotNull
    protected abstract String getCommandDescriptionInPast();

    @Override
    protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
      //noinspection ConstantConditions
      return new ComposerLogMessageBuilder.SummaryMessage()
        .appendText("Failed to " + getPresentableCommandDescription() + " for ")
        .appendLink(myComposerJson, myProject);
    }
  }

  /**
   * Dialog button with the text "&Remove", where the '&' marks R as its mnemonic. The change
   * listener enables it only while the selected package is installed.
   */
  protected class RemoveAction extends DialogWrapperAction {
    private RemoveAction() {
      super("&Remove");
    }

    @Override
    protected void doAction(ActionEvent e) {
      final ComposerPackage aPackage = myForm.getSelectedPackage();
      LOG.assertTrue(aPackage != null);
      String commandLineOptions = myCommandLineParametersEditor.getText();
      // The listener enables this action only for installed packages, so these assertions restate
      // what enablement already ensures.
      LOG.assertTrue(myForm.isSelectedPackageInstalled());
      createRemovingExecutor(aPackage.getName(), commandLineOptions, ComposerDataService.getInstance(myProject), AddDependencyDialog.this,
                             myProject, myComposerJson, PLACE).execute();
    }
  }
}
