/*
 * Runs an external PHP quality tool on a file and turns its output into editor annotations, as a
 * base that subclasses complete with a tool type, command options and a message processor.
 * collectInformation and collectAnnotatorInfo first decide whether the tool may run, using the
 * inspection profile, the file's suitability, suppression and the tool configuration. Their result
 * is a QualityToolAnnotatorInfo. doAnnotate then applies runtime gates and optional rate limiting,
 * copies the file text to a temporary file through a PhpSdkFileTransfer, calls runTool to feed
 * tool output into a QualityToolMessageProcessor, and removes the temporary file. apply hands that
 * processor to an appender that writes annotations into the holder. Failures are reported through
 * the showProcessErrorMessage overloads, which share a per-tool counter or a global mute, and
 * static helpers translate paths between local and remote interpreters.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.GlobalInspectionTool;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.InspectionProfileWrapper;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T ties the annotator to its own inspection class. DumbAware lets the annotator run while indexes
 * are being built.
 */
public abstract class QualityToolAnnotator<T extends QualityToolValidationInspection<T>>
    extends ExternalAnnotator<QualityToolAnnotatorInfo<T>, QualityToolMessageProcessor> implements DumbAware {
  private static final Logger LOG = Logger.getInstance(QualityToolAnnotator.class);
  /**
   * Notification group used by every notification this class posts.
   */
  public static final String GROUP_ID = "PHP External Quality Tools";

  /**
   * Counts error notifications per tool name for the overload that takes timeout actions; once a
   * name's count passes 2, further notifications are dropped. It is static, so the count is shared
   * across all annotators and projects, and nothing here decrements it.
   */
  public static final Map<String, Integer> ERROR_NOTIFICATIONS_COUNT = new ConcurrentHashMap<>();

  /**
   * Returns null whenever the tool must not run: no such inspection in the profile, disabled on
   * the fly, no local inspection, an unsuitable or suppressed file, or no configured tool path.
   * The file may be null, in which case the file checks are skipped.
   */
  public final QualityToolAnnotatorInfo<T> collectAnnotatorInfo(@Nullable PsiFile file,
                                                                @Nullable Editor editor,
                                                                @NotNull Project project,
                                                                @Nullable String profileName,
                                                                boolean onTheFly) {
    InspectionProjectProfileManager projectInspectionProfileManager = InspectionProjectProfileManager.getInstance(project);
    // A null profile name means the project's current profile; otherwise the named profile is
    // looked up.
    InspectionProfile profile =
        profileName == null ? projectInspectionProfileManager.getCurrentProfile() : projectInspectionProfileManager.getProfile(profileName);
    if (file != null) {
      // Another component may attach a custom profile wrapper to the file; when present, the
      // profile it yields replaces the one chosen above.
      final Function<? super InspectionProfile, ? extends InspectionProfileWrapper> customFileProfile =
          InspectionProfileWrapper.getCustomInspectionProfileWrapper(file);
      if (customFileProfile != null) {
        profile = customFileProfile.apply(profile).getInspectionProfile();
      }
    }

    String shortName = getQualityToolType().getInspectionId();
    @SuppressWarnings("rawtypes") InspectionToolWrapper inspectionToolWrapper = profile.getInspectionTool(shortName, file);
    // Because && binds tighter than ||, the enabled state is checked only for on-the-fly runs;
    // batch runs go ahead even if the tool is switched off in the profile.
    if (inspectionToolWrapper == null || onTheFly && !profile.isToolEnabled(HighlightDisplayKey.find(shortName), file)) {
      return null;
    }
    //noinspection unchecked
    T inspection =
        (T)(inspectionToolWrapper instanceof LocalInspectionToolWrapper ?
            (LocalInspectionTool)inspectionToolWrapper.getTool() :
            ((GlobalInspectionTool)inspectionToolWrapper.getTool()).getSharedLocalInspectionTool());
    if (inspection == null) {
      return null;
    }
    // Checked only after the inspection is known, because suppression is tested against that
    // inspection.
    if (file != null && !isFileSuitable(file, project)) return null;
    if (file != null && SuppressionUtil.inspectionResultSuppressed(file, inspection)) return null;
    final QualityToolConfiguration qualityToolConfiguration = getConfiguration(project, inspection);
    // A configuration without a tool path leaves nothing to execute, so it counts the same as
    // having no configuration.
    if (qualityToolConfiguration == null || StringUtil.isEmpty(qualityToolConfiguration.getToolPath())) {
      return null;
    }

    QualityToolAnnotatorInfo<T> info = createAnnotatorInfo(file, inspection, profile, project, qualityToolConfiguration, onTheFly);
    // The context element is recorded only for on-the-fly runs in an editor, because it depends on
    // the caret.
    if (onTheFly && editor != null && file != null) {
      final int caretPos = editor.getCaretModel().getOffset();
      // Takes the element to the left of the caret, so a caret placed just after a token still
      // finds that token.
      final PsiElement currElement = file.findElementAt(caretPos - 1);
      if (currElement != null) {
        // nearest enclosing group statement (or the file) around the caret
        PsiElement psiElement = currElement;
        // Walks up the parents until a group statement or the file is reached, so the context is
        // the smallest enclosing block around the caret.
        while (psiElement != null) {
          if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(psiElement.getNode().getElementType()) || psiElement instanceof PsiFile) {
            break;
          }
          psiElement = psiElement.getParent();
        }
        // The loop ends with null only if the parent chain never reached a PsiFile; the file
        // itself is then used.
        if (psiElement == null) psiElement = file;
        info.setContextElement(psiElement);
      }
    }
    return info;
  }

  /**
   * Hook for subclasses that need a richer info object; the default passes every argument straight
   * through.
   */
  @NotNull
  protected QualityToolAnnotatorInfo<T> createAnnotatorInfo(@Nullable PsiFile file,
                                                            T inspection,
                                                            InspectionProfile profile, Project project,
                                                            QualityToolConfiguration qualityToolConfiguration,
                                                            boolean onTheFly) {
    return new QualityToolAnnotatorInfo<>(file, inspection, profile, project, qualityToolConfiguration, onTheFly);
  }

  /**
   * Accepts only top-level PHP files whose base language is PHP and that have no context, which
   * excludes injected fragments. It also rejects the file whose original virtual path is "/PHP
   * Console".
   */
  protected boolean isFileSuitable(@NotNull PsiFile file, @NotNull Project project) {
    return file instanceof PhpFile && file.getViewProvider().getBaseLanguage() == PhpLanguage.INSTANCE &&
           file.getContext() == null && !"/PHP Console".equals(file.getOriginalFile().getVirtualFile().getPath());
  }

  /**
   * Returns the short name of the batch inspection, which differs from the inspection id that
   * collectAnnotatorInfo uses for the on-the-fly lookup.
   */
  public String getPairedBatchInspectionShortName() {
    return getQualityToolType().getInspection().getShortName();
  }

  /**
   * Files that already have errors are never sent to the tool. The project comes from the file,
   * and the null profile name selects the current profile.
   */
  private QualityToolAnnotatorInfo<T> collectInformation(@NotNull PsiFile file, @Nullable Editor editor, boolean hasErrors, boolean onTheFly) {
    return hasErrors ? null : collectAnnotatorInfo(file, editor, file.getProject(), null, onTheFly);
  }

  @Override
  @Nullable
  public QualityToolAnnotatorInfo<T> collectInformation(@NotNull PsiFile psiFile,
                                                        @NotNull Editor editor,
                                                        boolean hasErrors) {
    // The editor variant is always treated as an on-the-fly run.
    return collectInformation(psiFile, editor, hasErrors, true);
  }

  @Override
  @Nullable
  public QualityToolAnnotatorInfo<T> collectInformation(@NotNull PsiFile psiFile) {
    // The editorless variant counts as on the fly only when the file has a custom profile wrapper.
    // Otherwise it is a batch run: the enabled check is skipped, no temporary file is made, and
    // the tool reads the original path.
    return collectInformation(psiFile, null, false, InspectionProfileWrapper.getCustomInspectionProfileWrapper(psiFile) != null);
  }

  @Nullable
  protected QualityToolConfiguration getConfiguration(@NotNull Project project, @NotNull LocalInspectionTool inspection) {
    try {
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return getQualityToolType().getConfigurationManager(project).getOrCreateLocalSettings();
      }
      return getQualityToolType().getProjectConfiguration(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException ignored) {
    }
    return null;
  }

  @NotNull
  protected abstract QualityToolType<?> getQualityToolType();

  /**
   * Rate limiting settings for on-the-fly runs; disabled by default.
   */
  @NotNull
  protected QualityToolRateLimitSettings getRateLimitSettings(@NotNull Project project) {
    //noinspection ConstantConditions
    return RateLimitedQualityToolDefaults.disabledSettings();
  }

  /**
   * Matches in-memory LightVirtualFiles whose names start with either of the two prefixes;
   * doAnnotate returns no result for them.
   */
  public boolean isAIAssistantFile(VirtualFile file) {
    String aiAssistantSnippet = "AIAssistantSnippet";
    String aiAssistantInput = "AIAssistantInput";

    return file instanceof LightVirtualFile &&
           (file.getName().startsWith(aiAssistantSnippet) || file.getName().startsWith(aiAssistantInput));
  }

  /**
   * Matches in-memory LightVirtualFiles with an empty name; doAnnotate returns no result for them.
   */
  public boolean isCopilotFile(VirtualFile file) {
    return file instanceof LightVirtualFile &&
           file.getName().isEmpty();
  }

  @Override
  @Nullable
  public final QualityToolMessageProcessor doAnnotate(final QualityToolAnnotatorInfo<T> collectedInfo) {
    VirtualFile file = collectedInfo.getOriginalFile();
    if (file != null &&
        (isCopilotFile(file) || isAIAssistantFile(file))) {
      return null;
    }

    // In unit tests, every later gate and the real process are bypassed in favour of testTool.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return testTool(collectedInfo);
    }

    // Skips the run entirely while the application window is not active.
    if (!ApplicationManager.getApplication().isActive()) {
      LOG.info("Don't run quality tools for background project");
      return null;
    }
    final Project activeProject = ProjectUtil.getActiveProject();
    // Only the currently active project runs tools; another open project gets no result.
    if (activeProject != null && !activeProject.equals(collectedInfo.getProject())) {
      LOG.info("Don't run quality tools for second project");
      return null;
    }
    if (collectedInfo.getPsiFile() != null && InjectedLanguageManager.getInstance(collectedInfo.getProject())
      .isInjectedFragment(collectedInfo.getPsiFile())) {
      return null;
    }

    // These locals keep the exact mode, delay and interval given to the limiter, so the finally
    // block can pass the same values to finish.
    boolean rateLimitedRunStarted = false;
    RateLimitedQualityToolRunMode runMode = RateLimitedQualityToolRunMode.ON_THE_FLY;
    int delayMs = 0;
    int minIntervalMs = 0;
    QualityToolInvocationRateLimiter rateLimiter = null;
    // Rate limiting applies only to on-the-fly runs that have a virtual file, and only when the
    // settings enable it and the project service exists.
    if (collectedInfo.isOnTheFly() && file != null) {
      QualityToolRateLimitSettings settings = getRateLimitSettings(collectedInfo.getProject());
      if (isRateLimitingEnabled(settings)) {
        rateLimiter = collectedInfo.getProject().getService(QualityToolInvocationRateLimiter.class);
        if (rateLimiter != null) {
          runMode = settings.getRunMode();
          // ON_SAVE mode uses no idle delay, and negative settings are clamped to zero; for
          // example, an idle delay of -200 becomes 0.
          delayMs = settings.getRunMode() == RateLimitedQualityToolRunMode.ON_SAVE ? 0 : Math.max(0, settings.getIdleDelayMs());
          minIntervalMs = Math.max(0, settings.getMinIntervalMs());
          long now = System.currentTimeMillis();
          // Long.MIN_VALUE stands for a missing PSI file when giving the limiter a modification
          // stamp.
          long stamp = collectedInfo.getPsiFile() != null ? collectedInfo.getPsiFile().getModificationStamp() : Long.MIN_VALUE;
          boolean fileChanged = FileDocumentManager.getInstance().isFileModified(file);
          // If the limiter refuses, the run ends here with no result. The started flag stays
          // false, so finish is not called for a run that never began.
          if (!tryStartScheduledRun(rateLimiter, file, stamp, now, runMode, delayMs, minIntervalMs, fileChanged)) {
            return null;
          }
          // Set only after tryStart succeeded, so each finish call is paired with a successful
          // start.
          rateLimitedRunStarted = true;
        }
      }
    }
    // The outer try/finally ensures the limiter is told the run ended, even on the early returns
    // and exceptions below.
    try {
      String interpreterId = collectedInfo.getInterpreterId();
      // An empty interpreter id gives null SDK data, and that null is passed on to pick the file
      // transfer.
      PhpSdkAdditionalData sdkAdditionalData = StringUtil.isEmpty(interpreterId)
                                               ? null
                                               : PhpInterpretersManagerImpl.getInstance(collectedInfo.getProject())
                                                 .findInterpreterDataById(interpreterId);
      final PhpSdkFileTransfer transfer = PhpSdkFileTransfer.getSdkFileTransfer(sdkAdditionalData);
      // Only on-the-fly runs need a temporary copy, because the editor text may not be saved;
      // batch runs pass the original path.
      if (collectedInfo.isOnTheFly()) {
        // Lets a cancelled highlighting pass stop before any file I/O or process start.
        ProgressManager.checkCanceled();
        try {
          if (file != null) {
            createTempFile(collectedInfo, transfer);
          }
        }
        catch (ExecutionException e) {
          // An ExecutionException may carry no message, so a bundled fallback text is shown; an
          // IOException's message is passed as it is.
          showProcessErrorMessage(collectedInfo, StringUtil.notNullize(e.getMessage(), PhpBundle.message("quality.tool.can.not.create.temporary.file")));
          logWarning(collectedInfo, "Can not create temporary file", e);
          return null;
        }
        catch (IOException e) {
          showProcessErrorMessage(collectedInfo, e.getMessage());
          logWarning(collectedInfo, "Can not create temporary file", e);
          return null;
        }
      }
      ProgressManager.checkCanceled();
      // A fresh processor is made for every run, so no output carries over between runs.
      final QualityToolMessageProcessor messageProcessor = createMessageProcessor(collectedInfo);
      try {
        runTool(messageProcessor, collectedInfo, transfer);
      }
      catch (ExecutionException e) {
        showProcessErrorMessage(collectedInfo, e.getMessage());
        logWarning(collectedInfo, "Can not execute quality tool", e);
      }
      finally {
        // The temporary copy is removed whether the tool succeeded or failed; a failed removal is
        // only logged.
        if (collectedInfo.isOnTheFly()) {
          try {
            if (collectedInfo.getOriginalFile() != null) {
              removeTempFile(collectedInfo, transfer);
            }
          }
          catch (ExecutionException e) {
            logWarning(collectedInfo, "Can not remove temporary file", e);
          }
        }
      }
      // A fatal error suppresses every annotation from this run.
      return messageProcessor.isFatalError() ? null : messageProcessor;
    }
    finally {
      // The finish call uses the current time and the current unsaved state, not the values taken
      // when the run started.
      if (rateLimitedRunStarted && rateLimiter != null && file != null) {
        long now = System.currentTimeMillis();
        boolean fileChanged = FileDocumentManager.getInstance().isFileModified(file);
        rateLimiter.finish(getQualityToolType().getInspectionId(), file, now, runMode, delayMs, minIntervalMs, fileChanged);
      }
    }
  }

  /**
   * The location is the temporary path on the fly, otherwise the original path; with neither, the
   * text contains "null". The interpreter's location or "local" is appended.
   */
  public static void logWarning(@NotNull QualityToolAnnotatorInfo<?> collectedInfo, @NotNull String message, @Nullable Exception e) {
    String locationMessage = message + " for '" +
                             (collectedInfo.isOnTheFly() ? collectedInfo
                                 .getTempFilePath() : collectedInfo.getOriginalFile() != null ? collectedInfo.getOriginalFile()
                                 .getPath() : null) +
                             "' on " + toPresentableLocation(collectedInfo);
    LOG.warn(locationMessage + (e == null ? "" : ": " + e.getMessage()));
  }

  /**
   * The copy keeps the file's path relative to the project base when the file lies strictly under
   * it, otherwise just its name. For example, with base /p, /p/src/A.php becomes src/A.php, while
   * /q/A.php becomes A.php. The created path is stored in the info for later use and removal.
   */
  private void createTempFile(@NotNull QualityToolAnnotatorInfo<?> collectedInfo, @NotNull PhpSdkFileTransfer transfer)
    throws IOException, ExecutionException {
    final Project project = collectedInfo.getProject();
    String relativePath = null;
    String basePath = project.getBasePath();

    // Without an original file nothing is created and no temporary path is stored, so
    // removeTempFile later does nothing.
    if (collectedInfo.getOriginalFile() == null) return;
    final String pathToOriginalFile = FileUtil.toSystemIndependentName(collectedInfo.getOriginalFile().getPath());
    if (StringUtil.isNotEmpty(basePath) && FileUtil.isAncestor(basePath, pathToOriginalFile, true)) {
      relativePath = FileUtil.getRelativePath(basePath, pathToOriginalFile, '/');
    }
    if (StringUtil.isEmpty(relativePath)) {
      relativePath = collectedInfo.getOriginalFile().getName();
    }

    // Checked just before the transfer, because creating the file needs a live project.
    if (project.isDisposed()) {
      throw new ExecutionException(PhpBundle.message("dialog.message.cannot.create.file.because.project.already.disposed"));
    }
    // The transfer gets half of the configured timeout; removeTempFile uses the same half.
    final String path = transfer.createFile(
      project,
      relativePath,
      getFileContent(collectedInfo.getPsiFile()),
      getTemporaryFilesFolder(),
      collectedInfo.getTimeout() / 2
    );
    collectedInfo.setTempFile(path);
  }

  private static String getFileContent(@NotNull PsiFile psiFile) {
    // PSI text must be read under read access, so it is computed inside a read action.
    return ReadAction.compute(() -> psiFile.getText());
  }

  /**
   * Limiting is off only when the mode is ON_THE_FLY and both the idle delay and the minimum
   * interval are zero or less; any other combination turns it on.
   */
  private static boolean isRateLimitingEnabled(@NotNull QualityToolRateLimitSettings settings) {
    return settings.getRunMode() != RateLimitedQualityToolRunMode.ON_THE_FLY
           || settings.getIdleDelayMs() > 0
           || settings.getMinIntervalMs() > 0;
  }

  /**
   * Both limiter calls must agree. Because && short-circuits, tryStart is reached only after
   * shouldRun allows the run, so a refused run never marks the file as started.
   */
  private boolean tryStartScheduledRun(@NotNull QualityToolInvocationRateLimiter rateLimiter,
                                       @NotNull VirtualFile originalFile,
                                       long modificationStamp,
                                       long now,
                                       @NotNull RateLimitedQualityToolRunMode runMode,
                                       int delayMs,
                                       int minIntervalMs,
                                       boolean currentFileChanged) {
    String toolId = getQualityToolType().getInspectionId();
    return rateLimiter.shouldRun(toolId, originalFile, modificationStamp, now, runMode, delayMs, minIntervalMs, currentFileChanged)
           && rateLimiter.tryStart(toolId, originalFile, now);
  }

  /**
   * Does nothing when no temporary path was recorded. The delete call passes no path, so it relies
   * on the same transfer instance that created the file.
   */
  private static void removeTempFile(@NotNull QualityToolAnnotatorInfo<?> collectedInfo, @NotNull PhpSdkFileTransfer transfer)
    throws ExecutionException {
    if (collectedInfo.getTempFile() == null) {
      return;
    }

    transfer.delete(collectedInfo.getProject(), collectedInfo.getTimeout() / 2, false);
  }

  @NotNull
  protected String getTemporaryFilesFolder() {
    // The display name and the suffix are joined with no separator.
    return getQualityToolType().getDisplayName() + "temp_folder";
  }

  /**
   * Return context presentation of code analysis
   *
   * @param collectedInfo target
   * @return context presentation string
   */
  private static String toPresentableLocation(@NotNull QualityToolAnnotatorInfo<?> collectedInfo) {
    // Shows the interpreter's presentable path when an interpreter id resolves in a live project;
    // every other case falls back to "local".
    final String interpreterId = collectedInfo.getInterpreterId();
    if (StringUtil.isNotEmpty(interpreterId)) {
      final Project project = collectedInfo.getProject();
      if (!project.isDisposed()) {
        final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
        if (interpreter != null) {
          return interpreter.getPhpSdkAdditionalData().toPresentablePath();
        }
      }
    }
    return "local";
  }

  /**
   * Override this method to customize how tool is executed.
   *
   * @param messageProcessor quality tool message processor
   * @param annotatorInfo    collected analyzer information
   * @param transfer         SDK file transfer implementation
   * @throws ExecutionException if there is invalid path to tool executable
   */
  protected void runTool(@NotNull QualityToolMessageProcessor messageProcessor,
                         @NotNull QualityToolAnnotatorInfo<T> annotatorInfo,
                         @NotNull PhpSdkFileTransfer transfer) throws ExecutionException {
    // Two strategies exist. In temp-file mode, which is the default, the tool gets a file path and
    // runs through QualityToolProcessCreator. Otherwise the file text is piped to the tool's
    // standard input on the shared executor. Either way, results and errors end up in the message
    // processor.
    T inspection = annotatorInfo.getInspection();
    Project project = annotatorInfo.getProject();
    // In an untrusted project the tool is not run; the processor stays empty, so no annotations
    // appear and no error is shown.
    if (!TrustedProjects.isProjectTrusted(project)) return;

    String workingDir = getWorkingDir(project, inspection);
    if (runOnTempFiles()) {
      // On the fly the tool reads the temporary copy; otherwise it reads the original path, or
      // null when there is none.
      List<String> options = getOptions(annotatorInfo.isOnTheFly() ? annotatorInfo.getTempFilePath() : annotatorInfo.getOriginalFile() != null
                                                                                                       ? annotatorInfo.getOriginalFile().getPath()
                                                                                                       : null,
                                        inspection, annotatorInfo.getProfile(), project,
                                        annotatorInfo.isOnTheFly(), annotatorInfo);
      // Null options mean the subclass chose not to run the tool for this file.
      if (options == null) {
        return;
      }
      checkOptions(options, workingDir, project);
      if (annotatorInfo.getOriginalFile() != null && annotatorInfo.isOnTheFly()) {
        // Tool output names the temporary file, so this substitution maps it back to the edited
        // file's name before annotations are built.
        messageProcessor.addSubstitution(annotatorInfo.getTempFileName(), annotatorInfo.getOriginalFileName());
      }
      // When the tool's interpreter is remote, the local working directory is translated through
      // the path mappings.
      workingDir = updateIfRemote(workingDir, project, messageProcessor.getQualityToolType());
      QualityToolProcessCreator.runToolProcess(annotatorInfo, getQualityToolType().getQualityToolBlackList(project), messageProcessor,
                                               workingDir, transfer, getEnvironment(), options);
      final QualityToolMessage message = messageProcessor.getInternalErrorMessage();
      // Internal errors are surfaced only on the fly, and the showMessage hook decides whether
      // they count. Timeout errors also offer the subclass's extra timeout actions.
      if (message != null && annotatorInfo.isOnTheFly()) {
        String text = message.getMessageText();
        boolean isShown = showMessage(text);
        if (annotatorInfo.isOnTheFly() && isShown) {
          showProcessErrorMessage(annotatorInfo,
                                  messageProcessor.getType().equals(QualityToolMessageProcessor.ErrorMessageType.TIMEOUT) ? getAdditionalTimeoutActions()
                                                                                                                          : Collections.emptyList(),
                                  text);
          logWarning(annotatorInfo, text, null);
        }
        // Marking the result fatal makes doAnnotate return null, so no partial annotations come
        // from a run whose error was shown.
        if (isShown) {
          messageProcessor.setFatalError();
        }
      }
    }
    else {
      // Standard-input mode needs the original file and skips files the user has excluded through
      // the tool's blacklist.
      VirtualFile originalFile = annotatorInfo.getOriginalFile();
      if (originalFile == null) {
        return;
      }
      QualityToolBlackList blackList = getQualityToolType().getQualityToolBlackList(project);
      if (blackList.containsFile(originalFile)) {
        return;
      }
      // runOnTempFiles() is false in this branch, so the path given is always the original file's.
      List<String> options = getOptions(runOnTempFiles() ? annotatorInfo.getTempFilePath() : annotatorInfo.getOriginalFile() != null
                                                                                             ? annotatorInfo.getOriginalFile().getPath()
                                                                                             : null,
                                        inspection, annotatorInfo.getProfile(), project, annotatorInfo.isOnTheFly());
      if (options == null) {
        return;
      }
      // Batch runs get a fixed 15 * 60 * 1000 = 900000 ms, that is 15 minutes; on-the-fly runs use
      // the configured timeout.
      int timeout = annotatorInfo.isOnTheFly() ? annotatorInfo.getTimeout() : 15 * 60 * 1000;
      final String toolPath = annotatorInfo.getToolPath();
      final String interpreterId = annotatorInfo.getInterpreterId();
      try {
        // The process is created, fed and awaited on the shared executor. The outer get bounds the
        // whole submission by the same timeout that waitFor uses inside it.
        final ProcessHandler processHandler = QualityToolProcessCreator.QUALITY_TOOL_EXECUTOR.submit(() -> {
          final ProcessHandler handler =
              QualityToolProcessCreator
                  .createProcessHandler(project, toolPath, interpreterId, messageProcessor, getWorkingDir(project, inspection),
                                        transfer, getEnvironment(), ArrayUtilRt.toStringArray(options));
          final OutputStream outputStream = handler.getProcessInput();
          assert outputStream != null;
          // The text is read under a read action and encoded in the file's own charset. The stream
          // is closed before startNotify so the tool sees end of input.
          String fileContent = ReadAction.compute(() -> annotatorInfo.getPsiFile().getText());
          outputStream.write(fileContent.getBytes(annotatorInfo.getPsiFile().getVirtualFile().getCharset()));
          outputStream.flush();
          outputStream.close();
          handler.startNotify();
          handler.waitFor(annotatorInfo.isOnTheFly() ? annotatorInfo.getTimeout() : 15 * 60 * 1000L);
          return handler;
        }).get(timeout, TimeUnit.MILLISECONDS);
        if (!processHandler.isProcessTerminated()) {
          processHandler.destroyProcess();
          messageProcessor.addInternalMessage(1, QualityToolProcessCreator.getHangupMessage(toolPath, timeout, ArrayUtilRt
              .toStringArray(options)), QualityToolMessageProcessor.ErrorMessageType.TIMEOUT);
        }
      }
      catch (TimeoutException e) {
        throw new ExecutionException(
            StringUtil.isEmpty(e.getMessage()) ? PhpBundle.message("no.response.from.0.after.1.ms", toolPath, timeout) : e.getMessage());
      }
      catch (InterruptedException | java.util.concurrent.ExecutionException e) {
        throw new ExecutionException(e);
      }
      // Unlike temp-file mode, showMessage is not consulted here, so any internal error on the fly
      // is shown and marks the result fatal.
      if (messageProcessor.getInternalErrorMessage() != null && annotatorInfo.isOnTheFly()) {
        String text = messageProcessor.getInternalErrorMessage().getMessageText();
        showProcessErrorMessage(annotatorInfo,
                                messageProcessor.getType().equals(QualityToolMessageProcessor.ErrorMessageType.TIMEOUT) ? getAdditionalTimeoutActions()
                                                                                                                        : Collections.emptyList(),
                                text);
        logWarning(annotatorInfo, text, null);
        messageProcessor.setFatalError();
      }
    }
  }

  protected boolean runOnTempFiles() {
    return true;
  }

  /**
   * Lets subclasses hide particular internal error texts; returning false also keeps the result
   * from being marked fatal.
   */
  protected boolean showMessage(@NotNull String message) {
    return true;
  }

  protected Map<String, String> getEnvironment() {
    // The tool process runs with XDEBUG_MODE set to off.
    return Map.of("XDEBUG_MODE", "off");
  }

  /**
   * Hook for checking the options before the tool is run; does nothing by default.
   */
  protected void checkOptions(@NotNull List<String> options, @NotNull String workingDir, @NotNull Project project) {
  }

  /**
   * Return analysing command with concrete options
   *
   * @param filePath target file path
   * @param inspection     code analysis tool
   * @return analysis command
   */
  @Nullable
  protected abstract List<String> getOptions(@Nullable String filePath, @NotNull T inspection, @Nullable InspectionProfile profile,
                                             @NotNull Project project);

  /**
   * The overloads form a chain: the six-argument one calls this one, which calls the abstract
   * four-argument one. Temp-file mode calls the six-argument form and standard-input mode this
   * one, so subclasses override the level whose extra data they need.
   */
  @Nullable
  protected List<String> getOptions(@Nullable String filePath,
                                    @NotNull T inspection,
                                    @Nullable InspectionProfile profile,
                                    @NotNull Project project,
                                    boolean isOnTheFly) {
    return getOptions(filePath, inspection, profile, project);
  }

  @Nullable
  protected List<String> getOptions(@Nullable String filePath,
                                    @NotNull T inspection,
                                    @Nullable InspectionProfile profile,
                                    @NotNull Project project,
                                    boolean isOnTheFly,
                                    @NotNull QualityToolAnnotatorInfo<T> annotatorInfo) {
    return getOptions(filePath, inspection, profile, project, isOnTheFly);
  }

  /**
   * Detect path to working directory
   *
   * @param inspection code analysis tool
   * @return path
   */
  protected String getWorkingDir(@NotNull Project project, @NotNull T inspection) {
    // Defaults to the project base path, which the platform may report as null.
    return project.getBasePath();
  }

  /**
   * Create message processor
   *
   * @param annotatorInfo collected file information
   * @return message processor
   */
  protected abstract QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo<T> annotatorInfo);

  /**
   * Used for testing purposes. Allow to replace tool execution call with reading its output from the specific file
   * (<code>editedFile.replace("php", "txt")</code>) to speedup tests.
   *
   * @param collectedInfo collected information for analyzer
   * @return test message processor
   */
  @Nullable
  private QualityToolMessageProcessor testTool(@NotNull QualityToolAnnotatorInfo<T> collectedInfo) {
    // Reads canned tool output from the file path with its extension replaced by .txt; for
    // example, /t/a.php is read from /t/a.txt. Lines get their newline back, because lines()
    // strips terminators, before done() ends the parse. A missing file or any exception gives
    // null.
    QualityToolMessageProcessor messageProcessor = createMessageProcessor(collectedInfo);
    try {
      if (collectedInfo.getOriginalFile() == null) return null;
      Path testFile = Path.of(FileUtilRt.getNameWithoutExtension(collectedInfo.getOriginalFile().getPath()) + ".txt");
      if (!Files.exists(testFile)) {
        return null;
      }
      try (BufferedReader reader = Files.newBufferedReader(testFile, StandardCharsets.UTF_8)) {
        reader.lines().map(s -> s + '\n').forEach(messageProcessor::parseLine);
        messageProcessor.done();
      }
      return messageProcessor.isFatalError() ? null : messageProcessor;
    }
    catch (Exception e) {
      LOG.warn("Can not run quality tool: " + e.getMessage());
    }
    return null;
  }

  /**
   * Batch runs and disposed projects only log the text. Otherwise the text is followed by a
   * "disable inspection" hint when it ends in a link, or by a line break. It is then shown through
   * the static overload, with an action that opens the tool settings.
   */
  public void showProcessErrorMessage(@NotNull QualityToolAnnotatorInfo<?> collectedInfo, @NotNull @NlsSafe String text) {
    if ((!collectedInfo.isOnTheFly() || collectedInfo.getProject().isDisposed())) {
      LOG.warn(text);
      return;
    }
    QualityToolValidationInspection<?> inspection = collectedInfo.getInspection();
    String messageText = MessageFormat
      .format("{0}{1}", text, StringUtil.endsWith(text, "</a>") ? " " + PhpBundle.message("or.disable.inspection") + " " : "<br>");
    final QualityToolType<?> type = getQualityToolType();
    final AnAction action = new AnAction(PhpBundle.message("open.tool.settings", type.getDisplayName())) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        final Project project = e.getProject();
        if (project == null || project.isDisposed()) return;
        editQualityToolConfig(project, type);
      }
    };
    showProcessErrorMessage(inspection, messageText, Collections.singletonList(action));
  }

  public void showProcessErrorMessage(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                                      @NotNull List<AnAction> timeoutActions,
                                      @NlsSafe @NotNull String messageText) {
    QualityToolValidationInspection<?> inspection = collectedInfo.getInspection();

    // merge returns the updated count. For one tool name, the first and second calls show a
    // notification, while the third and every later call return here.
    if (ERROR_NOTIFICATIONS_COUNT.merge(inspection.getToolName(), 1, Integer::sum) > 2) return;

    HtmlBuilder builder = new HtmlBuilder();
    builder.append(messageText);
    builder.append(HtmlChunk.br());
    // The caller's timeout actions come first, then "open settings" and an expiring action that
    // turns the tool off.
    List<AnAction> actions = ContainerUtil.concat(timeoutActions, List.of(new AnAction(PhpBundle.message("open.tool.settings", inspection.getToolName())) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        final Project project = e.getProject();
        final QualityToolType<?> type = getQualityToolType();
        if (project == null || project.isDisposed()) return;
        editQualityToolConfig(project, type);
      }
    }, NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.inspection.tool", inspection.getToolName()), () -> {
      // Disables the tool in the project's current profile by its inspection short name.
      final Project project = collectedInfo.getProject();
      InspectionProfileManager.getInstance(project).getCurrentProfile()
        .setToolEnabled(getQualityToolType().getInspectionShortName(project), false);
    })));
    // This path is limited by the per-tool counter rather than by the global mute. notify(null)
    // posts the notification with no project attached.
    new Notification(GROUP_ID, inspection.getToolName(), messageText, NotificationType.ERROR).addActions(actions).notify(null);
  }

  /**
   * The anonymous subclass fixes the configurable list to this tool type, and the type parameter
   * keeps the type and its configuration class in step.
   */
  private static <C extends QualityToolConfiguration> void editQualityToolConfig(Project project, QualityToolType<C> type) {
    PhpUiUtil.editConfigurable(project, new QualityToolConfigurableList<>(project, type, null) {
      @Override
      protected QualityToolType<C> getQualityToolType() {
        return type;
      }
    });
  }

  /**
   * Offers to exclude the file from this tool's analysis. Nothing is shown when the info has no
   * original file.
   */
  public void showProcessErrorMessage(@NotNull QualityToolAnnotatorInfo<?> collectedInfo,
                                      @NotNull QualityToolBlackList blackList,
                                      @NlsSafe @NotNull String text) {
    QualityToolValidationInspection<?> inspection = collectedInfo.getInspection();

    HtmlBuilder builder = new HtmlBuilder();
    builder.append(text);
    builder.append(HtmlChunk.br());
    if (collectedInfo.getOriginalFile() == null) return;
    showProcessErrorMessage(inspection, builder.toString(), ContainerUtil.concat(ContainerUtil.emptyList(), Collections.singletonList(
        new AnAction(PhpBundle.message("exclude.0.from.1.analysis.a", collectedInfo.getOriginalFile().getName(), inspection.getToolName())) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            VirtualFile originalFile = collectedInfo.getOriginalFile();
            // addFile returning false skips the confirmation notification.
            if (!blackList.addFile(originalFile)) return;
            Notifications.Bus.notify(new Notification(GROUP_ID,
                                                      inspection.getToolName(),
                                                      PhpBundle.message("quality.tools.0.added.to.ignored.files.list",
                                                                        originalFile.getName()),
                                                      NotificationType.INFORMATION));
          }
        })));
  }

  /**
   * Extra actions offered with timeout errors; none by default.
   */
  protected List<AnAction> getAdditionalTimeoutActions() {
    return Collections.emptyList();
  }

  public static void showProcessErrorMessage(@NotNull QualityToolValidationInspection<?> inspection,
                                             @NlsContexts.NotificationContent @NotNull String text,
                                             @NotNull List<AnAction> additionalActions) {
    // Once muted, no notification from this overload or its callers appears until the status
    // changes.
    if (QualityToolsNotifier.getInstance().getStatus().equals(QualityToolsNotifier.Status.MUTED)) {
      return;
    }
    // Copied because callers pass fixed-size lists such as singletonList, and a mute action is
    // appended to every notification.
    List<AnAction> mutableActions = new ArrayList<>(additionalActions);
    mutableActions.add(NotificationAction.createSimpleExpiring(
        PhpBundle.message("mute.until.restart"),
        () -> QualityToolsNotifier.getInstance().setStatus(QualityToolsNotifier.Status.MUTED)
      ));
    new Notification(GROUP_ID, inspection.getToolName(), text, NotificationType.ERROR)
      .addActions(mutableActions).notify(null);
  }

  /**
   * Adapts the appender's target interface to an AnnotationHolder, turning each tool message into
   * an editor annotation.
   */
  protected static class OnTheFlyAnnotationTarget implements QualityToolAnnotationAppender.AnnotationTarget {
    private final AnnotationHolder myHolder;
    private final Project myProject;

    public OnTheFlyAnnotationTarget(Project project, AnnotationHolder holder) {
      myHolder = holder;
      myProject = project;
    }

    /**
     * The severity comes from the display level, and the registrar's text attributes for that
     * severity are enforced when present, so the highlight follows the configured colours. Every
     * quick fix is attached.
     */
    @Override
    public void createAnnotation(HighlightDisplayLevel severity, TextRange textRange, @InspectionMessage String message, IntentionAction... quickFix) {
      AnnotationBuilder annotation =
          myHolder.newAnnotation(severity.getSeverity(), message).range(textRange);

      TextAttributes textAttributes =
          SeverityRegistrar.getSeverityRegistrar(myProject).getTextAttributesBySeverity(severity.getSeverity());
      if (textAttributes != null) {
        annotation = annotation.enforcedTextAttributes(textAttributes);
      }
      for (IntentionAction quickFixI: quickFix) {
        annotation = annotation.withFix(quickFixI);
      }
      // A zero-width range is drawn after the end of the line so the message stays visible.
      if (textRange.isEmpty()) {
        annotation = annotation.afterEndOfLine();
      }
      annotation.create();
    }

    /**
     * Internal errors always become a file-level warning over the given range, whatever severity
     * the tool reported.
     */
    @Override
    public void creteInternalErrorAnnotation(@NotNull PsiFile file, @NotNull TextRange textRange,
                                             @NotNull @InspectionMessage String message, IntentionAction... quickFix) {
      AnnotationBuilder annotation = myHolder.newAnnotation(HighlightSeverity.WARNING, message).fileLevel().range(textRange);
      Arrays.stream(quickFix).forEach(q -> annotation.withFix(q));
      annotation.create();
    }
  }

  /**
   * Returns a mapper built from the interpreter's path mappings when the selected configuration
   * uses a remote interpreter and the remote manager exists. Otherwise it returns the default
   * mapper, and null when there is no configuration or validation fails.
   */
  private static PhpPathMapper getPathMapper(Project project, QualityToolType<?> qualityToolType) {
    try {
      final QualityToolConfiguration config =
        qualityToolType.getProjectConfiguration(project).findSelectedConfiguration(project, false);
      if (config == null) return null;
      final String interpreterId = config.getInterpreterId();
      final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      PhpRemoteInterpreterManager interpreterManager = PhpRemoteInterpreterManager.getInstance();
      return (interpreterManager != null && interpreter != null && interpreter.isRemote())
             ? PhpPathMapper.create(interpreterManager
                                      .createPathMappings(project, interpreter.getPhpSdkAdditionalData())
                                      .getPathMappings())
             : PhpPathMapper.createDefaultMapper();
    }
    catch (QualityToolValidationException e) {
      return null;
    }
  }

  /**
   * Translates a remote path to a local one, returning the input when there is no mapper or no
   * local match.
   */
  @NotNull
  public static String updateToLocalIfRemote(@NotNull String path, Project project, QualityToolType<?> qualityToolType) {
    var mapper = getPathMapper(project, qualityToolType);
    String p = mapper != null ? mapper.getLocalPath(path) : path;
    return p != null ? p : path;
  }

  /**
   * Non-null form of updateIfRemote: the input path comes back when no remote path is found.
   */
  @NotNull
  public static String updateIfRemoteMappingExists(@NotNull String path, Project project, QualityToolType<?> qualityToolType) {
    String p = updateIfRemote(path, project, qualityToolType);

    return p != null ? p : path;
  }

  /**
   * The input passes through unchanged when no mapper is available; otherwise the mapper's remote
   * path, which may be null, is returned.
   */
  @Nullable
  public static String updateIfRemote(@NotNull String path, Project project, QualityToolType<?> qualityToolType) {
    var mapper = getPathMapper(project, qualityToolType);
    return mapper != null ? mapper.getRemoteFilePath(path) : path;
  }

  @Override
  public void apply(@NotNull PsiFile psiFile, QualityToolMessageProcessor annotationResult, @NotNull AnnotationHolder holder) {
    // A new appender and target are built for each call, bound to this file and holder.
    new OnTheFlyAnnotationAppender(psiFile, new OnTheFlyAnnotationTarget(psiFile.getProject(), holder)).apply(annotationResult);
  }


  /**
   * Adds no behaviour of its own to QualityToolAnnotationAppender.
   */
  private static class OnTheFlyAnnotationAppender extends QualityToolAnnotationAppender {
    OnTheFlyAnnotationAppender(final PsiFile psiFile, final AnnotationTarget annotationHolder) {
      super(psiFile, annotationHolder);
    }
  }

  /**
   * Reports whether a PSI subtree has no PsiErrorElement; a null element counts as valid. The flag
   * is never reset, so once one check fails the instance answers false for every later call.
   */
  public static class ContextValidator extends PsiRecursiveElementVisitor {
    private boolean myIsValid = true;

    public boolean isValid(PsiElement element) {
      if (element == null) return true;
      // PSI traversal needs read access, so the walk runs inside a read action.
      ApplicationManager.getApplication().runReadAction((Runnable)() -> visitElement(element));
      return myIsValid;
    }

    @Override
    public void visitElement(@NotNull PsiElement element) {
      // Once an error is found, the rest of the tree is not visited.
      if (!myIsValid) return;
      if (element instanceof PsiErrorElement) {
        myIsValid = false;
      }
      else {
        super.visitElement(element);
      }
    }
  }
}
