/*
 * Resolves a PHP constant reference to its declarations and supplies its type and rename
 * behaviour. resolveLocal looks the namespaced name up in the containing file's top-level
 * definitions. resolveGlobal keeps any local constants found there; when there are none, it asks
 * the project index by name and filters the result by namespace, and a use statement among the
 * locals redirects that query to its target's name and namespace. The literals null, true and
 * false get fixed types before the inherited type inference is used.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantReferenceImpl extends PhpReferenceImpl implements ConstantReference {

  public ConstantReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpConstantReference(this);
        else visitor.visitElement(this);
    }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean implicit) {

    // Locals are gathered first because a use statement among them changes which name and
    // namespace the index is asked for; if several uses have targets, the one the loop visits last
    // decides.
    Collection<? extends PhpNamedElement> locals = resolveLocal();
    String name = getName();
    String namespaceName = getNamespaceName();

    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();

    for (PhpNamedElement local : locals) {
      if (local instanceof PhpUse) {
        final PhpReference reference = ((PhpUse) local).getTargetReference();
        if (reference != null) {
          name = reference.getName();
          namespaceName = reference.getNamespaceName();
        }
      } else if (local instanceof Constant)
        result.add(local);
    }
    // The index is consulted only when no local constant matched, so a local constant hides every
    // indexed constant.
    if (result.size() == 0) {
      PhpIndex phpIndex = PhpIndex.getInstance(getProject());
      Collection<Constant> constants = phpIndex.getConstantsByName(name);
      // The last argument tells the filter whether the reference was written with no namespace
      // qualifier of its own.
      Collection<PhpNamedElement> filtered = phpIndex.filterNamedByNamespace(constants, namespaceName, getImmediateNamespaceName().isEmpty());
      result.addAll(filtered);
    }

    return result;
  }

  @NotNull
  public String getSignature() {
    // The signature is built from the name alone, so references to the same name in different
    // namespaces share one signature.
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
  private static Collection<? extends PhpNamedElement> resolveLocal(ConstantReferenceImpl reference) {
    String name = reference.getName();

    // A null or empty name yields an empty set without reading the file.
    if (StringUtil.isEmpty(name)) {
      return Collections.emptySet();
    } else {
      Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();

      final String immediateNS = reference.getImmediateNamespaceName();
      // Use statements are ignored when the reference is fully qualified, as in \FOO, or when it
      // sits inside a use statement that is not inside a class.
      final boolean skipUses = (immediateNS.length() > 0 && immediateNS.charAt(0) == '\\') ||
          (PhpPsiUtil.getParentByCondition(reference, false, PhpUse.INSTANCEOF) != null
              && PhpPsiUtil.getParentByCondition(reference, true, PhpClass.INSTANCEOF) == null);

      // The containing file must be a PhpFile; its top-level definitions are looked up by the full
      // name built below.
      MultiMap<String, PhpNamedElement> map = ((PhpFile) reference.getContainingFile()).getTopLevelDefs();

      final String fqn = reference.getNamespaceName() + name;
      final Collection<PhpNamedElement> items = map.get(fqn);
      for (PhpNamedElement item : items) {
        // Constants always match; a use statement matches only when uses are not skipped and the
        // reference has no qualifier at all, so FOO can come from a use but A\FOO cannot.
        if (item instanceof Constant || (item instanceof PhpUse && !skipUses && immediateNS.isEmpty())) {
          result.add(item);
        }
      }

      return result;
    }
  }

  @NotNull
  public Object[] getVariants() {
    return PhpCompletionUtil.EMPTY_ARRAY;
  }

  /**
   * Renaming builds a throwaway constant reference from newName and grafts its identifier node in
   * place of the current one; nothing changes when there is no identifier or the name is already
   * newName, and this element is returned either way.
   */
  public PsiElement handleElementRename(String newName) throws IncorrectOperationException {
    final ASTNode node = getNameNode();
    if (node != null) {
      if (!getName().equals(newName)) {
        final ConstantReference var = PhpPsiElementFactory.createConstantReference(getProject(), newName);
        node.getTreeParent().replaceChild(node, var.getNameNode());
      }
    }
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public boolean isReferenceTo(PsiElement psiElement) {
    // Only constants and use statements can be targets, and the match is by identity with the
    // single resolve() result.
    return (psiElement instanceof Constant || psiElement instanceof PhpUse)
        ? psiElement == resolve() : false;
  }

  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @Override
  @NotNull
  public PhpType getType() {
    // The null check comes first, then true and false; every other constant falls back to the
    // inherited type.
    if (PhpLangUtil.isNull(this)) {
      return PhpType.NULL;
    } else if (PhpLangUtil.isTrue(this) || PhpLangUtil.isFalse(this)) {
      return PhpType.BOOLEAN;
    } else {
      return super.getType();
    }
  }
}
