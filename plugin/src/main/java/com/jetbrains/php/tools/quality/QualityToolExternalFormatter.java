/*
 * Runs an external PHP formatter (PHP CS Fixer, PHP_CodeSniffer's beautifier or Laravel Pint) as
 * an asynchronous formatting service. The project's formatter setting picks a tool wrapper and
 * that tool's exclusion list. createFormattingTask builds the process handler up front. The
 * returned task saves the file's document, attaches FormatterProcessAdapter and starts the
 * process. When the process ends, the adapter either reports an error or reads the rewritten file
 * from disk into the request. Timeout notifications let the user exclude the file or switch the
 * formatter off, and a Boolean user-data key on a virtual file acts as a one-shot flag that
 * consumeOptimizeImportsHandledFlag reads and clears.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.service.AsyncDocumentFormattingService;
import com.intellij.formatting.service.AsyncFormattingRequest;
import com.intellij.formatting.service.CoreFormattingService;
import com.intellij.formatting.service.FormattingService;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintQualityToolType;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintReformatFile;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerQualityToolType;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerReformatFile;
import com.jetbrains.php.tools.quality.phpcs.PhpCSBeautifierReformatFile;
import com.jetbrains.php.tools.quality.phpcs.PhpCSQualityToolType;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.VisibleForTesting;

public class QualityToolExternalFormatter extends AsyncDocumentFormattingService {
  /**
   * Uses the same group id string that getNotificationGroupId returns, so changing one means
   * changing the other.
   */
  public static final NotificationGroup NOTIFICATION_GROUP =
    NotificationGroupManager.getInstance().getNotificationGroup("PHP External Quality Tools");

  @Override
  public boolean canFormat(@NotNull PsiFile file) {
    // In unit test mode any PhpFile is accepted, without reading the configuration or running the
    // context validator.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return file instanceof PhpFile;
    }
    // Outside tests the checks short-circuit in order: a PHP file, then a configured formatter
    // other than NO, then the annotator's context validator.
    return file instanceof PhpFile &&
           QualityToolsExternalFormatterConfiguration.getInstance(file.getProject())
             .getExternalFormatter() != QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO &&
           new QualityToolAnnotator.ContextValidator().isValid(file);
  }

  @Override
  protected @Nullable FormattingTask createFormattingTask(@NotNull AsyncFormattingRequest formattingRequest) {
    // In unit test mode no task is built, so files that canFormat accepts are still left
    // unformatted.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }

    QualityToolReformatFile qualityToolReformatFile;
    QualityToolBlackList blackList;

    FormattingContext context = formattingRequest.getContext();
    PsiFile file = context.getContainingFile();
    QualityToolsExternalFormatterConfiguration.ExternalFormatter formatter =
      QualityToolsExternalFormatterConfiguration.getInstance(context.getProject()).getExternalFormatter();
    // Each value other than NO pairs a tool wrapper with that tool's own exclusion list, and any
    // value that is neither PHP_CS_FIXER nor PHP_CBF falls through to Laravel Pint.
    if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO) {
      return null;
    }
    else if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
      qualityToolReformatFile = new PhpCSFixerReformatFile();
      blackList = PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(context.getProject());
    }
    else if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF) {
      qualityToolReformatFile = new PhpCSBeautifierReformatFile();
      blackList = PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(context.getProject());
    }
    else {
      qualityToolReformatFile = new LaravelPintReformatFile();
      blackList = LaravelPintQualityToolType.INSTANCE.getQualityToolBlackList(context.getProject());
    }
    Project project = context.getProject();
    VirtualFile virtualFile = context.getVirtualFile();
    // The tool works on a file on disk, so a context without a virtual file, or an excluded file,
    // gets no task and no notification.
    if (virtualFile == null || blackList.containsFile(virtualFile)) {
      return null;
    }
    if (!qualityToolReformatFile.isAvailable(project)) return null;
    // The handler is created while the task is built, not when it runs, and a null handler is only
    // reported once run is called.
    ProcessHandler handler = qualityToolReformatFile.getProcessHandler(project, file);
    return new FormattingTask() {
      @Override
      public void run() {
        if (handler == null) {
          qualityToolReformatFile.notifyAboutProcessCreationProblem(project);
        }
        else {
          // The listener is attached before startNotify, so the termination event that delivers
          // the result cannot be missed.
          handler.addProcessListener(new FormatterProcessAdapter(virtualFile, handler, formattingRequest, qualityToolReformatFile));
          // the external tool works on the file on disk, so unsaved changes are flushed first
          WriteAction.runAndWait(() -> {
            FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
            Document document = fileDocumentManager.getDocument(virtualFile);
            if (document != null) {
              fileDocumentManager.saveDocument(document);
            }
          });
          // The process starts only after the write action has finished, so the tool sees the
          // saved text.
          handler.startNotify();
        }
      }

      @Override
      public boolean cancel() {
        // Cancelling always reports success, and it kills the process only if one was created.
        if (handler != null) handler.destroyProcess();
        return true;
      }

      @Override
      public boolean isRunUnderProgress() {
        // The task is run under a progress indicator.
        return true;
      }
    };
  }

  @Override
  protected @NotNull String getNotificationGroupId() {
    return "PHP External Quality Tools";
  }

  @Override
  protected @NotNull String getName() {
    return PhpBundle.message("php.external.formatter");
  }

  @Override
  protected boolean needToUpdate() {
    // Returns false to the base class hook.
    return false;
  }

  @Override
  public @NotNull Set<Feature> getFeatures() {
    // Tests get no features at all, while normal runs advertise only FORMAT_FRAGMENTS.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return Collections.emptySet();
    }
    return Collections.singleton(Feature.FORMAT_FRAGMENTS);
  }

  @Override
  public @Nullable Class<? extends FormattingService> runAfter() {
    // Orders this service after the core formatter.
    return CoreFormattingService.class;
  }

  @Override
  protected AnAction[] getTimeoutActions(@NotNull FormattingContext context) {
    final Project project = context.getProject();
    // Builds two expiring notification actions: one excludes the current file and the other sets
    // the formatter to NO.
    return new AnAction[]{
      NotificationAction
        .createSimpleExpiring(PhpBundle.message("add.to.excluded.files.action", context.getContainingFile().getName()), () -> {
          QualityToolBlackList blackList;
          QualityToolsExternalFormatterConfiguration.ExternalFormatter formatter =
            QualityToolsExternalFormatterConfiguration.getInstance(project)
              .getExternalFormatter();
          // The formatter is read again when the action is clicked, so the file goes into the
          // exclusion list of whichever tool is configured then, and nothing happens if that is NO
          // or there is no virtual file.
          if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO ||
              context.getVirtualFile() == null) return;
          if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
            blackList = PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(project);
          }
          else if (formatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF) {
            blackList = PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(project);
          }
          else {
            blackList = LaravelPintQualityToolType.INSTANCE.getQualityToolBlackList(project);
          }
          blackList.addFile(context.getVirtualFile());
        }),
      NotificationAction
        .createSimpleExpiring(
          PhpBundle.message("turn.off.external.formatter", getName()),
          () -> QualityToolsExternalFormatterConfiguration.getInstance(project).setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO)
        )
    };
  }

  /**
   * Turns the tool's termination into either text for the formatting request or an error for it.
   */
  class FormatterProcessAdapter extends QualityToolReformatFile.MyProcessAdapter {
    private final AsyncFormattingRequest myRequest;
    private final QualityToolReformatFile myQualityToolReformatFile;

    FormatterProcessAdapter(@NotNull VirtualFile virtualFile, ProcessHandler processHandler,
                            AsyncFormattingRequest request,
                            QualityToolReformatFile qualityToolReformatFile) {
      super(request.getContext().getProject(), virtualFile, processHandler);
      myRequest = request;
      myQualityToolReformatFile = qualityToolReformatFile;
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      // The base handling runs first, before the outcome is reported.
      super.processTerminated(event);

      int exitCode = event.getExitCode();
      // A non-zero exit counts as an error only if the tool reports such codes. For example, exit
      // code 1 with reportNonZeroCodes false still loads the file and applies it. The error
      // message falls back to a generic one when the event text is empty.
      if (exitCode != 0 && myQualityToolReformatFile.reportNonZeroCodes()) {
        String text = event.getText();
        myRequest.onError(QualityToolExternalFormatter.this.getName(),
                          StringUtil.isEmpty(text) ? PhpBundle.message("notification.content.process.exited.with.non.zero.code") : text);
      }
      else {
        try {
          // The result is read from the file on disk, which the tool rewrote, not from the
          // in-memory document.
          String text = VfsUtilCore.loadText(myVirtualFile);
          myRequest.onTextReady(text);
          // The arguments request a synchronous refresh that is neither recursive nor reloads
          // children, so the virtual file system picks up the tool's change.
          VfsUtil.markDirtyAndRefresh(false, false, false, myVirtualFile);
        }
        catch (IOException e) {
          myRequest.onError(QualityToolExternalFormatter.this.getName(),
                            PhpBundle.message("notification.content.formatter.couldn.t.apply.result.external.tool"));
        }
      }
    }
  }


  /**
   * Returns true at most once for each time the flag is set, because it clears the flag as it
   * reads it; a null file or an unset flag gives false.
   */
  public static boolean consumeOptimizeImportsHandledFlag(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    if (Boolean.TRUE.equals(file.getUserData(SKIP_NEXT_OPTIMIZE_KEY))) {
      // Removing the key, rather than storing false, restores the file's user data to the unset
      // state.
      file.putUserData(SKIP_NEXT_OPTIMIZE_KEY, null);
      return true;
    }
    return false;
  }

  /**
   * Holds the one-shot flag that consumeOptimizeImportsHandledFlag reads and clears.
   */
  @VisibleForTesting
  public static final Key<Boolean> SKIP_NEXT_OPTIMIZE_KEY = Key.create("php.external.formatter.skip.optimize");
}
