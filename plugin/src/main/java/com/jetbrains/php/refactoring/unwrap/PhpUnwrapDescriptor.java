/*
 * Registers the PHP unwrappers with the platform's unwrap action; the array decides which
 * statement kinds can be unwrapped.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.codeInsight.unwrap.UnwrapDescriptorBase;
import com.intellij.codeInsight.unwrap.Unwrapper;

public class PhpUnwrapDescriptor extends UnwrapDescriptorBase {
  @Override
  protected Unwrapper[] createUnwrappers() {
    // Else is matched twice: the unwrapper keeps its body while the remover discards it, giving
    // two separate choices.
    return new Unwrapper[]{
      new PhpIfUnwrapper(),
      new PhpWhileUnwrapper(),
      new PhpForUnwrapper(),
      new PhpTryUnwrapper(),
      new PhpElseUnwrapper(),
      new PhpElseIfUnwrapper(),
      new PhpElseRemover(),
      new PhpDoWhileUnwrapper()
    };
  }
}
