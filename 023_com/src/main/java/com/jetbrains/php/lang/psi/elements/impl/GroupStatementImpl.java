/*
 * PSI element for a braced group of statements, parsed lazily and built from raw text under the
 * group-statement element type. PHP visitors get visitPhpGroupStatement and other visitors get the
 * generic visitElement. Sibling and child navigation go through the static helpers of
 * PhpPsiElementImpl, which skip to the nearest PHP PSI element.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LazyParseablePsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GroupStatementImpl extends LazyParseablePsiElement implements GroupStatement {
  public GroupStatementImpl(CharSequence text) {
    super(PhpElementTypes.GROUP_STATEMENT, text);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpGroupStatement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Nullable
  public PhpPsiElement getFirstPsiChild() {
    // Starts from the raw first child, which may be whitespace or a token, and scans forward to
    // the first PHP element; the result may be null.
    return PhpPsiElementImpl.findNextPhpPsiElement(getFirstChild());
  }

  @Nullable
  public PhpPsiElement getNextPsiSibling() {
    // Sibling lookups scan from the neighbouring raw node in the matching direction.
    return PhpPsiElementImpl.findNextPhpPsiElement(getNextSibling());
  }

  @Nullable
  public PhpPsiElement getPrevPsiSibling() {
    return PhpPsiElementImpl.findPrevPhpPsiElement(getPrevSibling());
  }

  @NotNull
  public PsiElement[] getChildren() {
    final PsiElement[] result = PhpPsiElementImpl.getChildren(this);
    return result;
  }
}
