/*
 * Toolbar action that shows the editor's current URL as a clickable hyperlink label and opens the
 * full URL in the browser. As a custom component action it has two paths: the label built in
 * createCustomComponent and refreshed in updateCustomComponent, and actionPerformed for places
 * that use the plain action. update writes a shortened URL into the presentation text, and
 * updateCustomComponent copies that text into the label. The label therefore shows the short form,
 * while a click always browses the full URL read from the editor.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.util.ui.JBFont;
import com.jetbrains.php.PhpBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class PhpEvalOpenLinkInBrowserAction extends AnAction implements DumbAware, CustomComponentAction {
  private final PhpEvalScratchFileEditorWithPreview myEditor;

  public PhpEvalOpenLinkInBrowserAction(PhpEvalScratchFileEditorWithPreview editor) {
    super(PhpBundle.message("action.open.3v4l.link.in.browser.text"));
    myEditor = editor;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    String url = myEditor.getCurrentUrl();
    if (url == null) {
      return;
    }
    BrowserUtil.browse(url);
  }

  @Override
  public void update(@NotNull final AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(myEditor.getCurrentUrl() != null);
    e.getPresentation().setIcon(AllIcons.General.Web);
    // updateCustomComponent reads this text back to refresh the label, so it must hold the
    // shortened URL.
    e.getPresentation().setText(getPresentableCurrentUrl());
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public @NotNull JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place) {
    HyperlinkLabel label = new HyperlinkLabel(getPresentableCurrentUrl()) {
      @Override
      protected int getTextOffset() {
        return 8;
      }
    };
    // Clicks ignore the label text and read the editor's URL at click time, so the full URL,
    // including any fragment and scheme, is opened.
    label.addHyperlinkListener(e -> {
      String url = myEditor.getCurrentUrl();
      if (url != null) BrowserUtil.browse(url);
    });
    // Until the first updateCustomComponent, the label shows the full URL rather than the
    // shortened text.
    setLink(label, myEditor.getCurrentUrl());
    return label;
  }

  @Override
  public void updateCustomComponent(@NotNull JComponent component, @NotNull Presentation presentation) {
    if (component instanceof HyperlinkLabel label) {
      setLink(label, presentation.getText());
    }
    component.setVisible(presentation.isVisible());
  }

  private static void setLink(@NotNull HyperlinkLabel label, @NlsSafe String link) {
    // Wrapping the whole string in hyperlink tags makes all of the label text clickable.
    @NlsSafe String text = "<hyperlink>" + link + "</hyperlink>";
    label.setTextWithHyperlink(text);
    label.setFont(JBFont.medium());
    label.setIconAtRight(false);
    label.setIcon(null);
  }

  private @NotNull @NlsSafe String getPresentableCurrentUrl() {
    @NlsSafe String url = StringUtil.notNullize(myEditor.getCurrentUrl());
    int index = url.lastIndexOf('#');
    if (index >= 0) {
      url = url.substring(0, index);
    }
    return StringUtil.trimStart(url, "https://");
  }
}
