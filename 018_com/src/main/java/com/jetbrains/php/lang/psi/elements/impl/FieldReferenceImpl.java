/*
 * Represents a field access that may name either a property or a class constant. Name accessors
 * drop a leading '$', and isConstant treats a name without '$' as a constant. resolveMember finds
 * the field on a given class and accepts it only when constant-ness and static-ness agree with the
 * reference. Renaming keeps the kind of name token, write access is judged from the parent
 * expression, and type queries go to PhpTypeInferenceUtil.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FieldReferenceImpl extends MemberReferenceImpl implements FieldReference {
  private static final TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER);

  public FieldReferenceImpl(ASTNode astNode) {
    super(astNode);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFieldReference(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  public String getName() {
    final String superName = super.getName();
    // Null or empty names are returned as they are; "$foo" becomes "foo".
    return superName != null && superName.length() > 0 && superName.charAt(0) == '$' ? superName.substring(1) : superName;
  }

  public CharSequence getNameCS() {
    final CharSequence superName = super.getNameCS();
    return superName != null && superName.length() > 0 && superName.charAt(0) == '$' ? superName.subSequence(1, superName.length()) : superName;
  }

  public boolean isConstant() {
    final CharSequence superName = super.getNameCS();
    // Reads the raw name: empty or not starting with '$' counts as constant, null does not; this
    // alone ignores access kind, which resolveMember adds.
    return superName != null && (superName.length() == 0 || superName.charAt(0) != '$');
  }

  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass clazz, boolean localOnly) {
    Field field = null;
    // Static means any reference type that is not dynamic.
    final boolean isStatic = !getReferenceType().isDynamic();
    final boolean lookForConstant = isConstant() && isStatic;
    if (!localOnly) {
      // localOnly switches to findOwnFieldByName; both look for a constant only when the reference
      // is a static, '$'-less name.
      field = clazz.findFieldByName(getNameCS(), lookForConstant);
    }
    else {
      field = clazz.findOwnFieldByName(getNameCS(), lookForConstant);
    }
    if (field != null) {
      // E.g. "A::$x": static, not constant; a found non-constant field passes only if it is also
      // static, otherwise the set is empty.
      if (field.isConstant() != (isConstant() && isStatic)) {
        return Collections.emptySet();
      }
      if (field.getModifier().isStatic() != isStatic) {
        return Collections.emptySet();
      }
      return Collections.singleton((PhpNamedElement)field);
    }
    else {
      return Collections.emptySet();
    }
  }

  public PsiElement handleElementRename(String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!name.equals(getName())) {
        ASTNode newNameNode;
        // Keeps the token kind: an identifier name takes its token from a "$this->name" reference,
        // a variable name from createVariable.
        if (nameNode.getElementType() == PhpTokenTypes.IDENTIFIER) {
          newNameNode = PhpPsiElementFactory.createFieldReferenceUsingThis(getProject(), name).getNameNode();
        }
        else {
          newNameNode = PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
        }
        assert newNameNode != null;
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  public boolean isWriteAccess() {
    PsiElement parent = this.getParent();
    // True only as the assignment target: "$o->x = 1" writes, "$y = $o->x" does not.
    if (parent instanceof AssignmentExpression) {
      return ((AssignmentExpression)parent).getVariable() == this;
    }
    // A unary parent also counts as a write, but only for the INFIX_WRITE_EXPRESSION and
    // POSTFIX_EXPRESSION element types.
    if (parent instanceof UnaryExpression && (parent.getNode().getElementType() == PhpElementTypes.INFIX_WRITE_EXPRESSION ||
                                              parent.getNode().getElementType() ==
                                              PhpElementTypes.POSTFIX_EXPRESSION)) {
      return true;
    }
    return false;
  }

  protected PhpTypeSignatureKey getTypeSignatureKey() {
    // Supplies the FIELD key that the inherited signature logic uses for field references.
    return PhpTypeSignatureKey.FIELD;
  }

  @NotNull
  public PhpType getType() {
    return PhpTypeInferenceUtil.getType(this);
  }

  @NotNull
  public PhpType getType(int stackDepth) {
    return PhpTypeInferenceUtil.getType(this, stackDepth);
  }

  @NotNull
  public PhpType getDeclaredType(int stackDepth) {
    return PhpTypeInferenceUtil.getDeclaredType(this, stackDepth);
  }

  @NotNull
  public PhpType getInferredType(int stackDepth) {
    return PhpTypeInferenceUtil.getInferredType(this, stackDepth);
  }
}
