/*
 * Models a property declared in a PhpDoc comment, such as the variable in an `@property` tag, and
 * presents it as a public dynamic field of the class the comment documents. The owning comment and
 * tag are found by walking up the tree with getParentOfType. The class is the next PSI sibling
 * after the comment, or the first child of the group statement that follows it inside a namespace
 * block. The name comes from the first variable or identifier token child with any leading '$'
 * dropped, and renaming swaps that token for one parsed from a fresh `@property` snippet.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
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
  /**
   * Either token kind may carry the property name, and getNameNode takes whichever child
   * findChildByType returns.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  public PhpDocPropertyImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public PhpClass getContainingClass() {
    PhpDocComment docComment = getParentOfType(PhpDocComment.class);
    PhpPsiElement next = docComment != null ? docComment.getNextPsiSibling() : null;
    PsiElement parent = docComment != null ? docComment.getParent() : null;

    // inside a namespace block the class sits in the group statement after the comment
    if (parent instanceof PhpNamespace && next instanceof GroupStatement) {
      next = next.getFirstPsiChild();
    }
    // Returns null when the comment is not directly followed by a class, or when this element is
    // not inside a doc comment at all.
    return next instanceof PhpClass ? (PhpClass) next : null;
  }

  public boolean isConstant() {
    return false;
  }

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
    // The type is built from the enclosing doc tag alone, not from the property name.
    PhpType type = new PhpType();
    type.add(getParentOfType(PhpDocTag.class));
    return type;
  }

  public ASTNode getNameNode() {
    PsiElement name = findChildByType(NAME_TOKENS);
    return name != null ? name.getNode() : null;
  }

  public PhpDocComment getDocComment() {
    return getParentOfType(PhpDocComment.class);
  }

  public PhpDocComment getExtraDoc() {
    return null;
  }

  public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentType) {
    return PsiTreeUtil.getParentOfType(this, parentType);
  }

  public String getFQN() {
    PhpClass containingClass = getContainingClass();
    // The class FQN is joined to the name with ".@$", so FQN X and property "foo" give "X.@$foo";
    // without a class only ".@$foo" remains.
    return containingClass != null ? containingClass.getFQN() + ".@$" + getName() : ".@$" + getName();
  }

  @NotNull
  public String getNamespaceName() {
    // Always the root namespace, wherever the comment sits.
    return "\\";
  }

  public boolean isDeprecated() {
    return false;
  }

  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode node = getNameNode();
    return node != null ? node.getPsi() : null;
  }

  @NotNull
  public String getName() {
    ASTNode nameNode = getNameNode();
    if (nameNode == null){
      // An empty string keeps the @NotNull contract when no name token exists.
      return "";
    }
    String name = nameNode.getText();
    // Example: a token "$count" yields "count", while an identifier token "count" is returned
    // unchanged.
    return name != null && StringUtil.startsWithChar(name, '$') ? name.substring(1) : name;
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
      final ASTNode nameNode = getNameNode();
    // Compares against the '$'-stripped name, so setName("count") on "$count" changes nothing;
    // nothing happens either when there is no name token.
    if (nameNode != null && !name.equals(getName())) {
      // The new name is parsed inside a minimal `@property` doc comment so the replacement token
      // has the element type the lexer produces; the '$' is added here because callers pass the
      // bare name.
      PhpDocProperty property = PhpPsiElementFactory.createFromText(getProject(), PhpDocProperty.class, "/** @property $" + name);
      assert property != null : name;
      nameNode.getTreeParent().replaceChild(nameNode, property.getNameNode());
    }
    return this;
  }

  public @NotNull PhpModifier getModifier() {
    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }
}
