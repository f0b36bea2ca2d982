package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

/**
 * A tag whose value is code of an injected language.
 */
public interface PhpDocLangTag extends PhpDocTag {
}
