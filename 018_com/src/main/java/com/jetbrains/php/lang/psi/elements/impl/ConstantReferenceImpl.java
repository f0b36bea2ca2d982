/*
 * Represents a PHP constant reference and finds the constants its name can mean. It resolves in
 * two ways: against the project index filtered by namespace, or by scanning the containing file
 * for constant declarations that sit outside classes and functions. Renaming swaps only the
 * identifier token, taking it from a reference built by the factory. Typing answers NULL for the
 * null literal and BOOLEAN for true/false before falling back to the inherited type logic.
 * Visitors dispatch to visitPhpConstantReference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantReferenceImpl extends PhpReferenceImpl implements ConstantReference {
  public ConstantReferenceImpl(ASTNode astNode) {
    super(astNode);

  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // PHP visitors get the specific callback; any other visitor falls back to visitElement, so
    // generic platform visitors still see the node.
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpConstantReference(this);
    else visitor.visitElement(this);
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // A set, so a constant returned twice by the namespace filter appears once in the result.
    final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    final String name = getName();
    // The index lookup uses the name only; the namespace filter below narrows it, and its last
    // argument is true when getImmediateNamespaceName() is empty.
    final Collection<Constant> constants = phpIndex.getConstantsByName(name);

    // filter by namespace:

    Collection<PhpNamedElement> filtered = PhpIndex.getInstance(getProject()) .filterNamedByNamespace(constants, getNamespaceName(), getImmediateNamespaceName().isEmpty());
    result.addAll(filtered);
    return result;
  }

  @NotNull
  public String getSignature() {
    // The signature depends only on getName(), so references with equal names share it whatever
    // their namespace.
    return PhpTypeSignatureKey.CONSTANT.sign(getName());
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @NotNull
  public PhpType resolveLocalType() {
    return PhpTypeInferenceUtil.getLocalType(this);
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(final ConstantReferenceImpl constantReference) {
    final Set<Constant> results = new THashSet<Constant>();
    constantReference.getContainingFile().accept(new PhpRecursiveElementVisitor() {
      public void visitPhpConstant(Constant constant) {
        // A null name matches nothing and yields an empty set; names are compared with
        // PhpLangUtil.equalsConstantNames rather than plain equality.
        final CharSequence name = constantReference.getNameCS();
        if (name != null && PhpLangUtil.equalsConstantNames(name, constant.getNameCS()))
          results.add(constant);
      }

      public void visitPhpClass(PhpClass clazz) {
      }

      public void visitPhpFunction(Function function) {
      }
    });
    return results;
  }

  @NotNull
  public Object[] getVariants() {
    // The reference offers no completion variants of its own.
    return PhpCompletionUtil.EMPTY_ARRAY;
  }

  /**
   * Renames only when the name differs, by building a throwaway reference and grafting its
   * identifier node in place of the old one; without an identifier child nothing changes, and this
   * element is returned either way.
   */
  public PsiElement handleElementRename(String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!getName().equals(name)) {
        ConstantReference newRef = PhpPsiElementFactory.createConstantReference(getProject(), name);
        nameNode.getTreeParent().replaceChild(nameNode, newRef.getNameNode());
      }
    }
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Binding to another element is not supported and always throws.
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public boolean isReferenceTo(PsiElement element) {
    // Only Constant and PhpUse targets can match, and only when they are the very element
    // resolve() returns; every other kind gives false.
    if (element instanceof Constant || element instanceof PhpUse) {
      return element == resolve();
    }
    return false;
  }

  public @Nullable ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  public @NotNull PhpType getType() {
    // Order matters: null is checked first, then true/false; any other name uses the inherited
    // type logic.
    if (PhpLangUtil.isNull(this)) return PhpType.NULL;
    if (PhpLangUtil.isTrue(this) || PhpLangUtil.isFalse(this)) return PhpType.BOOLEAN;
    return super.getType();
  }
}
