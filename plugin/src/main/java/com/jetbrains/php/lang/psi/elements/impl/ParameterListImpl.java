/*
 * Argument list of a call. It exposes its non-comment children and finds named-argument name and
 * colon pairs by scanning sibling tokens. It deletes an argument together with a neighbouring
 * comma and detects a trailing comma. When name resolution starts inside this list, it lets each
 * argument offer its declarations before the superclass does.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterListImpl extends PhpPsiElementImpl implements ParameterList {
    public ParameterListImpl(ASTNode node) {
        super(node);
    }

    @NotNull
    @Override
    public PsiElement[] getParameters() {
        // The filter removes only comments. Every other child the helper yields is kept.
        final PsiElement[] result = PhpPsiUtil.getChildrenByCondition(this, PsiElement.class,
                new Condition<PsiElement>() {
                    public boolean value(PsiElement psiElement) {
                        return !(psiElement instanceof PsiComment);
                    }
                });
        // Falls back to the shared empty array when the helper returns null.
        if (result != null) return result;
        if (PsiElement.EMPTY_ARRAY != null) return PsiElement.EMPTY_ARRAY;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/ParameterListImpl.getParameters must not return null");
    }

    /**
     * The name written before a named argument (name: value), or null for a positional one or for no argument.
     */
    public static PsiElement getNameIdentifier(@Nullable PsiElement argument) {
        // A null argument short-circuits to null without calling the lookup.
        return argument == null ? null : ParameterList.getArgumentName(argument);
    }

    /**
     * The name and colon of each named argument (name: value), in order.
     */
    @NotNull
    public java.util.List<PhpNamedArgumentPart> getNamedArgumentsParts() {
        java.util.List<PhpNamedArgumentPart> parts = new java.util.ArrayList<>();
        // Scans the direct children for tokens whose text is exactly ":" and pairs each one with
        // the nearest earlier sibling that is not whitespace or a comment. For example, "a: 1, b:
        // 2" yields the pairs (a, :) and (b, :). A colon with nothing before it is skipped.
        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!":".equals(child.getText())) continue;
            PsiElement name = child.getPrevSibling();
            while (name instanceof com.intellij.psi.PsiWhiteSpace || name instanceof PsiComment) name = name.getPrevSibling();
            if (name != null) parts.add(new PhpNamedArgumentPart(name, child));
        }
        return parts;
    }

    /**
     * The name identifier and the colon of one named argument.
     */
    public static final class PhpNamedArgumentPart {
        private final PsiElement myNameIdentifier;
        private final PsiElement myColon;

        /**
         * Package-private, so parts are created only by code in this package, such as
         * getNamedArgumentsParts.
         */
        PhpNamedArgumentPart(@NotNull PsiElement nameIdentifier, @NotNull PsiElement colon) {
            myNameIdentifier = nameIdentifier;
            myColon = colon;
        }

        @NotNull
        public PsiElement getNameIdentifier() {
            return myNameIdentifier;
        }

        @NotNull
        public PsiElement getColon() {
            return myColon;
        }
    }

    /**
     * Removes the argument together with the comma that parts it from the next argument, or else
     * from the one before.
     */
    public void removeParameter(@NotNull PsiElement parameter) {
        // The comma after the argument is preferred. Removing b from "a, b, c" deletes "b," and
        // keeps a and c. The last argument c is removed together with the comma before it. A sole
        // argument with no comma is simply deleted.
        PsiElement comma = findComma(parameter, true);
        if (comma == null) comma = findComma(parameter, false);
        if (comma == null) parameter.delete();
        else if (comma.getTextOffset() > parameter.getTextOffset()) deleteChildRange(parameter, comma);
        else deleteChildRange(comma, parameter);
    }

    private static PsiElement findComma(@NotNull PsiElement parameter, boolean forward) {
        for (PsiElement e = forward ? parameter.getNextSibling() : parameter.getPrevSibling(); e != null;
             e = forward ? e.getNextSibling() : e.getPrevSibling()) {
            if (",".equals(e.getText())) return e;
            // The search stops at the first sibling that is neither blank nor a comment. This
            // keeps a comma that lies beyond another argument from being taken.
            if (!e.getText().isBlank() && !(e instanceof PsiComment)) return null;
        }
        return null;
    }

    /**
     * True when a comma follows the last entry (whitespace and comments after it aside).
     */
    public boolean hasTrailingComma() {
        PsiElement last = getLastChild();
        while (last instanceof com.intellij.psi.PsiWhiteSpace || last instanceof PsiComment) {
            last = last.getPrevSibling();
        }
        return PhpPsiUtil.isOfType(last, com.jetbrains.php.lang.lexer.PhpTokenTypes.opCOMMA);
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpParameterList(this);
        } else {
            visitor.visitElement(this);
        }
    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
        // A null lastParent means the walk did not come up from inside this list. Only then are
        // the arguments asked for their declarations. Any argument returning false stops the walk,
        // and false is returned.
        if (lastParent == null) {
            final PsiElement[] parameters = getParameters();
            for (final PsiElement o : parameters) {
                if (!o.processDeclarations(processor, state, null, place)) {
                    return false;
                }
            }
        }
        return super.processDeclarations(processor, state, lastParent, place);
    }
}
