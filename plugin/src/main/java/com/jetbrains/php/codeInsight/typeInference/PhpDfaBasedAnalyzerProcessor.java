package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the instruction processors that infer a data-flow state of a variable. The control flow
 * walk skips the ambiguous condition predecessors of an instruction for these processors only.
 */
public abstract class PhpDfaBasedAnalyzerProcessor extends PhpInstructionProcessor {

  /**
   * A state inferred for the variable of the given name; two are equal when name and state are.
   */
  public static class PhpVariableDfaState<T> {
    private final CharSequence myVariableName;
    private final T myState;

    public PhpVariableDfaState(CharSequence variableName, T state) {
      myVariableName = variableName;
      myState = state;
    }

    public CharSequence getVariableName() {
      return myVariableName;
    }

    public T getState() {
      return myState;
    }

    /** The same variable with another state; subclasses keep what else they hold. */
    public PhpVariableDfaState<T> copy(T state) {
      return new PhpVariableDfaState<>(myVariableName, state);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpVariableDfaState<?> other = (PhpVariableDfaState<?>)o;
      return Objects.equals(myVariableName == null ? null : myVariableName.toString(),
                            other.myVariableName == null ? null : other.myVariableName.toString()) &&
             Objects.equals(myState, other.myState);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myVariableName == null ? null : myVariableName.toString(), myState);
    }

    @Override
    public String toString() {
      return "<" + myVariableName + "," + myState + ">";
    }
  }

  /**
   * A state together with the instruction it was inferred at and, for a checked call or cast, what
   * the check was made on.
   */
  public static class PhpVariableDfaStateWithInstruction<T> extends PhpVariableDfaState<T> {
    private final PhpInstruction myInstruction;
    private final @Nullable PhpStateArgumentInfo myInfo;

    public PhpVariableDfaStateWithInstruction(CharSequence variableName, T state, PhpInstruction instruction) {
      this(variableName, state, instruction, null);
    }

    public PhpVariableDfaStateWithInstruction(CharSequence variableName, T state, PhpInstruction instruction,
                                              @Nullable PhpStateArgumentInfo info) {
      super(variableName, state);
      myInstruction = instruction;
      myInfo = info;
    }

    public PhpInstruction getInstruction() {
      return myInstruction;
    }

    public @Nullable PhpStateArgumentInfo getInfo() {
      return myInfo;
    }

    @Override
    public PhpVariableDfaState<T> copy(T state) {
      return new PhpVariableDfaStateWithInstruction<>(getVariableName(), state, myInstruction, myInfo);
    }
  }
}
