package com.jetbrains.php.lang.psi.elements;

import java.util.Collection;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declared function, closure or method base, which also holds a variable scope.
 */
public interface Function extends PhpNamedElement, PhpScopeHolder, PhpCallbackElement, PhpAttributesOwner, PhpTypeDeclarationOwner {
    /**
     * Filter for PSI element searches that accepts any Function, including Method, since Method
     * extends Function.
     */
    public Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
        public boolean value(PsiElement use) {
            return use instanceof Function;
        }
    };

    public Parameter[] getParameters();

    public boolean hasRefParams();

    public boolean isClosure();

    /**
     * The types of the expressions thrown in the body; a set drops duplicates.
     */
    public default PhpType[] getExceptionClasses() {
        final java.util.Set<PhpType> exceptionClasses = new java.util.HashSet<PhpType>();
        accept(new com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor() {
            public void visitPhpElement(PhpPsiElement element) {
                // Descent stops at a throw; each thrown expression contributes one type.
                if (element.getNode().getElementType() == com.jetbrains.php.lang.parser.PhpElementTypes.THROW) {
                    PhpExpression expression = com.intellij.psi.util.PsiTreeUtil.getChildOfType(element, PhpExpression.class);
                    if (expression != null) {
                        PhpType exceptionClass = new PhpType();
                        exceptionClass.add(expression);
                        exceptionClasses.add(exceptionClass);
                    }
                } else if (!(element instanceof Function) || element == Function.this) {
                    super.visitPhpElement(element);
                }
            }
        });
        return exceptionClasses.toArray(new PhpType[exceptionClasses.size()]);
    }

    public String getFQN();

    /**
     * Never null, even when no type can be inferred.
     */
    public default @NotNull
    PhpType getLocalType() {
        return getLocalType(false);
    }

    /**
     * Null when the function declares no return type.
     */
    public @Nullable
    PhpReturnType getReturnType();

    /**
     * The type the function body gives its result; the flag is passed through to implementations.
     */
    public @NotNull
    PhpType getLocalType(boolean global);

    /**
     * The parameter at the given index, or null.
     */
    public @Nullable
    default Parameter getParameter(int index) {
        Parameter[] parameters = getParameters();
        return index >= 0 && index < parameters.length ? parameters[index] : null;
    }

    /**
     * The parameter of the given name, or null.
     */
    default @Nullable Parameter getParameter(@Nullable String name) {
        for (Parameter parameter : getParameters()) {
            if (parameter.getName().equals(name)) return parameter;
        }
        return null;
    }

    /**
     * The return type written in code, or null (always null where nothing is written in code, as for doc methods).
     */
    @Override
    public default @Nullable
    PhpReturnType getTypeDeclaration() {
        return null;
    }

    /**
     * Whether the function is declared to return by reference (function &f()).
     */
    public boolean isReturningByReference();

    /**
     * The '&' token of a by-reference return as the syntax tree holds it; null where there is none.
     */
    default @Nullable PsiElement getReturnByReferenceTokenFromAST() {
        return null;
    }

    /**
     * The return type written in code.
     */
    public default @NotNull
    PhpType getDeclaredType() {
        PhpReturnType returnType = getTypeDeclaration();
        return returnType != null ? returnType.getType() : PhpType.EMPTY;
    }

    /**
     * The return type inferred from the body; empty where there is no body to look at.
     */
    public default @NotNull
    PhpType getInferredType() {
        return PhpType.EMPTY;
    }

    /**
     * The class names that @throws tags of the doc comment give.
     */
    public @NotNull
    Collection<String> getDocExceptions();
}
