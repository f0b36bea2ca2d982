/*
 * Runs one of two external PHP tools (PhpCSFixerReformatFile or PhpCSBeautifierReformatFile,
 * chosen by the project's external formatter setting) as an asynchronous formatter for PHP files.
 * createFormattingTask picks the tool and that tool's exclusion list, saves the document and
 * builds the process handler. The returned task attaches FormatterProcessAdapter and starts the
 * process. When the process ends, the adapter reads the file back from disk and hands that text,
 * or an error, to the formatting request. On timeout, the user is offered actions that exclude the
 * file or switch the setting to NO.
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
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerQualityToolType;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerReformatFile;
import com.jetbrains.php.tools.quality.phpcs.PhpCSBeautifierReformatFile;
import com.jetbrains.php.tools.quality.phpcs.PhpCSQualityToolType;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolExternalFormatter extends AsyncDocumentFormattingService {
  /**
   * Looked up under the same id that getNotificationGroupId returns.
   */
  public static final NotificationGroup NOTIFICATION_GROUP =
    NotificationGroupManager.getInstance().getNotificationGroup("PHP External Quality Tools");


  @Override
  public boolean canFormat(@NotNull PsiFile file) {
    // In unit test mode every PhpFile is accepted regardless of the setting, but
    // createFormattingTask then returns null, so tests never launch the external process.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return file instanceof PhpFile;
    }
    return file instanceof PhpFile &&
           QualityToolsExternalFormatterConfiguration.getInstance(file.getProject()).getExternalFormatter() !=
           QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO;
  }

  @Override
  @Nullable
  protected FormattingTask createFormattingTask(@NotNull AsyncFormattingRequest formattingRequest) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }

    FormattingContext context = formattingRequest.getContext();
    PsiFile file = context.getContainingFile();

    QualityToolsExternalFormatterConfiguration.ExternalFormatter externalFormatter =
      QualityToolsExternalFormatterConfiguration.getInstance(context.getProject()).getExternalFormatter();
    // The setting is read again for each request, and NO yields no task.
    if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO) {
      return null;
    }
    QualityToolReformatFile qualityToolReformatFile;
    QualityToolBlackList blackList;
    // Any setting other than NO and PHP_CS_FIXER selects the beautifier. The exclusion list comes
    // from the same tool's type, so a file excluded for one tool is still formatted by the other.
    if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
      qualityToolReformatFile = new PhpCSFixerReformatFile();
      blackList = PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(context.getProject());
    }
    else {
      qualityToolReformatFile = new PhpCSBeautifierReformatFile();
      blackList = PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(context.getProject());
    }
    final Project project = context.getProject();
    final VirtualFile virtualFile = context.getVirtualFile();
    // A context with no virtual file cannot go through an on-disk tool, and excluded files are
    // skipped. Both cases return null before anything is saved or started.
    if (virtualFile == null || blackList.containsFile(virtualFile)) {
      return null;
    }
    if (!qualityToolReformatFile.isAvailable(project)) {
      return null;
    }
    // Writes the editor text to disk first, so the file the process works on and the adapter later
    // reads back matches the buffer being formatted.
    FileDocumentManager.getInstance().saveDocument(FileDocumentManager.getInstance().getDocument(virtualFile));
    // The handler is built here, before the task runs. A null handler is only reported once run is
    // called.
    final ProcessHandler handler = qualityToolReformatFile.getProcessHandler(project, file);
    return new FormattingTask() {
      public void run() {
        if (handler == null) {
          qualityToolReformatFile.notifyAboutProcessCreationProblem(project);
        }
        else {
          // The listener is registered before startNotify so that the termination event carrying
          // the result is not missed.
          handler.addProcessListener(new FormatterProcessAdapter(virtualFile, handler, formattingRequest, qualityToolReformatFile));
          handler.startNotify();
        }
      }

      @Override
      public boolean cancel() {
        // Kills the process if one was created and always reports the cancel as done.
        if (handler != null) {
          handler.destroyProcess();
        }
        return true;
      }

      @Override
      public boolean isRunUnderProgress() {
        return true;
      }
    };
  }

  @Override
  protected @NotNull String getNotificationGroupId() {
    return "PHP External Quality Tools";
  }

  @NotNull
  @Override
  protected String getName() {
    return PhpBundle.message("php.external.formatter");
  }

  @NotNull
  @Override
  public Set<Feature> getFeatures() {
    // No optional formatting features are declared.
    return Collections.emptySet();
  }

  @Override
  public @Nullable Class<? extends FormattingService> runAfter() {
    // Orders this service after the core formatter.
    return CoreFormattingService.class;
  }

  @Override
  protected AnAction @Nullable [] getTimeoutActions(@NotNull FormattingContext context) {
    var project = context.getProject();
    // Both actions expire once used.
    return new AnAction[] {
      NotificationAction.createSimpleExpiring(PhpBundle.message("add.to.excluded.files.action", context.getContainingFile().getName()), () -> {
        // The tool is read at click time, so the file goes onto the exclusion list of whichever
        // tool is configured then. With NO or no virtual file, nothing changes.
        QualityToolsExternalFormatterConfiguration.ExternalFormatter externalFormatter =
          QualityToolsExternalFormatterConfiguration.getInstance(project).getExternalFormatter();
        if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO || context.getVirtualFile() == null) {
          return;
        }
        QualityToolBlackList blackList;
        if (externalFormatter == QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER) {
          blackList = PhpCSFixerQualityToolType.INSTANCE.getQualityToolBlackList(project);
        }
        else {
          blackList = PhpCSQualityToolType.INSTANCE.getQualityToolBlackList(project);
        }
        blackList.addFile(context.getVirtualFile());
      }),
      NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.external.formatter", getName()), () -> {
        // After this, canFormat rejects every PHP file until the setting is changed back.
        QualityToolsExternalFormatterConfiguration.getInstance(project).setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO);
      })

    };
  }

  /**
   * Turns the end of the tool's process into a result for the formatting request. The base class
   * holds the file as myVirtualFile.
   */
  class FormatterProcessAdapter extends QualityToolReformatFile.MyProcessAdapter {

    private final AsyncFormattingRequest myRequest;
    private QualityToolReformatFile myQualityToolReformatFile;

    FormatterProcessAdapter(@NotNull VirtualFile virtualFile, ProcessHandler processHandler, AsyncFormattingRequest request, QualityToolReformatFile qualityToolReformatFile) {
      super(virtualFile, processHandler);
      myRequest = request;
      myQualityToolReformatFile = qualityToolReformatFile;
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      super.processTerminated(event);

      int exitCode = event.getExitCode();
      // A non-zero exit only counts as failure when the tool reports its codes. For example, exit
      // code 1 with reportNonZeroCodes false still reads the file back as the formatted text.
      if (exitCode != 0 && myQualityToolReformatFile.reportNonZeroCodes()) {
        String text = event.getText();
        // Uses the event text when present, else a generic non-zero-exit message.
        myRequest.onError(getName(), StringUtil.isEmpty(text) ? PhpBundle.message("notification.content.process.exited.with.non.zero.code") : text);
      }
      else {
        try {
          // The formatted text is whatever the file on disk holds after the process ended.
          myRequest.onTextReady(VfsUtilCore.loadText(myVirtualFile));
        }
        catch (IOException e) {
          myRequest.onError(getName(), PhpBundle.message("notification.content.formatter.couldn.t.apply.result.external.tool"));
        }
      }
    }
  }

}
