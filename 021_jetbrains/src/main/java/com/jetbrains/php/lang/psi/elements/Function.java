package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * Declared function, closure or method base, which also holds a variable scope.
 */
public interface Function extends PhpNamedElement, PhpScopeHolder {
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

    public PhpType[] getExceptionClasses();

    public String getFQN();

    /**
     * Never null, even when no type can be inferred.
     */
    public @NotNull
    PhpType getLocalType();
}
