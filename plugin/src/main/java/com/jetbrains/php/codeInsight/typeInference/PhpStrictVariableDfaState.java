package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

/**
 * The state that a strict check (isset, is_array, ===) leaves behind: it wraps the state it
 * stands for. A strict state covers the state it wraps, while a plain state never covers a strict
 * one.
 */
public class PhpStrictVariableDfaState extends PhpDfaBasedTypeState {
  private final @NotNull PhpDfaBasedTypeState myDelegate;

  public PhpStrictVariableDfaState(@NotNull PhpDfaBasedTypeState delegate) {
    super("STRICT " + delegate);
    myDelegate = delegate;
  }

  public @NotNull PhpDfaBasedTypeState getDelegate() {
    return myDelegate;
  }

  @Override
  public PhpType applyType(PhpType type) {
    return myDelegate.applyType(type);
  }

  @Override
  public boolean coveredBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    if (state instanceof PhpStrictVariableDfaState) {
      return myDelegate.is(((PhpStrictVariableDfaState)state).myDelegate);
    }
    return super.coveredBy(project, state, global);
  }

  @Override
  public boolean excludedBy(Project project, @NotNull PhpDfaBasedTypeState state, boolean global) {
    PhpDfaBasedTypeState other = state instanceof PhpStrictVariableDfaState ? ((PhpStrictVariableDfaState)state).myDelegate : state;
    return myDelegate.excludedBy(project, other, global);
  }

  @Override
  public boolean is(PhpDfaBasedTypeState state) {
    return super.is(state) || state instanceof PhpStrictVariableDfaState && myDelegate.is(((PhpStrictVariableDfaState)state).myDelegate);
  }
}
