package com.jetbrains.php.internal.stubs;

/**
 * One difference found between the bundled stubs and the reference JSON: what kind of problem it is and the
 * PHP text that the stubs should hold instead.
 */
public class PhpStubProblem {
  public final String type;
  public final String expected;

  public PhpStubProblem(String type, String expected) {
    this.type = type;
    this.expected = expected;
  }
}
