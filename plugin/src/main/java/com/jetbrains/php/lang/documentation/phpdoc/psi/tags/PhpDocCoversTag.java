package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

/**
 * A @covers tag of a test: it refers to what the test covers.
 */
public interface PhpDocCoversTag extends PhpDocTag {
}
