/*
 * Connects a project-selected external PHP formatter (PHP_CBF, Laravel Pint or PHP CS Fixer) to
 * the IDE's asynchronous document formatting. canFormat decides which files are offered to this
 * service. createFormattingTask first runs optimize imports and flags the file, then picks the
 * tool and its exclusion list from the project configuration and returns a task. That task saves
 * the document and starts the tool's process, and FormatterProcessAdapter reads the rewritten file
 * back when the process ends. Timeout actions let the user exclude the file or turn the formatter
 * off, and consumeOptimizeImportsHandledFlag clears the flag after one read.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.actions.OptimizeImportsProcessor;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.formatting.FormattingContext;
import com.intellij.formatting.service.AsyncDocumentFormattingService;
import com.intellij.formatting.service.AsyncFormattingRequest;
import com.intellij.formatting.service.CoreFormattingService;
import com.intellij.formatting.service.FormattingService;
import com.intellij.lang.LanguageImportStatements;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.options.advanced.AdvancedSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Pair;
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
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class QualityToolExternalFormatter extends AsyncDocumentFormattingService {
  /**
   * User-data key on the VirtualFile; TRUE means optimize imports already ran for the current
   * external formatting pass.
   */
  @VisibleForTesting
  public static final Key<Boolean> SKIP_NEXT_OPTIMIZE_KEY = Key.create("php.external.formatter.skip.optimize");
  /**
   * Lazy, so the group manager is only queried on first use; the id matches
   * getNotificationGroupId.
   */
  public static final NotNullLazyValue<NotificationGroup> NOTIFICATION_GROUP =
    NotNullLazyValue.lazy(() -> NotificationGroupManager.getInstance().getNotificationGroup("PHP External Quality Tools"));

  @Override
  public boolean canFormat(@NotNull PsiFile file) {
    // In unit-test mode any PHP file qualifies without checking configuration, but
    // createFormattingTask still returns null there, so no process is started.
    if (ApplicationManager.getApplication().isUnitTestMode()) return file instanceof PhpFile;
    // Requires a PHP file, a configured formatter other than NO, and acceptance by the annotator's
    // context validator.
    return file instanceof PhpFile && isEnabled(file.getProject()) && new QualityToolAnnotator.ContextValidator().isValid(file);
  }

  public static boolean isEnabled(@NotNull Project project) {
    return QualityToolsExternalFormatterConfiguration.getInstance(project)
      .getExternalFormatter() != QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO;
  }

  private static boolean isOptimizeImportsAvailable(@NotNull PsiFile file) {
    // Optimize imports is only attempted when some import-statements extension is registered for
    // the file's language.
    return !LanguageImportStatements.INSTANCE.forFile(file).isEmpty();
  }

  /**
   * Maps the configured formatter to a new reformat helper and that tool's exclusion list; NO or
   * any unlisted value falls through to null.
   */
  public static Pair<QualityToolReformatFile, QualityToolBlackList> getQualityToolReformatFileToBlackList(Project project) {
    QualityToolsExternalFormatterConfiguration.ExternalFormatter externalFormatter =
      QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter();
    switch (externalFormatter) {
      case PHP_CBF -> {
        return Pair.create(new PhpCSBeautifierReformatFile(), PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(project));
      }
      case LARAVEL_PINT -> {
        return Pair.create(new LaravelPintReformatFile(), LaravelPintQualityToolType.INSTANCE.getQualityToolBlackList(project));
      }
      case PHP_CS_FIXER -> {
        return Pair.create(new PhpCSFixerReformatFile(), PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(project));
      }
    }
    return null;
  }

  @Nullable
  @Override
  protected FormattingTask createFormattingTask(@NotNull AsyncFormattingRequest formattingRequest) {
    // Returning null means no external task is created, so nothing runs for this request.
    if (ApplicationManager.getApplication().isUnitTestMode()) return null;

    FormattingContext context = formattingRequest.getContext();
    PsiFile file = context.getContainingFile();
    Project project = context.getProject();

    // Runs synchronously before any tool checks, so imports are optimized and the flag is set even
    // when the method later returns null for an excluded file or an unavailable tool.
    if (isOptimizeImportsAvailable(formattingRequest.getContext().getContainingFile())) {
      OptimizeImportsProcessor optimizeImportsProcessor = new OptimizeImportsProcessor(project, file);
      optimizeImportsProcessor.runWithoutProgress();
      markOptimizeImportsHandled(context.getVirtualFile());
    }

    Pair<QualityToolReformatFile, QualityToolBlackList> toolToBlackList = getQualityToolReformatFileToBlackList(project);
    if (toolToBlackList == null) return null;

    QualityToolReformatFile qualityToolReformatFile = toolToBlackList.first;
    QualityToolBlackList blackList = toolToBlackList.second;

    VirtualFile virtualFile = context.getVirtualFile();
    // A file without a VirtualFile cannot be handed to an external process, and excluded files are
    // skipped.
    if (virtualFile == null || blackList.containsFile(virtualFile)) return null;
    if (!qualityToolReformatFile.isAvailable(project)) return null;

    return new FormattingTask() {
      // Volatile because cancel() may run on a different thread than run().
      private volatile ProcessHandler myHandler;

      @Override
      public void run() {
        // The handler is stored per task, so cancel() destroys only this task's process.
        ProcessHandler handler = qualityToolReformatFile.getProcessHandler(project, file);
        myHandler = handler;
        if (handler == null) {
          // With no process handler nothing is formatted; the helper only notifies the user.
          qualityToolReformatFile.notifyAboutProcessCreationProblem(project);
        }
        else {
          // The listener is attached before startNotify so the termination event cannot be missed.
          handler.addProcessListener(new FormatterProcessAdapter(project, virtualFile, handler, formattingRequest, qualityToolReformatFile));
          // Unsaved editor changes are written to disk under a write action because the tool works
          // on the file and the result is read back from it; runAndWait blocks this task until the
          // save finishes.
          WriteAction.runAndWait(() -> {
            FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
            Document document = fileDocumentManager.getDocument(virtualFile);
            if (document != null) {
              fileDocumentManager.saveDocument(document);
            }
          });
          handler.startNotify();
        }
      }

      @Override
      public boolean cancel() {
        // Reads the volatile field once; it is still null if run() has not stored a handler yet or
        // handler creation failed, and then cancel does nothing but still reports true.
        ProcessHandler handler = myHandler;
        if (handler != null) {
          handler.destroyProcess();
        }
        return true;
      }

      @Override
      public boolean isRunUnderProgress() {
        // Tells the formatting framework to run this task under a progress indicator.
        return true;
      }
    };
  }

  @Override
  @NotNull
  protected String getNotificationGroupId() {
    return "PHP External Quality Tools";
  }

  @NotNull
  @Override
  protected String getName() {
    return PhpBundle.message("php.external.formatter");
  }

  @Override
  protected boolean needToUpdate() {
    // Returning false tells the async formatting base class this service does not need to update.
    return false;
  }

  @NotNull
  @Override
  public Set<Feature> getFeatures() {
    // No optional formatting features are declared, only whole-document formatting through the
    // external tool.
    return Collections.emptySet();
  }

  /**
   * Inner (non-static) class so it can use the outer service's getName() for error reports.
   */
  class FormatterProcessAdapter extends QualityToolReformatFile.MyProcessAdapter {
    private final AsyncFormattingRequest myRequest;
    private final QualityToolReformatFile myQualityToolReformatFile;

    FormatterProcessAdapter(@NotNull Project project,
                            @NotNull VirtualFile virtualFile,
                            ProcessHandler handler,
                            AsyncFormattingRequest request,
                            QualityToolReformatFile qualityToolReformatFile) {
      super(project, virtualFile, handler);
      myRequest = request;
      myQualityToolReformatFile = qualityToolReformatFile;
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      super.processTerminated(event);
      int exitCode = event.getExitCode();
      // A non-zero exit is only an error for tools that report it; for example, exit code 1 from a
      // tool whose reportNonZeroCodes() is false is treated as success and the file is read back.
      if (exitCode != 0 && myQualityToolReformatFile.reportNonZeroCodes()) {
        String text = event.getText();
        // Uses the process event text as the message, or a generic non-zero-exit message when that
        // text is empty.
        myRequest.onError(getName(), StringUtil.isEmpty(text) ? PhpBundle.message("notification.content.process.exited.with.non.zero.code") : text);
      }
      else {
        try {
          // The file content after the tool ran becomes the formatted text, then a synchronous,
          // non-recursive refresh makes the VFS notice the on-disk change.
          myRequest.onTextReady(VfsUtilCore.loadText(myVirtualFile));
          VfsUtil.markDirtyAndRefresh(false, false, false, myVirtualFile);
        }
        catch (IOException e) {
          // If the file cannot be read, the request fails with an error instead of applying
          // partial text.
          myRequest.onError(getName(), PhpBundle.message("notification.content.formatter.couldn.t.apply.result.external.tool"));
        }
      }
    }
  }

  // Flags the file so the next optimize-imports pass can be skipped, since it already ran before external formatting
  private static void markOptimizeImportsHandled(@Nullable VirtualFile file) {
    // A null file is ignored, so no flag is stored.
    if (file != null) {
      file.putUserData(SKIP_NEXT_OPTIMIZE_KEY, Boolean.TRUE);
    }
  }

  /**
   * Returns true only once per mark: it reads the flag and clears it, so a second call without a
   * new mark returns false.
   */
  public static boolean consumeOptimizeImportsHandledFlag(@Nullable VirtualFile file) {
    if (file == null) {
      return false;
    }
    // Boolean.TRUE.equals also handles an absent (null) value.
    if (Boolean.TRUE.equals(file.getUserData(SKIP_NEXT_OPTIMIZE_KEY))) {
      file.putUserData(SKIP_NEXT_OPTIMIZE_KEY, null);
      return true;
    }
    return false;
  }

  @Nullable
  @Override
  public Class<? extends FormattingService> runAfter() {
    // Parsed as (setting || test mode) ? CoreFormattingService : null, so the internal formatter
    // goes first only when the advanced setting is on or in tests.
    return AdvancedSettings.getBoolean("php.use.internal.formatter") ||
           ApplicationManager.getApplication().isUnitTestMode() ? CoreFormattingService.class : null;
  }

  @Override
  protected AnAction @NotNull [] getTimeoutActions(@NotNull FormattingContext context) {
    Project project = context.getProject();
    // Builds two expiring notification actions shown on timeout: exclude this file, or disable the
    // external formatter.
    return new AnAction[]{
      NotificationAction.createSimpleExpiring(PhpBundle.message("add.to.excluded.files.action", context.getContainingFile().getName()), () -> {
        QualityToolsExternalFormatterConfiguration.ExternalFormatter externalFormatter =
          QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter();
        // Nothing to exclude when no formatter is configured or the file has no VirtualFile.
        if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO ||
            context.getVirtualFile() == null) {
          return;
        }
        QualityToolBlackList qualityToolBlackList;
        if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
          qualityToolBlackList = PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(project);
        }
        else if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF) {
          qualityToolBlackList = PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(project);
        }
        else {
          // Any other non-NO formatter value, which is LARAVEL_PINT among those handled in this
          // file, uses the Pint exclusion list.
          qualityToolBlackList = LaravelPintQualityToolType.INSTANCE.getQualityToolBlackList(project);
        }
        qualityToolBlackList.addFile(context.getVirtualFile());
      }
                                   ),
      NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.external.formatter", getName()), () -> {
        // Setting the formatter to NO makes isEnabled false, so canFormat rejects files outside
        // unit-test mode from then on.
        QualityToolsExternalFormatterConfiguration.getInstance(project)
          .setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO);
      })
    };
  }
}
