/*
 * Declares a PHP class reference that can resolve to more than one class, with its name, nullable
 * FQN and usage context, a shared empty array, and a condition for filtering PSI elements.
 */
package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiPolyVariantReference;
import com.jetbrains.php.completion.ClassUsageContext;

import org.jetbrains.annotations.Nullable;

public interface ClassReference extends PsiPolyVariantReference, PhpReference {
    public static final ClassReference[] EMPTY_ARRAY = new ClassReference[0];

    public String getName();

    public @Nullable
    String getFQN();

    public ClassUsageContext getUsageContext();

    Condition<PsiElement> INSTANCEOF = element -> element instanceof ClassReference;

    /**
     * The type the reference names.
     */
    @NotNull
    default PhpType getDeclaredType() {
        // By default the declared type is whatever getType returns; implementations may override
        // it.
        return getType();
    }
}
