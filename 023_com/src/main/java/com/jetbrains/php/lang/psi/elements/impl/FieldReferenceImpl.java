/*
 * Represents a field access expression such as "$obj->x", "Cls::$x" or "Cls::X" in the PSI tree.
 * The name accessors strip a leading '$', and isConstant treats any non-null name without '$' as a
 * constant. resolveMemberImpl is static and accepts any MemberReference; it looks the name up in a
 * class and rejects a match whose constant or static kind differs from the access. isWriteAccess
 * climbs out of array accesses to decide whether the field is being written.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FieldReferenceImpl extends MemberReferenceImpl implements FieldReference {

  public FieldReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpFieldReference(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public ASTNode getNameNode() {
    // The name part of the access is expected to be the last child.
    PsiElement field = this.getLastChild();
    if (field instanceof Variable) {
      // A variable child gives no name node in a dynamic access, or in a static one where a DOLLAR
      // token comes right before it.
      if (!isStatic() || field.getPrevSibling().getNode().getElementType().equals(PhpTokenTypes.DOLLAR)) return null;
    }
    // A leaf child is the name only if it is a variable or identifier token.
    if (field instanceof LeafPsiElement) {
      return NN.contains(field.getNode().getElementType()) ? field.getNode() : null;
    }

    ASTNode node = field.getNode();
    // For a composite child, a direct name token is preferred, and a VARIABLE stub element
    // searched from the end is the fallback.
    ASTNode out = node.findChildByType(NN);
    if (out != null) return out;
    out = TreeUtil.findChildBackward(node, PhpStubElementTypes.VARIABLE);
    return out;
  }

  private static final TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER);

  @Override
  public String getName() {
    final String name = super.getName();
    // Unlike FieldImpl, a null name from the superclass is tolerated and returned as null.
    return name != null && name.length() > 0 && name.charAt(0) == '$' ? name.substring(1) : name;

  }

  @Override
  public CharSequence getNameCS() {
    final CharSequence name = super.getNameCS();
    return name != null && name.length() > 0 && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
  }

  @Override
  public boolean isConstant() {
    // Reads the raw name before '$' stripping: "X" and "" give true, "$x" gives false, and null
    // gives false.
    final CharSequence name = super.getNameCS();
    return name != null && (name.length() == 0 || name.charAt(0) != '$');
  }

  @Override
  public Set<PhpNamedElement> resolveMember(@NotNull PhpClass klass, boolean localOnly) {
    return FieldReferenceImpl.resolveMemberImpl(this, klass, localOnly);
  }

  /**
   * Example: for "$obj->count" the access is dynamic, so if the class's field count is static, the
   * static check below rejects it and the result is empty.
   */
  public static Set<PhpNamedElement> resolveMemberImpl(final MemberReference member, @NotNull PhpClass klass, boolean localOnly) {

    boolean isStatic = !member.getReferenceType().isDynamic();
    Field d;
    // Constants are looked for only in static access, and only when the reference is a class
    // constant reference or a field reference whose name lacks '$'.
    boolean lookForConstant =
      (member instanceof ClassConstantReference || (member instanceof FieldReference) && ((FieldReference)member).isConstant()) && isStatic;
    // localOnly limits the lookup to the class's own fields; otherwise the lookup goes through
    // findFieldByName.
    if (!localOnly) {
      d = klass.findFieldByName(member.getNameCS(), lookForConstant);
    } else {
      d = klass.findOwnFieldByName(member.getNameCS(), lookForConstant);
    }
    if (d != null) {
      if (d.isConstant() != lookForConstant) {
        return Collections.emptySet();
      }
      if (d.getModifier().isStatic() != isStatic) {  // original field can be static but member --- dynamic
        return Collections.emptySet();
      }
      return Collections.singleton((PhpNamedElement) d);
    }
    return Collections.emptySet();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!newElementName.equals(getName())) {
        // An identifier name is replaced with the name node of a generated "$this->name"
        // reference, and any other name with the name node of a generated variable.
        ASTNode newNameNode = nameNode.getElementType() == PhpTokenTypes.IDENTIFIER ?
          (PhpPsiElementFactory.createFieldReferenceUsingThis(getProject(), newElementName)).getNameNode() :
          PhpPsiElementFactory.createVariable(getProject(), newElementName, true).getNameNode();
        final ASTNode parent = nameNode.getTreeParent();
        assert newNameNode != null;
        parent.replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  /**
   * Returns true when the reference is the target of a write: an assignment target, part of a
   * multi-assignment, the operand of a prefix or postfix write, or a by-reference argument.
   */
  public boolean isWriteAccess() {
    PsiElement element = this;
    PsiElement parent = element.getParent();
    // Climbs out of array accesses so that "$this->a[1] = 2" counts as a write of a.
    while (parent instanceof ArrayAccessExpression) {
      element = parent;
      parent = parent.getParent();
    }
    if (parent instanceof MultiassignmentExpressionImpl) {
      return true;
    }
    if (parent instanceof AssignmentExpression) {
      // Only the assigned side counts, so "$x = $this->a" is a read.
      return ((AssignmentExpression) parent).getVariable() == element;
    }
    // ++$field;
    // $field--;
    if (parent instanceof UnaryExpression &&
        (PhpPsiUtil.isOfType(parent, PhpElementTypes.INFIX_WRITE_EXPRESSION) || PhpPsiUtil.isOfType(parent, PhpElementTypes.POSTFIX_EXPRESSION))) {
      return true;
    }
    return PhpCodeInsightUtil.isPassByRefParameter(element, true);
  }

  @Override
  protected PhpTypeSignatureKey getTypeSignatureKey() {
    return PhpTypeSignatureKey.FIELD;
  }
}
