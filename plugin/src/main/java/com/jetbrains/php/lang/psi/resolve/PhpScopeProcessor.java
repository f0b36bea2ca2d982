/*
 * Serves as the base scope processor for resolving a PHP variable or constant reference held in
 * `element`. By default it stops at the first candidate, supplies no hints and ignores events, so
 * subclasses override `execute` to do the matching. It also declares four marker events for scope
 * changes and tree walking, whose `toString` gives their names.
 */
package com.jetbrains.php.lang.psi.resolve;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeProcessor implements PsiScopeProcessor {
    /**
     * The reference being resolved; its type decides both the name that is looked up and which
     * declarations are accepted.
     */
    protected PsiElement element;

    public PhpScopeProcessor(PsiElement element) {
        this.element = element;
    }

    public boolean execute(PsiElement psiElement) {
        // Returning false tells the caller to stop processing, so this base version halts on the
        // first element it is offered.
        return false;
    }

    public boolean execute(@NotNull PsiElement psiElement, @NotNull ResolveState resolveState) {
        // Drops the resolve state and delegates, so subclasses need only override the one-argument
        // form.
        return execute(psiElement);
    }

    public <T> T getHint(@NotNull Key<T> tKey) {
        return null;
    }

    public void handleEvent(@NotNull Event event, Object o) {
    }

    public static final Event PHP_SCOPE_CHANGED = new Event() {
        public String toString() {
            return "PHP_SCOPE_CHANGED";
        }
    };

    public static final Event PHP_TREE_DOWN = new Event() {
        public String toString() {
            return "PHP_TREE_DOWN";
        }
    };

    public static final Event PHP_TREE_UP = new Event() {
        public String toString() {
            return "PHP_TREE_UP";
        }
    };

    public static final Event PHP_TREE_CONTINUE = new Event() {
        public String toString() {
            return "PHP_TREE_CONTINUE";
        }
    };

    @Nullable
    public String getElementName() {
        // Only variables and constant references have a name here; for any other kind of element
        // the result is null.
        if (element instanceof Variable) {
            return ((Variable)element).getName();
        }
        if (element instanceof ConstantReference) {
            return ((ConstantReference)element).getName();
        }
        return null;
    }

    protected boolean isAppropriateDeclarationType(PsiElement def) {
        // For a variable or constant reference, a variable, parameter or field counts as a
        // declaration; for any other kind of element nothing does.
        if (element instanceof Variable || element instanceof ConstantReference) {
            return def instanceof Variable || def instanceof Parameter || def instanceof Field;
        }
        return false;
    }
}
