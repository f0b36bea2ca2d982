/*
 * PSI element for one entry of a PHP use statement: an imported reference with an optional alias
 * name node. With an alias node, the name comes from that node; otherwise name, original text, FQN
 * and type all come from the first child PhpReference. Original text and FQN always start with a
 * backslash. Inside a class the inherited FQN is returned instead, and trait import status comes
 * from the enclosing use list.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseImpl extends PhpNamedElementImpl implements PhpUse {
  /**
   * Matches elements of the USE_BRACES type, for use wherever a Condition over PSI elements is
   * expected.
   */
  public static final Condition<PsiElement> USE_BRACES_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return PhpPsiUtil.isOfType(element, PhpElementTypes.USE_BRACES);
    }
  };

  public PhpUseImpl(ASTNode node) {
    super(node);
  }

  public PhpUseImpl(final PhpTypedStub stub) {
    // Stub-backed instances are bound to the USE stub element type.
    super(stub, PhpStubElementTypes.USE);
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return PhpIcons.ALIAS;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor)
  {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpUse(this);
    else visitor.visitElement(this);
  }

  @Override
  @NotNull
  public String getName() {
    // A name node exists only when an alias is written; without it the target reference's name is
    // used, and the result is "" when there is neither.
    if (getNameNode() != null) {
      return super.getName();
    }
    PhpReference targetReference = getTargetReference();
    if (targetReference != null) {
      return targetReference.getName();
    }
    return "";
  }

  @Override
  @NotNull
  public CharSequence getNameCS() {
    // Same fallback order as getName, kept as a CharSequence.
    if (getNameNode() != null) {
      return super.getNameCS();
    }
    PhpReference targetReference = getTargetReference();
    if (targetReference != null) {
      return targetReference.getNameCS();
    }
    return "";
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // Without an alias node, or when the name is unchanged, the tree is left as it is and this
    // element is returned.
    if (nameNode != null && !name.equals(getName())) {
      // A temporary constant reference is built only to supply a name node of the right type,
      // which replaces the alias node in place.
      ASTNode newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode();
      assert(newNameNode != null);
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @Override
  @NotNull
  public PhpType getType() {
    final String original = getOriginal();
    final PhpReference reference = getTargetReference();
    // Function targets get the "#F" prefix and constant targets "#D"; for example, a function
    // target with text Foo\bar gives "#F\Foo\bar". With no target, the type is PhpType.EMPTY.
    return !StringUtil.isEmpty(original) ? new PhpType().add((reference instanceof FunctionReference
                                                              ? "#F"
                                                              : reference instanceof ConstantReference
                                                                ? "#D"
                                                                : "") + original): PhpType.EMPTY;
  }

  @NotNull
  @Override
  public String getOriginal() {
    final PsiElement fqn = getTargetReference();
    if (fqn == null) {
      return "";
    }
    String text = fqn.getText();
    // For example, "A\B" becomes "\A\B", while "\A\B" is returned unchanged.
    return StringUtil.startsWithChar(text, '\\') ? text : "\\" + text;
  }

  @NotNull
  @Override
  public String getFQN() {
    // inside a class this is a trait import, so the element's own FQN is used
    if (PhpPsiUtil.getParentByCondition(this, PhpClass.INSTANCEOF) != null) {
      return super.getFQN();
    }

    PhpReference targetReference = getTargetReference();
    String fqn = targetReference != null ? targetReference.getText() : null;
    // Uses the same backslash normalization as getOriginal, and returns "" when there is no target
    // reference.
    return fqn == null ? "" : StringUtil.startsWithChar(fqn, '\\') ? fqn : "\\" + fqn;
  }

  @Override
  @Nullable
  public String getAliasName() {
    ASTNode alias = getNameNode();
    if (alias != null) {
      // An alias node whose name is empty yields null, so callers only see null or a non-empty
      // alias.
      return StringUtil.nullize(super.getName());
    }
    return null;
  }

  @Override
  public PhpReference getTargetReference() {
    // Returns the first child that is a PhpReference, or null when none exists.
    return (PhpReference)PhpPsiUtil.getChildByCondition(this, PhpReference.INSTANCEOF);
  }

  @Override
  public boolean isTraitImport() {
    PhpUseList useList = (PhpUseList) PhpPsiUtil.getParentByCondition(this, false, PhpUseList.INSTANCEOF);
    // An entry outside any use list is never treated as a trait import.
    if (useList != null) {
      return useList.isTraitImport();
    }

    return false;
  }
}
