/*
 * Marks methods declared in PHPDoc as both PHP PSI elements and Methods; EMPTY_ARRAY is a shared
 * zero-length array.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

public interface PhpDocMethod extends PhpPsiElement, Method {

    PhpDocMethod[] EMPTY_ARRAY = new PhpDocMethodImpl[0];

}
