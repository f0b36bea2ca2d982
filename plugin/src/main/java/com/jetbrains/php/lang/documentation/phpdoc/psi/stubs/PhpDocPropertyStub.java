package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.stubs.PhpNamedTypedStub;

/**
 * Stub of a property declared by a doc tag.
 */
public interface PhpDocPropertyStub extends PhpNamedTypedStub<PhpDocProperty> {
}
