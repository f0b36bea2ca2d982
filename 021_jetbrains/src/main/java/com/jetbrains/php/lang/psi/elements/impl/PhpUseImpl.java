/*
 * Represents one entry of a use list, holding a class reference and an optional alias name node,
 * and backed by either the tree or a stub. Its name prefers the alias and falls back to the
 * referenced class name. getOriginal normalizes the reference text to start with a backslash and
 * getType wraps that string, so both yield empty results when there is no class reference. getFQN
 * depends on where the entry sits.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpUseImpl extends PhpNamedElementImpl implements PhpUse {

  public PhpUseImpl(final ASTNode node) {
    super(node);
  }

  public PhpUseImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.USE);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpUse(this);
    } else {
      visitor.visitElement(this);
    }
  }

  /**
   * Returns the alias text when present, else the class reference name, else an empty string.
   */
  @NotNull
  @Override
  public String getName() {
    //noinspection ConstantConditions
    return (getNameNode() != null ? super.getName() :
            (getClassReference() != null ? getClassReference().getName() : ""));
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // Only an entry with an alias node can be renamed; the new node is parsed as a constant
    // reference and swapped in under the old node's parent.
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !newName.equals(getName())) {
      ASTNode newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), newName).getNameNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @NotNull
  public PhpType getType() {
    final String type = getOriginal();
    // An empty original means there is no class reference, giving PhpType.EMPTY rather than a type
    // that holds an empty name.
    return !StringUtil.isEmpty(type) ? new PhpType().add(type) : PhpType.EMPTY;
  }

  @NotNull
  @Override
  public String getOriginal() {
    final PsiElement classRef = getClassReference();
    if (classRef == null) {
      return "";

    }
    String text = classRef.getText();
    // For the text "Foo\Bar" this gives "\Foo\Bar"; text that already starts with a backslash is
    // kept.
    String signature = StringUtil.startsWithChar(text, '\\') ? text : "\\" + text;
    return signature != null ? signature : "";
  }

  @Override
  public String getFQN() {
    // Entries inside a class, as in a trait use, take the inherited FQN; others turn the reference
    // text into a backslash-prefixed name.
    if (getParentOfType(PhpClass.class) != null) {
      return super.getFQN();
    }
    ClassReference classNameRef = getClassReference();
    String fqn = (classNameRef != null ? classNameRef.getText() : null);
    return fqn != null && StringUtil.startsWithChar(fqn, '\\') ? fqn : "\\" + fqn;
  }

  @Override
  public ClassReference getClassReference() {
    return PsiTreeUtil.getChildOfType(this, ClassReference.class);
  }
}
