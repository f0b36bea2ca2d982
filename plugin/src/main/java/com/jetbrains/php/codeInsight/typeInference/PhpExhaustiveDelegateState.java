package com.jetbrains.php.codeInsight.typeInference;

import org.jetbrains.annotations.NotNull;

/**
 * A value described by all of its delegates at once (e.g. an int's single-point range together with
 * its strict value): any one delegate that decides a later condition decides it.
 */
public class PhpExhaustiveDelegateState extends PhpDfaDelegateBasedTypeState {
  public PhpExhaustiveDelegateState(@NotNull String name, PhpDfaBasedTypeState... delegates) {
    super(name, delegates);
  }
}
