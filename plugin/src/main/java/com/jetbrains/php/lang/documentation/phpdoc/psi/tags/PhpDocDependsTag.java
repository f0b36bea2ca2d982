package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

/**
 * A @depends tag of a test.
 */
public interface PhpDocDependsTag extends PhpDocTag {
}
