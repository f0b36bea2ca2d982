/*
 * Renders a PHP PSI subtree as a short one-line preview: visiting appends compact text to one
 * shared builder, and toString shortens the result to myMaxLength, keeping mySuffixLength
 * characters at the end. PHP elements are descended into child by child, other elements contribute
 * their full text, whitespace nodes add nothing, and arrays, parameter lists and closures collapse
 * to placeholders. Spaces come only from the operator rules, since source whitespace is dropped.
 * Text accumulates across visits, so one instance serves one preview.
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
  private final StringBuilder builder = new StringBuilder();
  private final int myMaxLength;
  private final int mySuffixLength;

  public PhpTrimRendererVisitor(int maxLength, int suffixLength) {
    myMaxLength = maxLength;
    mySuffixLength = suffixLength;
  }
  
  
  @Override
  public String toString() {
    // Shortening happens here, not while visiting, so the stored text stays complete and toString
    // can be called more than once.
    return StringUtil.shortenTextWithEllipsis(builder.toString(), myMaxLength, mySuffixLength);
  }

  private static boolean isWhiteSpaceBeforeRequired(IElementType tokenType) {
    return PhpTokenTypes.kwINSTANCEOF.equals(tokenType) || PhpTokenTypes.tsLIT_OPS.contains(tokenType);
  }
  
  private static boolean isWhiteSpaceAfterRequired(IElementType tokenType) {
    return PhpTokenTypes.kwINSTANCEOF.equals(tokenType) || PhpTokenTypes.tsLIT_OPS.contains(tokenType)
        || PhpTokenTypes.kwNEW.equals(tokenType);
  }
  
  @Override
  public void visitElement(PsiElement element) {
    IElementType elementType = element.getNode().getElementType();
    // Elements that are not PHP elements append their entire text, including any whitespace inside
    // them. These rules pad instanceof and tsLIT_OPS tokens on both sides and put a space after
    // new, so $a instanceof B does not collapse to $ainstanceofB.
    if (isWhiteSpaceBeforeRequired(elementType)) {
      builder.append(' ');
    }
    builder.append(element.getText());
    if (isWhiteSpaceAfterRequired(elementType)) {
      builder.append(' ');
    }
  }

  @Override
  public void visitPhpElement(PhpPsiElement element) {
    element.acceptChildren(this);
  }

  @Override
  public void visitPhpArrayCreationExpression(ArrayCreationExpression creationExpression) {
    boolean isShort = creationExpression.isShortSyntax();
    builder.append(isShort ? "[" : "array(");
    // Any key-value or plain element makes the content "...", so [1, 2] renders as [...] while an
    // empty array() stays array().
    if (PhpPsiUtil.getChildOfType(creationExpression, PhpElementTypes.HASH_ARRAY_ELEMENT) != null 
        || PhpPsiUtil.getChildOfType(creationExpression, PhpElementTypes.ARRAY_VALUE) != null) {
      builder.append("...");
    }
    builder.append(isShort ? "]" : ")");
  }

  @Override
  public void visitPhpArrayAccessExpression(ArrayAccessExpression arrayAccessExpression) {
    PsiElement value = arrayAccessExpression.getValue();
    if (value != null) {
      value.accept(this);
    }
    builder.append("[");
    PsiElement index = arrayAccessExpression.getIndex();
    if (index != null) {
      index.accept(this);
    }
    builder.append("]");
  }

  @Override
  public void visitPhpParameterList(ParameterList parameterList) {
    if (parameterList.getParameters().length > 0) {
      builder.append("...");
    }
  }

  @Override
  public void visitPhpStringLiteralExpression(StringLiteralExpression stringLiteralExpression) {
    // Literals are cut to 25 characters keeping the last 4, so the closing quote survives.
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

  @Override
  public void visitWhiteSpace(PsiWhiteSpace space) {
  }
}
