package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

/**
 * Declares no members of its own; only the tag type differs.
 */
public interface PhpDocReturnTag extends PhpDocTag {
}
