package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;

/**
 * Stub of a doc comment: it carries nothing of its own; its tags are its child stubs.
 */
public interface PhpDocCommentStub extends StubElement<PhpDocComment> {
}
