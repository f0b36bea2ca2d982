package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.jetbrains.php.lang.psi.elements.PhpReference;

/**
 * A reference that may stand either in code or in a PHPDoc comment.
 */
public interface PhpReferenceBase extends PhpReference {
}
