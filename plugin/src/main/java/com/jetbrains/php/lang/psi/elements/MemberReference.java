package com.jetbrains.php.lang.psi.elements;

import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to a member of a class or object.
 */
public interface MemberReference extends PhpReference, PhpExpression {

    /**
     * The expression before the member operator; may be null.
     */
    @Nullable
    public PhpExpression getClassReference();

    public @NotNull
    PhpModifier.State getReferenceType();

    /**
     * Never null; the flag chooses whether the index is searched as well as the local code.
     */
    public @NotNull
    Collection<PhpClass> resolveClassesAndInterfaces(boolean searchInIndex);

    Condition<PsiElement> INSTANCEOF = element -> element instanceof MemberReference;

    /**
     * Whether the member is reached statically (A::x) rather than through an object.
     */
    boolean isStatic();

    /**
     * Whether the member is reached with the null-safe operator ?->.
     */
    boolean hasNullSafeDereference();
}
