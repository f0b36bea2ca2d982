/*
 * Copies the text a string concatenation would produce to the system clipboard, leaving the code
 * unchanged. The concatenation converter finds the binary expression at the caret and splits it
 * into parts. Each constant or class constant reference is swapped for its declared value, string
 * literals are unescaped, and anything else is written as a question mark. For 'a' . $x . "b" the
 * clipboard receives a?b.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import java.awt.datatransfer.StringSelection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCopyConcatenatedStringToClipboardIntention extends BaseElementAtCaretIntentionAction {
  /**
   * Placeholder for a part whose value is not a string literal, such as a variable or a call.
   */
  private static final String UNKNOWN_EXPRESSION_SYMBOL = "?";
  private static final PhpConcatenationStringRepresentationConverter CONVERTER = PhpConcatenationStringRepresentationConverter.INSTANCE;

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    final BinaryExpression expression = CONVERTER.getTargetElement(element);
    return expression != null && CONVERTER.isAvailable(expression, editor);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final BinaryExpression expression = CONVERTER.getTargetElement(element);
    if (expression == null) return;

    // Parts are joined in source order with no separator.
    String concatenationResult = StreamEx.of(CONVERTER.getStringParts(expression, editor))
      .map(PhpStringPartDescriptor::getElement)
      .map(PhpCopyConcatenatedStringToClipboardIntention::resolveConstantDefaultValue)
      .map(PhpCopyConcatenatedStringToClipboardIntention::getContentForClipboard)
      .joining();
    CopyPasteManager.getInstance().setContents(new StringSelection(concatenationResult));
  }

  /**
   * Resolution goes one level only: a constant whose value is another constant reference is not
   * followed, so it later becomes the placeholder. An unresolved reference, or one without a
   * value, is returned unchanged.
   */
  private static @NotNull PsiElement resolveConstantDefaultValue(@NotNull PsiElement element) {
    if (element instanceof ConstantReference) {
      Constant constant = ObjectUtils.tryCast(((ConstantReference)element).resolve(), Constant.class);
      if (constant != null) {
        PsiElement value = constant.getValue();
        if (value != null) {
          return value;
        }
      }
    }

    // Class constants resolve to a Field, whose default value holds the initializer.
    if (element instanceof ClassConstantReference) {
      Field field = ObjectUtils.tryCast(((ClassConstantReference)element).resolve(), Field.class);
      if (field != null) {
        PsiElement value = field.getDefaultValue();
        if (value != null) {
          return value;
        }
      }
    }

    return element;
  }

  private static String getContentForClipboard(PsiElement element) {
    // Unescaping follows the literal's quote style, so \n in a double-quoted literal becomes a
    // newline while a single-quoted literal keeps it as written.
    return element instanceof StringLiteralExpression ? PhpStringUtil.unescapeText(((StringLiteralExpression)element).getContents(), ((StringLiteralExpression)element).isSingleQuote()) : UNKNOWN_EXPRESSION_SYMBOL;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("copy.concatenated.string.to.clipboard");
  }

  @Override
  public @NotNull String getText() {
    // The menu text is the same message as the family name.
    return PhpBundle.message("copy.concatenated.string.to.clipboard");
  }
}
