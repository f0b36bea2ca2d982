package com.jetbrains.php.lang.psi.elements;

/**
 * An element that is read or written, such as a variable, field or constant.
 */
public interface RWAccess extends PhpPsiElement {
  boolean isWriteAccess();
}
