/*
 * Represents one entry of a use list, which is either a namespace import or a trait import, with
 * an optional alias name node and a target reference child. The name falls back from the alias to
 * the target's short name. getOriginal turns the target text into a name with a leading backslash,
 * and getType wraps that name as the element's type. A rename only ever rewrites an existing alias
 * node.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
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
  public PhpUseImpl(ASTNode node) {
    super(node);
  }

  public PhpUseImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.USE);
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return PhpIcons.ALIAS;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpUse(this);
    else visitor.visitElement(this);
  }

  @NotNull
  @Override
  public String getName() {
    // An alias node wins; otherwise the target's short name is used, and an empty string results
    // when there is no target.
    if (getNameNode() != null) {
      return super.getName();
    }
    PhpReference targetReference = getTargetReference();
    if (targetReference != null) {
      return targetReference.getName();
    }
    return "";
  }

  @NotNull
  @Override
  public CharSequence getNameCS() {
    // Follows the same fallback order as getName, so both always agree.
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
    ASTNode oldNameNode = getNameNode();

    if (oldNameNode != null && !(name.equals(getName()))) {
      ASTNode newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode();
      assert newNameNode != null;
      oldNameNode.getTreeParent().replaceChild(oldNameNode, newNameNode);
    }

    return this;
  }

  @Override
  public @NotNull PhpType getType() {
    String original = getOriginal();
    // With no target, getOriginal returns an empty string and the type is EMPTY instead of a type
    // built from an empty name.
    PhpType result = !StringUtil.isEmpty(original) ? new PhpType().add(original) : PhpType.EMPTY;
    return result;
  }

  @NotNull
  @Override
  public String getOriginal() {
    PsiElement nameElement = getTargetReference();
    if (nameElement == null) return "";
    String name = nameElement.getText();
    // A relative target such as "Foo\Bar" becomes "\Foo\Bar"; one that already starts with a
    // backslash is kept as written.
    String original = StringUtil.startsWithChar(name, '\\') ? name : "\\" + name;
    return original;
  }

  @Override
  public String getFQN() {
    // Inside a class, where the use imports a trait, the inherited FQN is returned; otherwise the
    // FQN is derived from the target's text.
    if (getParentOfType(PhpClass.class) != null) {
      return super.getFQN();
    }
    PhpReference targetReference = getTargetReference();
    final String nameSignature = targetReference != null ? targetReference.getText() : null;
    return nameSignature != null && StringUtil.startsWithChar(nameSignature, '\\') ? nameSignature : "\\" + nameSignature;
  }

  @Nullable
  @Override
  public String getAliasName() {
    ASTNode nameNode = getNameNode();
    // An alias node whose name is empty yields null, the same result as having no alias node.
    return nameNode != null ? StringUtil.nullize(super.getName()) : null;
  }

  @Override
  public PhpReference getTargetReference() {
    return (PhpReference)PsiTreeUtil.getChildOfType(this, PhpReference.class);
  }

  @Override
  public boolean isTraitImport() {
    // Searches the ancestors for the enclosing use list, and reports false when the element is not
    // inside one.
    PhpUseList useList = PhpPsiUtil.getParentByCondition(this, false, PhpUseList.INSTANCEOF);
    return useList != null ? useList.isTraitImport() : false;
  }
}
