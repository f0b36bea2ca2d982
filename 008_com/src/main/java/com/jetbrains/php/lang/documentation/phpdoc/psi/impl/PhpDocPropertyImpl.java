package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocPropertyImpl extends PhpDocPsiElementImpl implements PhpDocProperty {
  public PhpDocPropertyImpl(ASTNode node) {
    super(node);
  }

  /**
   * Token types that can carry the property name; getNameNode takes the first child of either
   * type.
   */
  private final static TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  @Nullable
  public PhpClass getContainingClass() {
    PhpDocComment docComment = (PhpDocComment)PhpPsiUtil.getParentByCondition(this, PhpDocComment.INSTANCEOF);
    PhpPsiElement next = docComment != null ? docComment.getNextPsiSibling() : null;
    PsiElement parent = docComment != null ? docComment.getParent() : null;

    // Inside a namespace the following element can be a group statement that wraps the class, so
    // its first PSI child is checked in its place.
    if (parent instanceof PhpNamespace && next instanceof GroupStatement) {
      next = next.getFirstPsiChild();
    }

    // Anything other than a class directly after the comment gives null, and getFQN then drops the
    // class prefix.
    return next instanceof PhpClass ? (PhpClass)next : null;
  }

  public boolean isConstant() {
    return false;
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.FIELD;
  }

  public PsiElement getDefaultValue() {
    return null;
  }

  public boolean isWriteAccess() {
    return true;
  }

  @NotNull
  public PhpType getType() {
    PhpType type = new PhpType();

    // The whole type comes from the nearest enclosing PhpDocTag handed to PhpType.add; nothing
    // else is consulted.
    PhpDocTag parentByCondition = (PhpDocTag)PhpPsiUtil.getParentByCondition(this, PhpDocTag.INSTANCEOF);
    type.add(parentByCondition);

    return type;
  }

  @Override
  public ASTNode getNameNode() {
    PsiElement name = findChildByType(NAME_TOKENS);
    // Null when neither name token is present; getName and getNameIdentifier both check for this.
    return name != null ? name.getNode() : null;
  }

  @Override
  public PhpDocComment getDocComment() {
    return (PhpDocComment)PhpPsiUtil.getParentByCondition(this, PhpDocComment.INSTANCEOF);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> docCommentProcessor) {
  }

  @Override
  @NotNull
  public String getFQN() {
    PhpClass containingClass = getContainingClass();
    // A class whose FQN is F and a property "$foo" give F + ".@$foo"; with no class the result is
    // ".@$foo".
    String fqn = containingClass != null ? containingClass.getFQN() + ".@$" + getName() : ".@$" + getName();

    return fqn;
  }

  @NotNull
  public String getNamespaceName() {
    // Always the root namespace, whatever class contains the property.
    return "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    ASTNode node = getNameNode();
    return node != null ? node.getPsi() : null;
  }

  @NotNull
  public String getName() {
    ASTNode nameNode = getNameNode();
    if (nameNode == null) {
      return "";
    }
    String name = nameNode.getText();
    // A leading '$' is dropped, so "$count" yields "count"; an identifier without '$' is returned
    // unchanged.
    return name != null && StringUtil.startsWithChar(name, '$') ? name.substring(1) : name;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Does nothing when there is no name token or the name is unchanged; it still returns this
    // element.
    if (nameNode != null && !name.equals(getName())) {

      PhpDocProperty property =
        PhpPsiElementFactory.createFromText(getProject(), PhpDocProperty.class, "/** @property $" + name);
      assert property != null : name; // cant create variable field with this name

      // Only the name token is swapped, so the rest of the tag text stays as it was.
      nameNode.getTreeParent().replaceChild(nameNode, property.getNameNode());
    }
    return this;
  }

  @NotNull
  @Override
  public PhpModifier getModifier() {
    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }
}
