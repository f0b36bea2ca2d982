/*
 * Pairs a hook name with a hook type as one value. Equality and hashing combine both fields, so a
 * hook can be used as a set member or map key.
 */
package com.jetbrains.php.wordpress.hooks;

import org.jetbrains.annotations.NotNull;

public class WPHook {
  private final @NotNull WPHookName myName;
  private final @NotNull WPHookType myType;

  public WPHook(@NotNull WPHookName name, @NotNull WPHookType type) {
    myName = name;
    myType = type;
  }

  public WPHookType getType() {
    return myType;
  }

  public WPHookName getName() {
    return myName;
  }

  /**
   * Tests against a name and type without building a WPHook. Unlike equals(Object), the type here
   * is compared with equals rather than identity.
   */
  public boolean equals(WPHookName name, WPHookType type) {
    return myType.equals(type) && myName.equals(name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o instanceof WPHook that) {
      if (!myName.equals(that.myName)) return false;
      if (myType != that.myType) return false;

      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int result = myName.hashCode();
    // Mixes in the enum ordinal, which matches the identity comparison of types in equals.
    result = 31 * result + myType.ordinal();
    return result;
  }

  @Override
  public String toString() {
    return "WPHook{" +
           "myName='" + myName + '\'' +
           ", myType=" + myType +
           '}';
  }
}
