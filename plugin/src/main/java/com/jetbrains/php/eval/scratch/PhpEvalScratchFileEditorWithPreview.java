/*
 * Split editor for a PHP scratch file that also keeps per-tab run state for its toolbar actions:
 * the chosen version, whether it is a branch version, the last result URL, a waiting flag, the
 * inlays added to the text and a progress indicator. createToolbar gives this editor to a run
 * action, a version combo box, and open-link and copy-link actions. The link actions read the URL
 * on every update. dispose removes the tracked inlays and cancels the indicator before the parent
 * dispose runs.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.TextEditorWithPreview;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.GotItTooltip;
import com.jetbrains.php.PhpBundle;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpEvalScratchFileEditorWithPreview extends TextEditorWithPreview implements TextEditor {
  /**
   * Volatile, so a write made on one thread is visible to reads on another without locking.
   */
  private volatile boolean myIsWaitingForResponse;
  private String myVersion;
  /**
   * Null until a result URL is set; while it is null, both link actions hide themselves.
   */
  private String myCurrentUrl;
  /**
   * Filled by addInlay and emptied by disposeAllInlays, which is also called from dispose.
   */
  private final Collection<Inlay<EditorCustomElementRenderer>> myInlays = new ArrayList<>();
  private boolean myIsBranchVersion;
  /**
   * Package-private handle to the background task tracked by this editor; dispose cancels it so
   * the task stops when the tab closes.
   */
  BackgroundableProcessIndicator myIndicator;

  public PhpEvalScratchFileEditorWithPreview(@NotNull TextEditor editor, @NotNull TextEditor preview) {
    // The editor starts with the text editor and the preview shown side by side.
    super(editor, preview, "TextEditorWithPreview", Layout.SHOW_EDITOR_AND_PREVIEW, false, Layout.SHOW_EDITOR);
  }

  private void installPromotionTooltip(@NotNull ActionToolbar actionToolbar) {
    var myGotItTooltip = new GotItTooltip(PhpBundle.message("action.run.on.3v4l.org.text"),
                                          PhpBundle.message("ction.run.on.3v4l.org.promotion.tooltip"),
                                          this);
    // Shown at most once and anchored below the toolbar; this editor is passed as its parent, so
    // the tooltip goes away with it.
    myGotItTooltip.withShowCount(1);
    myGotItTooltip.withHeader(PhpBundle.message("action.run.on.3v4l.org.text"));
    myGotItTooltip.withIcon(AllIcons.General.BalloonInformation);
    myGotItTooltip.show(actionToolbar.getComponent(), GotItTooltip.BOTTOM_MIDDLE);
  }

  @Override
  public void setLayout(@NotNull Layout layout) {
    super.setLayout(layout);
  }

  @Override
  protected @Nullable ActionToolbar createToolbar() {
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(new PhpRunEvalScratchFileAction(this));
    group.add(new PhpEvalVersionsToRunComboBoxAction(this));
    group.addSeparator();
    group.add(new PhpEvalOpenLinkInBrowserAction(this));
    group.add(new PhpEvalCopyLinkAction(this));
    final ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("EditorToolbar", group, true);
    // The tooltip is installed as soon as the toolbar is built, so it points at the toolbar the
    // first time the editor opens.
    installPromotionTooltip(actionToolbar);

    return actionToolbar;
  }

  public void setVersion(@Nullable String version) {
    myVersion = version;
  }

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  public void setCurrentUrl(String currentURL) {
    myCurrentUrl = currentURL;
  }

  public @NlsSafe String getCurrentUrl() {
    return myCurrentUrl;
  }

  public boolean isWaitingForResponse() {
    return myIsWaitingForResponse;
  }

  public void setWaitingForResponse(boolean waitingForResponse) {
    myIsWaitingForResponse = waitingForResponse;
  }

  public void addInlay(Inlay<EditorCustomElementRenderer> inlay) {
    myInlays.add(inlay);
  }

  /**
   * The list is cleared afterwards, so disposed inlays do not stay in it.
   */
  public void disposeAllInlays() {
    for (Inlay<EditorCustomElementRenderer> inlay : myInlays) {
      Disposer.dispose(inlay);
    }
    myInlays.clear();
  }

  @Override
  public void dispose() {
    // Inlays are disposed first and the indicator is cancelled next; only then does the parent
    // dispose the wrapped editors.
    disposeAllInlays();
    if (myIndicator != null) {
      myIndicator.cancel();
    }
    super.dispose();
  }

  public void setBranchVersion(boolean val) {
    myIsBranchVersion = val;
  }

  public boolean isBranchVersion() {
    return myIsBranchVersion;
  }
}
