package com.jetbrains.php.debug.common;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The variables a stopped debug session knows in one stack frame, by name (without "$"), so completion and type
 * inference can use their runtime types.
 */
public class PhpDebugRuntimeEnvironment {
  private final Map<String, PhpRuntimeVariable> myVariables = new LinkedHashMap<>();

  public synchronized void registerVariable(@NotNull PhpRuntimeVariable variable) {
    myVariables.put(variable.getPresentableName(), variable);
  }

  @NotNull
  public synchronized Collection<PhpRuntimeVariable> getDefinedVariables() {
    return new ArrayList<>(myVariables.values());
  }

  /** The runtime type of the variable with this name; empty when the frame has no such variable. */
  @NotNull
  public synchronized PhpType getType(@NotNull String name) {
    PhpRuntimeVariable variable = myVariables.get(name);
    return variable == null ? new PhpType() : variable.getType();
  }
}
