/*
 * Implements a PHP member reference to a field or class constant, such as "$obj->name",
 * "Cls::$name" or "Cls::NAME". The name is read from the last child and stripped of a leading '$'.
 * That '$' also decides whether the reference is a constant. Resolution looks the name up in a
 * class and rejects a match whose constant-ness or static-ness differs from the access. Renaming
 * swaps the name node for one taken from a generated element, and type queries are delegated to
 * the type inference helpers.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpDynamicTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldReferenceImpl extends MemberReferenceImpl implements FieldReference, PhpDynamicTypedElement {
  /**
   * Whether the reference is a class name literal ({@code Foo::class}, {@code $object::class}).
   */
  public static boolean isClassNameLiteral(@NotNull MemberReference reference) {
    // Compared without case, so "Foo::CLASS" counts too. A null name gives false.
    return "class".equalsIgnoreCase(reference.getName());
  }

    /**
     * Tokens that can carry the member name: a '$'-prefixed variable token or a plain identifier.
     */
    private static final TokenSet NAME_TOKENS = TokenSet.create(new IElementType[]{PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER});

    public FieldReferenceImpl(ASTNode node) {
        super(node);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpFieldReference(this);
        }
        else {
            visitor.visitElement(this);
        }
    }

    public ASTNode getNameNode() {
        PsiElement lastChild = getLastChild();

        // A Variable last child yields no name node for an instance access, or for a static access
        // whose preceding sibling is a '$' token. In any other static access the Variable holds
        // the name and is searched below.
        if (lastChild instanceof Variable &&
                (!isStatic() || lastChild.getPrevSibling().getNode().getElementType().equals(PhpTokenTypes.DOLLAR))) {
            return null;
        }

        if (lastChild instanceof LeafPsiElement) {
            // A leaf last child counts only when it is a name token; an operator or other leaf
            // gives null.
            return NAME_TOKENS.contains(lastChild.getNode().getElementType()) ? lastChild.getNode() : null;
        } else { // resolved Variables
            ASTNode node = lastChild.getNode();
            // Inside a composite last child, a direct name token wins. Otherwise the last VARIABLE
            // child node is returned, or null if there is none.
            ASTNode out = node.findChildByType(NAME_TOKENS);
            if (out != null) return out;
            return TreeUtil.findChildBackward(node, PhpStubElementTypes.VARIABLE);
        }
    }

    public String getName() {
        String name = super.getName();
        // Drops one leading '$', so "Cls::$count" reports "count", the same as "$obj->count".
        return name != null && name.length() > 0 && name.charAt(0) == '$' ? name.substring(1) : name;
    }

    public CharSequence getNameCS() {
        CharSequence name = super.getNameCS();
        return name != null && name.length() > 0 && name.charAt(0) == '$' ? name.subSequence(1, name.length()) : name;
    }

    public boolean isConstant() {
        CharSequence name = super.getNameCS();
        // Reads the raw name, still with its '$'. "NAME" gives true, "$name" gives false, an empty
        // name gives true and null gives false.
        return name != null && (name.length() == 0 || name.charAt(0) != '$');
    }

    public Set<PhpNamedElement> resolveMember(@NotNull final PhpClass klass, boolean localOnly) {
        // Any non-dynamic reference type counts as static. A constant is sought only for a static
        // access whose raw name lacks '$'.
        boolean isStatic = !getReferenceType().isDynamic();
        boolean lookForConstant = isConstant() && isStatic;
        Field field;
        if (!localOnly) {
            field = klass.findFieldByName(getNameCS(), lookForConstant);
        }
        else {
            field = klass.findOwnFieldByName(getNameCS(), lookForConstant);
        }
        if (field != null) {
            // A found field must match the access in both constant-ness and static-ness, or
            // nothing resolves. For example, "Cls::$x" against an instance field $x has isStatic
            // true but a non-static modifier, so the empty set is returned.
            if (field.isConstant() != (isConstant() && isStatic)) return Collections.emptySet();
            if (field.getModifier().isStatic() != isStatic) return Collections.emptySet();
            return Collections.<PhpNamedElement>singleton(field);
        }

        return Collections.emptySet();
    }

    /**
     * The field or constant of the class that the member reference names: a constant only through a static access of a
     * constant or class constant reference, a static field only through a static access; nothing on a mismatch.
     * The availability flag and the generic instantiation type its callers pass play no part here.
     */
    public static Set<PhpNamedElement> resolveMemberImpl(final MemberReference member, @NotNull PhpClass klass, boolean localOnly,
                                                         boolean availableInCurrentPhpVersion, @Nullable String concreteTypeFQN) {
        boolean isStatic = !member.getReferenceType().isDynamic();
        // A ClassConstantReference seeks a constant whenever the access is static; a
        // FieldReference does so only when its name lacks '$'.
        boolean lookForConstant =
            (member instanceof ClassConstantReference || (member instanceof FieldReference) && ((FieldReference)member).isConstant()) && isStatic;
        Field d = !localOnly ? klass.findFieldByName(member.getNameCS(), lookForConstant)
                             : klass.findOwnFieldByName(member.getNameCS(), lookForConstant);
        // Applies the same match test as resolveMember in one condition, since lookForConstant
        // already includes the static check.
        if (d == null || d.isConstant() != lookForConstant || d.getModifier().isStatic() != isStatic) {
            return Collections.emptySet();
        }
        return Collections.singleton((PhpNamedElement)d);
    }

    public PsiElement handleElementRename(String name) throws IncorrectOperationException {
        ASTNode nameNode = getNameNode();
        // Renaming to the current name, or a reference without a name node, leaves the tree
        // unchanged.
        if (nameNode != null && !name.equals(getName())) {
            // An IDENTIFIER name is replaced by the name node of an element built by
            // createFieldReferenceUsingThis. A '$' variable name is replaced by the name node of a
            // generated variable.
            ASTNode node = nameNode.getElementType() == PhpTokenTypes.IDENTIFIER ? PhpPsiElementFactory
                    .createFieldReferenceUsingThis(getProject(), name)
                    .getNameNode() :
                    PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
            assert node != null;
            nameNode.getTreeParent().replaceChild(nameNode, node);
        }
        return this;
    }

    public boolean isWriteAccess() {
        PsiElement parent = getParent();
        if (parent instanceof AssignmentExpression) {
            // Only the target side of an assignment is a write. For example, "$o->x = 1" is a
            // write, while "$y = $o->x" is not.
            return ((AssignmentExpression) parent).getVariable() == this;
        }
        else if (parent instanceof UnaryExpression) {
            // A unary parent counts as a write only for the INFIX_WRITE_EXPRESSION and
            // POSTFIX_EXPRESSION node types; any other parent means a read.
            if (parent.getNode().getElementType() == PhpElementTypes.INFIX_WRITE_EXPRESSION ||
                    parent.getNode().getElementType() == PhpElementTypes.POSTFIX_EXPRESSION) {
                return true;
            }
        }
        return false;
    }

    protected PhpTypeSignatureKey getTypeSignatureKey() {
        return PhpTypeSignatureKey.FIELD;
    }

    @NotNull
    public PhpType getType() {
        // Starts inference at stack depth 0. The overload below passes a caller's current depth on
        // instead.
        return PhpTypeInferenceUtil.getType(this, 0);
    }

    @NotNull
    public PhpType getType(int stackDepth) {
        return PhpTypeInferenceUtil.getType(this, stackDepth);
    }

    @Override
    @NotNull
    public PhpType getDeclaredType(int stackDepth) {
        return PhpTypeInfo.getDeclaredType(this, stackDepth);
    }

    @Override
    @NotNull
    public PhpType getInferredType(int stackDepth) {
        return PhpTypeInfo.getType(this, stackDepth);
    }
}
