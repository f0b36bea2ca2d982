/*
 * Builds and drives the PHPUnit settings form, which lets the user choose how PHPUnit is loaded
 * (include path, a custom loader script or a phar file) and whether a configuration file and a
 * bootstrap file are used, and copies values between these Swing controls and a PhpUnitSettings
 * object. The host calls createComponent, reset, isModified, apply and disposeUIResources. reset
 * pushes the settings into the controls, then updateState sets which panels are visible and
 * validateConfiguration shows or hides a warning; button and text listeners re-run these steps as
 * the user edits. When version detection is supported, the inner PhpUnitVersionLabel detects the
 * installed version on a pooled-thread alarm and stores it in a per-settings project cache.
 * setupUI builds the whole widget tree in code and must run before anything else touches the
 * controls.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.phpunit.PhpUnitSettings.LoadMethod;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkVersionComponent;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkVersionLabel;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.ui.ResultMessage;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type parameter lets subclasses bind a narrower settings type. getConfiguration always
 * returns the instance passed to the constructor, and apply writes into that same object rather
 * than a copy.
 */
public class PhpUnitConfigurableForm<S extends PhpUnitSettings> implements PhpTestFrameworkConfigurableForm<S>, Iconable {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkVersionComponent.class);

  /**
   * Root of the tree built by setupUI; both createComponent and getRootComponent return it.
   */
  private JPanel myMainPanel;

  private JBCheckBox myUseConfigurationFileJBCheckBox;
  private JBCheckBox myUseBootstrapFileJBCheckBox;

  private TextFieldWithBrowseButton myConfigurationFileTextField;
  private TextFieldWithBrowseButton myBootstrapFileTextField;

  private JBRadioButton myIncludePathRadioButton;
  private JBRadioButton myCustomLoaderRadioButton;
  private TextFieldWithBrowseButton myCustomLoaderPathTextField;
  private JPanel myCustomLoaderPanel;
  private JPanel myPhpUnitPharPanel;
  private JPanel myPhpUnitPharPathPanel;
  private TextFieldWithBrowseButton myPhpUnitPharPathTextField;

  private JBRadioButton myPhpUnitPharRadioButton;

  /**
   * Sits inside the phar panel, so it is only visible while the phar radio button is selected.
   */
  protected HyperlinkLabel myDownloadPharHyperlinkLabel;
  /**
   * Hidden whenever setWarning receives null or empty text; otherwise it shows the text as HTML
   * with an error icon.
   */
  protected HyperlinkLabel myWarningLabel;
  private JPanel myVersionPanel;
  /**
   * Stays null when isVersionDetectSupported returns false, and every use checks for null. It is
   * an inner-class instance, so it reads and writes this form's fields directly.
   */
  @Nullable protected PhpUnitConfigurableForm<S>.PhpUnitVersionLabel myVersionLabel = null;
  /**
   * Notified with the chosen path after the user picks a file through the browse dialog of the
   * custom loader or phar field; the version label adds the only entry, which re-runs detection.
   */
  private final List<PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener> myExecutionPathChangeListeners;

  @NotNull protected final Project myProject;
  protected S mySettings;
  /**
   * Held in a field so disposeUIResources can remove this same instance from both documents it is
   * added to.
   */
  private final DocumentAdapter myConfigurationChangeListener;

  /**
   * setupUI must come first because it creates every control that the following lines attach
   * listeners to; reordering would throw NullPointerException.
   */
  public PhpUnitConfigurableForm(@NotNull Project project, @NotNull S settings) {
    setupUI();
    myExecutionPathChangeListeners = new SmartList<>();
    myProject = project;
    mySettings = settings;

    // One shared listener for all three radio buttons and both checkboxes. Any click recomputes
    // visibility first and then the warning, so the warning always reflects the load method that
    // is now showing.
    ActionListener updateStateActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateState();
        validateConfiguration();
      }
    };
    myCustomLoaderRadioButton.addActionListener(updateStateActionListener);
    myIncludePathRadioButton.addActionListener(updateStateActionListener);
    myPhpUnitPharRadioButton.addActionListener(updateStateActionListener);
    myUseConfigurationFileJBCheckBox.addActionListener(updateStateActionListener);
    myUseBootstrapFileJBCheckBox.addActionListener(updateStateActionListener);

    String downloadUrl = "https://phar.phpunit.de/phpunit.phar";
    myDownloadPharHyperlinkLabel.setHyperlinkText(PhpBundle.message("PhpUnitConfigurableForm.download.phpunit.phar.link.text", downloadUrl));
    // Each call adds another hyperlink listener, so calling it a second time would run the
    // download twice per click.
    setUpDownloadLink(project, downloadUrl, "phpunit.phar");

    // Typing only revalidates, because panel visibility depends on the buttons alone and not on
    // the path text.
    myConfigurationChangeListener = new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        validateConfiguration();
      }
    };
    myCustomLoaderPathTextField.getTextField().getDocument().addDocumentListener(myConfigurationChangeListener);
    myPhpUnitPharPathTextField.getTextField().getDocument().addDocumentListener(myConfigurationChangeListener);

    // Runs after mySettings is assigned because reset reads the cache for these settings. Passing
    // false makes the constructor show only the cached version, or null, and never start a
    // detection.
    if (isVersionDetectSupported()) {
      myVersionLabel = new PhpUnitVersionLabel();
      myVersionPanel.add(myVersionLabel);
      myVersionLabel.reset(settings, false);
    }
  }

  /**
   * On a hyperlink event, downloads the file through PhpConfigurationUtil with the main panel as
   * parent. A null result, as on cancel or failure, leaves the form unchanged. On success the phar
   * field receives the local path, which fires the document listener and revalidates, and version
   * detection is scheduled for the new file.
   */
  public void setUpDownloadLink(@Nullable Project project, @NotNull final String downloadUrl, @NotNull final String fileName) {
    myDownloadPharHyperlinkLabel.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent event) {
        VirtualFile result =
          PhpConfigurationUtil.downloadFile(project, PhpUnitConfigurableForm.this.myMainPanel, null, downloadUrl, fileName);
        if (result == null) {
          return;
        }
        PhpUnitConfigurableForm.this.myPhpUnitPharPathTextField.setText(result.getPresentableUrl());
        if (PhpUnitConfigurableForm.this.myVersionLabel != null) {
          PhpUnitConfigurableForm.this.myVersionLabel.scheduleInfoComputation();
        }
      }
    });
  }

  /**
   * Read only once, in the constructor; a subclass returning false gets no version label, no
   * reload buttons and no detection.
   */
  protected boolean isVersionDetectSupported() {
    return true;
  }

  /**
   * Only the custom loader and phar methods can produce a warning; include path clears it. For
   * example, custom loader selected with an empty field gives the empty-loader message, while a
   * path that does not resolve gives the can-not-find message with that path inserted.
   */
  protected void validateConfiguration() {
    if (myCustomLoaderRadioButton.isSelected()) {
      String customLoader = myCustomLoaderPathTextField.getText();
      if (StringUtil.isNotEmpty(customLoader)) {
        setWarning(validateAutoloader(customLoader), null);
      }
      else {
        setWarning(PhpBundle.message("PhpUnitConfigurableForm.custom.loader.is.empty"), null);
      }
    }
    else if (myPhpUnitPharRadioButton.isSelected()) {
      String phpunitPharPath = myPhpUnitPharPathTextField.getText();
      setWarning(StringUtil.isEmpty(phpunitPharPath) ? PhpBundle.message("PhpUnitConfigurableForm.phpunit.phar.is.empty")
                                                     : validatePhpUnitPhar(phpunitPharPath), null);
    }
    else {
      setWarning(null, null);
    }
  }

  @Override
  @Nullable
  public String getLastDetectedVersion() {
    if (myVersionLabel != null) {
      return myVersionLabel.getVersion();
    }
    return null;
  }

  /**
   * Returns null only when the path resolves through the local virtual file system to something
   * that is not a directory; an unresolved path and a directory each return their own message.
   */
  protected String validateAutoloader(@NotNull String path) {
    VirtualFile customLoaderFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (customLoaderFile == null) {
      return PhpBundle.message("PhpUnitConfigurableForm.can.not.find.custom.loader", path);
    }
    else if (customLoaderFile.isDirectory()) {
      return PhpBundle.message("PhpUnitConfigurableForm.custom.loader.is.directory");
    }

    return null;
  }

  /**
   * Only checks that the path resolves, so a directory at this path passes.
   */
  @Nullable
  protected String validatePhpUnitPhar(@NotNull String path) {
    VirtualFile phpunitPharFile = LocalFileSystem.getInstance().findFileByPath(path);
    if (phpunitPharFile == null) {
      return PhpBundle.message("PhpUnitConfigurableForm.can.not.find.phpunit.phar", path);
    }
    return null;
  }

  /**
   * Null and empty text both hide the label; the hyperlink target is set only while a warning is
   * shown.
   */
  protected void setWarning(@Nullable String warning, @Nullable String hyperlinkTarget) {
    if (StringUtil.isNotEmpty(warning)) {
      myWarningLabel.setVisible(true);
      myWarningLabel.setHtmlText(warning);
      myWarningLabel.setIcon(UIUtil.getBalloonErrorIcon());
      myWarningLabel.setHyperlinkTarget(hyperlinkTarget);
    }
    else {
      myWarningLabel.setVisible(false);
    }
  }

  @Override
  @NotNull
  public S getConfiguration() {
    return mySettings;
  }

  /**
   * Uses a single-file chooser that excludes jars. super.onFileChosen fills the text field first,
   * so listeners run with the field already holding the new path. The list is passed by reference,
   * so entries added after this call are still notified.
   */
  protected void addBrowseFolderListener(@NotNull final Project project,
                                         @NotNull TextFieldWithBrowseButton textField,
                                         @NotNull final List<PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener> listeners) {
    final FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    textField.addBrowseFolderListener(new TextBrowseFolderListener(fileChooserDescriptor, project) {
      @Override
      protected void onFileChosen(@NotNull VirtualFile chosenFile) {
        super.onFileChosen(chosenFile);
        for (PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener listener : listeners) {
          listener.onFileChosen(chosenFile.getPath());
        }
      }
    });
  }

  /**
   * Each call adds fresh browse listeners, so calling it twice would open handlers twice per pick.
   * The configuration and bootstrap fields get empty lists, so picking those files never triggers
   * version detection.
   */
  @Override
  @Nullable
  public JComponent createComponent() {
    addBrowseFolderListener(myProject, myCustomLoaderPathTextField, myExecutionPathChangeListeners);
    addBrowseFolderListener(myProject, myPhpUnitPharPathTextField, myExecutionPathChangeListeners);

    addBrowseFolderListener(myProject, myConfigurationFileTextField, Collections.emptyList());
    addBrowseFolderListener(myProject, myBootstrapFileTextField, Collections.emptyList());

    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    return isModified(getConfiguration());
  }

  /**
   * Reports a change as soon as any control differs from the state. The load-method checks only
   * fire for the selected button, so if no radio button is selected the load method never counts
   * as modified. The version part compares the cached version with the one on display.
   */
  protected boolean isModified(@NotNull PhpUnitSettings state) {
    final LoadMethod loadMethod = state.getLoadMethod();

    return myIncludePathRadioButton.isSelected() && loadMethod != LoadMethod.INCLUDE_PATH ||
           myCustomLoaderRadioButton.isSelected() && loadMethod != LoadMethod.CUSTOM_LOADER ||
           myPhpUnitPharRadioButton.isSelected() && loadMethod != LoadMethod.PHPUNIT_PHAR ||
           PhpConfigurationUtil.isModified(myCustomLoaderPathTextField, state.getCustomLoaderPath()) ||
           PhpConfigurationUtil.isModified(myPhpUnitPharPathTextField, state.getPhpUnitPharPath()) ||
           myUseConfigurationFileJBCheckBox.isSelected() != state.isUseConfigurationFile() ||
           PhpConfigurationUtil.isModified(myConfigurationFileTextField, state.getConfigurationFilePath()) ||
           myUseBootstrapFileJBCheckBox.isSelected() != state.isUseBootstrapFile() ||
           PhpConfigurationUtil.isModified(myBootstrapFileTextField, state.getBootstrapFilePath()) ||
           myVersionLabel != null && myVersionLabel.isModified(state);
  }

  /**
   * Both checks run before any value is written, so a rejected apply leaves the settings object
   * untouched. A ticked checkbox with empty path text fails, and the message names the
   * configuration's presentable name.
   */
  @Override
  public void apply() throws ConfigurationException {
    if (myUseConfigurationFileJBCheckBox.isSelected() && StringUtil.isEmpty(myConfigurationFileTextField.getText())) {
      String presentableName = getConfiguration().getPresentableName(myProject);
      throw new ConfigurationException(PhpBundle.message("PhpUnitConfigurableForm.use.configuration.file.validation.warning", presentableName));
    }
    if (myUseBootstrapFileJBCheckBox.isSelected() && StringUtil.isEmpty(myBootstrapFileTextField.getText())) {
      String presentableName = getConfiguration().getPresentableName(myProject);
      throw new ConfigurationException(PhpBundle.message("PhpUnitConfigurableForm.use.bootstrap.file.validation.warning", presentableName));
    }

    apply(getConfiguration());
  }

  /**
   * If no radio button is selected the stored load method is kept. Loader and phar paths are
   * stored exactly as typed, even when empty, whereas empty configuration and bootstrap paths are
   * stored as null through nullize. The version cache is written last.
   */
  protected void apply(@NotNull PhpUnitSettings state) {
    if (myIncludePathRadioButton.isSelected()) {
      state.setLoadMethod(LoadMethod.INCLUDE_PATH);
    }
    else if (myCustomLoaderRadioButton.isSelected()) {
      state.setLoadMethod(LoadMethod.CUSTOM_LOADER);
    }
    else if (myPhpUnitPharRadioButton.isSelected()) {
      state.setLoadMethod(LoadMethod.PHPUNIT_PHAR);
    }
    state.setCustomLoaderPath(myCustomLoaderPathTextField.getText());
    state.setPhpUnitPharPath(myPhpUnitPharPathTextField.getText());
    state.setUseConfigurationFile(myUseConfigurationFileJBCheckBox.isSelected());
    state.setConfigurationFilePath(StringUtil.nullize(myConfigurationFileTextField.getText()));
    state.setUseBootstrapFile(myUseBootstrapFileJBCheckBox.isSelected());
    state.setBootstrapFilePath(StringUtil.nullize(myBootstrapFileTextField.getText()));
    if (myVersionLabel != null) {
      myVersionLabel.apply(state);
    }
  }

  @Override
  public void reset() {
    reset(getConfiguration());
  }

  /**
   * Removes the two document listeners and disposes the version label, which cancels pending
   * detection and empties the shared path-listener list.
   */
  @Override
  public void disposeUIResources() {
    myCustomLoaderPathTextField.getTextField().getDocument().removeDocumentListener(myConfigurationChangeListener);
    myPhpUnitPharPathTextField.getTextField().getDocument().removeDocumentListener(myConfigurationChangeListener);
    if (myVersionLabel != null) {
      Disposer.dispose(myVersionLabel);
    }
  }

  /**
   * A load method without a case here leaves whichever radio button was selected before.
   * setSelected on a radio button fires no ActionEvent, so the shared listener does not run;
   * updateState and validateConfiguration are therefore called explicitly at the end. The setText
   * calls do fire the document listener, but the final validateConfiguration makes the warning
   * match the finished state.
   */
  protected void reset(@NotNull PhpUnitSettings state) {
    LoadMethod loadMethod = state.getLoadMethod();
    switch (loadMethod) {
      case CUSTOM_LOADER:
        myCustomLoaderRadioButton.setSelected(true);
        break;
      case INCLUDE_PATH:
        myIncludePathRadioButton.setSelected(true);
        break;
      case PHPUNIT_PHAR:
        myPhpUnitPharRadioButton.setSelected(true);
        break;
      default:
        break;
    }
    myCustomLoaderPathTextField.setText(state.getCustomLoaderPath());
    myPhpUnitPharPathTextField.setText(state.getPhpUnitPharPath());

    myUseConfigurationFileJBCheckBox.setSelected(state.isUseConfigurationFile());
    myConfigurationFileTextField.setText(state.getConfigurationFilePath());

    myUseBootstrapFileJBCheckBox.setSelected(state.isUseBootstrapFile());
    myBootstrapFileTextField.setText(state.getBootstrapFilePath());

    if (myVersionLabel != null) {
      // Passing true means that when the cache holds no version, detection is scheduled instead of
      // showing null.
      myVersionLabel.reset(state, true);
    }

    updateState();
    validateConfiguration();
  }


  /**
   * The custom loader panel shows only with the custom loader button, and the phar panel,
   * including its download link, only with the phar button. The version label is hidden for
   * include path, where getExecutable refuses to detect. Each path field is enabled only while its
   * checkbox is ticked.
   */
  final void updateState() {
    myCustomLoaderPanel.setVisible(myCustomLoaderRadioButton.isSelected());
    myPhpUnitPharPanel.setVisible(myPhpUnitPharRadioButton.isSelected());

    myConfigurationFileTextField.setEnabled(myUseConfigurationFileJBCheckBox.isSelected());
    myBootstrapFileTextField.setEnabled(myUseBootstrapFileJBCheckBox.isSelected());

    if (myVersionLabel != null) {
      myVersionLabel.setVisible(!myIncludePathRadioButton.isSelected());
    }
  }

  /**
   * The icon comes from the framework type of the current settings and ignores the flags.
   */
  @Override
  public Icon getIcon(int flags) {
    return getConfiguration().getFrameworkType().getIcon();
  }

  /**
   * Non-static inner class that shares this form's project, radio buttons, path fields and
   * listener list. Its constructor adds toolbars into myCustomLoaderPanel and
   * myPhpUnitPharPathPanel, so it can only be built after setupUI. Detection runs on a pooled
   * thread, and the display is updated on the UI thread through resetVersion.
   */
  public class PhpUnitVersionLabel extends JPanel implements Disposable {
    /**
     * Shadows the outer field of the same name; inside this class it is the framework label that
     * holds the version text.
     */
    private final PhpTestFrameworkVersionLabel myVersionLabel;
    /**
     * Its active request count also decides whether the reload button is enabled.
     */
    @NotNull private final Alarm myReloadAlarm;
    /**
     * Set by dispose so that scheduleInfoComputation ignores requests that arrive after disposal.
     */
    private boolean myDisposed = false;

    public PhpUnitVersionLabel() {
      super(new BorderLayout());
      myVersionLabel = new PhpTestFrameworkVersionLabel("PHPUnit");
      add(myVersionLabel);
      myReloadAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD);
      // The reload action calls reloadVersion directly rather than through the alarm, and it is
      // enabled only while no alarm request is pending.
      AnActionButton reloadVersionButton = PhpUiUtil.createReloadAction(() -> {
        reloadVersion();
      }, () -> {
        return myReloadAlarm.getActiveRequestCount() == 0;
      });

      // The same button appears in two toolbars, one beside the loader path and one beside the
      // phar path; since each parent panel shows only for its own radio button, the user sees one
      // at a time.
      JComponent contentPanelToolbar = PhpUiUtil.createHorizontalActionsToolbar(reloadVersionButton);
      myCustomLoaderPanel.add(contentPanelToolbar, BorderLayout.EAST);
      contentPanelToolbar = PhpUiUtil.createHorizontalActionsToolbar(reloadVersionButton);
      myPhpUnitPharPathPanel.add(contentPanelToolbar, BorderLayout.EAST);

      // Only browse-dialog picks re-run detection; onFileUpdated does nothing, so typed path edits
      // do not.
      myExecutionPathChangeListeners.add(new PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener() {
        @Override
        public void onFileChosen(@NotNull String newPath) {
          scheduleInfoComputation();
        }

        @Override
        public void onFileUpdated(@NotNull String newPath) {
        }
      });
    }

    @Nullable
    public String getVersion() {
      return myVersionLabel.getVersion();
    }

    public void setVersion(@Nullable String version) {
      myVersionLabel.setVersion(version);
    }


    /**
     * Debounces detection: every call cancels the pending request and queues a new one 200 ms
     * later. Three picks within 200 ms lead to a single detection run.
     */
    public void scheduleInfoComputation() {
      if (myDisposed) return;
      myReloadAlarm.cancelAllRequests();
      myReloadAlarm.addRequest(() -> {
        reloadVersion();
      }, 200);
    }

    /**
     * Uses the interpreter named by the configuration when it is SDK-dependent; otherwise it uses
     * the project default, which must then be local. An interpreter error returns at once and
     * leaves the shown version as it was. Otherwise the detector runs on the executable path;
     * success returns an info message, while a detector or configuration failure, including
     * include-path mode, returns the exception text or a fallback, logs a warning and clears the
     * version. Callers on the alarm path discard the returned message.
     */
    @NotNull
    private ResultMessage reloadVersion() {
      final S config = getConfiguration();
      final PhpInterpreter interpreter;
      if (config instanceof PhpSdkDependentConfiguration) {
        String interpreterId = ((PhpSdkDependentConfiguration)config).getInterpreterId();
        interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterById(interpreterId);
      }
      else {
        interpreter = PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
      }
      String interpreterError = validateInterpreter(interpreter, !(config instanceof PhpSdkDependentConfiguration));
      if (StringUtil.isNotEmpty(interpreterError)) {
        return new ResultMessage(interpreterError, MessageType.ERROR);
      }

      String newVersion = null;
      String currentName = PhpUnitFrameworkType.getInstance().getDisplayName();
      ResultMessage resultLabel;

      try {
        String executable = getExecutable();
        // Holds because validateInterpreter returns an error for null and that case has already
        // returned above.
        assert interpreter != null;
        PhpUnitVersionDetector detector = PhpUnitVersionDetector.getInstance();
        newVersion = detector.getVersion(myProject, interpreter, executable).getVersion();
        String message = PhpBundle.message("php.test.framework.configuration.updated.version", currentName);
        resultLabel = new ResultMessage(message, MessageType.INFO);
      }
      catch (ExecutionException | PhpUnitConfigurationException e) {
        String message = StringUtil.notNullize(e.getMessage(),
                                               PhpBundle.message("php.test.framework.configuration.can.not.update", currentName));
        resultLabel = new ResultMessage(message, MessageType.ERROR);
        LOG.warn(e);
      }
      // Runs after both success and failure, so a failed detection replaces the shown version with
      // null.
      resetVersion(newVersion);
      return resultLabel;
    }


    /**
     * Called from the pooled thread, it blocks until the UI thread has updated the label; called
     * on the UI thread, it runs directly.
     */
    private void resetVersion(@Nullable String version) {
      UIUtil.invokeAndWaitIfNeeded((Runnable)() -> myVersionLabel.setVersion(version));
    }

    /**
     * Include path always throws. The phar path is returned exactly as typed, even when empty, and
     * an empty loader path is returned unchanged. Otherwise the script path is built next to the
     * loader, for example "/proj/vendor/autoload.php" gives
     * "/proj/vendor/phpunit/phpunit/phpunit". A backslash is used as the separator when the parent
     * is a Windows absolute path.
     */
    @NotNull
    private String getExecutable() throws PhpUnitConfigurationException {
      if (myIncludePathRadioButton.isSelected()) {
        throw new PhpUnitConfigurationException(PhpBundle.message("PhpUnitConfigurableForm.detect.version.include.path.fail"));
      }
      if (myPhpUnitPharRadioButton.isSelected()) {
        return myPhpUnitPharPathTextField.getText();
      }

      final String autoloader = myCustomLoaderPathTextField.getText();
      if (StringUtil.isEmpty(autoloader)) {
        return autoloader;
      }
      // the phpunit script lies under phpunit/phpunit in the autoloader's directory
      String vendor = PathUtil.getParentPath(autoloader);
      String separator = FileUtil.isWindowsAbsolutePath(vendor) ? "\\" : "/";
      return StringUtil.join(new String[]{vendor, "phpunit", "phpunit", "phpunit"}, separator);
    }


    /**
     * isLocalInterpreterRequired is true only for the project default interpreter, so a remote
     * interpreter is rejected only in that case; an SDK-dependent configuration may use a remote
     * one.
     */
    @Nullable
    private String validateInterpreter(@Nullable PhpInterpreter interpreter, boolean isLocalInterpreterRequired) {
      if (interpreter == null) {
        return PhpBundle.message("php.test.framework.configuration.ui.select.interpreter", "PHPUnit");
      }
      boolean local = !interpreter.isRemote();
      if (isLocalInterpreterRequired && !local) {
        return PhpBundle.message("php.test.framework.configuration.ui.select.local.interpreter", "PHPUnit");
      }
      return null;
    }

    /**
     * StringUtil.equals treats two nulls as equal, so with no cached version and nothing shown the
     * label counts as unmodified.
     */
    protected boolean isModified(@NotNull PhpUnitSettings state) {
      String cache = PhpTestFrameworkVersionCache.getCache(myProject, state);
      return !StringUtil.equals(cache, myVersionLabel.getVersion());
    }

    /**
     * Caches the displayed version only while the inner framework label is visible; otherwise the
     * cache entry is set to null.
     */
    protected void apply(@NotNull PhpUnitSettings state) {
      String version = myVersionLabel.isVisible() ? myVersionLabel.getVersion() : null;
      PhpTestFrameworkVersionCache.setCache(myProject, state, version);
    }

    /**
     * A cached version is shown directly. With no cache, detection is scheduled on the UI thread
     * only when scheduleUpdate is true and not in unit-test mode; in the other cases null is
     * shown. The constructor passes false and the form's reset passes true.
     */
    protected void reset(@NotNull PhpUnitSettings state, boolean scheduleUpdate) {
      String version = PhpTestFrameworkVersionCache.getCache(myProject, state);
      if (version != null || !scheduleUpdate || ApplicationManager.getApplication().isUnitTestMode()) {
        resetVersion(version);
      }
      else {
        UIUtil.invokeLaterIfNeeded(() -> {
          scheduleInfoComputation();
        });
      }
    }

    /**
     * Disposing the alarm drops pending detection. Clearing the shared list removes every path
     * listener, so later browse picks notify no one.
     */
    @Override
    public void dispose() {
      myDisposed = true;
      Disposer.dispose(myReloadAlarm);
      myExecutionPathChangeListeners.clear();
    }
  }

  /**
   * Main panel rows are: 0 the library panel (load-method buttons, custom loader panel, phar
   * panel, version panel), 1 the test-runner panel (configuration and bootstrap rows), 2 a growing
   * spacer, 3 the warning row. Texts come from the PhpBundle resource bundle and pass through the
   * mnemonic parsers below.
   */
  private void setupUI() {
    final JPanel mainPanel;
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 5, 5, 5), -1, -1, false, false));
    myMainPanel = mainPanel;
    final JPanel testRunnerPanel;
    testRunnerPanel = new JPanel();
    testRunnerPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    testRunnerPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(testRunnerPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    testRunnerPanel.setBorder(
      IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.test.runner"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel configurationFilePanel;
    configurationFilePanel = new JPanel();
    configurationFilePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    testRunnerPanel.add(configurationFilePanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, true));
    myConfigurationFileTextField = new TextFieldWithBrowseButton();
    configurationFilePanel.add(myConfigurationFileTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUseConfigurationFileJBCheckBox = new JBCheckBox();
    loadButtonText(myUseConfigurationFileJBCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.use.configuration.file"));
    configurationFilePanel.add(myUseConfigurationFileJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel bootstrapFilePanel;
    bootstrapFilePanel = new JPanel();
    bootstrapFilePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    testRunnerPanel.add(bootstrapFilePanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null, 0, true));
    myBootstrapFileTextField = new TextFieldWithBrowseButton();
    bootstrapFilePanel.add(myBootstrapFileTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myUseBootstrapFileJBCheckBox = new JBCheckBox();
    loadButtonText(myUseBootstrapFileJBCheckBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.use.bootstrap.file"));
    bootstrapFilePanel.add(myUseBootstrapFileJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer bottomSpacer;
    bottomSpacer = new Spacer();
    mainPanel.add(bottomSpacer, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel libraryPanel;
    libraryPanel = new JPanel();
    libraryPanel.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    libraryPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(libraryPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    libraryPanel.setBorder(
      IdeBorderFactory.PlainSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.phpunit.library"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JPanel loadMethodPanel;
    loadMethodPanel = new JPanel();
    loadMethodPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    libraryPanel.add(loadMethodPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    myIncludePathRadioButton = new JBRadioButton();
    loadButtonText(myIncludePathRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.load.from.include.path"));
    loadMethodPanel.add(myIncludePathRadioButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer loadMethodSpacer;
    loadMethodSpacer = new Spacer();
    loadMethodPanel.add(loadMethodSpacer, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    myCustomLoaderRadioButton = new JBRadioButton();
    loadButtonText(myCustomLoaderRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.use.custom.loader"));
    loadMethodPanel.add(myCustomLoaderRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPhpUnitPharRadioButton = new JBRadioButton();
    loadButtonText(myPhpUnitPharRadioButton, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.path.to.phpunit.phar"));
    loadMethodPanel.add(myPhpUnitPharRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCustomLoaderPanel = new JPanel();
    myCustomLoaderPanel.setLayout(new BorderLayout(0, 0));
    libraryPanel.add(myCustomLoaderPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    final JPanel customLoaderPathPanel;
    customLoaderPathPanel = new JPanel();
    customLoaderPathPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myCustomLoaderPanel.add(customLoaderPathPanel, BorderLayout.CENTER);
    final JBLabel customLoaderLabel;
    customLoaderLabel = new JBLabel();
    loadLabelText(
      customLoaderLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.path.to.script"));
    customLoaderPathPanel.add(customLoaderLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myCustomLoaderPathTextField = new TextFieldWithBrowseButton();
    customLoaderPathPanel.add(myCustomLoaderPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPhpUnitPharPanel = new JPanel();
    myPhpUnitPharPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    libraryPanel.add(myPhpUnitPharPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    myPhpUnitPharPathPanel = new JPanel();
    myPhpUnitPharPathPanel.setLayout(new BorderLayout(0, 0));
    myPhpUnitPharPanel.add(myPhpUnitPharPathPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    final JPanel pharPathRow;
    pharPathRow = new JPanel();
    pharPathRow.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPhpUnitPharPathPanel.add(pharPathRow, BorderLayout.CENTER);
    final JBLabel pharPathLabel;
    pharPathLabel = new JBLabel();
    loadLabelText(
      pharPathLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpUnitConfigurableForm.path.to.phpunit.phar"));
    pharPathRow.add(pharPathLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myPhpUnitPharPathTextField = new TextFieldWithBrowseButton();
    pharPathRow.add(myPhpUnitPharPathTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel downloadLinkPanel;
    downloadLinkPanel = new JPanel();
    downloadLinkPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myPhpUnitPharPanel.add(downloadLinkPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    myDownloadPharHyperlinkLabel = new HyperlinkLabel();
    downloadLinkPanel.add(myDownloadPharHyperlinkLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 3, null, null, null));
    // Holds a centre spacer; the constructor later adds the version label with no constraint,
    // which BorderLayout also places in the centre.
    myVersionPanel = new JPanel();
    myVersionPanel.setLayout(new BorderLayout(0, 0));
    libraryPanel.add(myVersionPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    final Spacer versionSpacer;
    versionSpacer = new Spacer();
    myVersionPanel.add(versionSpacer, BorderLayout.CENTER);
    final JPanel warningPanel;
    warningPanel = new JPanel();
    warningPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(warningPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    myWarningLabel = new HyperlinkLabel();
    warningPanel.add(myWarningLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer warningSpacer;
    warningSpacer = new Spacer();
    warningPanel.add(warningSpacer, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    // The group keeps at most one load-method button selected, which the if-else chains in apply
    // and getExecutable rely on.
    final ButtonGroup loadMethodGroup;
    loadMethodGroup = new ButtonGroup();
    loadMethodGroup.add(myIncludePathRadioButton);
    loadMethodGroup.add(myCustomLoaderRadioButton);
    loadMethodGroup.add(myPhpUnitPharRadioButton);
  }

  /**
   * Returns the same panel as createComponent but adds no browse listeners.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // '&' marks the mnemonic character, "&&" stands for a literal ampersand
  private void loadLabelText(final JLabel result, final String text) {
    StringBuffer _buffer = new StringBuffer();
    boolean _mnemonicAssigned = false;
    char _mnemonic = '\0';
    int _mnemonicIndex = -1;
    // For example, "Use &custom loader" becomes "Use custom loader" with mnemonic 'c' at index 4;
    // "A&&B" becomes "A&B" with no mnemonic; a trailing single '&' is dropped. Only the first
    // marker counts, and later single markers are simply removed.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!_mnemonicAssigned && text.charAt(i) != '&') {
          _mnemonicAssigned = true;
          _mnemonic = text.charAt(i);
          _mnemonicIndex = _buffer.length();
        }
      }
      _buffer.append(text.charAt(i));
    }
    result.setText(_buffer.toString());
    // Without a marker, no mnemonic is set and the label keeps its defaults.
    if (_mnemonicAssigned) {
      result.setDisplayedMnemonic(_mnemonic);
      result.setDisplayedMnemonicIndex(_mnemonicIndex);
    }
  }

  /**
   * Parses the same way as loadLabelText but calls setMnemonic, which binds the key to the button,
   * instead of setDisplayedMnemonic.
   */
  private void loadButtonText(final AbstractButton result, final String text) {
    StringBuffer _buffer = new StringBuffer();
    boolean _mnemonicAssigned = false;
    char _mnemonic = '\0';
    int _mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!_mnemonicAssigned && text.charAt(i) != '&') {
          _mnemonicAssigned = true;
          _mnemonic = text.charAt(i);
          _mnemonicIndex = _buffer.length();
        }
      }
      _buffer.append(text.charAt(i));
    }
    result.setText(_buffer.toString());
    // Index and character come from the same position, so the underline falls on the key that
    // activates the button.
    if (_mnemonicAssigned) {
      result.setMnemonic(_mnemonic);
      result.setDisplayedMnemonicIndex(_mnemonicIndex);
    }
  }

}
