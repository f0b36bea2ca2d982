package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

/**
 * A @dataProvider tag of a test.
 */
public interface PhpDocDataProviderTag extends PhpDocTag {
}
