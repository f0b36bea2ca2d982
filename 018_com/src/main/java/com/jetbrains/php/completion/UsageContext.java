/*
 * Holds the kind of reference being completed, which is fixed when the object is built. It also
 * holds two optional classes: one used for access filtering and one for the object whose members
 * are targeted. Both classes start as null and are only filled in by their setters, so callers
 * must handle null from the getters.
 */
package com.jetbrains.php.completion;

import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UsageContext {
    private PhpModifier.State myState = null;
    private PhpClass myClassForAccessFilter;
    private PhpClass myCallingObjectClass;

    public UsageContext(@NotNull PhpModifier.State referenceType) {
        myState = referenceType;
    }

    @NotNull
    public PhpModifier.State getState() {
        return myState;
    }

    @Nullable
    public PhpClass getClassForAccessFilter() {
        return myClassForAccessFilter;
    }

    /**
     * The parameter carries no annotation, so passing null clears any class set earlier.
     */
    public void setClassForAccessFilter(PhpClass classForAccessFilter) {
        myClassForAccessFilter = classForAccessFilter;
    }

    /**
     * Returns null until setTargetObjectClass has been called.
     */
    @Nullable
    public PhpClass getTargetObjectClass() {
        return myCallingObjectClass;
    }

    public void setTargetObjectClass(@NotNull PhpClass callingObjectClass) {
        myCallingObjectClass = callingObjectClass;
    }
}
