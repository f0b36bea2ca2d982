package com.jetbrains.php.lang.documentation.phpdoc.psi.impl;

import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

/**
 * The name a @template tag declares (T in "@template T of Foo"); doc types named so resolve to it.
 */
public interface PhpDocTemplateParameter extends PhpNamedElement {
}
