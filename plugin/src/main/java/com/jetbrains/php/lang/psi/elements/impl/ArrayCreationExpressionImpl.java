/*
 * Tree node for an array literal in either its bracket form or its long form. The node reports the
 * form by its first child, exposes the keyed entries lazily, has a fixed array type and yields a
 * name node only for the long form. Two static helpers list an array's entries and detect entries
 * spread with the variadic token.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayCreationExpressionImpl extends PhpLanguageConstructImpl implements ArrayCreationExpression {
  public ArrayCreationExpressionImpl(ASTNode astNode) {
    super(astNode);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpArrayCreationExpression(this);
    else visitor.visitElement(this);
  }

  public boolean isShortSyntax() {
    PsiElement firstChild = getFirstChild();
    if (firstChild != null) {
      // The bracket form is recognised by its first child being a left bracket token; an array
      // with no children is never the short form.
      return PhpPsiUtil.isOfType(firstChild, PhpTokenTypes.chLBRACKET);
    }
    return false;
  }

  @NotNull
  public FluentIterable<ArrayHashElement> getHashElements() {
      // Lazy: each iterator() call restarts the walk from the first child, so the result reflects
      // the tree at the time of iteration.
      final FluentIterable<PsiElement> iterable = new FluentIterable<PsiElement>() {
          @Override
          public Iterator<PsiElement> iterator() {
              // A one-slot array lets the anonymous iterator advance a cursor captured from this
              // scope.
              final PsiElement[] child = new PsiElement[] {ArrayCreationExpressionImpl.this.getFirstChild()};
              if (child[0] == null) {
                  return Collections.emptyIterator();
              }
              return new AbstractIterator<PsiElement>() {
                  @Override
                  protected PsiElement computeNext() {
                      // Advances before returning, so the first child itself is never yielded,
                      // only its following siblings.
                      child[0] = child[0].getNextSibling();
                      if (child[0] == null) {
                          // After endOfData the null returned below is ignored by
                          // AbstractIterator.
                          endOfData();
                      }
                      return child[0];
                  }
              };
          }
      };
      // Only keyed entries survive the filter; plain values are dropped.
      return iterable.filter(ArrayHashElement.class);
  }

  @Override
  @NotNull
  public PhpType getType() {
    // Always the array type, whatever the entries contain.
    return PhpType.ARRAY;
  }

    @Nullable
    public ASTNode getNameNode() {
        // The bracket form has no leading name token, so there is no name node.
        if(isShortSyntax()) {
            return null;
        }
        return getNode().getFirstChildNode();
    }

  /** The entries of the array: its hash elements and its plain values, in order. */
  public static @NotNull FluentIterable<PhpPsiElement> children(@NotNull ArrayCreationExpression array) {
    // Works on PSI children, so whitespace and tokens never appear; wrapped plain values are
    // matched by their ARRAY_VALUE element type.
    return FluentIterable.from(array.getChildren()).filter(PhpPsiElement.class)
      .filter(child -> child instanceof ArrayHashElement || PhpPsiUtil.isOfType(child, PhpElementTypes.ARRAY_VALUE));
  }

  /** True for an array entry spread with "...": the token opens the entry or stands just before it. */
  public static boolean isUnpackedArrayArgument(@Nullable PsiElement element) {
    if (element == null) return false;
    PsiElement first = element.getFirstChild();
    if (first != null && PhpPsiUtil.isOfType(first, PhpTokenTypes.opVARIADIC)) return true;
    PsiElement prev = element.getPrevSibling();
    while (prev instanceof com.intellij.psi.PsiWhiteSpace) prev = prev.getPrevSibling();
    return PhpPsiUtil.isOfType(prev, PhpTokenTypes.opVARIADIC);
  }
}
