package com.jetbrains.php.lang.psi.resolve.types;


/**
 * Return types given by a function's return-type contract. Only the key of its signatures is
 * written here: no provider makes them in this build, so no type carries them.
 */
public final class PhpReturnTypeContractTP {
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1894');

  private PhpReturnTypeContractTP() {
  }
}
