/*
 * Resolves a PHP goto statement to the labels it can jump to. The search scope is the nearest
 * enclosing function, or the whole file when there is none. A recursive visitor walks that scope
 * without entering nested functions or methods and collects each label whose name matches. Global
 * resolution reuses the local search, there is no type or completion, and a rename swaps in a name
 * node taken from a freshly built constant reference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpGotoImpl extends PhpReferenceImpl implements PhpGoto {

  public PhpGotoImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpGoto(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @NotNull
  @Override
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  private static Collection<? extends PhpNamedElement> resolveLocal(final PhpGoto gotoReference) {
    // A set, so each matching label is returned once; several results mean the scope holds
    // duplicate labels.
    final Set<PhpGotoLabel> results = new THashSet<PhpGotoLabel>();

    final PsiElement scope = getVisibilityScope(gotoReference);
    // Passing the scope lets the visitor enter the scope itself when it is a function or method,
    // while it skips nested ones.
    scope.accept(new PhpGotoBaseVisitor(scope) {
      @Override
      public void visitPhpGotoLabel(PhpGotoLabel gotoLabel) {
        final CharSequence name = gotoReference.getNameCS();
        if (PhpLangUtil.equals(name, gotoLabel.getNameCS())) {
          results.add(gotoLabel);
        }
      }
    });

    return results;
  }

  @NotNull
  public static PsiElement getVisibilityScope(PsiElement gotoReference) {
    // Nearest ancestor that passes Function.INSTANCEOF; code at top level falls back to the
    // containing file.
    PsiElement scope = PhpPsiUtil.getParentByCondition(gotoReference, true, Function.INSTANCEOF);
    if (scope == null) {
      scope = gotoReference.getContainingFile();
    }
    return scope;
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    return PhpType.EMPTY;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // Labels are found only inside their own scope, so global resolution is the same local search.
    return resolveLocal();
  }

  @NotNull
  @Override
  public String getSignature() {
    // An empty signature: goto targets are found by the local search.
    return "";
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    return PhpCompletionUtil.EMPTY_ARRAY;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode oldNameNode = getNameNode();
    // Leaves the tree alone when there is no name node, the new name is null, or it equals the
    // current name. Otherwise only the name node is swapped, using the node of a constant
    // reference built from the new name, so goto foo becomes goto bar.
    if (oldNameNode != null && newElementName != null && !newElementName.equals(getName()))  {
      final ConstantReference newMemberReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      final ASTNode newNameNode = newMemberReference.getNameNode();
      assert newNameNode != null;
      oldNameNode.getTreeParent().replaceChild(oldNameNode, newNameNode);
    }
    return this;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // True only for a label that is the very element resolve() returns.
    if (element instanceof PhpGotoLabel) {
      return element == resolve();
    }
    return false;
  }

  /**
   * A method or function body is walked only when it is the scope itself; any other one is skipped
   * whole, so labels inside nested functions or methods are not collected.
   */
  public static class PhpGotoBaseVisitor extends PhpRecursiveElementVisitor {

    private final PsiElement scope;

    public PhpGotoBaseVisitor(PsiElement scope) {
      this.scope = scope;
    }

    @Override
    public void visitPhpMethod(Method method) {
      if (scope == method) {
        super.visitElement(method);
      }
    }

    @Override
    public void visitPhpFunction(Function function) {
      if (scope == function) {
        super.visitElement(function);
      }
    }
  }
}
