/*
 * Represents a PHP goto statement as a reference that resolves to goto labels with the same name.
 * Local and global resolution both search one visibility scope: the nearest enclosing function, or
 * the file when there is none. The search uses a visitor that does not enter nested functions or
 * methods, so a label inside one of those never matches a goto outside it. isReferenceTo compares
 * a candidate label against resolve(), and renaming replaces only the identifier node.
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
  public PhpGotoImpl(ASTNode astNode) {
    super(astNode);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpGoto(this);
    else visitor.visitElement(this);
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  private static Collection<? extends PhpNamedElement> resolveLocal(final PhpGoto aGoto) {
    // A set holds the matches, so when a label name occurs more than once in the scope, every
    // matching label is returned, each only once.
    final Set<PhpGotoLabel> results = new THashSet<PhpGotoLabel>();
    final PsiElement scope = getVisibilityScope(aGoto);

    scope.accept(new PhpGotoBaseVisitor(scope) {
      public void visitPhpGotoLabel(final PhpGotoLabel label) {
        final CharSequence name = aGoto.getNameCS();
        // Names are compared with PhpLangUtil.equals on the goto's name and the label's name.
        if (PhpLangUtil.equals(name, label.getNameCS())) {
          results.add(label);
        }
      }
    });

    return results;
  }


  @NotNull
  public static PsiElement getVisibilityScope(final PsiElement element) {
    final PsiElement scope = PhpPsiUtil.getParentByCondition(element, true, Function.INSTANCEOF);
    // A goto outside any function falls back to the containing file as its scope.
    return scope != null ? scope : element.getContainingFile();
  }

  /**
   * A recursive visitor that descends into a method or function only when it is the scope itself,
   * which keeps labels inside nested bodies out of the search.
   */
  public static class PhpGotoBaseVisitor extends PhpRecursiveElementVisitor {
    private final PsiElement scope;


    public PhpGotoBaseVisitor(final PsiElement scope) {
      this.scope = scope;
    }

    @Override
    public void visitPhpMethod(final Method method) {
      if (scope == method) {
        // visitElement is used to walk the children of the scope itself; any other method is
        // skipped entirely.
        super.visitElement(method);
      }
    }

    @Override
    public void visitPhpFunction(final Function function) {
      if (scope == function) {
        super.visitElement(function);
      }
    }
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    // A goto carries no type.
    return PhpType.EMPTY;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(final boolean incompleteCode) {
    // The incompleteCode flag is ignored, and global resolution gives the same labels as local
    // resolution.
    return resolveLocal(this);
  }

  @NotNull
  public String getSignature() {
    return "";
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // A null or unchanged new name leaves the tree as it is.
    if (nameNode != null && newElementName != null && !newElementName.equals(getName())) {
      final ConstantReference newElementReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      final ASTNode newElementNameNode = newElementReference.getNameNode();
      // The swap relies on the factory's constant reference having a name node.
      assert newElementNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newElementNameNode);
    }
    return this;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new UnsupportedOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    if (element instanceof PhpGotoLabel) {
      final PhpGotoLabel label = (PhpGotoLabel)element;
      // This is true only when the label is the very object that resolve() returns; it is an
      // identity check.
      return label == resolve();
    }
    return false;
  }

  @NotNull
  public Object[] getVariants() {
    // The reference offers no completion variants.
    return PhpCompletionUtil.EMPTY_ARRAY;
  }

}
