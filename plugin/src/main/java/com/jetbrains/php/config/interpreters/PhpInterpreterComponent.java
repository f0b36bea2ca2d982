/*
 * Abstract Swing editor for one PHP interpreter's settings: its path, the chosen debugger and the
 * debugger extension path, plus a display of version, debugger state and configuration-file info
 * taken from the last loaded PhpInfo. The constructor builds the form through setupUI; init must
 * then run before reset, isModified, apply or resetPhpInfo, because it creates the debugger
 * component they all use and hooks the path field. reset fills the fields from stored data and
 * cached info, isModified compares them back and apply writes them into a PhpInterpreter. Path
 * edits are debounced through an Alarm into computePhpInfo, and resetPhpInfo pushes
 * myLastLoadedInfo into the labels on the event thread.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.jetbrains.php.config.phpInfo.PhpNonPersistedInfo;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.ui.ResultMessage;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullComputable;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkException;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.Processor;
import com.intellij.util.Producer;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpBinaryType;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.ui.PhpDebuggerComponent;
import com.jetbrains.php.ui.PhpInfoLabelPanel;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.ui.PhpVersionLabel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInterpreterComponent {
  /**
   * Used only by the open-file action to log a configuration path that could not be found.
   */
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.config.interpreters.PhpInterpreterComponent");

  /**
   * Names of the two actions offered next to the configuration-file info: open the file, or
   * explain how to fix it.
   */
  protected static final String OPEN_IN_EDITOR = "Open in Editor";
  protected static final String FIX = "How To Fix";
  /**
   * Placeholder put into the fix message when the path field is empty and no directory could be
   * suggested.
   */
  public static final String PATH_TO_PHP = "<path_to_php>";

  protected JPanel myMainPanel;
  private JPanel myPhpHomePanel;
  protected TextFieldWithBrowseButton myPathTextField;
  private PhpVersionLabel myPhpVersionLabel;

  private JPanel myPhpDebuggerPanel;
  private JPanel myAdditionalInfoPanel;

  private PhpDebuggerComponent myPhpDebuggerComponent;

  protected final JComponent myParent;
  protected final PhpConfigurationOptionsComponent myOptionsProvider;
  /** The interpreter's options, edited here; the same component as myOptionsProvider. */
  protected final PhpConfigurationOptionsComponent myOptionsComponent;
  /** The path to the debugger extension the interpreter loads. */
  protected final TextFieldWithBrowseButton myDebuggerExtensionTextField = new TextFieldWithBrowseButton();
  /** The additional data of the interpreter being edited; null for an editor made without it. */
  @Nullable
  protected PhpSdkAdditionalData mySdkAdditionalData;
  /**
   * Set only by the data-based constructor, from the interpreters manager's record for the
   * interpreter id.
   */
  protected boolean myIsProjectLevel;
  @Nullable
  protected PhpNonPersistedInfo myLastLoadedNonPersistedInfo = null;

  /**
   * Any edit to the path text, typed or set in code while attached, schedules a fresh info
   * computation with pathWasChanged true; reset detaches it around its own setText so that loading
   * stored data does not count as a path change.
   */
  private final DocumentAdapter myPathTextFieldListener = new DocumentAdapter() {
    @Override
    protected void textChanged(DocumentEvent e) {
      scheduleInfoComputation(true);
    }
  };

  @NotNull
  protected final Project myProject;
  /**
   * Handed to the configuration-file panel generator; stays null unless a subclass sets it.
   */
  @Nullable
  protected String myConfigurationDirectory = null;
  /**
   * Set by reset from the per-name cache (null on a cache miss) and read by the version label,
   * debugger component, icon, fix message and show-info action.
   */
  @Nullable
  protected PhpInfo myLastLoadedInfo = null;
  /**
   * Receives the last info's warning, or null when there is no info, after every resetPhpInfo.
   */
  @NotNull
  private final Processor<String> myResetInfoPostProcessor;
  /**
   * Debounces info computation: each schedule cancels pending requests, so only the last of a
   * burst of edits runs; the reload action is disabled while a request is pending.
   */
  @NotNull
  private final Alarm myReloadAlarm;
  /**
   * Once set by disposeUIResources, scheduleInfoComputation returns at once, so no request is
   * added to the disposed alarm.
   */
  private boolean myDisposed = false;

  /**
   * setupUI must run first, since it creates myMainPanel, which the alarm and the titled border
   * use just below; the debugger row and path listener are left for init.
   */
  protected PhpInterpreterComponent(@NotNull Project project,
                                    @NotNull JComponent parent,
                                    @NotNull PhpConfigurationOptionsComponent optionsProvider,
                                    @NotNull Processor<String> resetInfoPostProcessor,
                                    @NotNull String interpreterName) {
    super();
    setupUI();
    myProject = project;
    myParent = parent;
    myOptionsProvider = optionsProvider;
    myOptionsComponent = optionsProvider;
    myResetInfoPostProcessor = resetInfoPostProcessor;
    myReloadAlarm = new Alarm();
    myReloadAlarm.setActivationComponent(myMainPanel);
    myMainPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("PhpInterpreter.php.general.title")));
  }

  /** An editor of the interpreter with the given additional data, with its own options component. */
  protected PhpInterpreterComponent(@NotNull Project project, @NotNull PhpSdkAdditionalData data) {
    // Uses a throwaway parent panel, a new options component and a post-processor that accepts
    // every warning, so this editor needs no host dialog.
    this(project, new JPanel(), new PhpConfigurationOptionsComponent(), message -> true, "");
    mySdkAdditionalData = data;
    myIsProjectLevel = PhpInterpretersManagerImpl.getInstance(project).isProjectLevel(data.getInterpreterId());
  }

  /**
   * Fills the debugger row as a GridBagLayout (replacing the layout setupUI gave it): label at
   * column 0, debugger component at 2, extension label at 3, extension field at 4, the last three
   * with 5px left and 10px right insets; then attaches browsing and the path listener and adds the
   * toolbar at the east of the home panel.
   */
  protected void init(@NotNull String interpreterName) {
    myPhpDebuggerPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    myPhpDebuggerPanel.add(new JLabel(PhpBundle.message("PhpInterpreter.php.debugger.label")), gbc);
    myPhpDebuggerComponent = new PhpDebuggerComponent();
    gbc.gridx = 2;
    gbc.insets = new Insets(0, 5, 0, 10);
    myPhpDebuggerPanel.add(myPhpDebuggerComponent.getMainPanel(), gbc);
    gbc.gridx = 3;
    myPhpDebuggerPanel.add(new JLabel(PhpBundle.message("PhpInterpreter.php.debugger.extension.label")), gbc);
    gbc.gridx = 4;
    myPhpDebuggerPanel.add(myDebuggerExtensionTextField, gbc);

    addBrowseFilePathListener(myPathTextField);
    myPathTextField.getTextField().getDocument().addDocumentListener(myPathTextFieldListener);
    myPhpHomePanel.add(
      PhpUiUtil.createHorizontalActionsToolbar(PhpUiUtil.createReloadAction(new Runnable() {
        public void run() {
          reloadPhpInfo();
        }
      }, new NotNullComputable<Boolean>() {
        @NotNull
        public Boolean compute() {
          // Reload stays enabled only while no debounced computation is pending and the subclass
          // allows it.
          return myReloadAlarm.getActiveRequestCount() == 0 && canReloadPhpInfo();
        }
      }), PhpUiUtil.createShowPhpInfoAction(myMainPanel, new NullableComputable<PhpInfo>() {
        public PhpInfo compute() {
          return getLastLoadedPhpInfo();
        }
      }, new NullableComputable<PhpInfo>() {
        public PhpInfo compute() {
          return getLastLoadedPhpInfo();
        }
      })), BorderLayout.EAST);
  }

  /**
   * Triggered by the toolbar's reload action; the returned message is not used here.
   */
  protected abstract ResultMessage reloadPhpInfo();

  protected abstract boolean canReloadPhpInfo();

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  /** Lets the path field browse for a local file. */
  protected void addBrowseFilePathListener(@NotNull TextFieldWithBrowseButton browseButton) {
    // The chooser accepts a single file and no jars, and writes the chosen path back into the
    // field.
    browseButton.addBrowseFolderListener(new TextBrowseFolderListener(FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor(), myProject));
  }

  /** Runs the interpreter with the command as its argument, under a progress with the title; null when it could not run. */
  @Nullable
  protected abstract ProcessOutput executeCommand(@NotNull String title, @NotNull String command) throws ExecutionException;

  /** The options set in the options component, as the interpreter is started with them. */
  @NotNull
  protected List<PhpConfigurationOption> getConfigurationOption() {
    return myOptionsComponent.getConfigurationOptions();
  }

  /** The interpreter path the editor shows now. */
  protected String getInterpreterPath() {
    return myPathTextField.getText();
  }

  /** Where the interpreter's helper scripts lie; none for a local one. */
  @Nullable
  protected String getHelpersPath() {
    return null;
  }

  /**
   * The base editor accepts any additional data; subclasses may narrow this.
   */
  protected boolean isSdkSupported(PhpSdkAdditionalData sdkData) {
    return true;
  }

  /**
   * Covers the path, the extension field and the options; the debugger selection is not toggled
   * here.
   */
  protected void setEnabled(boolean enabled) {
    myPathTextField.setEnabled(enabled);
    myDebuggerExtensionTextField.setEnabled(enabled);
    myOptionsComponent.setEnabled(enabled);
  }

  /**
   * Example: three keystrokes within 200 ms each cancel the previous request, so computePhpInfo
   * runs once, 200 ms after the last keystroke, with the given flag.
   */
  private void scheduleInfoComputation(final boolean pathWasChanged) {
    if (myDisposed) {
      return;
    }
    myReloadAlarm.cancelAllRequests();
    myReloadAlarm.addComponentRequest(new Runnable() {
      public void run() {
        computePhpInfo(pathWasChanged);
      }
    }, 200);
  }

  /** Loads the info for the path; an editor that schedules its own loading leaves this empty. */
  protected void computePhpInfo(boolean pathWasChanged) {
  }

  /**
   * Runs on the event thread, blocking a background caller until the labels are updated; with null
   * info the version is cleared, the debugger component resets to no info and the post-processor
   * gets null.
   */
  protected void resetPhpInfo() {
    UIUtil.invokeAndWaitIfNeeded(new Runnable() {
      @Override
      public void run() {
        myPhpVersionLabel.setVersion(myLastLoadedInfo != null ? myLastLoadedInfo.getVersion() : null);
        myPhpDebuggerComponent.reset(myLastLoadedInfo);
        updateAdditionalInfo(myLastLoadedInfo);
        final String message = myLastLoadedInfo == null ? null : myLastLoadedInfo.getWarning();
        myResetInfoPostProcessor.process(message);
      }
    });
  }

  /**
   * Should be in edt
   */
  protected void updateAdditionalInfo(@Nullable PhpInfo info) {
    // Clears the old panel first, since the generator may return null, in which case the area
    // stays empty; updateUI then redraws the emptied or refilled panel.
    myAdditionalInfoPanel.removeAll();
    PhpConfigurationFileAction openFileAction = createOpenFileAction();
    PhpInfoLabelPanel panel =
      PhpConfigurationFilePanelGenerator.createConfigurationFileInfo(info, myConfigurationDirectory, openFileAction,
                                                                     myFixConfigurationFileAction);
    if (panel != null) {
      myAdditionalInfoPanel.add(panel, BorderLayout.WEST);
    }
    myAdditionalInfoPanel.updateUI();
  }

  /**
   * Builds a new action on each call, so each refresh of the info panel gets its own.
   */
  protected PhpConfigurationFileAction createOpenFileAction() {
    return new PhpConfigurationFileAction(OPEN_IN_EDITOR) {
      @Override
      public void run(String path) {
        // An empty path skips the file system lookup; refreshAndFindFileByPath refreshes the
        // virtual file system so a file created outside the IDE is still found.
        VirtualFile virtualFile = StringUtil
          .isEmpty(path) ? null : LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
        // A missing file shows an error dialog naming the path and logs the same message as a
        // warning.
        if (virtualFile == null) {
          final String title = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.can.not.find.title");
          final String message = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.can.not.find", path);
          Messages.showMessageDialog(myProject, message, title, Messages.getErrorIcon());
          LOG.warn(message);
        }
        else {
          FileEditorManager editorManager = FileEditorManager.getInstance(myProject);
          if (editorManager != null) {
            editorManager.openFile(virtualFile, true);
          }
        }
      }
    };
  }

  /**
   * Shows an explanation of where to put a configuration file, built by
   * createConfigurationFileFix, in an information dialog; the path argument is ignored.
   */
  private final PhpConfigurationFileAction myFixConfigurationFileAction = new PhpConfigurationFileAction(FIX) {
    @Override
    public void run(@Nullable String path) {
      String message = createConfigurationFileFix();
      String title = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.fix.title");
      Messages.showMessageDialog(myProject, PhpUiUtil.surroundWithHtml(message), title, Messages.getInformationIcon());
    }

    @NotNull
    public String createConfigurationFileFix() {
      // For the HHVM binary type a fixed message is returned and no directories are searched.
      if (myLastLoadedInfo != null && myLastLoadedInfo.getBinaryType() == PhpBinaryType.HHVM) {
        return PhpBundle.message("PhpInterpreterConfigurable.configuration.file.hhvm.fix");
      }
      final List<String> suggestedDirs = new ArrayList<String>();
      String interpreterPath = myPathTextField.getText();
      // Only a Windows absolute path yields a suggestion from the path itself: "C:/php/php.exe"
      // adds "<b>'C:/php'</b>".
      if (StringUtil.isNotEmpty(interpreterPath) && FileUtil.isWindowsAbsolutePath(interpreterPath)) {
        String parentPath = PathUtil.getParentPath(interpreterPath);
        if (StringUtil.isNotEmpty(parentPath)) {
          suggestedDirs.add("<b>'" + parentPath + "'</b>");
        }
      }
      // The subclass's directory lookup may be slow, so it runs under a modal, cancellable
      // progress on the event thread; the call returns only when it ends, so suggestedDirs is
      // complete when read below.
      UIUtil.invokeAndWaitIfNeeded(new Runnable() {
        @Override
        public void run() {
          ProgressManager.getInstance()
            .runProcessWithProgressSynchronously(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                     String sysPrefix = createEvaluateConfigDirAction().produce();
                                                     if (StringUtil.isNotEmpty(sysPrefix)) {
                                                       suggestedDirs.add("<b>'" + sysPrefix + "'</b>");
                                                     }
                                                   }
                                                 },
                                                 PhpBundle.message("PhpInterpreterConfigurable.configuration.file.evaluate.dir"), true,
                                                 myProject, myMainPanel);
        }
      });

      String suggestedPathString;
      // With no suggestions the message names the interpreter path, or <path_to_php> when the
      // field is empty; otherwise the bold directories are joined, as "<b>'C:/php'</b> or
      // <b>'/etc'</b>"; the link text is appended in both cases.
      if (suggestedDirs.isEmpty()) {
        if (StringUtil.isEmpty(interpreterPath)) {
          interpreterPath = PATH_TO_PHP;
        }
        suggestedPathString = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.fix.failed.to.detect", interpreterPath);
      }
      else {
        suggestedPathString = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.fix",
                                                StringUtil.join(suggestedDirs, " or "));
      }
      suggestedPathString += PhpBundle.message("PhpInterpreterConfigurable.configuration.file.fix.link");
      return suggestedPathString;
    }
  };

  /** Finds the directory the interpreter reads its configuration from; by default none is found. */
  protected Producer<String> createEvaluateConfigDirAction() {
    // The base returns null, so only the interpreter's parent directory can be suggested unless a
    // subclass overrides this.
    return () -> null;
  }

  @Nullable
  public PhpInfo getLastLoadedPhpInfo() {
    return myLastLoadedInfo;
  }

  /**
   * Should be in edt.
   */
  public boolean isModified(@NotNull String name,
                            @NotNull PhpSdkAdditionalData data,
                            @NotNull PhpInterpreter interpreter) {
    // check that home path is changed
    if (!myPathTextField.getText().equals(StringUtil.notNullize(getInterpreterPath(name, data, interpreter)))) {
      // The field is compared with getInterpreterPath, a null path counting as empty text.
      return true;
    }
    // Null-safe comparison, so no selection and no stored debugger id count as equal.
    if (!StringUtil.equals(myPhpDebuggerComponent.getSelectedDebuggerId(), data.getDebuggerId())) {
      return true;
    }
    // An empty extension field equals a null stored extension.
    if (!myDebuggerExtensionTextField.getText().equals(StringUtil.notNullize(data.getDebuggerExtension()))) {
      return true;
    }
    return false;
  }

  /**
   * The home path comes from the subclass and may throw before anything is written; an empty
   * extension field is stored as null.
   */
  public void apply(@NotNull PhpInterpreter interpreter) throws RemoteSdkException, ConfigurationException {
    interpreter.setHomePath(getNewFullInterpreterPath());
    interpreter.setDebuggerId(myPhpDebuggerComponent.getSelectedDebuggerId());
    interpreter.setDebuggerExtension(StringUtil.nullize(myDebuggerExtensionTextField.getText()));
  }

  /**
   * Should be in edt.
   */
  public void reset(@NotNull String name,
                    @NotNull PhpSdkAdditionalData data,
                    @NotNull PhpInterpreter interpreter) {
    // Detaching the listener keeps the programmatic setText from scheduling a computation as if
    // the user had typed.
    myPathTextField.getTextField().getDocument().removeDocumentListener(myPathTextFieldListener);
    myPathTextField.setText(getPresentableInterpreterPath(name, data, interpreter));
    myPathTextField.getTextField().getDocument().addDocumentListener(myPathTextFieldListener);
    myDebuggerExtensionTextField.setText(StringUtil.notNullize(data.getDebuggerExtension()));

    // Update icon and debugger availability from the cached info
    final PhpInfo phpInfo = PhpInterpretersPhpInfoCache.getInstance().getPhpInfo(name);
    // The cached info is used at once for labels and icon; a recomputation is scheduled
    // afterwards, flagged as a path change only when the cache had nothing for this name.
    myLastLoadedInfo = phpInfo;
    myPhpDebuggerComponent.setPreviouslySelectedDebugger(interpreter.getDebuggerId());
    UIUtil.invokeLaterIfNeeded(new Runnable() {
      public void run() {
        // Deferred to the event thread when called elsewhere, because the alarm's requests are
        // tied to the main panel.
        scheduleInfoComputation(phpInfo == null);
      }
    });
  }

  @NotNull
  protected abstract String getPresentableInterpreterPath(@NotNull String name,
                                                          @NotNull PhpSdkAdditionalData data,
                                                          @NotNull PhpInterpreter interpreter);

  @Nullable
  protected abstract String getInterpreterPath(@NotNull String name,
                                               @NotNull PhpSdkAdditionalData data,
                                               @NotNull PhpInterpreter interpreter);

  @Nullable
  protected abstract String getNewFullInterpreterPath() throws RemoteSdkException;

  @NotNull
  public Icon getIcon(@NotNull PhpSdkAdditionalData data) {
    // The icon provider gets the last loaded info, which is null until some info has been loaded
    // or cached.
    return data.getIconProvider().getIcon(myLastLoadedInfo);
  }

  /**
   * Detaches the listener and sets the disposed flag before disposing the alarm, so later edits or
   * deferred reset calls cannot schedule on it.
   */
  public void disposeUIResources() {
    myPathTextField.getTextField().getDocument().removeDocumentListener(myPathTextFieldListener);
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
  }

  // Builds the form layout
  private void setupUI() {
    // The root grid has the main panel spanning its first row and a spacer in the second; the main
    // panel stacks home path, info row and additional-info area in rows 0 to 2.
    final JPanel rootPanel = new JPanel();
    rootPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(mainPanel, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    final JPanel homePanel = new JPanel();
    myPhpHomePanel = homePanel;
    homePanel.setLayout(new BorderLayout(0, 0));
    mainPanel.add(homePanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JPanel pathPanel = new JPanel();
    pathPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    homePanel.add(pathPanel, BorderLayout.CENTER);
    final JLabel pathLabel = new JLabel();
    // The label text is read straight from the message bundle and parsed for an & mnemonic by
    // loadLabelText.
    loadLabelText(pathLabel,
                        ResourceBundle.getBundle("messages/PhpBundle").getString("PhpInterpreter.php.home.path.label"));
    pathPanel.add(pathLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final TextFieldWithBrowseButton pathTextField = new TextFieldWithBrowseButton();
    myPathTextField = pathTextField;
    pathPanel.add(pathTextField, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 0, null, null, null));
    final JPanel infoPanel = new JPanel();
    // Info row: version label at column 0, a spacer over columns 1 and 2, and the debugger panel
    // at column 3, which init fills.
    infoPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(infoPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final PhpVersionLabel versionLabel = new PhpVersionLabel();
    myPhpVersionLabel = versionLabel;
    infoPanel.add(versionLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 3, null, null, null));
    final JPanel debuggerPanel = new JPanel();
    myPhpDebuggerPanel = debuggerPanel;
    debuggerPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, true, true));
    infoPanel.add(debuggerPanel, new GridConstraints(0, 3, 1, 1, 9, 0, 0, 0, null, null, null));
    infoPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 2, 0, 1, 6, 1, null, null, null));
    final JPanel additionalInfoWrapper = new JPanel();
    additionalInfoWrapper.setLayout(new BorderLayout(0, 0));
    mainPanel.add(additionalInfoWrapper, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    // An empty border with 10px top and 5px bottom spacing sets the additional info off from the
    // rows above it.
    additionalInfoWrapper.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(10, 0, 5, 0), null, 0, 0,
                                                                     null, null));
    additionalInfoWrapper.add(new Spacer(), BorderLayout.CENTER);
    final JPanel additionalInfoPanel = new JPanel();
    myAdditionalInfoPanel = additionalInfoPanel;
    additionalInfoPanel.setLayout(new BorderLayout(0, 0));
    // updateAdditionalInfo fills this west-anchored panel; the centre spacer takes up the
    // remaining width.
    additionalInfoWrapper.add(additionalInfoPanel, BorderLayout.WEST);
    rootPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 2, 1, 6, null, null, null));
  }

  // Sets the label text, turning the first single '&' into a mnemonic
  private void loadLabelText(JLabel label, String text) {
    // Example: "&Home path" gives text "Home path", mnemonic 'H' at index 0; "A&&B" gives "A&B"
    // with no mnemonic; a trailing & is dropped; any later single & is removed and its character
    // kept as plain text.
    StringBuffer result = new StringBuffer();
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
          // The index is taken from the output built so far, so removed & characters do not shift
          // it.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
