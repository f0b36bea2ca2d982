/*
 * Finds the outermost chain of "." operators around an element, flattens it into its operands in
 * source order, and builds a concatenation from a list of elements. The single shared instance
 * serves both as parts supplier and as converter. getTargetElement climbs to the top of the chain,
 * isAvailable requires a string literal among the flattened parts, and createExpression joins part
 * texts with " . " and reparses them.
 */
package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The concatenation form of a string: 'a' . $b . 'c'.
 */
public final class PhpConcatenationStringRepresentationConverter
  implements PhpStringRepresentationPartsSupplier<BinaryExpression>, PhpStringRepresentationConverter<BinaryExpression> {
  /**
   * The class has no fields, so every caller shares this one instance; the private constructor
   * keeps it the only one.
   */
  public static final PhpConcatenationStringRepresentationConverter INSTANCE = new PhpConcatenationStringRepresentationConverter();

  private PhpConcatenationStringRepresentationConverter() {
  }

  public static boolean isConcatenation(@Nullable PsiElement element) {
    // The operator is compared by identity with opCONCAT; a null or non-binary element gives
    // false, which stops both upward walks in getTargetElement.
    return element instanceof BinaryExpression && ((BinaryExpression)element).getOperationType() == PhpTokenTypes.opCONCAT;
  }

  /**
   * The outermost concatenation of the chain that holds the element.
   */
  @Override
  public @Nullable BinaryExpression getTargetElement(@NotNull PsiElement element) {
    // Climbs through non-concatenation ancestors; reaching the PsiFile or a null parent first
    // means no chain holds the element, so the result is null.
    PsiElement current = element;
    while (current != null && !isConcatenation(current)) {
      if (current instanceof com.intellij.psi.PsiFile) return null;
      current = current.getParent();
    }
    if (current == null) return null;
    // Keeps climbing while the parent is still a concatenation: in a left-nested ('a' . $b) . 'c',
    // the first loop stops at the inner node for a caret in 'a', and this loop reaches the whole
    // expression.
    while (isConcatenation(current.getParent())) {
      current = current.getParent();
    }
    return (BinaryExpression)current;
  }

  /**
   * Only a chain with at least one string literal in it is a string to convert.
   */
  @Override
  public boolean isAvailable(@NotNull BinaryExpression element, @Nullable Editor editor) {
    // The chain is flattened first, so $a . $b has no literal part and is not offered, while $a .
    // 'x' is.
    return ContainerUtil.exists(getStringParts(element, editor), part -> part.getElement() instanceof StringLiteralExpression);
  }

  /**
   * The operands of the chain, left to right; nested concatenations are flattened.
   */
  @Override
  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull BinaryExpression element, @Nullable Editor editor) {
    List<PhpStringPartDescriptor> parts = new ArrayList<>();
    collectParts(element, parts);
    return parts;
  }

  private static void collectParts(@Nullable PsiElement element, @NotNull List<PhpStringPartDescriptor> parts) {
    // A null operand contributes no part.
    if (element == null) return;
    if (isConcatenation(element)) {
      // Left before right keeps source order: ('a' . $b) . 'c' yields 'a', $b, 'c'.
      collectParts(((BinaryExpression)element).getLeftOperand(), parts);
      collectParts(((BinaryExpression)element).getRightOperand(), parts);
    }
    else {
      parts.add(new PhpStringPartDescriptor(element));
    }
  }

  @Override
  public @NotNull BinaryExpression createExpression(@NotNull Project project, @NotNull List<PsiElement> parts) {
    // Parts are rejoined by their source text, so the list 'a', $b gives the text 'a' . $b, which
    // is then reparsed; the assert carries that text when no BinaryExpression comes back.
    String text = String.join(" . ", ContainerUtil.map(parts, PsiElement::getText));
    BinaryExpression expression = PhpPsiElementFactory.createFirstFromText(project, BinaryExpression.class, text);
    assert expression != null : text;
    return expression;
  }
}
