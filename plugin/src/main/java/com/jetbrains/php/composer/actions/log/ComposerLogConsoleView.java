/*
 * Shows Composer's log in a console tab of the Run tool window, backed by the document of a log
 * file created under the IDE config directory. A writer first takes the single attachment permit
 * through attachMessageBuilder, which returns a builder tagged with a fresh message id, and gives
 * the permit back with detach. Text and hyperlinks passed to print and printHyperlink go into a
 * shared queue. An alarm drains that queue and writes each entry through a prefix printer inside a
 * write action. The console's document listener keeps the text starting at a message-id line by
 * trimming anything above the first one.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.impl.ConsoleViewUtil;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.undo.UndoUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogConsoleView implements ComposerLogConsoleViewInterface {
  private static final Logger LOG = Logger.getInstance(ComposerLogConsoleView.class);

  private static final String CONTENT_NAME = "Composer Log";
  private static final String FILE_NAME = CONTENT_NAME + "." + ComposerLogFileType.INSTANCE.getDefaultExtension();
  private final MyConsole myConsole;
  /**
   * Holds the id the next attached builder receives; it starts at the first id and advances once
   * per attach.
   */
  private final AtomicReference<ComposerLogService.MessageId> myMessageId = new AtomicReference<>(ComposerLogService.MessageId.getFirst());
  /**
   * One fair permit, so only one message builder is attached at a time and waiting callers get it
   * in arrival order.
   */
  private final Semaphore myAttachmentSemaphore = new Semaphore(1, true);
  private final ComposerLogPrefixPrinter myPrinter;
  /**
   * Output waiting for doPrint; schedulePrinting fills it from any thread.
   */
  private final Queue<PrintingData> myPrintQueue = new ConcurrentLinkedQueue<>();
  private final Alarm myPrintAlarm;
  private final Object PRINT_LOCK = new Object();

  public ComposerLogConsoleView(@NotNull Project project) {
    myConsole = new MyConsole(project);

    // The alarm is parented to the console, so it is disposed with it, and schedulePrinting then
    // drops new output.
    myPrintAlarm = new Alarm(myConsole);

    synchronized (PRINT_LOCK) {
      myPrinter = new ComposerLogPrefixPrinter() {
        @Override
        protected void doPrint(String text, @Nullable ConsoleViewContentType contentType, @Nullable HyperlinkInfo info) {
          // Hyperlink entries carry no content type, and plain entries with a null type fall back
          // to normal output.
          if (info == null) {
            myConsole.print(text, contentType == null ? ConsoleViewContentType.NORMAL_OUTPUT : contentType);
          }
          else {
            myConsole.printHyperlink(text, info);
          }
        }
      };
    }
  }

  /**
   * Jumps to the last place the id's text part occurs, so the latest matching request wins; a null
   * id, or one no longer in the text because it was trimmed, scrolls to the end instead.
   */
  public void scrollToId(ComposerLogService.MessageId id) {
    final Document document = myConsole.getEditor().getDocument();
    final String text = document.getText();
    int pos = -1;
    if (id != null) {
      pos = text.lastIndexOf(id.getTextPart());
    }

    if (pos != -1) {
      myConsole.scrollTo(pos);
    }
    else {
      myConsole.scrollToEnd();
    }
  }

  @Override
  @NotNull
  public ComposerLogMessageBuilder attachMessageBuilder(@Nullable ProgressIndicator indicator,
                                                        @Nullable ComposerLogMessageBuilder.Settings settings,
                                                        @Nullable ModalityState modalityState) {
    // This only logs: the call still blocks the event thread until the permit is free.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      LOG.error("Waiting for available log might take long.");
    }

    boolean acquired;
    // Waits in one-second slices so a cancelled indicator ends the wait within about a second;
    // with no indicator it waits until some caller detaches.
    do {
      if (indicator != null) {
        indicator.checkCanceled();
      }

      try {
        acquired = myAttachmentSemaphore.tryAcquire(1, TimeUnit.SECONDS);
      }
      catch (InterruptedException e) {
        // An interrupt during the wait is reported as cancellation.
        throw new ProcessCanceledException(e);
      }
    }
    while (!acquired);

    // The permit stays taken until detach, so each successful call must be paired with exactly one
    // detach.
    return new ComposerLogMessageBuilder(getNextMessageId(), settings, this, modalityState);
  }

  @Override
  public void detach() {
    // Frees the permit taken in attachMessageBuilder for the next waiting caller.
    myAttachmentSemaphore.release();
  }

  /**
   * Does nothing once the project is disposed or when there is no Run tool window.
   */
  public void show(@Nullable ComposerLogService.MessageId id) {
    final Project project = myConsole.getProject();
    if (project.isDisposed()) return;
    final ComposerLogService composerLogService = ComposerLogService.getInstance(project);
    final ComposerLogConsoleView view = composerLogService.getConsoleView();

    ToolWindow runToolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.RUN);
    if (runToolWindow == null) return;

    Content content = null;
    ContentManager contentManager = runToolWindow.getContentManager();
    // An existing tab with the log's name is reused, so repeated calls select one tab rather than
    // adding new ones.
    for (Content cont : contentManager.getContents()) {
      if (cont.getTabName().equals(CONTENT_NAME)) {
        content = cont;
        break;
      }
    }

    if (content != null) {
      contentManager.setSelectedContent(content);
    }
    else {
      final Executor executor = DefaultRunExecutor.getRunExecutorInstance();
      final JComponent panel = new JPanel(new BorderLayout());
      // Embeds the component of the view registered with the project's log service.
      panel.add(view.getComponent(), BorderLayout.CENTER);
      final RunContentDescriptor runContentDescriptor = new RunContentDescriptor(null, null, panel,
                                                                                 CONTENT_NAME) {
        @Override
        public boolean isContentReuseProhibited() {
          // Reuse is prohibited so that later runs do not replace this tab with their own content.
          return true;
        }
      };
      ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, runContentDescriptor);

      final Content attachedContent = runContentDescriptor.getAttachedContent();
      if (attachedContent != null) {
        // Hides the tab's icon.
        attachedContent.putUserData(ToolWindow.SHOW_CONTENT_ICON, false);
        attachedContent.setIcon(null);
      }
    }

    runToolWindow.show(null);

    // Scrolls only after the window is shown, using the service's view.
    view.scrollToId(id);
  }

  @Override
  public void print(MessagePart messagePart, String text, ConsoleViewContentType contentType, @Nullable ModalityState modalityState) {
    // Only queues the text; it reaches the console later, when the alarm runs under the given
    // modality or under the default one if null.
    schedulePrinting(modalityState, new PrintingData(messagePart, text, contentType));
  }

  /**
   * One queued piece of output; the constructor used decides which one of info and type is set.
   */
  private static class PrintingData {
    @NotNull
    MessagePart messagePart;
    @NotNull
    String text;
    @Nullable OpenFileHyperlinkInfo info;
    @Nullable ConsoleViewContentType type;

    public PrintingData(@NotNull MessagePart messagePart, @NotNull String text, @NotNull OpenFileHyperlinkInfo info) {
      this.messagePart = messagePart;
      this.text = text;
      this.info = info;
    }

    public PrintingData(@NotNull MessagePart messagePart, @NotNull String text, @NotNull ConsoleViewContentType type) {
      this.messagePart = messagePart;
      this.text = text;
      this.type = type;
    }
  }

  private void schedulePrinting(@Nullable ModalityState modalityState, PrintingData printingData) {
    // After the console and its alarm are disposed, output is silently dropped.
    if (!myPrintAlarm.isDisposed()) {
      synchronized (PRINT_LOCK) {
        myPrintQueue.add(printingData);
        // Each entry schedules its own request, but doPrint drains the whole queue, so later
        // requests may find it already empty and return at once.
        myPrintAlarm.addRequest(this::doPrint, 0, modalityState == null ? ModalityState.defaultModalityState() : modalityState);
      }
    }
  }

  /**
   * Drains everything queued, including entries added while it runs, and stops at the first empty
   * poll; each entry gets its own write action because printing changes the console document.
   */
  private void doPrint() {
    while (true) {
      PrintingData data;
      synchronized (PRINT_LOCK) {
        data = myPrintQueue.poll();
      }
      if (data != null) {
        ApplicationManager.getApplication().runWriteAction(() -> {
          myPrinter.print(data.text, data.messagePart, data.type, data.info);
        });
      }
      else {
        break;
      }
    }
  }

  @Override
  public void printHyperlink(MessagePart messagePart, String text, OpenFileHyperlinkInfo info, @Nullable ModalityState modalityState) {
    schedulePrinting(modalityState, new PrintingData(messagePart, text, info));
  }

  @Override
  public void scrollToEnd() {
    // Deferred to the event thread, so callers on any thread may use it.
    ApplicationManager.getApplication().invokeLater(() -> myConsole.scrollToEnd());
  }

  @Override
  public boolean isShown() {
    // The console counts as shown while its Swing component sits in a parent container, such as
    // the tab that show creates.
    return myConsole.getParent() != null;
  }

  private ComposerLogService.MessageId getNextMessageId() {
    // Returns the current id and stores its successor atomically, so the first attach gets
    // MessageId.getFirst() and concurrent attaches never share an id.
    return myMessageId.getAndUpdate((id) -> id.getNextId());
  }

  public Project getProject() {
    return myConsole.getProject();
  }

  public JComponent getComponent() {
    return myConsole.getComponent();
  }

  /**
   * Console whose editor is opened on a newly created log file, which it deletes when disposed.
   */
  private static class MyConsole extends ConsoleViewImpl {
    private VirtualFile myVirtualFile;

    public MyConsole(@NotNull Project project) {
      super(project, true);
      // Ties the console, and with it the alarm and the document listener, to the project's
      // lifetime.
      Disposer.register(project, this);
    }

    @NotNull
    @Override
    protected EditorEx doCreateConsoleEditor() {
      myVirtualFile = createNewLogFile();
      final Document document = FileDocumentManager.getInstance().getDocument(myVirtualFile);
      LOG.assertTrue(document != null);
      UndoUtil.disableUndoFor(document);
      // Registered with this console as parent disposable, so the listener goes away when the
      // console is disposed.
      document.addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent event) {
          //ID in log means new request, need to trim what's above
          if (event.getOffset() != 0) {
            // Edits anywhere but the very start of the document are ignored.
            return;
          }

          // A deletion from the start counts as a finished trim when the removed text ended a line
          // and what remains is empty or begins with an id line; the text before the first space
          // of that id line is then passed to cleanRerunMap.
          if (event.getNewLength() == 0) {
            final CharSequence oldFragment = event.getOldFragment();
            if (StringUtil.endsWithChar(oldFragment, '\n')) {
              final String text = event.getDocument().getText();
              if (StringUtil.isEmpty(text) || StringUtil.startsWith(text, MessagePart.ID.getPrefix())) {
                int index = text.indexOf(' ');
                // For empty remaining text the index is -1, so nothing is cleaned.
                if (index > 0) {
                  ComposerLogService.getInstance(getProject()).cleanRerunMap(text.substring(0, index));
                }
                return;
              }
            }
          }
          else if (StringUtil.startsWith(event.getNewFragment(), MessagePart.ID.getPrefix())) {
            return;
          }

          // Any other edit at the start schedules a trim for later, run as an undoable command in
          // a write action, rather than editing inside this notification.
          ApplicationManager.getApplication().invokeLater(() -> {
            CommandProcessor.getInstance()
              .executeCommand(
                getProject(),
                () -> {
                  ApplicationManager.getApplication().runWriteAction(() -> {
                    final Document consoleDocument = getEditor().getDocument();
                    final String text = consoleDocument.getText();
                    // Finds the first id line after the start, so any text above it is removed,
                    // including an earlier request that itself began with an id line.
                    final int idx = text.indexOf("\n" + MessagePart.ID.getPrefix());
                    if (idx < 0) return;

                    // Example: "abc\n" followed by an id line gives idx 3, and deleting 0..4
                    // leaves text starting with the id prefix; that deletion fires the listener
                    // again and takes the cleaning branch.
                    consoleDocument.deleteString(0, idx + 1);
                  });
                },
                "Align Composer Log console",
                null);
          });
        }
      }, this);
      final EditorFactory editorFactory = EditorFactory.getInstance();
      final EditorEx editor = (EditorEx)editorFactory.createEditor(document, getProject(), EditorKind.CONSOLE);
      // Applies the standard console editor setup to the editor created over the file's document.
      ConsoleViewUtil.setupConsoleEditor(editor, true, true);
      editor.getGutterComponentEx().setPaintBackground(true);
      return editor;
    }

    /**
     * Builds "<config>/Composer Log/" and splits FILE_NAME into the name "Composer Log" and the
     * extension "composerLog"; createChildSequent then picks a name not yet taken in that
     * directory. Logs and returns null if the file cannot be created.
     */
    private static VirtualFile createNewLogFile() {
      // Callers must hold read access; the directory and file themselves are created inside a
      // write action.
      ApplicationManager.getApplication().assertReadAccessAllowed();

      final String fullPath = FileUtil.toSystemIndependentName(PathManager.getConfigPath()) + "/" + CONTENT_NAME
                              + "/" + ComposerLogConsoleView.FILE_NAME;
      final String defaultExtension = PathUtil.getFileExtension(FILE_NAME);
      final String fileName = StringUtil.trimEnd(PathUtil.getFileName(FILE_NAME), defaultExtension == null ? "" : "." + defaultExtension);
      try {
        return WriteAction.compute(() -> {
          final String parentPath = PathUtil.getParentPath(fullPath);
          final VirtualFile dir = VfsUtil.createDirectories(parentPath);
          return VfsUtil.createChildSequent(LocalFileSystem.getInstance(), dir, fileName, StringUtil.notNullize(defaultExtension));
        });
      }
      catch (IOException e) {
        LOG.error(e);
        return null;
      }
    }

    protected ModalityState getStateForUpdate() {
      return ModalityState.defaultModalityState();
    }

    @Override
    public void flushDeferredText() {
      // Flushing changes the document, which needs a write action.
      ApplicationManager.getApplication().runWriteAction(() -> super.flushDeferredText());
    }

    @Override
    protected void doClear() {
      // Clearing deletes the document's text, so it also runs in a write action.
      ApplicationManager.getApplication().runWriteAction(() -> super.doClear());
    }

    @Override
    public void dispose() {
      // Deleting the log file here means it lives only as long as the console.
      super.dispose();
      if (myVirtualFile != null) {
        try {
          myVirtualFile.delete(this);
        }
        catch (IOException e) {
          LOG.error(e);
        }
      }
    }
  }
}
