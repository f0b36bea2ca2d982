package com.jetbrains.php.lang.psi.stubs;

import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of constants declared by define(...): the same stubs as const constants,
 * built into PhpDefine elements.
 */
public class PhpDefineElementType extends PhpConstantElementType {
  public PhpDefineElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  protected boolean is53Const() {
    return false;
  }

  @Override
  public Constant createPsi(@NotNull PhpConstantStub stub) {
    return new PhpDefineImpl(stub);
  }
}
