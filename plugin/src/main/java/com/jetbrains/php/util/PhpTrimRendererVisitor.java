/*
 * Renders a PSI element as a short one-line preview. The visitor walks the tree and appends text
 * to one builder, collapsing array contents, parameter lists and function bodies to "..." and
 * dropping whitespace. It adds spaces only around the keywords and operators that need them.
 * toString then shortens the whole text with an ellipsis. The builder accumulates across visits,
 * so getTrimmedText creates a fresh visitor for each call.
 */
package com.jetbrains.php.util;

import org.jetbrains.annotations.NotNull;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

public final class PhpTrimRendererVisitor extends PhpElementVisitor {
  private final StringBuilder builder = new StringBuilder();
  /**
   * Both values are passed as the maximum length and suffix length to shortenTextWithEllipsis in
   * toString.
   */
  private final int myMaxLength;
  private final int mySuffixLength;

  public PhpTrimRendererVisitor(int maxLength, int suffixLength) {
    super();
    myMaxLength = maxLength;
    mySuffixLength = suffixLength;
  }

  /**
   * The one-line preview of the element, shortened as the constructor describes.
   */
  public static @NotNull String getTrimmedText(@NotNull PsiElement element, int maxLength, int suffixLength) {
    PhpTrimRendererVisitor visitor = new PhpTrimRendererVisitor(maxLength, suffixLength);
    element.accept(visitor);
    return visitor.toString();
  }

  @Override
  public String toString() {
    return StringUtil.shortenTextWithEllipsis(builder.toString(), myMaxLength, mySuffixLength);
  }

  /**
   * Whitespace tokens are skipped, so instanceof and tsLIT_OPS tokens get a leading space;
   * otherwise $a instanceof B would render as $ainstanceofB.
   */
  private static boolean isWhiteSpaceBeforeRequired(final IElementType type) {
    return PhpTokenTypes.kwINSTANCEOF.equals(type) || PhpTokenTypes.tsLIT_OPS.contains(type);
  }

  /**
   * new also needs a trailing space, as in new Foo, but no leading one.
   */
  private static boolean isWhiteSpaceAfterRequired(final IElementType type) {
    return PhpTokenTypes.kwINSTANCEOF.equals(type) || PhpTokenTypes.tsLIT_OPS.contains(type) || PhpTokenTypes.kwNEW.equals(type);
  }

  /**
   * Fallback for leaf tokens and non-PHP elements: appends the element's whole text, padded by the
   * spacing rules above.
   */
  @Override
  public void visitElement(PsiElement element) {
    final IElementType elementType = element.getNode().getElementType();

    if (isWhiteSpaceBeforeRequired(elementType)) {
      builder.append(' ');
    }

    builder.append(element.getText());

    if (isWhiteSpaceAfterRequired(elementType)) {
      builder.append(' ');
    }
  }

  /**
   * PHP composites without a specific override recurse into their children, so their text is built
   * from leaves passing through visitElement.
   */
  @Override
  public void visitPhpElement(PhpPsiElement element) {
    element.acceptChildren(PhpTrimRendererVisitor.this);
  }

  @Override
  public void visitPhpVariable(final Variable variable) {
    builder.append("$").append(variable.getName());
  }

  @Override
  public void visitPhpArrayCreationExpression(final ArrayCreationExpression expression) {
    // Contents are never shown: [1, 2] becomes [...], while an empty array() stays array() because
    // it has neither a hash element nor a value child.
    final boolean isShort = expression.isShortSyntax();
    builder.append(isShort ? "[" : "array(");
    if (PhpPsiUtil.getChildOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT) != null
        || PhpPsiUtil.getChildOfType(expression, PhpElementTypes.ARRAY_VALUE) != null) {
      builder.append("...");
    }
    builder.append(isShort ? "]" : ")");
  }

  @Override
  public void visitPhpArrayAccessExpression(final ArrayAccessExpression expression) {
    // The base and the index are visited recursively so they get the same trimming; a missing part
    // adds nothing, so $a[] renders as $a[].
    final PsiElement value = expression.getValue_2();
    if (value != null) value.accept(this);
    builder.append("[");
    final PsiElement index = expression.getIndex();
    if (index != null) index.accept(this);
    builder.append("]");
  }

  public void visitWhiteSpace(final PsiWhiteSpace space) {
    // Don't show whitespaces
  }

  @Override
  public void visitPhpParameterList(final ParameterList list) {
    if (list.getParameters().length > 0) {
      builder.append("...");
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(final StringLiteralExpression expression) {
    // Each literal is first cut to 25 characters keeping its last 4, and the whole preview is
    // trimmed again in toString.
    builder.append(StringUtil.shortenTextWithEllipsis(expression.getText(), 25, 4));
  }

  @Override
  public void visitPhpFunction(final Function function) {
    // Functions render only as function(){...} or function(...){...}, with no name or body text.
    builder.append("function(");
    if (function.getParameters().length > 0) {
      builder.append("...");
    }
    builder.append("){...}");
  }
}
