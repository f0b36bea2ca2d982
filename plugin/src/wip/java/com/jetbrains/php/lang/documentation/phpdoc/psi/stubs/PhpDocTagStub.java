package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;

/**
 * Stub of a doc tag: its name and the type it declares.
 */
public interface PhpDocTagStub extends PhpTypedStub<PhpDocTag> {
}
