/*
 * Models a property declared by a PhpDoc tag, so that it can act as a class member. Its name comes
 * from the first variable or identifier token inside the tag. Its owning class is found by looking
 * at what follows the enclosing doc comment. Renaming parses a fresh "@property" text and swaps in
 * its name node. Most other members return fixed answers: the property is never constant,
 * deprecated or given a default or extra doc, is writable, public and dynamic, and sits in the
 * root namespace.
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
   * findChildByType with this set returns the first child of either token type, so a "$x" variable
   * and a bare "x" identifier both serve as the name.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  public PhpDocPropertyImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpClass getContainingClass() {
    // The doc comment is found by walking up from this element; without one there is no class and
    // null is returned.
    final PhpDocComment docComment = getParentOfType(PhpDocComment.class);
    PhpPsiElement next = docComment != null ? docComment.getNextPsiSibling() : null;
    PsiElement parent = docComment != null ? docComment.getParent(): null;

    // When the comment sits directly in a namespace and is followed by a group statement, the
    // class is expected as that group's first PSI child, not as the sibling itself.
    if(parent instanceof PhpNamespace && next instanceof GroupStatement) {
      next = next.getFirstPsiChild();
    }

    return next instanceof PhpClass ? (PhpClass)next : null;
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.FIELD;
  }

  @Override
  public PsiElement getDefaultValue() {
    return null;
  }

  @Override
  public boolean isWriteAccess() {
    return true;
  }

  @NotNull
  @Override
  public PhpType getType() {
    PhpType type = new PhpType();
    // The enclosing PhpDocTag is passed to PhpType.add, so the type is built from the tag and not
    // from this element's own text.
    type.add(getParentOfType(PhpDocTag.class));
    return type;
  }

  @Override
  public ASTNode getNameNode() {
    final PsiElement name = findChildByType(NAME_TOKENS);
    return name != null ? name.getNode() : null;
  }

  @Override
  public PhpDocComment getDocComment() {
    return getParentOfType(PhpDocComment.class);
  }

  @Override
  public PhpDocComment getExtraDoc() {
    return null;
  }

  @Override
  public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentType) {
    // PsiTreeUtil searches this element's ancestors, so the nearest enclosing element of the
    // requested class is returned, or null.
    return PsiTreeUtil.getParentOfType(this, parentType);
  }

  @Override
  public String getFQN() {
    // The class FQN is joined to the name with ".@$", e.g. "\A.@$x" for property x of class \A;
    // with no class only ".@$x" remains.
    final PhpClass containingClass = getContainingClass();
    return containingClass != null ? containingClass.getFQN() + ".@$" + getName() : ".@$" + getName();
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    // This is the root namespace "\" for every doc property, whatever namespace the file declares.
    return "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode node = getNameNode();
    return node != null ? node.getPsi(): null;
  }

  @NotNull
  @Override
  public String getName() {
    final ASTNode nameNode = getNameNode();
    if (nameNode == null) {
      // An empty string, not null, keeps the @NotNull contract when the tag has no name token.
      return "";
    }
    else {
      final String name = nameNode.getText();
      // A leading "$" is dropped, so "$x" gives "x", while an identifier "x" is returned
      // unchanged.
      final String shortName = name != null && StringUtil.startsWithChar(name, '$') ? name.substring(1) : name;
      return shortName;
    }
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // The new name is compared with the stripped name, so renaming "$x" to "x" changes nothing,
    // and a tag without a name node is left alone.
    if (nameNode != null && !name.equals(getName())) {
      // The "$" prefix makes the parsed name a variable token like the one being replaced. Only
      // that name node is moved into this tree, so the rest of the tag stays as written.
      PhpDocProperty property = PhpPsiElementFactory.createFromText(getProject(), PhpDocProperty.class, "/** @property $" + name);
      assert property != null : name;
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
