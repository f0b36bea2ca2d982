package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

/**
 * A @group tag of a test.
 */
public interface PhpDocGroupTag extends PhpDocTag {
}
