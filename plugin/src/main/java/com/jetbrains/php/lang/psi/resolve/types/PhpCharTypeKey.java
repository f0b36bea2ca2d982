package com.jetbrains.php.lang.psi.resolve.types;

/**
 * A type key given by its character.
 */
public class PhpCharTypeKey extends PhpCharBasedTypeKey {
  private final char myKey;

  public PhpCharTypeKey(char key) {
    myKey = key;
  }

  @Override
  public char getKey() {
    return myKey;
  }
}
