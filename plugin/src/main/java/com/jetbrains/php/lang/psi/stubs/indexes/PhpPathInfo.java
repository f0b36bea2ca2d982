/*
 * Immutable value naming a class alone, a method of a class, or an access string on a class with
 * an inverse flag. The factories fill the unused fields with empty strings, and equality and
 * hashing cover all four fields, so instances work as map or set keys.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhpPathInfo {
  @NotNull private final String myClassFQN;
  @NotNull private final String myMethodName;
  @NotNull private final String myAccess;
  private final boolean myInverseAccess;

  private PhpPathInfo(@NotNull final String classFQN,
                      @NotNull final String methodName,
                      @NotNull final String access,
                      final boolean inverseAccess
  ) {
    myClassFQN = classFQN;
    myMethodName = methodName;
    myAccess = access;
    myInverseAccess = inverseAccess;
  }

  @NotNull
  public String getClassFQN() {
    return myClassFQN;
  }

  @NotNull
  public String getMethodName() {
    return myMethodName;
  }

  public boolean isInverseAccess() {
    return myInverseAccess;
  }

  @NotNull
  public String getAccess() {
    return myAccess;
  }

  @NotNull
  public static PhpPathInfo byAccess(@NotNull final String classFqn, @NotNull final String access, boolean inverse) {
    // The method name is left empty, so this describes the class plus an access rather than a
    // method.
    return new PhpPathInfo(classFqn, "", access, inverse);
  }

  @NotNull
  public static PhpPathInfo byMethod(@NotNull final String classFqn,
                                     @NotNull final String methodName) {
    return new PhpPathInfo(classFqn, methodName, "", false);
  }

  @NotNull
  public static PhpPathInfo byClass(@NotNull final String classFQN) {
    // byClass("X") equals byMethod("X", "") and also byAccess("X", "", false), since all three
    // leave every field but the class empty or false.
    return byMethod(classFQN, "");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpPathInfo info = (PhpPathInfo)o;
    // The inverse flag is part of equality, so the same access with opposite flags gives two
    // distinct values.
    return myInverseAccess == info.myInverseAccess && Objects.equals(myClassFQN, info.myClassFQN) && Objects.equals(myMethodName, info.myMethodName) && Objects.equals(myAccess, info.myAccess);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myClassFQN, myMethodName, myAccess, myInverseAccess);
  }
}
