/*
 * Uploads the scratch file's PHP text to a remote evaluation service, then shows the per-version
 * output in the preview half of the editor, with a header inlay above each version's block.
 * actionPerformed asks for consent, cancels any earlier run and starts a background task that
 * POSTs the code through submitCodeToEval. The result is a PendingRequest: BranchBasedRequest
 * already holds a parsed result and renders it at once, while UrlBasedRequest polls the returned
 * URL through setPreviewFromEvalFetch until the script is no longer busy or the retries run out.
 * State is shared through the editor: its progress indicator, current URL and waiting flag; all
 * preview changes are queued onto the UI thread.
 */
package com.jetbrains.php.eval.scratch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.CommonBundle;
import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.InlayProperties;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.TextEditorWithPreview;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DoNotAskOption;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.HttpRequests;
import com.intellij.util.io.RequestBuilder;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.eval.Php3v4lInterpretersService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class PhpRunEvalScratchFileAction extends AnAction implements DumbAware {
  /**
   * Key in the application-wide properties; once it is stored as false, confirmShare skips the
   * dialog.
   */
  @NonNls private static final String SHOW_SHARE_IN_EVAL_CONFIRMATION = "php.show.share.in.eval.confirmation";
  /**
   * Extra fetch attempts allowed after the first poll, so one polling run makes at most fourteen
   * requests.
   */
  private static final int RETRIES = 13;
  @NotNull private static final Icon ICON = AllIcons.Actions.Execute;
  /**
   * Milliseconds that retryFetchWithDelay sleeps between polling attempts.
   */
  private static final int DELAY = 750;

  private final PhpEvalScratchFileEditorWithPreview myEditor;
  /**
   * Set from outside through setEnabled; update copies it into the presentation.
   */
  private boolean isEnabled;

  public PhpRunEvalScratchFileAction(PhpEvalScratchFileEditorWithPreview editor) {
    super(PhpBundle.message("action.run.on.3v4l.org.text"), PhpBundle.message("action.submits.code.to.3v4l.org.show.result.in.preview.editor.description"), ICON);
    myEditor = editor;
    isEnabled = false;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // If the user declines, the previous run and the current preview are left untouched.
    if (!confirmShare(e.getProject())) return;

    // Stops an earlier run that may still be polling, so two tasks don't write to the same
    // preview; executeUnderProgress stores the indicator on the editor.
    if (myEditor.myIndicator != null) {
      myEditor.myIndicator.cancel();
    }

    // Cleared here and set again only once a result URL is known.
    myEditor.setCurrentUrl(null);
    myEditor.setWaitingForResponse(true);
    setPreviewText(PhpBundle.message("waiting.for.3v4l.org.response"), myEditor);

    // Submission does network I/O, so it runs in a background task rather than on the calling
    // thread.
    executeUnderProgress(e, indicator -> initiateSubmitToEval(indicator), myEditor);

    // Logged as soon as the task is scheduled, whatever the outcome of the request.
    PhpEvalVersionFeatureUsageCollector.logAction(myEditor.getVersion().getId());
  }

  /**
   * Returns true when the dialog is suppressed or the user answers yes; ticking "do not ask"
   * stores false under the key.
   */
  private static boolean confirmShare(@Nullable Project project) {
    if (!PropertiesComponent.getInstance().getBoolean(SHOW_SHARE_IN_EVAL_CONFIRMATION, true)) return true;

    return MessageDialogBuilder.yesNo(PhpBundle.message("action.run.on.3v4l.org.text"),
                                      PhpBundle.message("dialog.message.do.you.want.to.upload.content.scratch.file.to.3v4l.org.make.it.public"))
      .doNotAsk(new DoNotAskOption.Adapter() {
        @Override
        public void rememberChoice(boolean isSelected, int exitCode) {
          if (isSelected) {
            PropertiesComponent.getInstance().setValue(SHOW_SHARE_IN_EVAL_CONFIRMATION, false, true);
          }
        }
      })
      .noText(CommonBundle.getCancelButtonText())
      .ask(project);
  }

  /**
   * The task is built and started from a pooled thread, and its indicator is assigned to
   * editor.myIndicator before the run begins, so a later actionPerformed can cancel it.
   */
  private static void executeUnderProgress(@NotNull AnActionEvent e, Consumer<ProgressIndicator> runnable, PhpEvalScratchFileEditorWithPreview editor) {
    Project project = getEventProject(e);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Task.Backgroundable task = createTask(project, runnable, editor);

      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, editor.myIndicator = createIndicator(task));
    });
  }

  @NotNull
  private static BackgroundableProcessIndicator createIndicator(Task.Backgroundable task) {
    BackgroundableProcessIndicator indicator = new BackgroundableProcessIndicator(task);
    // Made determinate so the fractions from computeFraction show as real progress.
    indicator.setIndeterminate(false);
    return indicator;
  }

  @NotNull
  private static Task.Backgroundable createTask(@Nullable Project project, Consumer<ProgressIndicator> runnable, PhpEvalScratchFileEditorWithPreview editor) {
    return new Task.Backgroundable(project, PhpBundle.message("progress.title.executing.3v4l.org")) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        runnable.accept(indicator);
      }

      // Clears the waiting flag so update drops the live icon; stopFetch also ends runs by
      // cancelling the indicator.
      @Override
      public void onCancel() {
        editor.setWaitingForResponse(false);
      }
    };
  }

  private void initiateSubmitToEval(@NotNull ProgressIndicator indicator) {
    indicator.setText(PhpBundle.message("progress.text.submitting.code.to.3v4l.org"));

    VirtualFile file = myEditor.getFile();
    // Without a backing file nothing is sent and the preview keeps the waiting message.
    if (file == null) {
      return;
    }

    // The whole document text is sent, with the file name as the title, for the version currently
    // selected in the editor.
    PendingRequest request = submitCodeToEval(file.getName(), myEditor.getEditor().getDocument().getText(), myEditor.getVersion());
    // Null means the POST failed, or its response gave neither a usable result nor a location
    // header.
    if (request == null) {
      errorOccurred(indicator, myEditor);
    }
    else {
      request.setPreviewFromEvalFetch(myEditor, indicator);
    }
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(isEnabled);
    // While a request is pending, the run icon gets the live-indicator decoration.
    e.getPresentation().setIcon(myEditor.isWaitingForResponse() ? ExecutionUtil.getLiveIndicator(ICON) : ICON);
  }

  public void setEnabled(boolean enabled) {
    isEnabled = enabled;
  }

  /**
   * One polling step: it updates the progress, fetches JSON from evalUrl, renders any output, then
   * either schedules another step or ends the run. Each retry passes retriesLeft minus one, so a
   * call that starts with RETRIES makes at most RETRIES + 1 fetches. atLeastOneSuccessfulFetch
   * decides whether exhausting the retries shows an error or keeps the partial output.
   */
  private static void setPreviewFromEvalFetch(@NotNull @NlsSafe String evalUrl,
                                              int retriesLeft,
                                              boolean atLeastOneSuccessfulFetch,
                                              ProgressIndicator indicator,
                                              PhpEvalScratchFileEditorWithPreview editor) {
    indicator.setFraction(computeFraction(retriesLeft));
    indicator.setText(PhpBundle.message("progress.text.fetching.result.from", evalUrl));
    editor.setCurrentUrl(evalUrl);
    editor.setWaitingForResponse(true);

    // Checked before the network call, so a cancelled run stops here with a
    // ProcessCanceledException.
    indicator.checkCanceled();

    EvalResultAccess result = fetchResultFromEval(evalUrl);
    // A failed or unparsable fetch uses up a retry but doesn't count as a success.
    if (result == null) {
      tryRetryFetchWithDelay(evalUrl, retriesLeft, atLeastOneSuccessfulFetch, indicator, editor);
    }
    else {
      PreviewOutput previewOutput = PreviewOutput.create(result);
      setPreviewText(previewOutput.output, previewOutput.versionsRanges, editor);
      // A busy script has partial output, which is shown now; polling continues and remembers that
      // a fetch succeeded.
      if (result.busy) {
        tryRetryFetchWithDelay(evalUrl, retriesLeft, true, indicator, editor);
      }
      else {
        stopFetch(indicator, editor);
      }
    }
  }

  private static void stopFetch(ProgressIndicator indicator, PhpEvalScratchFileEditorWithPreview editor) {
    editor.setWaitingForResponse(false);
    indicator.cancel();
  }

  /**
   * Progress grows as retries are spent: with 13 retries left it is (13-13+1)/14 ≈ 0.07, and with
   * 0 left it is 14/14 = 1.0.
   */
  private static double computeFraction(int retriesLeft) {
    return (RETRIES - retriesLeft + 1) * 1. / (RETRIES + 1);
  }

  private static void tryRetryFetchWithDelay(@NotNull @NlsSafe String evalUrl,
                                             int retriesLeft,
                                             boolean atLeastOneSuccessfulFetch,
                                             ProgressIndicator indicator,
                                             PhpEvalScratchFileEditorWithPreview editor) {
    if (retriesLeft > 0) {
      retryFetchWithDelay(evalUrl, retriesLeft, atLeastOneSuccessfulFetch, indicator, editor);
    }
    else {
      // With no parsed result at all the preview is replaced by an error; otherwise the last
      // partial output stays.
      if (!atLeastOneSuccessfulFetch) {
        errorOccurred(indicator, editor);
      }
      else {
        stopFetch(indicator, editor);
      }
      // In both cases a warning offers a manual retry.
      notifyRetryAction(evalUrl, atLeastOneSuccessfulFetch, editor);
    }
  }

  private static void notifyRetryAction(@NotNull String evalUrl, boolean atLeastOneSuccessfulFetch, PhpEvalScratchFileEditorWithPreview editor) {
    Notification notification =
      new Notification("PHP 3v4l", PhpBundle.message("notification.content.timeout.while.fetching.data.from", evalUrl),
                       NotificationType.WARNING);

    notification.addAction(new AnAction(PhpBundle.message("action.retry.text")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        notification.expire();
        // Polls the same URL again with a full retry budget on a new background task; the code is
        // not resubmitted.
        executeUnderProgress(e, indicator -> setPreviewFromEvalFetch(evalUrl, RETRIES, atLeastOneSuccessfulFetch, indicator, editor), editor);
      }
    });

    Notifications.Bus.notify(notification);
    // The notification expires with the editor, so Retry can't act on a disposed editor.
    Disposer.register(editor, () -> notification.expire());
  }

  private static void errorOccurred(@NotNull ProgressIndicator indicator, PhpEvalScratchFileEditorWithPreview editor) {
    setPreviewText(PhpBundle.message("error.during.access.to.3v4l.org"), editor);
    stopFetch(indicator, editor);
  }

  private static void retryFetchWithDelay(String evalUrl, int retriesLeft, boolean atLeastOneSuccessfulFetch, ProgressIndicator indicator, PhpEvalScratchFileEditorWithPreview editor) {
    // Checked before sleeping, so a cancelled run doesn't wait out the delay.
    indicator.checkCanceled();
    try {
      //noinspection BusyWait
      Thread.sleep(DELAY);
      // Recursive, so the stack grows by one frame per attempt, bounded by RETRIES.
      setPreviewFromEvalFetch(evalUrl, retriesLeft - 1, atLeastOneSuccessfulFetch, indicator, editor);
    }
    catch (InterruptedException ex) {
      // An interrupted sleep ends polling as a normal stop and leaves the current preview as it
      // is.
      stopFetch(indicator, editor);
    }
  }

  private static void setPreviewText(@Nls String text, PhpEvalScratchFileEditorWithPreview editor) {
    // The message goes into a single header inlay at offset 0 over an empty document, so it
    // renders in the inlay style.
    setPreviewText("", Collections.singletonList(new InlayInfo(0, text)), editor);
  }

  private static void setPreviewText(@Nls String text, List<InlayInfo> inlayInfos, PhpEvalScratchFileEditorWithPreview editor) {
    // Document and inlay changes run later on the UI thread, in the order they were queued, so a
    // later render replaces an earlier one.
    ApplicationManager.getApplication().invokeLater(() -> {
      // Makes sure the preview pane is visible, even if the user switched to editor-only.
      editor.setLayout(TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW);

      // Changing the preview document requires a write action.
      WriteAction.run(() -> ((TextEditor)editor.getPreviewEditor()).getEditor().getDocument().setText(text));
      setInlays(inlayInfos, editor);
    });
  }

  /**
   * Offset in the preview text above which the header is drawn, and the header label.
   */
  record InlayInfo(int editorOffset, String text) {
  }

  private static void setInlays(List<InlayInfo> inlayInfos, PhpEvalScratchFileEditorWithPreview editor) {
    InlayModel inlayModel = ((TextEditor)editor.getPreviewEditor()).getEditor().getInlayModel();
    // Old inlays are removed first, so each render replaces the headers rather than stacking new
    // ones on old ones.
    editor.disposeAllInlays();
    for (InlayInfo inlayInfo : inlayInfos) {
      // Each block inlay is registered with the editor so that disposeAllInlays can remove it on
      // the next render.
      editor.addInlay(inlayModel.addBlockElement(inlayInfo.editorOffset(), new InlayProperties().showAbove(true),
                                                 new EvalPreviewInlaysRenderer(inlayInfo, editor)));
    }
  }

  @Nullable
  @NlsSafe
  @VisibleForTesting
  public static EvalResultAccess fetchResultFromEval(@NotNull String evalUrl) {
    try {
      // Any failure, whether network, non-JSON body or unexpected structure, becomes null, which
      // the polling code treats as retryable.
      return fetchResultFromEvalResponse(JsonParser.parseString(HttpRequests.request(evalUrl).accept("application/json").readString()));
    }
    catch (Exception ex) {
      return null;
    }
  }

  @VisibleForTesting
  public record EvalResultAccess(List<@NlsSafe String> versions, List<@NlsSafe String> output, boolean busy) {
  }

  record PreviewOutput(List<InlayInfo> versionsRanges, @NlsSafe String output) {
    @NlsSafe
    public String output() {
      return output;
    }

    @NotNull
    public static PreviewOutput create(@NotNull EvalResultAccess result) {
      List<InlayInfo> ranges = new ArrayList<>();
      StringBuilder output = new StringBuilder();

      int size = result.output.size();
      for (int i = 0; i < size; i++) {
        ranges.add(new InlayInfo(output.length(), "Output for: " + result.versions.get(i)));
        output.append(result.output.get(i));
        // No newline follows the last block.
        if (i < size - 1) {
          output.append("\n");
        }
      }
      return new PreviewOutput(ranges, output.toString());
    }
  }

  @VisibleForTesting
  public sealed interface PendingRequest permits UrlBasedRequest, BranchBasedRequest {
    void setPreviewFromEvalFetch(PhpEvalScratchFileEditorWithPreview editor, @NotNull ProgressIndicator indicator);
  }

  @Nullable
  private static EvalResultAccess fetchResultFromEvalResponse(JsonElement element) {
    try {
      // Output items have their XML entities unescaped; any missing field throws, and the method
      // returns null.
      return element == null ? null : new EvalResultAccess(getElements(element, "versions"),
                                                           ContainerUtil.map(getElements(element, "output"),
                                                                             item -> StringUtil.unescapeXmlEntities(item)),
                                                           isBusy(element));
    }
    catch (Exception ex) {
      return null;
    }
  }

  @NotNull
  private static List<String> getElements(JsonElement element, String name) {
    List<String> res = new ArrayList<>();
    // Always walks the top-level output array whatever the name; name picks which field to read
    // from each item.
    JsonArray output = element.getAsJsonObject().get("output").getAsJsonArray();
    for (int i = 0; i < output.size(); i++) {
      res.add(output.get(i).getAsJsonObject().get(name).getAsString());
    }
    return res;
  }

  private static boolean isBusy(JsonElement element) {
    // Reads script.state; a missing member throws, and the caller catches it.
    return element != null && element.getAsJsonObject().get("script").getAsJsonObject().get("state").getAsString().equals("busy");
  }

  @VisibleForTesting
  @Nullable
  public static PendingRequest submitCodeToEval(@NotNull @NlsSafe String name,
                                                @NotNull @NlsSafe String content,
                                                @NotNull Php3v4lInterpretersService.Php3v4lInterpreterVersion version) {
    // Form-encoded POST that asks for a JSON reply.
    RequestBuilder post = HttpRequests.post("https://3v4l.org/new", "application/x-www-form-urlencoded").accept("application/json");
    try {
      return post.connect(request -> {
        // Title and code are URL-encoded as UTF-8; the version id is appended as it is.
        String data = "title=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&code=" +
                      URLEncoder.encode(content, StandardCharsets.UTF_8) + "&version=" + version.getId();
        request.write(data);

        // For non-builtin versions the reply body is parsed directly; if it yields no result, the
        // code falls through to the location header, which builtin versions always use.
        if (!version.isBuiltin()) {
          JsonElement element = JsonParser.parseString(request.readString());
          EvalResultAccess resultAccess = fetchResultFromEvalResponse(element);
          if (resultAccess != null) {
            // The link is the script's short id plus a fragment: "/rfc#" and the id for branches,
            // "#v" and the id for the others.
            String shortId = element.getAsJsonObject().getAsJsonObject("script").getAsJsonPrimitive("short").getAsString();
            String versionPostfix = (version.isBranch() ? "/rfc#" : "#v") + version.getId();
            return new BranchBasedRequest(resultAccess, "https://3v4l.org/" + shortId + versionPostfix);
          }
        }

        // The redirect target becomes the polling URL; without it the caller shows the error
        // preview.
        String location = request.getConnection().getHeaderField("location");
        return location != null ? new UrlBasedRequest(location) : null;
      });
    }
    catch (IOException | NullPointerException ex) {
      return null;
    }
  }

  @VisibleForTesting
  public record UrlBasedRequest(String url) implements PendingRequest {
    @Override
    public void setPreviewFromEvalFetch(PhpEvalScratchFileEditorWithPreview editor, @NotNull ProgressIndicator indicator) {
      // Polling starts with the full budget and no earlier success.
      PhpRunEvalScratchFileAction.setPreviewFromEvalFetch(url, RETRIES, false, indicator, editor);
    }
  }

  @VisibleForTesting
  public record BranchBasedRequest(EvalResultAccess resultAccess, String evalUrl) implements PendingRequest {
    @Override
    public void setPreviewFromEvalFetch(PhpEvalScratchFileEditorWithPreview editor, @NotNull ProgressIndicator indicator) {
      // The result is already complete, so it is rendered once and the run ends without any
      // polling.
      PreviewOutput previewOutput = PreviewOutput.create(resultAccess);
      setPreviewText(previewOutput.output, previewOutput.versionsRanges, editor);
      editor.setCurrentUrl(evalUrl);
      stopFetch(indicator, editor);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update reads only this action's flag and the editor's waiting state, and runs on a
    // background thread.
    return ActionUpdateThread.BGT;
  }

  /**
   * Draws the header text of one InlayInfo as a full-width block line in the preview editor.
   */
  private static class EvalPreviewInlaysRenderer implements EditorCustomElementRenderer {
    private final InlayInfo myFolding;
    private final PhpEvalScratchFileEditorWithPreview myEditor;

    private EvalPreviewInlaysRenderer(InlayInfo folding, PhpEvalScratchFileEditorWithPreview editor) {
      myFolding = folding;
      myEditor = editor;
    }

    @Override
    public int calcWidthInPixels(@NotNull Inlay inlay) {
      // Takes the full width of the editor component.
      return inlay.getEditor().getComponent().getWidth();
    }

    @Override
    public void paint(@NotNull Inlay inlay,
                      @NotNull Graphics g,
                      @NotNull Rectangle targetRegion,
                      @NotNull TextAttributes textAttributes) {
      Editor editor = ((TextEditor)myEditor.getPreviewEditor()).getEditor();
      // One point smaller than the editor font, but never below 1.
      float hintUtilFontSize = Math.max(1.0f, editor.getColorsScheme().getEditorFontSize2D() - 1.0f);
      g.setFont(UIUtil.getLabelFont().deriveFont(Font.PLAIN, hintUtilFontSize));
      Color inlayTextForeground = editor.getColorsScheme().getAttributes(DefaultLanguageHighlighterColors.INLAY_TEXT_WITHOUT_BACKGROUND).getForegroundColor();
      // Falls back to the default foreground when the scheme has no inlay text color.
      g.setColor(ObjectUtils.notNull(inlayTextForeground, () -> editor.getColorsScheme().getDefaultForeground()));
      // The baseline sits one ascent below the top of the region, so the text fits inside the
      // inlay line.
      g.drawString(myFolding.text(), targetRegion.getLocation().x, targetRegion.getLocation().y + editor.getAscent());
    }
  }
}
