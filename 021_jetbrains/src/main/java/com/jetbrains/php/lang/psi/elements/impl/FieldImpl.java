/*
 * Represents a PHP class field or class constant in the PSI tree, built either from the parsed AST
 * or from an index stub. Whether it is a constant comes from the stub when there is one, otherwise
 * from the parent's element type. That choice drives its icon, its modifiers, the node used for
 * renaming and which of the two static collectors picks it up. Names are given without the leading
 * '$', and the modifier keywords and doc comment are read from the parent declaration and its
 * previous sibling.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class FieldImpl extends PhpNamedElementImpl implements Field, StubBasedPsiElement<NamedStub> {
    /**
     * Name-node token set: VARIABLE for a '$' field name, IDENTIFIER for a constant name.
     */
    private static final TokenSet NN = TokenSet.create(PhpTokenTypes.VARIABLE, PhpTokenTypes.IDENTIFIER);

    public FieldImpl(ASTNode node) {
        super(node);
    }

    /**
     * Stub-backed construction; isConstant then answers from the stub without touching the tree.
     */
    public FieldImpl(PhpFieldStub stub) {
        super(stub, PhpStubElementTypes.CLASS_FIELD);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor)visitor).visitPhpField(this);
        else visitor.visitElement(this);
    }    
    
    @Override
    public Icon getIcon() {
        // Constants are checked first, so a constant never gets the static-field icon even though
        // getModifier reports it as static.
        if (isConstant()) {
            return PhpIcons.CONSTANT;
        }

        PhpModifier phpModifier = getModifier();
        if (phpModifier.isStatic()) {
            return PhpIcons.STATIC_FIELD;
        }
        return PhpIcons.FIELD;
    }

    @Override
    public ItemPresentation getPresentation() {
        return PhpPresentationUtil.getFieldPresentation(this);
    }

    /**
     * Strips one leading '$', so the declared "$count" is returned as "count"; names without it
     * pass through unchanged.
     */
    @NotNull
    public String getName() {
        final String name = super.getName();
        final String strippedName = (name.charAt(0) == '$') ? name.substring(1) : name;
        assert strippedName != null;
        return strippedName;
    }

    @NotNull
    public CharSequence getNameCS() {
        // Same stripping as getName on the CharSequence form: "$count" becomes the sequence
        // "count".
        final CharSequence name = super.getNameCS();
        final CharSequence strippedName = (name.charAt(0) == '$') ? name.subSequence(1, name.length()) : name;
        assert strippedName != null;
        return strippedName;
    }
    
    @Override
    public ASTNode getNameNode() {
        return getNode().findChildByType(NN);
    }

    /**
     * Renames by grafting the name node of a factory-built element: a constant reference for
     * constants and a variable otherwise, so the new token matches the kind that getNameNode
     * finds. The edit is skipped when the stripped name already equals the new one or either node
     * is missing.
     */
    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
        ASTNode keyNode = getNameNode();
        if (keyNode != null) {
            if (!name.equals(getName())) {
                ASTNode keyNameElement = isConstant() ? PhpPsiElementFactory.createConstantReference(getProject(), name).getNameNode() :
                        PhpPsiElementFactory.createVariable(getProject(), name, true).getNameNode();
                if (keyNameElement != null) {
                    keyNode.getTreeParent().replaceChild(keyNode, keyNameElement);
                }
            }
        }
        return this;
    }

    @NotNull
    public PhpModifier getModifier() {
        // Defaults are public and non-static, used as they are when the parent has no modifier
        // list.
        PhpModifier.State state = PhpModifier.State.DYNAMIC;
        PhpModifier.Access access = PhpModifier.Access.PUBLIC;

        // Modifier keywords belong to the declaration that contains this field and are read from
        // its first PSI child.
        final PhpPsiElement modifierList = ((PhpPsiElement) getParent()).getFirstPsiChild();
        if (modifierList != null && modifierList.getNode().getElementType() == PhpElementTypes.MODIFIER_LIST) {
            ASTNode[] modifierNodes = modifierList.getNode().getChildren(PhpTokenTypes.tsMODIFIERS);
            // Keywords are applied in order, so a later access keyword overrides an earlier one;
            // "protected static $x" yields PROTECTED and STATIC.
            for (ASTNode child : modifierNodes) {
                if (child.getElementType() == PhpTokenTypes.kwPRIVATE) access = PhpModifier.Access.PRIVATE;
                else if (child.getElementType() == PhpTokenTypes.kwPROTECTED) access = PhpModifier.Access.PROTECTED;
                else if (child.getElementType() == PhpTokenTypes.kwPUBLIC) access = PhpModifier.Access.PUBLIC;
                else if (child.getElementType() == PhpTokenTypes.kwSTATIC) state = PhpModifier.State.STATIC;
            }
        }

        // Class constants are always reported static, whatever the keywords say.
        if (isConstant()) {
            state = PhpModifier.State.STATIC;
        }

        final PhpModifier modifier = PhpModifier.instance(access, PhpModifier.Abstractness.IMPLEMENTED, state);
        assert modifier != null;
        return modifier;
    }

    @Override
    public boolean isConstant() {
        // With a stub the answer comes from it. Without one the parent node's type is inspected,
        // and any exception on that path counts as not a constant.
        PhpFieldStub stub = (PhpFieldStub)getStub();
        if (stub != null) {
            return stub.isConstant();
        } else {
            try {
                return getParent().getNode().getElementType() == PhpElementTypes.CLASS_CONSTANTS;
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public PsiElement getDefaultValue() {
        // The value is taken as the last child; with no initializer the name comes last, and null
        // is returned.
        final PsiElement last = getLastChild();
        return last != null && last.getNode() == getNameNode() ? null : last;
    }

    @Override
    public PhpDocComment getDocComment() {
        // The doc comment sits before the whole declaration, so it is the parent's previous PSI
        // sibling; fields sharing that parent get the same comment.
        PsiElement parent =  getParent();
        if (parent instanceof PhpPsiElement) {
            PsiElement element = ((PhpPsiElement)parent).getPrevPsiSibling();

            if (element instanceof PhpDocComment) {
                return (PhpDocComment)element;
            }
        }
        return null;
    }

    /**
     * Climbs the parent chain to the nearest PhpClass and returns null once the chain ends without
     * one.
     */
    public PhpClass getContainingClass() {
        PsiElement element = this;
        while(element != null) {
            element = element.getParent();
            if (element instanceof PhpClass) break;
        }
        return (PhpClass) element;
    }

    @Override
    public boolean isWriteAccess() {
        return true;
    }

    /**
     * Joins the class FQN, ".$" and the stripped name: class "\A" and field "$x" give "\A.$x".
     * Constants get the same "$" form, and a field outside any class gives null.
     */
    @Override
    public String getFQN() {
        PhpClass clazz = getContainingClass();
        if (clazz != null) {
            return clazz.getFQN()+".$"+getName();
        }
        return null;
    }

    /**
     * public static $name = ...;
     * ...
     * echo self::$name;
     * ...
     */
    public static Set<? extends PhpNamedElement> collectFieldDeclarations(@NotNull PhpPsiElement point) {
        // Returns an empty set when point is not inside a class.
        final PhpClass clazz = PhpClassImpl.getContainingClass(point);

        if (clazz == null) return Collections.emptySet();

        final Set<Field> fields = new THashSet<Field>();

        // Only the class's children are visited, function and method bodies are skipped so nothing
        // nested in them is collected, and constants are filtered out.
        clazz.acceptChildren(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                return;
            }

            @Override
            public void visitPhpMethod(Method method) {
                return;
            }

            @Override
            public void visitPhpField(Field field) {
                if (field.isConstant()) {
                    return;
                }
                fields.add(field);
            }
        });

        return fields;
    }

    /**
     * const NAME = ...;
     * ...
     * echo self::NAME;
     * ...
     */
    public static Set<? extends PhpNamedElement> collectClassConstDeclarations(@NotNull PhpPsiElement point) {
        final PhpClass clazz = PhpClassImpl.getContainingClass(point);

        if (clazz == null) return Collections.emptySet();

        final Set<Field> fields = new THashSet<Field>();

        // Same walk as collectFieldDeclarations, keeping only the constants instead.
        clazz.acceptChildren(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                return;
            }

            @Override
            public void visitPhpMethod(Method method) {
                return;
            }

            @Override
            public void visitPhpField(Field field) {
                if (field.isConstant()) {
                    fields.add(field);
                }
            }
        });

        return fields;
    }
}
