/*
 * Method call that is both a member reference and a function reference; it reports an owning
 * PhpType, or null, and whether the call is static.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiPolyVariantReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nullable;

public interface MethodReference extends PsiPolyVariantReference, MemberReference, FunctionReference {
    public
    @Nullable
    PhpType getOwningType();

    public boolean isStatic();
}
