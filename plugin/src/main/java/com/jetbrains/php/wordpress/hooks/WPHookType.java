/*
 * Pairs each hook kind with the PHP function that registers a callback and the functions that fire
 * the hook. It can also look up a kind from a function name. Both lookups walk values() in
 * declaration order and return the first match, or null when no kind matches.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.util.ArrayUtilRt;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The two kinds of WordPress hooks, each with the function that registers a callback and the
 * functions that fire the hook.
 */
public enum WPHookType {
  ACTION("add_action", "do_action", "do_action_ref_array", "do_action_deprecated"),
  FILTER("add_filter", "apply_filters", "apply_filters_ref_array", "apply_filters_deprecated");

  private final @NonNls String myRegistrationMethodName;
  private final @NonNls List<String> myInvocationMethodNames;

  WPHookType(@NonNls String registrationMethodName, @NonNls String... invocationMethodNames) {
    myRegistrationMethodName = registrationMethodName;
    // List.of builds an unmodifiable list, so callers of getInvocationMethodNames cannot change
    // it.
    myInvocationMethodNames = List.of(invocationMethodNames);
  }

  @NotNull
  public String getRegistrationMethodName() {
    return myRegistrationMethodName;
  }

  @NotNull
  public List<String> getInvocationMethodNames() {
    return myInvocationMethodNames;
  }

  /**
   * Builds a new array on each call, in declaration order: {"add_action", "add_filter"}.
   */
  public static String @NotNull [] getRegistrationMethodNames() {
    List<String> names = new ArrayList<>();
    for (WPHookType type : values()) {
      names.add(type.myRegistrationMethodName);
    }
    return ArrayUtilRt.toStringArray(names);
  }

  @Nullable
  public static WPHookType findByRegistrationMethod(@Nullable String functionName) {
    for (WPHookType type : values()) {
      // Calling equals on the stored name means a null functionName simply matches nothing and
      // throws nothing.
      if (type.myRegistrationMethodName.equals(functionName)) return type;
    }
    return null;
  }

  @Nullable
  public static WPHookType findByInvocationMethod(@Nullable String functionName) {
    for (WPHookType type : values()) {
      if (type.myInvocationMethodNames.contains(functionName)) return type;
    }
    return null;
  }
}
