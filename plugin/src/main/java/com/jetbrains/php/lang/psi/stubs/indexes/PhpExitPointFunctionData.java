package com.jetbrains.php.lang.psi.stubs.indexes;

import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * A function or method that .phpstorm.meta.php declares an exit point (exitPoint(...)): the flow
 * ends at its calls, or only at calls whose arguments match the given values.
 */
public final class PhpExitPointFunctionData {
  private final @Nullable String myNamespaceFQN;
  private final @Nullable String myClassName;
  private final @NotNull String myFunctionName;
  private final @NotNull List<PhpExpectedFunctionArgument> myExpectedFunctionArguments;

  public PhpExitPointFunctionData(@Nullable String namespaceFQN, @Nullable String className, @NotNull String functionName,
                                  @NotNull List<PhpExpectedFunctionArgument> expectedFunctionArguments) {
    myNamespaceFQN = namespaceFQN;
    myClassName = className;
    myFunctionName = functionName;
    myExpectedFunctionArguments = expectedFunctionArguments;
  }

  public @Nullable String getNamespaceFQN() {
    return myNamespaceFQN;
  }

  /**
   * The short name of the method's class; null for a function.
   */
  public @Nullable String getClassName() {
    return myClassName;
  }

  public @NotNull String getFunctionName() {
    return myFunctionName;
  }

  /**
   * The argument values that make a call an exit point; empty for every call.
   */
  public @NotNull List<PhpExpectedFunctionArgument> getExpectedFunctionArguments() {
    return myExpectedFunctionArguments;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PhpExitPointFunctionData)) return false;
    PhpExitPointFunctionData other = (PhpExitPointFunctionData)o;
    return Objects.equals(myNamespaceFQN, other.myNamespaceFQN) && Objects.equals(myClassName, other.myClassName) &&
           myFunctionName.equals(other.myFunctionName) && myExpectedFunctionArguments.equals(other.myExpectedFunctionArguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myNamespaceFQN, myClassName, myFunctionName, myExpectedFunctionArguments);
  }
}
