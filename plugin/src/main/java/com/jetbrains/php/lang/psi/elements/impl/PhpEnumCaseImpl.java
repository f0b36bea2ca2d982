package com.jetbrains.php.lang.psi.elements.impl;

import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.intellij.util.ArrayFactory;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.stubs.PhpEnumCaseStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A case of an enum (case Hearts = 'H';): read like a public class constant, its backing value the expression after '='.
 */
public class PhpEnumCaseImpl extends PhpNamedElementImpl<PhpEnumCaseStub> implements PhpEnumCase {
  /** Makes the arrays that enum cases are gathered into from stubs or PSI. */
  public static final ArrayFactory<PhpEnumCase> EMPTY_ENUM_ARRAY = count -> count == 0 ? PhpEnumCase.EMPTY_ARRAY : new PhpEnumCase[count];

  public PhpEnumCaseImpl(ASTNode node) {
    super(node);
  }

  public PhpEnumCaseImpl(PhpEnumCaseStub stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  /**
   * The name token is swapped for one of a throwaway constant reference, which the lexer gives the same token type.
   */
  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !name.equals(getName())) {
      ASTNode newNameNode = PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode();
      if (newNameNode != null) nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean isReadonly() {
    return true;
  }

  @Override
  public boolean isWriteAccess() {
    return true;
  }

  @Override
  public @Nullable PhpExpression getExpression() {
    return PsiTreeUtil.getChildOfType(this, PhpExpression.class);
  }

  @Override
  public @Nullable PsiElement getDefaultValue() {
    return getExpression();
  }

  @Override
  public @Nullable String getDefaultValuePresentation() {
    return ConstantImpl.getValuePresentationInternal(getExpression());
  }

  /**
   * The backing value as written; another case's value matches it when written the same, else it is not known.
   */
  @Override
  public @Nullable PhpDefaultValueDescriptor getDefaultValueDescriptor() {
    String value = getDefaultValuePresentation();
    if (value == null) return null;
    return new PhpDefaultValueDescriptor() {
      @Override
      public @NotNull String getValue() {
        return value;
      }

      @Override
      public @NotNull MatchResult match(@NotNull PsiElement expression) {
        return value.equals(expression.getText()) ? MatchResult.MATCHES : MatchResult.UNKNOWN;
      }
    };
  }

  @Override
  public @Nullable PhpClass getContainingClass() {
    return getStubOrPsiParentOfType(PhpClass.class);
  }

  @Override
  public @NotNull PhpModifier getModifier() {
    return PhpModifier.PUBLIC_IMPLEMENTED_STATIC;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpEnumCase(this);
  }
}
