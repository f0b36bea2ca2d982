package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

/**
 * Stub of a doc tag: its name and the type it declares.
 */
public interface PhpDocTagStub extends StubElement<PhpDocTag> {
  @NotNull String getName();

  @NotNull PhpType getType();
}
