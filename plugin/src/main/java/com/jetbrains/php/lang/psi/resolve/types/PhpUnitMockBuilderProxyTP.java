package com.jetbrains.php.lang.psi.resolve.types;


/**
 * Types of PHPUnit mock builders, which stand for the mocked class. Only the key of its signatures
 * is written here: no provider makes them in this build, so no type carries them.
 */
public final class PhpUnitMockBuilderProxyTP {
  public static final PhpCharBasedTypeKey BUILDER_TYPE_KEY = new PhpCharTypeKey('\u1895');

  private PhpUnitMockBuilderProxyTP() {
  }
}
