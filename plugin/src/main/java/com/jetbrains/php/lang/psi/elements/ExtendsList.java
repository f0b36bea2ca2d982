package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The extends clause of a class or interface.
 */
public interface ExtendsList extends PhpPsiElement {
    /**
     * Never null; with no extends clause the array is empty.
     */
    @NotNull
    List<ClassReference> getReferenceElements();

    /**
     * The first class named in the list, or null when the list is empty.
     */
    @Nullable
    ClassReference getReferenceElement();
}
