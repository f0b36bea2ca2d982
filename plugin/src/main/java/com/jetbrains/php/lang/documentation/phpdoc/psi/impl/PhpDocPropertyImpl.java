package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocPropertyImpl extends PhpNamedElementImpl<PhpDocPropertyStub> implements PhpDocProperty {
  /**
   * Name token kinds; getNameNode takes the first child matching either one.
   */
  private static final TokenSet NN = TokenSet.create(PhpDocTokenTypes.DOC_VARIABLE, PhpDocTokenTypes.DOC_IDENTIFIER);

  public PhpDocPropertyImpl(ASTNode node) {
    super(node);
  }

  public PhpDocPropertyImpl(final PhpDocPropertyStub stub) {
    // Stub-based construction, tagged with the phpDocProperty element type.
    super(stub, PhpDocElementTypes.phpDocProperty);
  }

  @Nullable
  public PhpClass getContainingClass() {
    return PhpDocMethodImpl.getContainingClass(this);
  }

  public boolean isConstant() {
    return false;
  }

  @Nullable
  public Icon getIcon() {
    return PhpIcons.FIELD;
  }

  public PsiElement getDefaultValue() {
    return null;
  }

  /**
   * No default-value text is offered; returns null.
   */
  public String getDefaultValuePresentation() {
    return null;
  }

  public boolean isWriteAccess() {
    return true;
  }

  @NotNull
  public PhpType getType() {
    // A held green stub answers without walking the tree, and its type is returned as is.
    PhpDocPropertyStub stub = getGreenStub();
    if (stub != null) {
      return stub.getType();
    }

    PhpType type = new PhpType();
    // Without a stub, the type is taken from the nearest enclosing PhpDocTag.
    PsiElement docTag = PhpPsiUtil.getParentByCondition(this, PhpDocTag.INSTANCEOF);
    type.add(docTag);
    return type;
  }

  public ASTNode getNameNode() {
    final PsiElement child = findChildByType(NN);
    return child != null ? child.getNode() : null;
  }

  @Nullable
  public PhpDocComment getDocComment() {
      // Null when the element is not inside a doc comment.
      return PhpPsiUtil.getParentByCondition(this, PhpDocComment.INSTANCEOF);
  }

  public void processDocs(Processor<PhpDocComment> processor) {
  }

  @NotNull
  public String getFQN() {
    final PhpClass phpClass = getContainingClass();
    // A class whose FQN is F and a name "bar" give F + ".@$bar"; with no class the result is
    // ".@$bar".
    return phpClass != null ? phpClass.getFQN() + ".@$" + getName() : ".@$" + getName();
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    final PhpClass phpClass = getContainingClass();
    // Falls back to the root namespace "\\" when no containing class is found.
    return phpClass != null ? phpClass.getNamespaceName() : "\\";
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  /** Declared with @property-read. */
  public boolean isReadonly() {
    // Only the direct parent tag counts, and only its exact name "@property-read" gives true;
    // "@property" gives false.
    return getParent() instanceof PhpDocTag && "@property-read".equals(((PhpDocTag)getParent()).getName());
  }

  public boolean isInternal() {
    return false;
  }

  @NotNull
  public String getName() {
    final PhpDocPropertyStub stub = getGreenStub();

    if (stub != null) {
      final String name = stub.getName();
      // A stub holding a null name reads as the empty string, the same as when there is no name
      // token.
      return name != null ? name : "";
    }

    ASTNode node = getNameNode();
    if (node == null) {
      return "";
    }

    String name = node.getText();
    // Strips one leading '$', so "$id" becomes "id".
    return StringUtil.startsWithChar(name,'$') ? name.substring(1) : name;
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();

    // Does nothing when there is no name token or the name is unchanged.
    if(nameNode != null && !name.equals(getName()) ) {
      PhpDocProperty newElement = PhpPsiElementFactory.createFromText(getProject(), PhpDocProperty.class, "/** @property $" + name);

      assert newElement != null : name;
      // Only the name token is replaced; the surrounding tag text is kept.
      nameNode.getTreeParent().replaceChild(nameNode, newElement.getNameNode());
    }

    return this;
  }

  @NotNull
  public PhpModifier getModifier() {
    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }
}
