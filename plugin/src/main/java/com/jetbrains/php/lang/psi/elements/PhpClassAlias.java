package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
/**
 * Marker type: declares nothing beyond PhpClass.
 */
public interface PhpClassAlias extends PhpClass {

    /**
     * The class this alias stands for, or null when it can't be found.
     */
    @Nullable
    PhpClass getOriginal();
}
