/*
 * Runs an external PHP quality tool as an external annotator and turns its output into editor
 * annotations. collectInformation and collectAnnotatorInfo read the current inspection profile and
 * tool configuration into a QualityToolAnnotatorInfo. doAnnotate writes the file's text to a
 * temporary file through a PhpSdkFileTransfer, runs the tool through subclass hooks that feed a
 * QualityToolMessageProcessor, and always tries to remove the temporary file. apply hands the
 * processor to an appender that writes through OnTheFlyAnnotationTarget. Failures during
 * on-the-fly runs become notifications with links to disable the inspection, update interpreter
 * helpers or exclude the file; batch failures are only logged.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.execution.ExecutionException;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.CaseCollector;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.config.interpreters.PhpSdkHelpersManager;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must supply the inspection id, the temporary folder name and the message processor,
 * and usually override getConfiguration and one runTool overload.
 */
public abstract class QualityToolAnnotator extends ExternalAnnotator<QualityToolAnnotatorInfo, QualityToolMessageProcessor> {
  private static final Logger LOG = Logger.getInstance(QualityToolAnnotator.class);

  @Nullable
  @Override
  public QualityToolAnnotatorInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
    // When the platform reports errors for the file, no tool run is prepared, so a syntactically
    // broken file is never sent to the tool.
    if (hasErrors) return null;
    return collectAnnotatorInfo(file, editor, true);
  }

  /**
   * Shared by the on-the-fly path (isOnTheFly true, with an editor) and batch callers; returns
   * null whenever the run should be skipped, so callers must treat null as "nothing to do".
   */
  @Nullable
  public final QualityToolAnnotatorInfo collectAnnotatorInfo(
    @NotNull PsiFile file, @Nullable final Editor editor, boolean isOnTheFly
  ) {
    if (!isFileSuitable(file)) return null;

    final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getCurrentProfile();
    final String id = getInspectionId();
    // The profile entry is looked up by the subclass id; if the id is not registered the wrapper
    // is null and the check below skips the run.
    final LocalInspectionToolWrapper localInspectionToolWrapper = (LocalInspectionToolWrapper)inspectionProfile.getInspectionTool(id, file);

    // The enabled state is checked only on the fly, so batch runs proceed even when the inspection
    // is switched off in the current profile.
    if (localInspectionToolWrapper == null || (isOnTheFly && !inspectionProfile.isToolEnabled(HighlightDisplayKey.find(id), file))) {
      return null;
    }

    final LocalInspectionTool tool = localInspectionToolWrapper.getTool();
    // A file-level suppression of this inspection stops the run before any configuration is read.
    if (SuppressionUtil.inspectionResultSuppressed(file, tool)) return null;

    final Project project = file.getProject();
    QualityToolConfiguration configuration = getConfiguration(project, tool);
    // A configuration without a tool path means the tool is not set up, so nothing can be
    // executed.
    if (configuration == null || StringUtil.isEmpty(configuration.getToolPath())) {
      return null;
    }

    // Only batch runs check remote credentials; on-the-fly runs go ahead and report any failure
    // through a notification instead.
    if (!isOnTheFly && StringUtil.isNotEmpty(configuration.getInterpreterId())) {
      final String interpreterId = configuration.getInterpreterId();
      final PhpSdkAdditionalData data = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId);
      if (data instanceof RemoteSdkAdditionalData &&
          !CaseCollector.useRemoteCredentials((RemoteSdkAdditionalData)data)) {
        return null; // skip, disable non on-the-fly inspection for incomplete SDKs
      }
    }

    // The cast requires every inspection handled here to be a QualityToolValidationInspection; any
    // other tool type throws ClassCastException.
    final QualityToolAnnotatorInfo info = new QualityToolAnnotatorInfo(
      file,
      (QualityToolValidationInspection) tool,
      project,
      configuration.getInterpreterId(),
      configuration.getToolPath(),
      configuration.getMaxMessagesPerFile(),
      configuration.getTimeout(),
      isOnTheFly
    );
    if (isOnTheFly && editor != null) {
      final int caretPos = editor.getCaretModel().getOffset();
      // The element just before the caret is used, so a caret placed right after a statement still
      // resolves into that statement.
      final PsiElement currElement = file.findElementAt(caretPos - 1);
      if (currElement != null) {
        final PsiElement contextElement;
        PsiElement parent = currElement;
        // Climbs parents until a node in ANY_GROUP_STATEMENT or the file itself is reached, giving
        // the smallest enclosing group statement as the context element.
        while (parent != null &&
               !PhpElementTypes.ANY_GROUP_STATEMENT.contains(parent.getNode().getElementType()) &&
               !(parent instanceof PsiFile)) {
          parent = parent.getParent();
        }
        // The parent can be null only when the climb leaves the tree without meeting a PsiFile;
        // the whole file is then used as the context.
        if (parent != null) {
          contextElement = parent;
        } else {
          contextElement = file;
        }
        info.setContextElement(contextElement);
      }

    }
    return info;
  }

  /**
   * Accepts only top-level PHP files: the base language must be PHP and the file must not be
   * injected into another file.
   */
  protected boolean isFileSuitable(@NotNull PsiFile file) {
    return file instanceof PhpFile &&
           file.getViewProvider().getBaseLanguage() == PhpLanguage.INSTANCE &&
           file.getContext() == null;
  }

  /**
   * Default returns null, which makes collectAnnotatorInfo skip the run, so subclasses have to
   * override one of the two getConfiguration methods.
   */
  @Nullable
  protected QualityToolConfiguration getConfiguration(@NotNull Project project) {
    return null;
  }

  /**
   * Subclasses that need the inspection instance override this overload; otherwise it falls back
   * to the project-only one.
   */
  @Nullable
  protected QualityToolConfiguration getConfiguration(@NotNull Project project, @NotNull LocalInspectionTool inspection) {
    return getConfiguration(project);
  }

  @NotNull
  protected abstract String getTemporaryFilesFolder();

  @NotNull
  protected abstract String getInspectionId();

  /**
   * Runs outside the read action; the sequence is validate context, create temp file, run tool,
   * remove temp file, and the temp file must exist before runTool is called.
   */
  @Nullable
  public final QualityToolMessageProcessor doAnnotate(final QualityToolAnnotatorInfo collectedInfo) {
    // Stops early for a null info, a disposed project, an invalid file or a file that now contains
    // PSI error elements.
    if (!isContextValid(collectedInfo)) {
      return null;
    }
    // In unit test mode the real tool is never started; canned output is parsed instead.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return testTool(collectedInfo);
    }

    final String id = collectedInfo.getInterpreterId();
    // An empty interpreter id gives null SDK data, and the transfer is then chosen for that null
    // value.
    final PhpSdkAdditionalData sdkData = StringUtil.isEmpty(id) ? null :
      PhpInterpretersManagerImpl.getInstance(collectedInfo.getProject()).findInterpreterDataById(id);
    final PhpSdkFileTransfer transfer = PhpSdkFileTransfer.getSdkFileTransfer(sdkData);

    // Cancellation is checked before and after the temp file is written, so a cancelled pass never
    // starts the tool.
    ProgressManager.checkCanceled();
    try {
      createTempFile(collectedInfo, transfer);
    }
    catch (ExecutionException e) {
      // An exception without a message still produces readable text from the bundle.
      String message = StringUtil.notNullize(e.getMessage(), PhpBundle.message("quality.tool.can.not.create.temporary.file"));
      showProcessErrorMessage(collectedInfo, message);
      logWarning(collectedInfo, "Can not create temporary file", e);
      return null;
    } catch (IOException e) {
      showProcessErrorMessage(collectedInfo, e.getMessage());
      logWarning(collectedInfo, "Can not create temporary file", e);
      return null;
    }
    // The same cancellation check, now after the temp file exists; throwing here skips the removal
    // in the finally block below.
    ProgressManager.checkCanceled();

    final QualityToolMessageProcessor messageProcessor = createMessageProcessor(collectedInfo);
    try {
      runTool(messageProcessor, collectedInfo, transfer);
    }
    catch (ExecutionException e) {
      showProcessErrorMessage(collectedInfo, e.getMessage());
      logWarning(collectedInfo, "Can not execute quality tool", e);
    }
    finally {
      // Removal runs whether the tool finished, failed or threw; a removal failure is only logged,
      // so the processor result is still returned.
      try {
        removeTempFile(collectedInfo, transfer);
      }
      catch (ExecutionException e) {
        logWarning(collectedInfo, "Can not remove temporary file", e);
      }
    }

    // A processor that flagged a fatal error is discarded and null is returned instead of partial
    // results.
    return messageProcessor.isFatalError() ? null : messageProcessor;
  }

  /**
   * The null check comes first because every other test dereferences the info; the syntax scan
   * runs before the validity check.
   */
  protected boolean isContextValid(QualityToolAnnotatorInfo collectedInfo) {
    final ContextValidator validator = new ContextValidator();
    return collectedInfo != null && !collectedInfo.getProject().isDisposed() &&
           validator.isValid(collectedInfo.getPsiFile()) && collectedInfo.getPsiFile().isValid();
  }

  /**
   * Walks the whole PSI tree and records whether any PsiErrorElement exists; the flag is never
   * reset, so each check needs a new instance.
   */
  private static class ContextValidator extends PsiRecursiveElementVisitor
  {
    private boolean myIsValid = true;

    public boolean isValid(final PsiElement rootElement) {
      if (rootElement == null) return true;
      // The tree walk needs read access because doAnnotate runs outside the read action.
      ApplicationManager.getApplication().runReadAction(new Runnable() {
        @Override
        public void run() {
          visitElement(rootElement);
        }
      });
      return myIsValid;
    }

    @Override
    public void visitElement(final PsiElement element) {
      // Once an error element has been found, the remaining subtrees are skipped to end the walk
      // early.
      if (!myIsValid) return;
      if (element instanceof PsiErrorElement){
        myIsValid = false;
        return;
      }
      super.visitElement(element);
    }
  }

  public static void logWarning(@NotNull QualityToolAnnotatorInfo collectedInfo, @NotNull String prefix, @Nullable Exception e) {
    // Produces text such as "Can not create temporary file for '/p/a.php' on local: reason", with
    // the exception message appended only when one is given.
    String message = prefix + " for '" + collectedInfo.getOriginalFile().getPath() + "' on " + toPresentableLocation(collectedInfo);
    LOG.warn(message + (e == null ? "" : ": " + e.getMessage()));
  }

  /**
   * Falls back to "local" when there is no interpreter id, the project is disposed or the
   * interpreter can no longer be found.
   */
  private static String toPresentableLocation(@NotNull QualityToolAnnotatorInfo collectedInfo) {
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
   * Empty by default, so without an override the processor receives no lines.
   */
  protected void runTool(@NotNull QualityToolMessageProcessor messageProcessor, @NotNull QualityToolAnnotatorInfo annotatorInfo)
    throws ExecutionException {
  }

  /**
   * Overridden by tools that need the transfer, for example to reach the file on a remote
   * interpreter; the default ignores it.
   */
  protected void runTool(@NotNull QualityToolMessageProcessor messageProcessor,
                         @NotNull QualityToolAnnotatorInfo annotatorInfo,
                         @NotNull PhpSdkFileTransfer transfer) throws ExecutionException {
    runTool(messageProcessor, annotatorInfo);
  }

  protected abstract QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo collectedInfo);

  /**
   * Test counterpart of doAnnotate: the temp file is created and removed as in a real run, but
   * lines come from a prepared file.
   */
  @Nullable
  private QualityToolMessageProcessor testTool(@NotNull QualityToolAnnotatorInfo annotatorInfo) {
    final QualityToolMessageProcessor messageProcessor = createMessageProcessor(annotatorInfo);
    final String id = annotatorInfo.getInterpreterId();
    final PhpSdkAdditionalData sdkData = StringUtil.isEmpty(id) ? null :
      PhpInterpretersManagerImpl.getInstance(annotatorInfo.getProject()).findInterpreterDataById(id);
    final PhpSdkFileTransfer transfer = PhpSdkFileTransfer.getSdkFileTransfer(sdkData);
    try {
      createTempFile(annotatorInfo, transfer);
      final VirtualFile originalFile = annotatorInfo.getOriginalFile();
      // Every ".php" in the path is replaced, so "/data/foo.php" becomes "/data/foo.txt".
      String testDataPath = originalFile.getPath().replace(".php", ".txt");
      File testFile = new File(testDataPath);
      // With no expected-output file the result is null, which behaves like "no findings".
      if (testFile.exists()) {
        BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(testFile)));
        String line;
        try {
          while ((line = input.readLine()) != null) {
            messageProcessor.parseLine(line);
          }
          messageProcessor.done();
        } finally {
          input.close();
        }
      }
      else {
        return null;
      }
    }
    catch(Exception e) {
      LOG.warn("Can not run quality tool: " + e.getMessage());
      return null;
    }
    finally {
      try {
        removeTempFile(annotatorInfo, transfer);
      }
      catch(ExecutionException e) {
        LOG.warn("Can not remove temporary file: " + e.getMessage());
      }
    }
    return messageProcessor.isFatalError() ? null : messageProcessor;
  }

  /**
   * Records the temp file path on the info; removeTempFile later depends on that path being set.
   */
  private void createTempFile(
    @NotNull final QualityToolAnnotatorInfo collectedInfo, @NotNull PhpSdkFileTransfer transfer
  ) throws java.io.IOException, ExecutionException {
    final Project project = collectedInfo.getProject();
    final String basePath = project.getBasePath();
    final String pathToOriginalFile = FileUtil.toSystemIndependentName(collectedInfo.getOriginalFile().getPath());
    String path = null;
    // For base "/home/p" and file "/home/p/src/a.php" the relative path is "src/a.php"; files
    // outside the base directory get just their name, "a.php".
    if (StringUtil.isNotEmpty(basePath) && FileUtil.isAncestor(basePath, pathToOriginalFile, true)) {
      path = FileUtil.getRelativePath(basePath, pathToOriginalFile, '/');
    }
    if (StringUtil.isEmpty(path)) {
      path = collectedInfo.getOriginalFile().getName();
    }
    // Writing into a disposed project is refused with an ExecutionException, which doAnnotate
    // reports like any other creation failure.
    if (!project.isDisposed()) {
      String content = getFileContent(collectedInfo.getPsiFile());
      // Creation gets half the configured timeout and removal gets the other half; with a timeout
      // of 30000 each step gets 15000, and integer division turns an odd 5 into 2.
      String file = transfer.createFile(project, path, content, getTemporaryFilesFolder(), collectedInfo.getTimeout() / 2);
      collectedInfo.setTempFile(file);
    }
    else {
      throw new ExecutionException("Cannot create file because project is already disposed");
    }
  }

  /**
   * PSI text may only be read under read access, so it is computed inside a read action.
   */
  private static String getFileContent(@NotNull final PsiFile file) {
    return ReadAction.compute(() -> file.getText());
  }

  private static void removeTempFile(
    @NotNull final QualityToolAnnotatorInfo collectedInfo,
    @NotNull PhpSdkFileTransfer transfer
  ) throws ExecutionException {
    final String tempFile = collectedInfo.getFile();
    // When creation failed before a path was stored there is nothing to delete.
    if (tempFile == null) return;

    // The temp directory itself is deleted for local runs and for on-the-fly runs; batch runs on
    // an interpreter keep it and delete only the file.
    final boolean deleteTempDir = StringUtil.isEmpty(collectedInfo.getInterpreterId()) || collectedInfo.isOnTheFly();
    transfer.delete(collectedInfo.getProject(), collectedInfo.getTimeout() / 2, deleteTempDir);
  }

  /**
   * Builds an error notification whose links the listener below handles: "disable" and, when the
   * incoming text contains one, "update".
   */
  public static void showProcessErrorMessage(@NotNull final QualityToolAnnotatorInfo collectedInfo, @NotNull String messageText) {
    // Batch runs and disposed projects only log, so no balloons appear during batch inspection.
    if (!collectedInfo.isOnTheFly() || collectedInfo.getProject().isDisposed()) {
      LOG.warn(messageText);
      return;
    }
    final QualityToolValidationInspection inspection = collectedInfo.getInspection();
    // Newlines become <br>; if the text ends with a link the disable link is joined with " or ",
    // otherwise it goes on a new line, e.g. "Failed<a href='update'>Update</a> or <a
    // href='disable'>Disable inspection</a>".
    messageText = messageText.replace("\n", "<br>") + (StringUtil.endsWith(messageText, "</a>") ? " or " : "<br>") +
                  "<a href='disable'>Disable inspection</a>";
    final NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification,
                                  @NotNull HyperlinkEvent event) {
        final String description = event.getDescription();
        final Project project = collectedInfo.getProject();
        // The notification may be clicked long after the run, so the project is checked again
        // here.
        if (project.isDisposed()) return;

        if ("disable".equals(description)) {
          // disableInspection always returns true, so the confirmation is always shown after the
          // profile change.
          if (disableInspection(project, inspection)) {
            Notifications.Bus.notify(
              new Notification(
                "PHP External Quality Tools",
                inspection.getToolName(),
                inspection.getDisplayName() + " was disabled.",
                NotificationType.INFORMATION
              )
            );
          }
        }
        else if ("update".equals(description)) {
          // The interpreter is looked up again at click time; if it was removed since the run, a
          // warning is shown instead.
          final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(collectedInfo.getInterpreterId());
          if (interpreter == null) {
            showWarningNotification(PhpBundle.message("quality.tool.configuration.interpreter.is.undefined", inspection.getToolName()));
            return;
          }
          // Any failure while updating helpers is shown as a warning balloon and logged, so the
          // click never breaks the listener.
          try {
            final PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
            PhpSdkHelpersManager.getHelpersManager(data).update(project, null);
            Notifications.Bus.notify(
              new Notification(
                "PHP External Quality Tools",
                inspection.getToolName(),
                PhpBundle.message("quality.tool.configuration.interpreter.was.reloaded"),
                NotificationType.INFORMATION
              )
            );
          }
          catch (Exception e) {
            showWarningNotification(e.getMessage());
            LOG.warn(e);
          }
        }
      }

      private void showWarningNotification(@NotNull String warning) {
        Notifications.Bus.notify(
          new Notification(
            "PHP External Quality Tools",
            inspection.getToolName(),
            warning,
            NotificationType.WARNING
          )
        );
      }
    };

    showProcessErrorMessage(inspection, messageText, listener);
  }


  /**
   * Switches the tool off in the current profile, which makes later on-the-fly passes skip it in
   * collectAnnotatorInfo.
   */
  private static boolean disableInspection(@NotNull Project project, @NotNull QualityToolValidationInspection inspection) {
    InspectionProfileManager.getInstance(project).getCurrentProfile().setToolEnabled(inspection.getID(), false);
    return true;
  }

  /**
   * Variant with an exclusion link; its href is empty and the listener ignores the description, so
   * any link click in this notification excludes the file.
   */
  public static void showProcessErrorMessage(@NotNull final QualityToolAnnotatorInfo collectedInfo,
                                             @NotNull final QualityToolBlackList blackList,
                                             @NotNull String messageText) {
    final QualityToolValidationInspection inspection = collectedInfo.getInspection();
    messageText = messageText.replace("\n", "<br>") +
                  "<br><a href=''>Exclude " + collectedInfo.getOriginalFile().getName() +
                  " from " + inspection.getToolName() + " analysis.</a>";

    final NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull final Notification notification,
                                  @NotNull final HyperlinkEvent event) {
        final VirtualFile file = collectedInfo.getOriginalFile();
        // The confirmation appears only when addFile reports that the file was newly added.
        if (blackList.addFile(file)) {
          Notifications.Bus.notify(
            new Notification(
              "PHP External Quality Tools",
              inspection.getToolName(),
              file.getName() + " added to ignored files list.",
              NotificationType.INFORMATION
            )
          );
        }
      }
    };

    showProcessErrorMessage(inspection, messageText, listener);
  }

  /**
   * All notifications from this class use the same group id, the tool name as title and ERROR
   * type, with an optional listener for links.
   */
  public static void showProcessErrorMessage(
    @NotNull final QualityToolValidationInspection inspection,
    @NotNull String messageText,
    @Nullable final NotificationListener listener
  ) {
    Notifications.Bus.notify(
      new Notification(
        "PHP External Quality Tools",
        inspection.getToolName(),
        messageText,
        NotificationType.ERROR,
        listener
      )
    );
  }

  /**
   * Wraps the holder in a target and lets the shared appender convert the processor's messages
   * into annotations for this file.
   */
  @Override
  public void apply(@NotNull PsiFile file, QualityToolMessageProcessor annotationResult, @NotNull AnnotationHolder holder) {
    OnTheFlyAnnotationAppender appender = new OnTheFlyAnnotationAppender(file, new OnTheFlyAnnotationTarget(file.getProject(), holder));
    appender.apply(annotationResult);
  }

  private static class OnTheFlyAnnotationAppender extends QualityToolAnnotationAppender {
    public OnTheFlyAnnotationAppender(PsiFile file, AnnotationTarget holder) {
      super(file, holder);
    }
  }


  /**
   * Maps the processor's HighlightDisplayLevel values onto AnnotationHolder calls for the current
   * editor pass.
   */
  protected static class OnTheFlyAnnotationTarget implements QualityToolAnnotationAppender.AnnotationTarget {
    private final AnnotationHolder myHolder;
    private final Project myProject;

    public OnTheFlyAnnotationTarget(Project project, AnnotationHolder holder) {
      myHolder = holder;
      myProject = project;
    }

    @Override
    public void createAnnotation(HighlightDisplayLevel severity, TextRange range, String messageText) {
      Annotation annotation;
      // Levels are compared by identity, so only the ERROR, WARNING and WEAK_WARNING constants get
      // their own annotation kind.
      if (severity == HighlightDisplayLevel.ERROR) {
        annotation = myHolder.createErrorAnnotation(range, messageText);
      }
      else if (severity == HighlightDisplayLevel.WARNING) {
        annotation = myHolder.createWarningAnnotation(range, messageText);
      }
      else if (severity == HighlightDisplayLevel.WEAK_WARNING) {
        annotation = myHolder.createWeakWarningAnnotation(range, messageText);
      }
      else {
        // Any other level becomes an info annotation coloured with that severity's attributes,
        // taken from the project registrar or, failing that, the registrar obtained for a null
        // project.
        annotation = myHolder.createInfoAnnotation(range, messageText);
        TextAttributes key = SeverityRegistrar.getSeverityRegistrar(myProject).getTextAttributesBySeverity(severity.getSeverity());
        if (key == null) {
          key = SeverityRegistrar.getSeverityRegistrar(null).getTextAttributesBySeverity(severity.getSeverity());
        }
        // If neither registrar knows the severity, the info annotation keeps its default look.
        if (key != null) {
          annotation.setEnforcedTextAttributes(key);
        }
      }
      // Marked to be refreshed when the user types, so stale findings do not stay on edited text.
      annotation.setNeedsUpdateOnTyping(true);
    }

    @Override
    public void creteInternalErrorAnnotation(@NotNull PsiFile file, @NotNull String messageText, @Nullable IntentionAction quickFix) {
      // Internal errors are attached to the whole file as a warning rather than to a text range,
      // with the quick fix registered only when one is given.
      final Annotation annotation = myHolder.createWarningAnnotation(file, messageText);
      annotation.setFileLevelAnnotation(true);
      if (quickFix != null) {
        annotation.registerFix(quickFix);
      }
      annotation.setNeedsUpdateOnTyping(true);
    }
  }
}
