/*
 * PSI element for a PHP constant declared either by a const statement, whose parent node is
 * CONSTANTS, or by a define(...) call. The name node is a bare identifier for const, or the first
 * argument's string literal for define. getName, setName, getValue and getNamespaceName each
 * branch on which form is present. Case sensitivity comes from the stub when one exists, otherwise
 * from define's third argument. getDocComment climbs to the enclosing statement and looks just
 * before it.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantImpl extends PhpNamedElementImpl implements Constant {

  /**
   * Matches elements whose node type is STATEMENT or CONSTANTS; a null element or node yields
   * false. getDocComment uses it to find the enclosing declaration.
   */
  public static final Condition<PsiElement> CONST_STATEMENT_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement psiElement) {
      if (psiElement == null) {
        return false;
      }
      final ASTNode astNode = psiElement.getNode();
      final IElementType elementType = astNode != null ? astNode.getElementType() : null;
      return elementType == PhpElementTypes.STATEMENT || elementType == PhpElementTypes.CONSTANTS;
    }
  };

  public ConstantImpl(ASTNode node) {
    super(node);
  }

  protected ConstantImpl(PhpTypedStub stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  /**
   * Stub-based elements built this way default to the DEFINE element type.
   */
  public ConstantImpl(PhpTypedStub stub) {
    super(stub, PhpStubElementTypes.DEFINE);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getConstantPresentation(this);
  }

  @Override
  public ASTNode getNameNode() {
    ASTNode name = getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    // For a define call the identifier token is the function name, so the real name is the first
    // child of the first PSI argument, e.g. the literal 'FOO' in define('FOO', 1).
    if (name != null && PhpLangUtil.equalsFunctionNames("define", name.getText())) {
      final PhpPsiElement firstElement = getFirstPsiChild();
      if (firstElement != null) {
        name = firstElement.getFirstChild().getNode();
      }
    }

    return name;
  }

  @Override
  @NotNull
  public String getName() {
    String name = super.getName();
    // Strips one leading and one trailing character when the name starts with a quote, then keeps
    // the text after the last backslash: 'NS\FOO' becomes NS\FOO, then FOO.
    name = name.length() > 0 && (name.charAt(0) == '\'' || name.charAt(0) == '"') ? name.substring(1, name.length() - 1) : name;

    int slashIndex = name.lastIndexOf('\\');
    return slashIndex >= 0 ? name.substring(slashIndex + 1) : name;
  }

  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // Compares against the stripped short name, so renaming to the current name changes nothing.
    if (nameNode == null || getName().equals(name)) {
      return this;
    }
    // A bare identifier is swapped for the identifier of a freshly built constant reference.
    // Otherwise the literal is rebuilt with the same token type, quoted with single quotes only
    // when the token is single-quoted.
    if (nameNode.getElementType() == PhpTokenTypes.IDENTIFIER) {
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode identifier = constantReference.getNameNode();
      assert identifier != null;
      nameNode.getTreeParent().replaceChild(nameNode, identifier);
    }
    else {
      char quote = nameNode.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? '\'' : '"';
      PsiElement newString = PhpPsiElementFactory.createFromText(getProject(), nameNode.getElementType(), quote + name + quote);
      nameNode.getTreeParent().replaceChild(nameNode, newString.getNode());
    }
    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpConstant(this);
    } else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // When entered from inside this element, file-level declarations are offered to the processor
    // before the inherited processing runs.
    if (lastParent != null) {
      place.getContainingFile().processDeclarations(processor, state, lastParent, place);
    }
    return super.processDeclarations(processor, state, lastParent, place);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.CONSTANT;
  }

  @Override
  @Nullable
  public PhpPsiElement getValue() {
    // In the define form the first PSI child is the name argument, so the value is its next
    // sibling.
    return is53Const() ? getFirstPsiChild() : getFirstPsiChild().getNextPsiSibling();
  }

  @Override
  public boolean is53Const() {
    return this.getParent().getNode().getElementType() == PhpElementTypes.CONSTANTS;
  }

  @Override
  public boolean isCaseSensitive() {
    // A stub answers directly. A const declaration, or a define with fewer than three children,
    // counts as case-sensitive.
    if (getStub() != null) {
      return ((PhpConstantStub)getStub()).isCaseSensitive();
    }
    if (is53Const()) {
      return true;
    }
    PsiElement[] childElements = getChildren();
    if (childElements.length < 3) {
      return true;
    }
    // define(name, value, true) declares a case-insensitive constant
    if (childElements[2].getText().equalsIgnoreCase("true") == true) {
      return false;
    }
    return true;
  }

  @Override
  @NotNull
  public String getNamespaceName() {
    if (is53Const()) {
      return super.getNamespaceName();
    }
    // For define, the namespace comes from the raw name text, which still has its opening quote.
    // For 'NS\FOO', pos is 3 and substring(1, 4) gives NS\, so the result is \NS\. With no
    // backslash the result is just \.
    String res = "\\";
    String name = super.getName();
    int pos = name.lastIndexOf('\\');
    if (pos >= 0) {
      res += name.substring(1, pos + 1);
    }
    return res;
  }

  @Override
  public boolean isWriteAccess() {
    // A declaration always assigns its constant, so it always reports write access.
    return true;
  }

  @Override
  public PhpDocComment getDocComment() {

    final PsiElement constantStatement = PhpPsiUtil.getParentByCondition(this, true, CONST_STATEMENT_CONDITION);
    if (constantStatement == null) {
      return null;
    }

    // One whitespace node between the statement and a preceding doc comment is skipped.
    PsiElement comment = constantStatement.getPrevSibling();
    if (comment instanceof PsiWhiteSpace) {
      comment = comment.getPrevSibling();
    }

    if (comment instanceof PhpDocComment) {
      return (PhpDocComment) comment;
    }


    return null;
  }
}
