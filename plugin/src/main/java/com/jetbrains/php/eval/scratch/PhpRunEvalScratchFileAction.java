/*
 * Uploads the current scratch file's text to 3v4l.org and shows the output for each PHP version in
 * the preview half of the owning split editor. A run confirms sharing, cancels any earlier run's
 * indicator, puts a waiting message in the preview, then submits on a pooled thread under a
 * determinate background indicator stored in the editor. The submission yields one of two
 * outcomes. A UrlBasedRequest polls the redirect URL up to RETRIES more times, DELAY ms apart. A
 * BranchBasedRequest already holds its result. Preview updates go to the EDT: the outputs are
 * joined into one document, with a block inlay labelling each version's part.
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
import com.intellij.openapi.ui.Messages;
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

public final class PhpRunEvalScratchFileAction extends AnAction
  implements DumbAware {
  /**
   * Property key for whether the upload confirmation is shown; it is read with a default of true,
   * so the dialog appears until the user opts out.
   */
  @NonNls private static final String SHOW_SHARE_IN_EVAL_CONFIRMATION = "php.show.share.in.eval.confirmation";
  /**
   * Number of fetches allowed after the first one; a URL poll starts at 13 and stops at 0, so it
   * makes at most 14 fetches.
   */
  private static final int RETRIES = 13;
  private static final @NotNull Icon ICON = AllIcons.Actions.Execute;
  /**
   * Sleep in milliseconds between fetches; a full retry budget therefore sleeps at most 13 * 750 =
   * 9750 ms.
   */
  private static final int DELAY = 750;
  /**
   * Shared state lives here: the running indicator, the waiting flag that drives the icon, and the
   * current result URL.
   */
  private final PhpEvalScratchFileEditorWithPreview myEditor;

  public PhpRunEvalScratchFileAction(PhpEvalScratchFileEditorWithPreview editor) {
    super(PhpBundle.message("action.run.on.3v4l.org.text"),
          PhpBundle.message("action.submits.code.to.3v4l.org.show.result.in.preview.editor.description"), ICON);
    myEditor = editor;
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    // If the user declines, nothing changes, including any run already in progress.
    if (!confirmShare(e.getProject())) {
      return;
    }
    // Cancels the previous run so two polling loops never write into the same preview;
    // executeUnderProgress stores the new indicator in this field.
    if (myEditor.myIndicator != null) {
      myEditor.myIndicator.cancel();
    }
    // Resets the stored result URL before the new submission, since it is only set again once a
    // result URL is known.
    myEditor.setCurrentUrl(null);
    myEditor.setWaitingForResponse(true);
    setPreviewText(PhpBundle.message("waiting.for.3v4l.org.response"), myEditor);
    // The network work runs on a pooled thread, not here on the event thread.
    executeUnderProgress(e, indicator -> initiateSubmitToEval(indicator), myEditor);
    // Logs the chosen version, with a null version logged as an empty string.
    PhpEvalVersionFeatureUsageCollector.logAction(StringUtil.notNullize(myEditor.getVersion()));
  }

  /**
   * Returns true without asking once the user has opted out; otherwise returns whether Yes was
   * pressed, and the No button is labelled as Cancel.
   */
  private static boolean confirmShare(@Nullable Project project) {
    if (!PropertiesComponent.getInstance().getBoolean(SHOW_SHARE_IN_EVAL_CONFIRMATION, true)) {
      return true;
    }
    return MessageDialogBuilder
      .yesNo(PhpBundle.message("action.run.on.3v4l.org.text"), PhpBundle.message("dialog.message.do.you.want.to.upload.content.scratch.file.to.3v4l.org.make.it.public"))
      .doNotAsk(new DoNotAskOption.Adapter() {
        @Override
        public void rememberChoice(boolean isSelected, int exitCode) {
          if (isSelected && exitCode == Messages.YES) {
            // The choice is only remembered when the box is ticked and the upload is confirmed, and is stored as false under
            // the default true, so it persists until reset.
            PropertiesComponent.getInstance().setValue(SHOW_SHARE_IN_EVAL_CONFIRMATION, false, true);
          }
        }
      })
      .noText(CommonBundle.getCancelButtonText())
      .ask(project);
  }

  /**
   * The project is resolved from the event on the calling thread. Task and indicator are built on
   * a pooled thread. The indicator is stored in editor.myIndicator while the argument list is
   * evaluated, so it is visible for cancellation before the task starts.
   */
  private static void executeUnderProgress(@NotNull AnActionEvent e,
                                           Consumer<ProgressIndicator> runnable,
                                           PhpEvalScratchFileEditorWithPreview editor) {
    final Project project = getEventProject(e);
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Task.Backgroundable task = createTask(project, runnable, editor);
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, editor.myIndicator = createIndicator(task));
    });
  }

  /**
   * Determinate mode is needed so the fractions set in each polling step show as progress.
   */
  private static @NotNull BackgroundableProcessIndicator createIndicator(Task.Backgroundable task) {
    BackgroundableProcessIndicator indicator = new BackgroundableProcessIndicator(task);
    indicator.setIndeterminate(false);
    return indicator;
  }

  /**
   * onCancel clears the waiting flag so the toolbar icon stops showing the live indicator once the
   * run is cancelled.
   */
  private static @NotNull Task.Backgroundable createTask(@Nullable Project project,
                                                         final Consumer<ProgressIndicator> runnable,
                                                         PhpEvalScratchFileEditorWithPreview editor) {
    return new Task.Backgroundable(project, PhpBundle.message("progress.title.executing.3v4l.org")) {
      @Override
      public void run(@NotNull final ProgressIndicator indicator) {
        runnable.accept(indicator);
      }

      @Override
      public void onCancel() {
        editor.setWaitingForResponse(false);
      }
    };
  }

  /**
   * Without a backing file nothing is submitted and the preview keeps its waiting text.
   */
  private void initiateSubmitToEval(@NotNull ProgressIndicator indicator) {
    indicator.setText(PhpBundle.message("progress.text.submitting.code.to.3v4l.org"));
    VirtualFile file = myEditor.getFile();
    if (file == null) return;
    // Sends the file name as the title, the editor's current text, the selected version and the
    // branch flag.
    PendingRequest request =
      submitCodeToEval(file.getName(), myEditor.getEditor().getDocument().getText(), myEditor.getVersion(), myEditor.isBranchVersion());
    // A null request means the POST failed or gave neither a parsed result nor a location, so the
    // error text is shown and the indicator stopped.
    if (request == null) {
      errorOccurred(indicator, myEditor);
    }
    else {
      request.setPreviewFromEvalFetch(myEditor, indicator);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Runs update on a background thread; it only reads the waiting flag.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // While a response is awaited, the icon is swapped for its live variant.
    e.getPresentation().setIcon(myEditor.isWaitingForResponse() ? ExecutionUtil.getLiveIndicator(ICON) : ICON);
  }

  /**
   * One polling step, repeated by retryFetchWithDelay until the script is no longer busy or the
   * budget runs out. A null result (network or JSON failure) is retried without changing the
   * success flag. A busy result is shown as partial output and retried with the flag set to true.
   * A finished result is shown and ends the run.
   */
  private static void setPreviewFromEvalFetch(@NotNull @NlsSafe String evalUrl,
                                              int retriesLeft,
                                              boolean atLeastOneSuccessfulFetch,
                                              ProgressIndicator indicator,
                                              PhpEvalScratchFileEditorWithPreview editor) {
    // For the first fetch of a poll, retriesLeft is 13, giving a fraction of 1/14.
    indicator.setFraction(computeFraction(retriesLeft));
    indicator.setText(PhpBundle.message("progress.text.fetching.result.from", evalUrl));
    editor.setCurrentUrl(evalUrl);
    editor.setWaitingForResponse(true);
    // Throws if the run was cancelled, for example by a newer run, which unwinds the whole
    // recursive poll.
    indicator.checkCanceled();

    EvalResultAccess result = fetchResultFromEval(evalUrl);
    if (result == null) {
      tryRetryFetchWithDelay(evalUrl, retriesLeft, atLeastOneSuccessfulFetch, indicator, editor);
      return;
    }

    // Partial output is shown even while busy, so versions that already finished appear early.
    PreviewOutput previewOutput = PreviewOutput.create(result);
    setPreviewText(previewOutput.output(), previewOutput.versionsRanges(), editor);

    if (result.busy()) {
      tryRetryFetchWithDelay(evalUrl, retriesLeft, true, indicator, editor);
    }
    else {
      stopFetch(indicator, editor);
    }
  }

  /**
   * Ends a run: clears the waiting flag and cancels the indicator so its background progress ends.
   */
  private static void stopFetch(ProgressIndicator indicator, PhpEvalScratchFileEditorWithPreview editor) {
    editor.setWaitingForResponse(false);
    indicator.cancel();
  }

  /**
   * Example: retriesLeft 13 gives (13-13+1)/14 ≈ 0.07; retriesLeft 0 gives 14/14 = 1.0.
   */
  private static double computeFraction(int retriesLeft) {
    return (RETRIES - retriesLeft + 1) * 1.0 / (RETRIES + 1);
  }

  /**
   * Once the budget is spent, a poll with no successful fetch replaces the preview with the error
   * text, while one with a partial result keeps it. Either way a warning with a Retry action is
   * posted.
   */
  private static void tryRetryFetchWithDelay(@NotNull @NlsSafe String evalUrl,
                                             int retriesLeft,
                                             boolean atLeastOneSuccessfulFetch,
                                             ProgressIndicator indicator,
                                             PhpEvalScratchFileEditorWithPreview editor) {
    if (retriesLeft > 0) {
      retryFetchWithDelay(evalUrl, retriesLeft, atLeastOneSuccessfulFetch, indicator, editor);
    }
    else {
      if (!atLeastOneSuccessfulFetch) {
        errorOccurred(indicator, editor);
      }
      else {
        stopFetch(indicator, editor);
      }
      notifyRetryAction(evalUrl, atLeastOneSuccessfulFetch, editor);
    }
  }

  /**
   * Retry polls the same URL again with a fresh budget of RETRIES and the carried success flag,
   * without re-uploading the code.
   */
  private static void notifyRetryAction(@NotNull String evalUrl, boolean atLeastOneSuccessfulFetch,
                                        PhpEvalScratchFileEditorWithPreview editor) {
    final Notification notification = new Notification("PHP 3v4l",
                                                       PhpBundle.message("notification.content.timeout.while.fetching.data.from", evalUrl),
                                                       NotificationType.WARNING);
    notification.addAction(new AnAction(PhpBundle.message("action.retry.text")) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // Expiring first removes the notification so it cannot be retried twice.
        notification.expire();
        executeUnderProgress(e, indicator -> {
          setPreviewFromEvalFetch(evalUrl, RETRIES, atLeastOneSuccessfulFetch, indicator, editor);
        }, editor);
      }
    });
    Notifications.Bus.notify(notification);
    // Ties the notification's lifetime to the editor, so it expires when the editor is disposed.
    Disposer.register(editor, () -> notification.expire());
  }

  private static void errorOccurred(@NotNull ProgressIndicator indicator,
                                    PhpEvalScratchFileEditorWithPreview editor) {
    setPreviewText(PhpBundle.message("error.during.access.to.3v4l.org"), editor);
    stopFetch(indicator, editor);
  }

  /**
   * Each retry is a nested call, so the recursion depth is bounded by RETRIES. An interrupted
   * sleep ends the run instead of fetching again.
   */
  private static void retryFetchWithDelay(String evalUrl,
                                          int retriesLeft,
                                          boolean atLeastOneSuccessfulFetch,
                                          ProgressIndicator indicator,
                                          PhpEvalScratchFileEditorWithPreview editor) {
    // Checked before sleeping so a cancelled run does not wait DELAY ms first.
    indicator.checkCanceled();
    try {
      Thread.sleep(DELAY);
      setPreviewFromEvalFetch(evalUrl, retriesLeft - 1, atLeastOneSuccessfulFetch, indicator, editor);
    }
    catch (InterruptedException e) {
      stopFetch(indicator, editor);
    }
  }

  /**
   * Shows a single message as an inlay at offset 0 above an empty document, not as document text.
   */
  private static void setPreviewText(@Nls String text, PhpEvalScratchFileEditorWithPreview editor) {
    setPreviewText("", Collections.singletonList(new InlayInfo(0, text)), editor);
  }

  /**
   * Posted to the event thread because the document and inlay model must be changed there; the
   * text is replaced inside a write action. Inlays are added after the text so their offsets refer
   * to the new content.
   */
  private static void setPreviewText(@Nls String text, List<InlayInfo> inlayInfos, PhpEvalScratchFileEditorWithPreview editor) {
    ApplicationManager.getApplication().invokeLater(() -> {
      editor.setLayout(TextEditorWithPreview.Layout.SHOW_EDITOR_AND_PREVIEW);
      WriteAction.run(() -> {
        ((TextEditor) editor.getPreviewEditor()).getEditor().getDocument().setText(text);
      });
      setInlays(inlayInfos, editor);
    });
  }

  /**
   * An offset in the preview document and the label drawn above the line at that offset.
   */
  record InlayInfo(int editorOffset, String text) {}

  /**
   * Old inlays are disposed first so labels from earlier results do not pile up; each new one is
   * registered with the editor for later disposal.
   */
  private static void setInlays(List<InlayInfo> inlayInfos, PhpEvalScratchFileEditorWithPreview editor) {
    InlayModel inlayModel = ((TextEditor) editor.getPreviewEditor()).getEditor().getInlayModel();
    editor.disposeAllInlays();
    for (InlayInfo inlayInfo : inlayInfos) {
      editor.addInlay(inlayModel.addBlockElement(inlayInfo.editorOffset(), new InlayProperties().showAbove(true),
                                                 new EvalPreviewInlaysRenderer(inlayInfo, editor)));
    }
  }

  /**
   * Draws one label as a single line across the full preview width, in the colour used for inlay
   * text without a background.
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
      return inlay.getEditor().getComponent().getWidth();
    }

    @Override
    public void paint(@NotNull Inlay inlay,
                      @NotNull Graphics g,
                      @NotNull Rectangle targetRegion,
                      @NotNull TextAttributes textAttributes) {
      Editor editor = ((TextEditor) myEditor.getPreviewEditor()).getEditor();
      // The font is one point smaller than the editor font with a floor of 1; a 13-point editor
      // font gives 12-point labels.
      float hintUtilFontSize = Math.max(1, editor.getColorsScheme().getEditorFontSize2D() - 1);
      g.setFont(UIUtil.getLabelFont().deriveFont(Font.PLAIN, hintUtilFontSize));

      Color inlayTextForeground = editor.getColorsScheme().getAttributes(DefaultLanguageHighlighterColors.INLAY_TEXT_WITHOUT_BACKGROUND).getForegroundColor();
      // Falls back to the scheme's default foreground when the inlay text attributes have no
      // foreground colour.
      g.setColor(ObjectUtils.notNull(inlayTextForeground, () -> editor.getColorsScheme().getDefaultForeground()));
      // The baseline is placed one font ascent below the top of the inlay area.
      g.drawString(myFolding.text(), targetRegion.getLocation().x, targetRegion.getLocation().y + editor.getAscent());
    }
  }

  /**
   * GETs the result URL as JSON and parses it. Any exception, such as network or JSON errors,
   * yields null, which the poll treats as a failed fetch worth retrying.
   */
  @NlsSafe
  @VisibleForTesting
  public static @Nullable EvalResultAccess fetchResultFromEval(@NotNull String evalUrl) {
    try {
      return fetchResultFromEvalResponse(JsonParser.parseString(HttpRequests.request(evalUrl).accept("application/json").readString()));
    }
    catch (Exception ex) {
      return null;
    }
  }

  @VisibleForTesting
  public record EvalResultAccess(List<@NlsSafe String> versions, List<@NlsSafe String> output, boolean busy) {}

  record PreviewOutput(List<InlayInfo> versionsRanges, @NlsSafe String output) {
    /**
     * Joins the outputs with newlines and records where each one starts. Example: versions 8.1 and
     * 8.2 with outputs "a" and "bc" give the text "a\nbc", with labels at offset 0 for 8.1 and at
     * offset 2 for 8.2.
     */
    public static @NotNull PreviewOutput create(@NotNull EvalResultAccess result) {
      List<InlayInfo> ranges = new ArrayList<>();
      StringBuilder output = new StringBuilder();
      int size = result.output.size();
      for (int i = 0; i < size; i++) {
        ranges.add(new InlayInfo(output.length(), "Output for: " + result.versions.get(i)));
        output.append(result.output.get(i));
        if (i < size - 1) {
          output.append("\n");
        }
      }
      return new PreviewOutput(ranges, output.toString());
    }

    @Override
    public @NlsSafe String output() {
      return output;
    }
  }

  @VisibleForTesting
  public sealed interface PendingRequest permits UrlBasedRequest, BranchBasedRequest {
    void setPreviewFromEvalFetch(PhpEvalScratchFileEditorWithPreview editor, @NotNull ProgressIndicator indicator);
  }


  /**
   * Output entries have XML entities unescaped; versions are kept as given. Missing or wrongly
   * typed fields throw inside the try and become null.
   */
  private static @Nullable EvalResultAccess fetchResultFromEvalResponse(@Nullable JsonElement jsonElement) {
    try {
      if (jsonElement == null) {
        return null;
      }
      return new EvalResultAccess(getElements(jsonElement, "versions"),
                                  ContainerUtil.map(getElements(jsonElement, "output"),
                                                    StringUtil::unescapeXmlEntities), isBusy(jsonElement));
    }
    catch (Exception ex) {
      return null;
    }
  }

  @SuppressWarnings("ConstantConditions")
  private static @NotNull List<String> getElements(@Nullable JsonElement jsonElement, String name) {
    List<String> res = new ArrayList<>();
    JsonArray output = jsonElement.getAsJsonObject().get("output").getAsJsonArray();
    for (int i = 0; i < output.size(); i++) {
      res.add(output.get(i).getAsJsonObject().get(name).getAsString());
    }
    return res;
  }

  private static boolean isBusy(@Nullable JsonElement jsonElement) {
    // A missing "script" object or "state" field throws; the exception is caught by
    // fetchResultFromEvalResponse.
    return jsonElement != null && jsonElement.getAsJsonObject().get("script").getAsJsonObject().get("state").getAsString().equals("busy");
  }

  @VisibleForTesting
  public record UrlBasedRequest(String url) implements PendingRequest {
    @Override
    public void setPreviewFromEvalFetch(PhpEvalScratchFileEditorWithPreview editor,
                                        @NotNull ProgressIndicator indicator) {
      PhpRunEvalScratchFileAction.setPreviewFromEvalFetch(url, RETRIES, false, indicator, editor);
    }
  }

  @VisibleForTesting
  public record BranchBasedRequest(EvalResultAccess resultAccess, String evalUrl) implements PendingRequest {
    @Override
    public void setPreviewFromEvalFetch(PhpEvalScratchFileEditorWithPreview editor,
                                        @NotNull ProgressIndicator indicator) {
      PreviewOutput previewOutput = PreviewOutput.create(resultAccess);
      setPreviewText(previewOutput.output(), previewOutput.versionsRanges(), editor);
      editor.setCurrentUrl(evalUrl);
      stopFetch(indicator, editor);
    }
  }

  @VisibleForTesting
  public static @Nullable PendingRequest submitCodeToEval(@NotNull @NlsSafe String name,
                                                          @NotNull @NlsSafe String content,
                                                          @Nullable String version,
                                                          boolean branchVersion) {
    RequestBuilder post = HttpRequests.post("https://3v4l.org/new", "application/x-www-form-urlencoded").accept("application/json");
    try {
      return post.connect(request -> {
        String data = "title=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&code=" + URLEncoder.encode(content, StandardCharsets.UTF_8);
        if (version != null) {
          data += "&version=" + version;
        }
        request.write(data);
        // If the body does not parse into a result, the location header is used instead, just as
        // for non-branch versions.
        if (branchVersion) {
          JsonElement element = JsonParser.parseString(request.readString());
          EvalResultAccess resultAccess = PhpRunEvalScratchFileAction.fetchResultFromEvalResponse(element);
          if (resultAccess != null) {
            String shortId = element.getAsJsonObject().getAsJsonObject("script").getAsJsonPrimitive("short").getAsString();
            String versionPostfix = PhpEvalVersionsToRunComboBoxAction.BRANCH_VERSIONS.contains(version) ? "/rfc#" + version : "#v" + version;
            return new BranchBasedRequest(resultAccess, "https://3v4l.org/" + shortId + versionPostfix);
          }
        }
        String location = request.getConnection().getHeaderField("location");
        return location != null? new UrlBasedRequest(location) : null;
      });
    }
    catch (IOException|NullPointerException ex) {
      return null;
    }
  }
}
