package com.jetbrains.php.lang.psi.elements;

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
}
