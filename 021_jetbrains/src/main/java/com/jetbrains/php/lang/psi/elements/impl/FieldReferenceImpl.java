/*
 * Models a PHP field or class-constant access in the syntax tree, such as `$obj->x`, `A::$x` or
 * `A::C`. The member name is read from a VARIABLE or IDENTIFIER child, and the leading '$' is
 * stripped for callers. Whether the reference is a constant follows from whether that raw name
 * lacks a '$'. Resolution combines that with the static/dynamic reference type to accept or reject
 * a candidate field. Renaming swaps in a name leaf built by the element factory, and write access
 * is judged from the parent expression.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FieldReferenceImpl extends MemberReferenceImpl implements FieldReference {
  /**
   * The name leaf is a VARIABLE token when it carries a '$' and an IDENTIFIER token otherwise;
   * both kinds are accepted.
   */
  private static final TokenSet NAME_TYPES = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER);

  public FieldReferenceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFieldReference(this);
    } else {
      visitor.visitElement(this);
    }
  }

  public ASTNode getNameNode() {
    // Returns the first child of either token type, or null when the node has no name leaf.
    return getNode().findChildByType(NAME_TYPES);
  }



  @Override
  public String getName() {
    final String s = super.getName();
    // Example: "$count" becomes "count". A null, empty or '$'-less name is returned unchanged.
    return s != null && s.length() > 0 && s.charAt(0) == '$' ? s.substring(1) : s;

  }

  @Override
  public CharSequence getNameCS() {
    final CharSequence s = super.getNameCS();
    return s != null && s.length() > 0 && s.charAt(0) == '$' ? s.subSequence(1, s.length()) : s;
  }

  public boolean isConstant() {
    final CharSequence s = super.getNameCS();
    // Reads the raw name so the '$' is still visible: "FOO" gives true and "$bar" gives false. An
    // empty name counts as constant, and a null name does not.
    return s != null && (s.length() == 0 || s.charAt(0) != '$');
  }

  public Set<PhpNamedElement> resolveMember(PhpClass aClass, boolean soft, boolean inSelf) {

    Field member = null;
    boolean isStatic = !getReferenceType().isDynamic();
    // A constant is looked for only on static access with a '$'-less name, as in `A::C`.
    boolean lookForConst = isConstant() && isStatic;

    // Soft mode scans only the class's own fields and keeps the first name match; otherwise the
    // class lookup decides, told whether a constant is wanted.
    if (soft) {
      for(Field field : aClass.getOwnFields()) {
        final CharSequence name = field.getNameCS();
        if (PhpLangUtil.equalsFieldNames(name, getNameCS())) {
          member = field; break;
        }
      }
    } else {
      member = aClass.findFieldByName(getNameCS(), lookForConst);
    }

    if (member != null) {
      if (member.isConstant() != (isConstant() && isStatic)) {
        return Collections.emptySet(); // constant called like variable, ignore
      }
      // The static modifier must match the access kind, so `$obj->x` finding a static field `x`
      // resolves to nothing.
      if (member.getModifier().isStatic() != isStatic) {
        return Collections.emptySet();
      }
      return Collections.<PhpNamedElement>singleton(member);
    }
    return Collections.emptySet();
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // The new name is compared with the '$'-stripped name, so an unchanged name leaves the tree
    // untouched.
    if (nameNode != null && !newElementName.equals(getName())) {
      final ASTNode nameNodeNow;

      // Keeps the token kind: an IDENTIFIER leaf is taken from a `$this->name` reference, and a
      // VARIABLE leaf from a generated variable.
      if (nameNode.getElementType() == PhpTokenTypes.IDENTIFIER) {
        nameNodeNow = PhpPsiElementFactory.createFieldReferenceUsingThis(getProject(), newElementName).getNameNode();
      } else {
        nameNodeNow = PhpPsiElementFactory.createVariable(getProject(), newElementName, true).getNameNode();
      }
      assert nameNodeNow != null;

      nameNode.getTreeParent().replaceChild(nameNode, nameNodeNow);
    }

    return this;
  }


  public boolean isWriteAccess() {
    final PsiElement parent = getParent();
    if (parent instanceof AssignmentExpression) {
      // Counts as a write only when this reference is the assignment target, not its value.
      return ((AssignmentExpression) parent).getVariable() == this;
    } else if (parent instanceof UnaryExpression &&
        (parent.getNode().getElementType() == PhpElementTypes.INFIX_WRITE_EXPRESSION ||
        parent.getNode().getElementType() == PhpElementTypes.POSTFIX_EXPRESSION)
    ) {
      // Unary expressions typed as infix-write or postfix expressions modify their operand, so
      // they count as writes.
      return true;
    }


    return false;
  }
}
