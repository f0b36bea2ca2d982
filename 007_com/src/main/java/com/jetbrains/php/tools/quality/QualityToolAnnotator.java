/*
 * Runs an external PHP code-quality tool on a PHP file and turns its output into editor
 * annotations. collectAnnotatorInfo checks the file, the inspection profile and the tool
 * configuration, and packs what a run needs into a QualityToolAnnotatorInfo. doAnnotate then
 * writes the file's current text to a temporary file (local or on a remote interpreter), runs the
 * subclass's tool inside a timed task, deletes the temporary file and returns the message
 * processor. apply passes that processor to an appender that writes annotations into the holder.
 * Failures surface as error notifications whose links can disable the inspection, update
 * interpreter helpers or exclude the file from analysis.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.CommonBundle;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ModifiableModel;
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
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The info type is built on the editor side in collectAnnotatorInfo; the processor type is
 * produced by the tool run in doAnnotate and consumed by apply.
 */
public abstract class QualityToolAnnotator extends ExternalAnnotator<QualityToolAnnotatorInfo, QualityToolMessageProcessor> {

  private static final Logger LOG = Logger.getInstance(QualityToolAnnotator.class);

  @Nullable
  @Override
  public QualityToolAnnotatorInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
    // A file the platform already reports as having errors is not sent to the tool; every other
    // call is treated as on-the-fly.
    return hasErrors ? null : collectAnnotatorInfo(file, editor, true);
  }

  @Nullable
  public final QualityToolAnnotatorInfo collectAnnotatorInfo(@NotNull PsiFile file, @Nullable Editor editor, boolean isOnTheFly) {
    if (!isFileSuitable(file)) {
      return null;
    }

    InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getInspectionProfile();
    String id = getInspectionId();

    // The cast assumes the profile stores this id's tool as a local inspection wrapper.
    LocalInspectionToolWrapper localInspectionToolWrapper = (LocalInspectionToolWrapper)inspectionProfile.getInspectionTool(id, file);
    // In batch mode (isOnTheFly false) the enabled check is skipped, so only the tool's presence
    // in the profile matters.
    if (localInspectionToolWrapper != null && (!isOnTheFly || inspectionProfile.isToolEnabled(HighlightDisplayKey.find(id), file))) {

      LocalInspectionTool tool = (LocalInspectionTool)localInspectionToolWrapper.getTool();
      if (SuppressionUtil.inspectionResultSuppressed(file, tool)) {
        return null;
      }

      Project project = file.getProject();
      QualityToolConfiguration configuration = getConfiguration(project);
      // Without a configured tool path there is nothing to execute, so no info is produced.
      if (configuration == null || StringUtil.isEmpty(configuration.getToolPath())) {
        return null;
      }

      // The cast requires the inspection registered under getInspectionId() to be a
      // QualityToolValidationInspection.
      QualityToolAnnotatorInfo info = new QualityToolAnnotatorInfo(file, (QualityToolValidationInspection)tool, project,
                                                                   configuration.getInterpreterId(),
                                                                   configuration.getToolPath(),
                                                                   configuration.getMaxMessagesPerFile(), configuration.getTimeout(),
                                                                   isOnTheFly);
      if (isOnTheFly && editor != null) {
        int caretPos = editor.getCaretModel().getOffset();
        PsiElement currElement;
        // Takes the element just before the caret, e.g. caret at offset 10 looks up offset 9, so a
        // caret placed right after a token still finds that token.
        currElement = file.findElementAt(caretPos - 1);

        if (currElement != null) {
          // Walk up to the enclosing group statement or the file itself
          PsiElement parent = currElement;
          // Climbs until a group statement or the file is reached; parent becomes null only if the
          // chain ends without either.
          while (
            parent != null &&
            !PhpElementTypes.ANY_GROUP_STATEMENT.contains(parent.getNode().getElementType()) &&
            !(parent instanceof PsiFile)
            ) {
            parent = parent.getParent();
          }

          if (parent == null) {
            parent = file;
          }

          // Stored on the info for whatever reads the collected context; this class does not read
          // it back.
          info.setContextElement(parent);
        }
      }
      return info;
    }

    return null;
  }

  protected boolean isFileSuitable(@NotNull PsiFile file) {
    // getContext() being null excludes files that live inside another element's context, so only
    // standalone PHP files qualify.
    return file instanceof PhpFile && file.getViewProvider().getBaseLanguage() == PhpLanguage.INSTANCE && file.getContext() == null;
  }

  @Nullable
  protected abstract QualityToolConfiguration getConfiguration(@NotNull Project project);

  /**
   * May return null; createTempFile then creates nothing, the info keeps no file, and
   * removeTempFile does nothing.
   */
  protected abstract String getTemporaryFilesFolder();

  protected abstract String getProcessTitle();

  protected abstract String getInspectionId();

  @Override
  @Nullable
  public final QualityToolMessageProcessor doAnnotate(final QualityToolAnnotatorInfo collectedInfo) {
    // Results are dropped when the project was closed, the file became invalid, or its tree now
    // holds any parse error element.
    if (!isContextValid(collectedInfo)) {
      return null;
    }

    // Unit tests read the tool output from a prepared file instead of starting a process.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return testTool(collectedInfo);
    }

    // The anonymous task runs on another thread, so its result travels back through this Ref; it
    // stays null if the task fails or never finishes.
    final Ref<QualityToolMessageProcessor> processorRef = new Ref<QualityToolMessageProcessor>(null);
    QualityToolAnnotatorTask task = new QualityToolAnnotatorTask(collectedInfo.getProject(), getProcessTitle()) {
      @Override
      public boolean doRun(@NotNull ProgressIndicator pi) {
        try {
          File file = createTempFile(collectedInfo);
          // Stored before runTool so the subclass can find the copy through the info, and so
          // removeTempFile can read it back via getFile.
          collectedInfo.setTempFile(file);
        }
        catch (ExecutionException e) {
          // Falls back to a bundled text when the exception carries no message.
          String message = StringUtil.notNullize(e.getMessage(), PhpBundle.message("quality.tool.can.not.create.temporary.file"));
          showProcessErrorMessage(collectedInfo, message);
          logWarning(collectedInfo, "Can not create temporary file", e);
          return false;
        }
        catch (IOException e) {
          showProcessErrorMessage(collectedInfo, e.getMessage());
          logWarning(collectedInfo, "Can not create temporary file", e);
          return false;
        }

        try {
          QualityToolMessageProcessor messageProcessor = createMessageProcessor(collectedInfo);
          runTool(messageProcessor, collectedInfo);
          // A fatal error in the processor discards every collected message.
          processorRef.set(messageProcessor.isFatalError() ? null : messageProcessor);
        }
        catch (ExecutionException e) {
          showProcessErrorMessage(collectedInfo, e.getMessage());
          logWarning(collectedInfo, "Can not execute quality tool", e);
        }
        finally {
          try {
            // Runs whether the tool succeeded or threw, so no temporary copy is left behind after
            // a run.
            removeTempFile(collectedInfo);
          }
          catch (ExecutionException e) {
            logWarning(collectedInfo, "Can not remove temporary file", e);
          }
        }

        return true;
      }
    };

    try {
      // The task is bounded by the configured timeout.
      QualityToolRunner.run(task, null, collectedInfo.getTimeout());
    }
    catch (InterruptedException e) {
      showProcessErrorMessage(collectedInfo, e.getMessage());
      logWarning(collectedInfo, "Acquiring connection to " + toPresentableLocation(collectedInfo) + " was interrupted", e);
    }
    return processorRef.get();
  }

  protected boolean isContextValid(QualityToolAnnotatorInfo collectedInfo) {
    // The validator's flag only ever turns false, so a fresh instance is needed for each check.
    ContextValidator validator = new ContextValidator();
    return collectedInfo != null &&
           !collectedInfo.getProject().isDisposed() &&
           validator.isValid(collectedInfo.getPsiFile()) &&
           collectedInfo.getPsiFile().isValid();
  }

  /**
   * Produces e.g. "Can not create temporary file for '/p/a.php' on local: <exception message>".
   */
  public static void logWarning(@NotNull QualityToolAnnotatorInfo collectedInfo, @NotNull String prefix, @Nullable Exception e) {
    logWarning(prefix + " for '" + collectedInfo.getOriginalFile().getPath() + "' on " + toPresentableLocation(collectedInfo), e);
  }

  public static void logWarning(@NotNull String message, @Nullable Exception e) {
    LOG.warn(message + (e == null ? "" : ": " + e.getMessage()));
  }

  /**
   * Remote interpreters are shown by their presentable path; a missing id or unknown interpreter
   * falls back to "local".
   */
  private static String toPresentableLocation(@NotNull QualityToolAnnotatorInfo collectedInfo) {
    String interpreterId = collectedInfo.getInterpreterId();
    if (StringUtil.isNotEmpty(interpreterId)) {
      Project project = collectedInfo.getProject();
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      if (interpreter != null) {
        return interpreter.getPhpSdkAdditionalData().toPresentablePath();
      }
    }

    return "local";
  }

  protected abstract void runTool(@NotNull QualityToolMessageProcessor messageProcessor, @NotNull QualityToolAnnotatorInfo collectedInfo)
    throws ExecutionException;

  protected abstract QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo collectedInfo);

  @Nullable
  private QualityToolMessageProcessor testTool(@NotNull QualityToolAnnotatorInfo annotatorInfo) {
    QualityToolMessageProcessor messageProcessor = createMessageProcessor(annotatorInfo);

    try {
      File file = createTempFile(annotatorInfo);
      annotatorInfo.setTempFile(file);

      VirtualFile originalFile = annotatorInfo.getOriginalFile();
      // Every ".php" in the path is replaced, e.g. /data/foo.php becomes /data/foo.txt; a
      // directory name containing ".php" would change as well.
      String testDataPath = originalFile.getPath().replace(".php", ".txt");

      File testFile = new File(testDataPath);
      // No expected-output file means no annotations for this test file.
      if (!testFile.exists()) {
        return null;
      }

      BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(testFile)));
      try {
        String line;
        // Each stored line is fed to the processor just as a live run would, then done() finishes
        // the parse.
        while ((line = input.readLine()) != null) {
          messageProcessor.parseLine(line);
        }
        messageProcessor.done();
      }
      finally {
        input.close();
      }

      return messageProcessor.isFatalError() ? null : messageProcessor;
    }
    catch (Exception e) {
      LOG.warn("Can not run quality tool: " + e.getMessage());
    }
    finally {
      try {
        removeTempFile(annotatorInfo);
      }
      catch (ExecutionException e) {
        LOG.warn("Can not remove temporary file: " + e.getMessage());
      }
    }

    return null;
  }

  private File createTempFile(@NotNull QualityToolAnnotatorInfo collectedInfo) throws IOException, ExecutionException {
    // A null temp folder means the tool works without a copy of the file.
    if (getTemporaryFilesFolder() == null) {
      return null;
    }

    Project project = collectedInfo.getProject();
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(collectedInfo.getInterpreterId());
    // For a remote interpreter the text is uploaded to the temp folder on the remote side, and the
    // path returned by the manager is wrapped in a File.
    if (interpreter != null && interpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }

      PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
      // For example folder "/tmp/qa" and file "a.php" give "/tmp/qa/a.php".
      String remote = getTemporaryFilesFolder() + "/" + collectedInfo.getOriginalFile().getName();
      String uploadedFilePath = manager.createRemoteFile(project, data, remote, getFileContent(collectedInfo.getPsiFile()));

      return new File(uploadedFilePath);
    }

    // Locally a fresh directory ending in ".tmp" is made per run and the copy keeps the original
    // file name; removeTempFile relies on that suffix to delete the directory too.
    File tempDir = FileUtil.createTempDirectory("", ".tmp");
    File tempFile = new File(tempDir.getPath() + File.separator + collectedInfo.getOriginalFile().getName());
    FileUtil.writeToFile(tempFile, getFileContent(collectedInfo.getPsiFile()));

    return tempFile;
  }

  private static String getFileContent(@NotNull final PsiFile file) {
    // The text is read from the background task, so a read lock is taken and always released in
    // finally.
    AccessToken readToken = ApplicationManager.getApplication().acquireReadActionLock();
    try {
      return file.getText();
    }
    finally {
      readToken.finish();
    }
  }

  /**
   * Returns an error text, or whatever updateHelpers returns; the caller treats null or empty as
   * success and any exception's message as the error.
   */
  private static String updateInterpreter(@NotNull Project project, @NotNull PhpInterpreter interpreter) {
    try {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager == null) {
        return "Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.";
      }

      return manager.updateHelpers(project, interpreter.getPhpSdkAdditionalData(), null);
    }
    catch (Exception e) {
      return e.getMessage();
    }
  }

  private void removeTempFile(@NotNull QualityToolAnnotatorInfo collectedInfo) throws ExecutionException {
    File tempFile = collectedInfo.getFile();
    if (tempFile != null) {
      PhpInterpreter interpreter =
        PhpInterpretersManagerImpl.getInstance(collectedInfo.getProject()).findInterpreterById(collectedInfo.getInterpreterId());

      if (interpreter != null && interpreter.isRemote()) {
        PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
        if (manager == null) {
          throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
        }

        File parentDir = tempFile.getParentFile();
        // During on-the-fly runs, a copy whose parent directory has the temp folder's name has
        // that directory deleted on the remote side; otherwise only the file path is deleted.
        if (collectedInfo.isOnTheFly() && parentDir != null && FileUtil.namesEqual(parentDir.getName(), getTemporaryFilesFolder())) {
          manager.deleteFromRemote(collectedInfo.getProject(), interpreter.getPhpSdkAdditionalData(), parentDir.getPath(), true);
        }
        else {
          manager.deleteFromRemote(collectedInfo.getProject(), interpreter.getPhpSdkAdditionalData(), tempFile.getPath(), false);
        }
      }
      else {
        File parentDir = tempFile.getParentFile();
        // Delete results are ignored; a leftover file only stays on disk.
        tempFile.delete();
        // Only a directory ending in ".tmp", as made by createTempFile, is removed, and
        // File.delete succeeds only once it is empty.
        if (parentDir != null && parentDir.exists() && parentDir.getName().endsWith(".tmp")) {
          parentDir.delete();
        }
      }
    }
  }

  public static void showProcessErrorMessage(@NotNull final QualityToolAnnotatorInfo collectedInfo, @NotNull String messageText) {
    // Batch runs have no editor to show a notification in, so the message is only logged.
    if (!collectedInfo.isOnTheFly()) {
      LOG.warn(messageText);
      return;
    }

    final QualityToolValidationInspection inspection = collectedInfo.getInspection();

    // Newlines become <br>; text ending in a link is joined by " or ", e.g. "Fail <a
    // href='update'>Update</a>" becomes "Fail <a href='update'>Update</a> or <a
    // href='disable'>Disable inspection</a>", otherwise a line break separates them.
    String text = messageText.replace("\n", "<br>") +
                  (StringUtil.endsWith(messageText, "</a>") ? " or " : "<br>") +
                  "<a href='disable'>Disable inspection</a>";

    NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        String description = event.getDescription();
        Project project = collectedInfo.getProject();

        // A link can be clicked long after the run, when the project may already be closed.
        if (project.isDisposed()) {
          return;
        }

        // Link hrefs "disable" and "update" are handled; any other href does nothing.
        if ("disable".equals(description)) {
          if (disableInspection(project, inspection)) {
            Notifications.Bus.notify(new Notification(
                                       "PHP External Quality Tools",
                                       inspection.getToolName(),
                                       inspection.getDisplayName() + " was disabled.",
                                       NotificationType.INFORMATION));
          }
        }
        else if ("update".equals(description)) {
          PhpInterpreter interpreter =
            PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(collectedInfo.getInterpreterId());
          if (interpreter != null) {
            final String error = updateInterpreter(project, interpreter);
            // A null or empty result counts as success.
            if (StringUtil.isNotEmpty(error)) {
              Notifications.Bus.notify(new Notification(
                                         "PHP External Quality Tools",
                                         inspection.getToolName(),
                                         error,
                                         NotificationType.WARNING));
            }
            else {
              final String message = "Interpreter information was successfully updated";
              Notifications.Bus.notify(new Notification(
                                         "PHP External Quality Tools",
                                         inspection.getToolName(),
                                         "Interpreter information was successfully updated",
                                         NotificationType.INFORMATION));
            }
          }
        }
      }
    };

    showProcessErrorMessage(inspection, text, listener);
  }

  /**
   * Turns the tool off in the project profile through its modifiable model; the daemon restart
   * makes the editor drop the tool's existing annotations.
   */
  private static boolean disableInspection(@NotNull Project project, @NotNull QualityToolValidationInspection inspection) {
    InspectionProjectProfileManager profileManager = InspectionProjectProfileManager.getInstance(project);
    InspectionProfile inspectionProfile = profileManager.getInspectionProfile();
    ModifiableModel model = inspectionProfile.getModifiableModel();
    model.disableTool(inspection.getID(), project);
    try {
      model.commit();
    }
    catch (IOException e) {
      Messages.showErrorDialog(project, e.getMessage(), CommonBundle.getErrorTitle());
      // A failed commit shows a dialog and returns false, so no "was disabled" notice is posted.
      return false;
    }

    DaemonCodeAnalyzer.getInstance(project).restart();
    return true;
  }

  public static void showProcessErrorMessage(@NotNull final QualityToolAnnotatorInfo collectedInfo,
                                             @NotNull final QualityToolBlackList blackList,
                                             @NotNull String messageText) {
    final QualityToolValidationInspection inspection = collectedInfo.getInspection();
    // The link has an empty href and the listener ignores the description, so any link click in
    // this notification blacklists the file.
    String text = messageText.replace("\n", "<br>") +
                  "<br>" +
                  "<a href=''>Exclude " + collectedInfo.getOriginalFile().getName() + " from " + inspection.getToolName() + " analysis.</a>";

    showProcessErrorMessage(inspection, text, new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        VirtualFile originalFile = collectedInfo.getOriginalFile();
        // The confirmation is posted only when addFile returns true.
        if (blackList.addFile(originalFile)) {
          Notifications.Bus.notify(new Notification(
                                     "PHP External Quality Tools",
                                     inspection.getToolName(),
                                     originalFile.getName() + " added to ignored files list.",
                                     NotificationType.INFORMATION));
        }
      }
    });
  }

  public static void showProcessErrorMessage(@NotNull QualityToolValidationInspection inspection,
                                             @NotNull String messageText,
                                             @Nullable NotificationListener listener) {
    // Every notification from this class uses the same group name with the tool's name as title.
    Notifications.Bus.notify(new Notification(
                               "PHP External Quality Tools",
                               inspection.getToolName(),
                               messageText,
                               NotificationType.ERROR,
                               listener));
  }

  @Override
  public void apply(@NotNull PsiFile file, QualityToolMessageProcessor annotationResult, @NotNull AnnotationHolder holder) {
    // Runs after doAnnotate and passes its processor to the appender, which writes through the
    // target into the holder.
    OnTheFlyAnnotationAppender appender = new OnTheFlyAnnotationAppender(file, new OnTheFlyAnnotationTarget(file.getProject(), holder));
    appender.apply(annotationResult);
  }

  /**
   * Adds nothing to the base appender; it only fixes the appender type used by apply.
   */
  private static class OnTheFlyAnnotationAppender extends QualityToolAnnotationAppender {
    public OnTheFlyAnnotationAppender(PsiFile file, QualityToolAnnotationAppender.AnnotationTarget holder) {
      super(file, holder);
    }
  }

  /**
   * Maps the tool's severity levels onto the holder's annotation kinds.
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
      // Levels are compared by identity, so only these three constants map to error, warning and
      // weak warning; any other level becomes an info annotation.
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
        annotation = myHolder.createInfoAnnotation(range, messageText);
        // The text attributes for a custom severity are looked up in the project's registrar
        // first, then in the registrar returned for null; if neither has them the info annotation
        // keeps its default look.
        TextAttributes key = SeverityRegistrar.getSeverityRegistrar(myProject).getTextAttributesBySeverity(severity.getSeverity());
        if (key == null) {
          key = SeverityRegistrar.getSeverityRegistrar(null).getTextAttributesBySeverity(severity.getSeverity());
        }
        if (key != null) {
          annotation.setEnforcedTextAttributes(key);
        }
      }
      // Marked to be updated on typing, so old tool results do not keep marking text that is being
      // edited.
      annotation.setNeedsUpdateOnTyping(true);
    }

    @Override
    public void creteInternalErrorAnnotation(@NotNull PsiFile file, @NotNull String messageText, @Nullable IntentionAction quickFix) {
      // Problems with the tool itself go on the whole file as a warning, with the quick fix
      // attached when one is given.
      Annotation annotation = myHolder.createWarningAnnotation(file, messageText);
      annotation.setFileLevelAnnotation(true);
      if (quickFix != null) {
        annotation.registerFix(quickFix);
      }
      annotation.setNeedsUpdateOnTyping(true);
    }
  }

  /**
   * Walks the whole tree to find whether any parse error element exists.
   */
  private static class ContextValidator extends PsiRecursiveElementVisitor {
    private boolean myIsValid = true;

    public boolean isValid(PsiElement rootElement) {
      if (rootElement == null) {
        // A null root counts as valid.
        return true;
      }

      // The walk reads PSI from a background thread, so it runs under a read lock.
      AccessToken readToken = ApplicationManager.getApplication().acquireReadActionLock();
      try {
        visitElement(rootElement);
      }
      finally {
        readToken.finish();
      }
      return myIsValid;
    }

    @Override
    public void visitElement(PsiElement element) {
      // Once an error is found the rest of the walk returns at once instead of descending further.
      if (!myIsValid) return;
      if (element instanceof PsiErrorElement) {
        myIsValid = false;
        return;
      }
      super.visitElement(element);
    }
  }
}
