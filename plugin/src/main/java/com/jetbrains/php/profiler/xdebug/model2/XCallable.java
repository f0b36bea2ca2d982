/*
 * Identifies a profiled function by its source position and name, and uses both fields for
 * equality and hashing. The constructor is private, so instances come only from the UNKNOWN and
 * root constants or from createCallable. That method interns the name and passes the new object to
 * the storage's createOrGet.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.util.containers.WeakStringInterner;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;
import com.jetbrains.php.profiler.xdebug.model2.storage.XModelStorage;

import java.util.Objects;

public class XCallable {
  public final ProfilerSourcePositionData mySourcePosition;
  public final String myFunctionName;


  /**
   * The model builder uses this callable for placeholder calls when a sub-call has no finished
   * call to attach.
   */
  public static final XCallable UNKNOWN = new XCallable(ProfilerSourcePositionData.NULL, "UNKNOWN");

  public static final String ALL_SCRIPTS = "<All scripts>";
  /**
   * XModel compares against this by identity and treats it as meaning all tree roots together.
   */
  public static final XCallable CALLABLE_ROOT = new XCallable(ProfilerSourcePositionData.NULL, ALL_SCRIPTS);


  static final WeakStringInterner INTERNER = new WeakStringInterner();

  private XCallable(final ProfilerSourcePositionData sourcePosition, final String functionName) {
    mySourcePosition = sourcePosition;
    myFunctionName = functionName;
  }

  public static XCallable createCallable(final XModelStorage storage, final ProfilerSourcePositionData sourcePosition, final String functionName) {
    return storage.createOrGet(new XCallable(sourcePosition, INTERNER.intern(functionName)));
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final XCallable callable = (XCallable)o;
    return Objects.equals(mySourcePosition, callable.mySourcePosition) && Objects.equals(myFunctionName, callable.myFunctionName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mySourcePosition, myFunctionName);
  }
}
