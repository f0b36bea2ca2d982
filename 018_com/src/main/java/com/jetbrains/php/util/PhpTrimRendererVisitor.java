/*
 * Renders a PHP PSI subtree as a short one-line preview. Generic PHP elements recurse into their
 * children, other elements append their own text, and whitespace is dropped, so spaces are added
 * back only around instanceof, new and the tsLIT_OPS tokens. Arrays, parameter lists, function
 * bodies and long string literals are collapsed to "..." or an ellipsis. toString then trims the
 * accumulated text once more to the configured limits. Use one visitor per rendering, since the
 * builder only grows.
 */
package com.jetbrains.php.util;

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
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

public final class PhpTrimRendererVisitor extends PhpElementVisitor {
  private final StringBuilder builder;
  private final int myMaxLength;
  private final int mySuffixLength;

  public PhpTrimRendererVisitor(int maxLength, int surfixLength) {
    builder = new StringBuilder();
    myMaxLength = maxLength;
    mySuffixLength = surfixLength;
  }

  @Override
  public String toString() {
    // Shortens the whole buffer to myMaxLength, keeping mySuffixLength characters at the end; the
    // per-element shortening below only limits single pieces, while this call bounds the total.
    return StringUtil.shortenTextWithEllipsis(builder.toString(), myMaxLength, mySuffixLength);
  }

  private static boolean isWhiteSpaceBeforeRequired(IElementType tokenType) {
    return PhpTokenTypes.kwINSTANCEOF.equals(tokenType) || PhpTokenTypes.tsLIT_OPS.contains(tokenType);
  }

  private static boolean isWhiteSpaceAfterRequired(IElementType tokenType) {
    return PhpTokenTypes.kwINSTANCEOF.equals(tokenType) || PhpTokenTypes.tsLIT_OPS.contains(tokenType) || PhpTokenTypes.kwNEW.equals(tokenType);
  }

  @Override
  public void visitElement(PsiElement element) {
    IElementType elementType = element.getNode().getElementType();
    // Whitespace tokens never reach the buffer, so without these spaces "$a instanceof B" would
    // come out as "$ainstanceofB"; new only gets the trailing space, giving "new Foo".
    if (isWhiteSpaceBeforeRequired(elementType)) {
      builder.append(' ');
    }
    builder.append(element.getText());
    if (isWhiteSpaceAfterRequired(elementType)) {
      builder.append(' ');
    }
  }

  public void visitWhiteSpace(PsiWhiteSpace psiWhiteSpace) {
    // just skip it
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    element.acceptChildren(this);
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression arrayCreation) {
    boolean isShortArray = arrayCreation.isShortSyntax();

    builder.append(isShortArray ? "[" : "array(");
    // Any key-value or plain element shows as "...", so [1, 2] becomes "[...]" while an empty
    // array() stays "array()".
    if (PhpPsiUtil.getChildOfType(arrayCreation, PhpElementTypes.HASH_ARRAY_ELEMENT) != null ||
        PhpPsiUtil.getChildOfType(arrayCreation, PhpElementTypes.ARRAY_VALUE) != null) {
      builder.append("...");
    }
    builder.append(isShortArray ? "]" : ")");
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression arrayAccess) {
    PsiElement array = arrayAccess.getValue_2();
    if (array != null) {
      array.accept(this);
    }
    builder.append("[");
    PsiElement index = arrayAccess.getIndex();
    if (index != null) {
      index.accept(this);
    }
    builder.append("]");
  }

  @Override
  public void visitPhpParameterList(ParameterList parameterList) {
    // cut the params
    if (parameterList.getParameters().length > 0) {
      builder.append("...");
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression stringLiteralExpression) {
    // String literals, quotes included, are limited to 25 characters, with the last 4 kept after
    // the ellipsis.
    builder.append(StringUtil.shortenTextWithEllipsis(stringLiteralExpression.getText(), 25, 4));
  }

  @Override
  public void visitPhpFunction(Function function) {
    builder.append("function(");
    if (function.getParameters().length > 0) {
      builder.append("...");
    }
    builder.append("){...}");
  }
}
