package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import org.jetbrains.annotations.NotNull;

/**
 * Method calls on a class whose @extends, @implements or @use tags bind the templates of the class declaring the method
 * ("@extends Repository&lt;User&gt;"): the call's native method signature completes to the declared type with those bound.
 */
public final class PhpGenericsMethodExtendedWithGenericTypeProvider extends PhpGenericsMemberBaseExtendedWithGenericTypeProvider {
  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey(PhpTypeSignatureKey.METHOD.getKey());

  @Override
  protected @NotNull PhpCharBasedTypeKey getSignatureKey() {
    return KEY;
  }
}
