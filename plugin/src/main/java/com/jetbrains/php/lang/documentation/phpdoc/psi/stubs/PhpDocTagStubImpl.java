/*
 * Holds a PHPDoc tag's name and PhpType in the stub tree. Both are set once in the constructor and
 * never change afterwards.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.intellij.psi.stubs.StubBase;

import org.jetbrains.annotations.NotNull;

public class PhpDocTagStubImpl extends StubBase<PhpDocTag> implements PhpDocTagStub {
  private final @NotNull StringRef myName;
  private final @NotNull PhpType myType;

  /**
   * Protected, so it is built by code in this package, such as PhpDocTagElementType, or by
   * subclasses.
   */
  protected PhpDocTagStubImpl(final StubElement parent, final @NotNull IStubElementType elementType, final @NotNull StringRef name, final @NotNull PhpType type) {
    super(parent, elementType);
    myName = name;
    myType = type;
  }

  @Override
  public @NotNull String getName() {
    // The StringRef is turned into a String on each call.
    return myName.getString();
  }

  @Override
  public @NotNull PhpType getType() {
    return myType;
  }
}
