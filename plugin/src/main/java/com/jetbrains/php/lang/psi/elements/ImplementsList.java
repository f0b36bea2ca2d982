/*
 * PSI element holding a list of class references, as ExtendsList also does.
 */
package com.jetbrains.php.lang.psi.elements;

import java.util.List;
public interface ImplementsList extends PhpPsiElement {
    public List<ClassReference> getReferenceElements();
}
