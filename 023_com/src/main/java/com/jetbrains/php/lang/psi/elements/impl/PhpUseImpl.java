/*
 * Implements the PSI element for one clause of a PHP `use` import, and can read it either from its
 * stub or from the syntax tree. The name, FQN and alias come from the green stub when there is
 * one. Otherwise they come from the optional name node (the alias) or from the first child that is
 * a PhpReference. The const, function and trait-import checks look at the clause's own keyword
 * tokens. The static helpers also look at the enclosing PhpUseList, found by walking up until a
 * Statement is reached. getType prefixes the FQN with a marker that depends on the kind of
 * reference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpUseStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseImpl extends PhpNamedElementImpl<PhpUseStub> implements PhpUse {

    /**
     * Matches the brace element of a grouped use list, so it can be passed to PhpPsiUtil
     * condition-based searches.
     */
    public static final Condition<PsiElement> USE_BRACES_CONDITION = element -> PhpPsiUtil.isOfType(element, PhpElementTypes.USE_BRACES);

    public PhpUseImpl(ASTNode node) {
        super(node);
    }

    /**
     * Stub-backed constructor, always registered under the USE stub element type.
     */
    public PhpUseImpl(PhpUseStub stub) {
        super(stub, PhpStubElementTypes.USE);
    }

    @Nullable
    @Override
    public Icon getIcon() {
        return PhpIcons.ALIAS;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpUse(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    @Override
    public String getName() {
        // The green stub is used only while no tree is loaded, so name lookups on stubbed files
        // stay off the AST.
        final NamedStub stub = getGreenStub();
        if (stub != null) {
            return stub.getName();
        } else if (getNameNode() != null) {
            return super.getName();
        } else {
            final PhpReference targetReference = getTargetReference();
            if (targetReference != null) {
                return targetReference.getName();
            }
        }

        // Empty string, not null, when there is neither an alias nor a reference, as in an
        // incomplete clause.
        return "";
    }

    @NotNull
    @Override
    public CharSequence getNameCS() {
        // Unlike getName, this never consults the stub, so it always reads the tree.
        if (getNameNode() != null) {
            return super.getNameCS();
        } else {
            final PhpReference targetReference = getTargetReference();
            if (targetReference != null) {
                return targetReference.getNameCS();
            }
        }
        return "";
    }

    public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
        ASTNode nameNode = getNameNode();
        // Only aliased clauses are renamed; without a name node, or with an unchanged name, the
        // tree is left as is and this element is returned.
        if (nameNode != null && !name.equals(getName())) {
            // A throwaway constant reference is parsed only to obtain a well-formed name token,
            // which is then swapped into the alias position.
            ConstantReference replacement = PhpPsiElementFactory.createConstantReference(getProject(), name);
            ASTNode replacementNameNode = replacement.getNameNode();
            assert replacementNameNode != null;
            nameNode.getTreeParent().replaceChild(nameNode, replacementNameNode);
        }
        return this;
    }

    @NotNull
    @Override
    public PhpType getType() {
        // The type string is the FQN, prefixed "#F" for a function reference and "#D" for a
        // constant reference; for example `use function A\f;` gives "#F\A\f" and a class import
        // gives "\A\B".
        final PhpReference reference = getTargetReference();
        return getTargetReference() != null ? new PhpType().add((reference instanceof FunctionReference ? "#F" :
                reference instanceof ConstantReference ? "#D" : "") + getFQN()) : PhpType.EMPTY;
    }

    @NotNull
    @Override
    public String getFQN() {
        final PhpUseStub stub = getGreenStub();
        if (stub != null) {
            return stub.getFQN();
        } else if (isTraitImport()) {
            return super.getFQN();
        } else {
            final PhpReference reference = getTargetReference();
            final String ref = reference != null ? reference.getFQN() : null;
            // With no reference, or a reference without an FQN, the result is a single backslash;
            // otherwise the reference FQN is normalised through toFQN.
            return ref != null ? PhpLangUtil.toFQN(ref) : "\\";
        }
    }

    @Override
    @Nullable
    public String getAliasName() {
        final PhpUseStub stub = getGreenStub();
        if (stub != null) return stub.getAliasName();
        final ASTNode nameNode = getNameNode();
        // nullize turns an empty alias text into null, so callers see "no alias" rather than "".
        if (nameNode != null) return StringUtil.nullize(super.getName());
        return null;
    }

    @Override
    public PhpReference getTargetReference() {
        // Null when the clause has no reference child.
        return (PhpReference) PhpPsiUtil.getChildByCondition(this, PhpReference.INSTANCEOF);
    }

    @Override
    public boolean isTraitImport() {
        // The clause is a trait import only if its enclosing use list sits directly in a class.
        final PhpUseList useList = getUseList(this);
        return useList != null && useList.isTraitImport();
    }

    public boolean isOfClass() {
        return resolvesToClass(this);
    }

    public static boolean resolvesToClass(@NotNull PhpUse use) {
        final PhpReference reference = use.getTargetReference();
        // True if any global resolve result is a class; a clause without a reference is never a
        // class.
        return reference != null && reference.resolveGlobal(false).stream().anyMatch(PhpClass.class::isInstance);
    }

    @Override
    public boolean isOfConst() {
        // Checks only this clause's own keyword, as in `use A\{const X, B}`; the static isOfConst
        // also considers the list.
        return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwCONST) != null;
    }

    @Override
    public boolean isOfFunction() {
        return PhpPsiUtil.getChildOfType(this, PhpTokenTypes.kwFUNCTION) != null;
    }

    @Nullable
    public static PhpUseList getUseList(@Nullable PsiElement psiElement) {
        // Strict search from the parent that gives up at the first Statement, so only a use list
        // between here and that statement is returned; otherwise it returns null.
        return PhpPsiUtil.getParentByCondition(psiElement, true, PhpUseList.INSTANCEOF, Statement.INSTANCEOF);
    }

    public static boolean isOfConst(@NotNull PhpUse use) {
        // For `use const A\X;` the keyword belongs to the list, not the clause, so only this
        // second check finds it.
        if (use.isOfConst()) return true;
        final PhpUseList parentUseList = getUseList(use);
        return parentUseList != null && parentUseList.isOfConst();
    }

    public static boolean isOfFunction(@NotNull PhpUse use) {
        if (use.isOfFunction()) return true;
        final PhpUseList parentUseList = getUseList(use);
        return parentUseList != null && parentUseList.isOfFunction();
    }

    @NotNull
    public static String getReferenceText(@NotNull PhpUse use) {
        final PhpReference ref = use.getTargetReference();
        // Raw source text of the imported name as written, or "" when there is no reference.
        return ref != null ? ref.getText() : "";
    }

}
