package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.Field;

/**
 * A field declared by a @property tag.
 */
public interface PhpDocProperty extends PhpDocPsiElement, Field {
}
