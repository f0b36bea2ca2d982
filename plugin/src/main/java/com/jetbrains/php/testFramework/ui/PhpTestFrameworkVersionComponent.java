/*
 * Detects the version of a test framework by running a detector with the chosen interpreter and
 * executable path, shows it in a label, and stores it through PhpTestFrameworkVersionCache for the
 * project and configuration. Choosing a new executable path, or a reset that finds no cached
 * version, schedules detection on an Alarm with a 200 ms delay. The toolbar reload action calls
 * reloadVersion directly. reloadVersion resolves and validates the interpreter, runs the detector,
 * then hands the derived path and the version to resetVersion. myLastLoadedVersion is what apply
 * writes to the cache and what isModified compares against.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Alarm;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.testFramework.PhpTestFrameworkBySdkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.ui.ResultMessage;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Allows to run version-detector script from config UI and reload UI label that displays
 * detected version.
 */
public class PhpTestFrameworkVersionComponent implements PhpTestAdditionalInfoComponent {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkVersionComponent.class);

  private final Project myProject;
  private final JPanel myMainPanel;
  private final PhpTestFrameworkBaseConfigurableForm myForm;
  private final PhpTestFrameworkVersionLabel myVersionLabel;
  private final PhpTestFrameworkType myFrameworkType;
  private final PhpTestFrameworkVersionDetector myDetector;
  /**
   * Null means no version is known or the last detection failed; apply stores it as it is.
   */
  private @Nullable String myLastLoadedVersion = null;
  /**
   * Holds pending detection requests; its pending count also decides whether the reload action is
   * enabled.
   */
  private final @NotNull Alarm myReloadAlarm;
  private boolean myDisposed = false;

  public PhpTestFrameworkVersionComponent(@NotNull Project project,
                                          @NotNull PhpTestFrameworkType frameworkType,
                                          @NotNull PhpTestFrameworkVersionDetector detector,
                                          @NotNull PhpTestFrameworkBaseConfigurableForm form) {
    myProject = project;
    myForm = form;
    myFrameworkType = frameworkType;
    myDetector = detector;
    myMainPanel = new JPanel(new BorderLayout());
    myVersionLabel = new PhpTestFrameworkVersionLabel(frameworkType.getDisplayName());
    myMainPanel.add(myVersionLabel, BorderLayout.WEST);
    myReloadAlarm = new Alarm();
    // The reload action returns reloadVersion's ResultMessage and is enabled only while the alarm
    // has no pending request.
    form.setActionsToolbar(PhpUiUtil.createReloadAction(() -> reloadVersion(),
                                                        () -> myReloadAlarm.getActiveRequestCount() == 0));
    // Only a chosen file triggers detection; onFileUpdated does nothing.
    form.addExecutionPathListener(new PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener() {
      @Override
      public void onFileChosen(@NotNull String path) {
        scheduleInfoComputation();
      }

      @Override
      public void onFileUpdated(@NotNull String path) {

      }
    });
    // Seeded from the cache so that getVersion and isModified have a value before reset is first
    // called.
    myLastLoadedVersion = PhpTestFrameworkVersionCache.getCache(myProject, myForm.getConfiguration());
  }

  public @Nullable String getVersion() {
    return myLastLoadedVersion;
  }

  public void scheduleInfoComputation() {
    if (myDisposed) return;
    // Cancelling first means quick successive path choices yield one run, 200 ms after the last;
    // choosing two paths 100 ms apart runs detection once.
    myReloadAlarm.cancelAllRequests();
    myReloadAlarm.addRequest(() -> reloadVersion(), 200);
  }

  private @NotNull ResultMessage reloadVersion() {
    final PhpTestFrameworkConfiguration configuration = myForm.getConfiguration();
    final PhpInterpreter interpreter;
    // A configuration bound to an SDK uses its own interpreter; any other uses the project's
    // interpreter, which validateInterpreter then requires to be local.
    if (configuration instanceof PhpTestFrameworkBySdkConfiguration) {
      final String id =
        ((PhpTestFrameworkBySdkConfiguration)configuration).getInterpreterId();
      interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterById(id);
    }
    else {
      interpreter = PhpProjectConfigurationFacade.getInstance(myProject).getInterpreter();
    }
    // On a validation error only the message is returned; neither the label nor
    // myLastLoadedVersion changes.
    String error = validateInterpreter(interpreter, !(configuration instanceof PhpTestFrameworkBySdkConfiguration));
    if (StringUtil.isNotEmpty(error)) {
      return new ResultMessage(error, MessageType.ERROR);
    }
    final String path = myForm.getPathToExecutable();
    final String toolName = myFrameworkType.getDisplayName();
    // This derived path is what the detector runs and what resetVersion may write back into the
    // form.
    String newPath = PhpTestFrameworkVersionDetector.getPathToExecutable(toolName,
                                                                         path,
                                                                         configuration.isLocal());
    ResultMessage result;
    try {
      // validateInterpreter returned no error, which is only possible when the interpreter is
      // non-null.
      assert interpreter != null;
      // nullize turns an empty version string into null, so empty output is treated as no version.
      myLastLoadedVersion = StringUtil.nullize(myDetector.getVersion(myProject, interpreter, newPath).toString());
      result = new ResultMessage(PhpBundle.message("php.test.framework.configuration.updated.version", toolName),
                                 MessageType.INFO);
    }
    catch (ExecutionException e) {
      // A failed run clears the version, so the label is reset with null and a later apply stores
      // null.
      myLastLoadedVersion = null;
      result = new ResultMessage(
        StringUtil.notNullize(e.getMessage(),
                              PhpBundle.message("php.test.framework.configuration.can.not.update", toolName)),
        MessageType.ERROR);
      LOG.warn(e);
    }
    // Runs after both success and failure, so the label always matches myLastLoadedVersion.
    resetVersion(newPath, myLastLoadedVersion);
    return result;
  }

  private void resetVersion(@Nullable String path, @Nullable String version) {
    // The form and label are touched on the UI thread, and the calling thread waits until they are
    // updated.
    UIUtil.invokeAndWaitIfNeeded((Runnable)() -> {
      final String oldPath = myForm.getPathToExecutable();
      // An empty derived path leaves the form's path alone, and a path equal under
      // FileUtil.pathsEqual is not rewritten.
      if (StringUtil.isNotEmpty(path) && !FileUtil.pathsEqual(oldPath, path)) {
        myForm.setPathToExecutable(path);
      }
      myVersionLabel.setVersion(version);
    });
  }

  /**
   * Returns null when the interpreter is usable; localExpected rejects remote interpreters for
   * configurations not bound to an SDK.
   */
  private @Nullable String validateInterpreter(@Nullable PhpInterpreter interpreter, boolean localExpected) {
    if (interpreter == null) {
      return PhpBundle.message("php.test.framework.configuration.ui.select.interpreter", myFrameworkType.getDisplayName());
    }
    if (localExpected && interpreter.isRemote()) {
      return PhpBundle.message("php.test.framework.configuration.ui.select.local.interpreter", myFrameworkType.getDisplayName());
    }
    return null;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified(@NotNull PhpTestFrameworkConfiguration state) {
    // Both null counts as unchanged, so a page where nothing was ever detected is not marked
    // modified.
    return !StringUtil.equals(PhpTestFrameworkVersionCache.getCache(myProject, state), myLastLoadedVersion);
  }

  @Override
  public void apply(@NotNull PhpTestFrameworkConfiguration state) {
    PhpTestFrameworkVersionCache.setCache(myProject, state, myLastLoadedVersion);
  }

  @Override
  public void reset(@NotNull PhpTestFrameworkConfiguration state) {
    myLastLoadedVersion = PhpTestFrameworkVersionCache.getCache(myProject, state);
    // A cache miss schedules detection, except in unit test mode, where the label is set to null
    // straight away instead.
    if (myLastLoadedVersion == null && !ApplicationManager.getApplication().isUnitTestMode()) {
      UIUtil.invokeLaterIfNeeded(() -> scheduleInfoComputation());
    }
    else {
      resetVersion(state.getExecutablePath(), myLastLoadedVersion);
    }
  }

  @Override
  public void disposeUIResources() {
    // The flag is set before the alarm is disposed so later path events return early in
    // scheduleInfoComputation instead of adding requests.
    myDisposed = true;
    Disposer.dispose(myReloadAlarm);
  }
}
