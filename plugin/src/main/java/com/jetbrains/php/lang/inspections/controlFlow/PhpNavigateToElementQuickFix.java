/*
 * Sends the caret to a target PSI element stored by the base class, highlights that element and
 * optionally shows an information hint, all in the editor passed to invoke. The text given at
 * construction serves as both the family name and the display text. The highlighters made by one
 * invocation are kept in the editor's user data, so the next invocation in the same editor removes
 * them before adding new ones. The preview shows the target's line under the hint message, or a
 * plain navigation preview when there is no hint.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInsight.highlighting.HighlightManager;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNavigateToElementQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  @IntentionFamilyName private final String myText;
  @Nullable @Nls private final String myHintMessage;

  /**
   * Per-editor store of the highlighters from the last invocation. It is read by
   * removeExistingHighlighters and replaced at the end of invoke.
   */
  private static final Key<List<RangeHighlighter>> HIGHLIGHTERS_ON_NAVIGATED_ELEMENTS = Key.create("php.highlighters.to.navigate");

  public PhpNavigateToElementQuickFix(@NotNull PsiElement toElement,
                                      @IntentionFamilyName String text,
                                      @Nullable @Nls String hintMessage) {
    super(toElement);
    myText = text;
    myHintMessage = hintMessage;
  }

  public PhpNavigateToElementQuickFix(@NotNull PsiElement toElement, @IntentionFamilyName String text) {
    this(toElement, text, null);
  }

  /**
   * The display text is built from the element's FQN in presentable form, and no hint is shown.
   */
  public PhpNavigateToElementQuickFix(@NotNull PhpNamedElement namedElement) {
    this(namedElement,
         PhpBundle.message("navigate.to.meta.declaration", PhpLangUtil.toPresentableFQN(namedElement.getFQN())),
         null);
  }

  @Override
  @IntentionName
  public @NotNull String getText() {
    // The display text and the family name are the same string.
    return getFamilyName();
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return myText;
  }

  @Override
  public boolean startInWriteAction() {
    // Runs outside a write action because the code only navigates and highlights and never edits
    // the PSI.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {

    // Without an editor nothing happens, not even navigation, since the highlights and the hint
    // both need one.
    if (editor == null) return;

    // Opens the target's containing file at the element's text offset; the argument true asks for
    // focus.
    PsiNavigationSupport.getInstance()
      .createNavigatable(project, startElement.getContainingFile().getVirtualFile(), startElement.getTextOffset())
      .navigate(true);

    // Must run before the user data is overwritten below, or the old highlighters would lose their
    // only reference and stay in the editor.
    removeExistingHighlighters(project, editor);
    var highlighters = new ArrayList<RangeHighlighter>();
    // The created highlighters are added to the list passed as the last argument, which is then
    // stored for later removal.
    HighlightManager.getInstance(project)
      .addOccurrenceHighlights(editor, new PsiElement[]{startElement}, EditorColors.IDENTIFIER_UNDER_CARET_ATTRIBUTES,
                               true, highlighters);
    editor.putUserData(HIGHLIGHTERS_ON_NAVIGATED_ELEMENTS, highlighters);

    if (myHintMessage != null) HintManager.getInstance().showInformationHint(editor, myHintMessage);
  }

  private static void removeExistingHighlighters(@NotNull Project project, @NotNull Editor editor) {
    List<RangeHighlighter> highlighters = editor.getUserData(HIGHLIGHTERS_ON_NAVIGATED_ELEMENTS);
    if (highlighters != null) {
      // The old list stays in user data until invoke replaces it right after this call.
      highlighters.forEach(highlighter -> HighlightManager.getInstance(project).removeSegmentHighlighter(editor, highlighter));
    }
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                       @NotNull Editor editor,
                                                       @NotNull PsiFile file) {
    // Only a navigatable target can be previewed; any other element gives an empty preview.
    final NavigatablePsiElement startElement = ObjectUtils.tryCast(getStartElement(), NavigatablePsiElement.class);
    if (startElement == null) return IntentionPreviewInfo.EMPTY;
    if (myHintMessage != null) {
      final Document document = file.getViewProvider().getDocument();
      // The line number is zero-based. For example, a target on line index 9 is shown from its
      // offset to the end of that line and labelled "line #10".
      final int line = document.getLineNumber(startElement.getTextOffset());
      final TextRange range = TextRange.create(startElement.getTextOffset(), document.getLineEndOffset(line));
      final String html = "// %s:\n%s // line #%s".formatted(myHintMessage, document.getText(range), line + 1);

      // Diffed against empty text, so the whole snippet, with the hint as a comment line, appears
      // as new PHP code.
      return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, "", html);
    }

    return IntentionPreviewInfo.navigate(startElement);
  }
}
