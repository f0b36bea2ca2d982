/*
 * Adds a gear icon in the gutter on the first summary text token of a Composer log message, but
 * only when that message carries a settings id that ComposerLogMessageBuilder.Settings recognises.
 * The checks run in order: token type, position within its parent, the enclosing message, the id
 * node, and then the lookup by id text. Any check that fails returns null, so no marker is shown.
 * Clicking the icon passes the found Settings to a small handler, which shows those settings for
 * the element's project.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogMessage;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogSettingsId;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogText;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLogSettingsLineMarkerProvider implements LineMarkerProvider {
  @Nullable
  @Override
  public LineMarkerInfo getLineMarkerInfo(@NotNull PsiElement element) {
    ASTNode node = element.getNode();
    // Only leaf tokens of type SUMMARY_TEXT can get a marker. Composite elements and other tokens
    // are left out.
    if (node.getElementType() != ComposerLogTokenTypes.SUMMARY_TEXT) {
      return null;
    }
    // A token with no previous sibling is the first child of its parent. This keeps a summary
    // split into several tokens to a single icon.
    if (element.getPrevSibling() != null) {
      return null;
    }
    // strict is true, so the search skips the token itself and walks up through its ancestors to
    // the nearest ComposerLogMessage.
    PsiElement parent = PsiTreeUtil.findFirstParent(element, true, psi -> psi instanceof ComposerLogMessage);
    if (!(parent instanceof ComposerLogMessage)) {
      return null;
    }
    ComposerLogMessage message = (ComposerLogMessage)parent;
    ComposerLogSettingsId id = message.getComposerLogSettingsId();
    if (id == null) {
      return null;
    }
    ComposerLogText idText = id.getComposerLogText();
    // The id's raw source text is the lookup key. A message whose id text matches no known
    // Settings gets no icon.
    String text = idText.getText();
    ComposerLogMessageBuilder.Settings settings = ComposerLogMessageBuilder.Settings.findById(text);
    if (settings == null) {
      return null;
    }
    return new LineMarkerInfo<>(element, element.getTextRange(), AllIcons.General.Settings, 11, psi -> "Show affected settings",
                                new SettingsGutterNavigationHandler(settings), GutterIconRenderer.Alignment.LEFT);
  }

  /**
   * No markers are added in the slow pass. Every marker comes from getLineMarkerInfo.
   */
  @Override
  public void collectSlowLineMarkers(@NotNull List<PsiElement> elements, @NotNull Collection<LineMarkerInfo> result) {

  }

  /**
   * Holds the Settings resolved when the marker was built, so a click needs no further lookup.
   */
  private static class SettingsGutterNavigationHandler implements GutterIconNavigationHandler<PsiElement> {
    private final ComposerLogMessageBuilder.Settings mySettings;

    public SettingsGutterNavigationHandler(ComposerLogMessageBuilder.Settings settings) {
      mySettings = settings;
    }

    @Override
    public void navigate(MouseEvent e, PsiElement element) {
      mySettings.show(element.getProject());
    }
  }
}
