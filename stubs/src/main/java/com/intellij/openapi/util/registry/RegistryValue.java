// Stand-in for the IDE platform's RegistryValue: one named tuning value.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String myKey;
  volatile String myValue;

  RegistryValue(@NotNull String key) {
    myKey = key;
  }

  public @NotNull String getKey() {
    return myKey;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(myValue);
  }

  public int asInteger() {
    try {
      return myValue == null ? 0 : Integer.parseInt(myValue.trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  public @NotNull String asString() {
    return myValue == null ? "" : myValue;
  }

  /** Whether a value was set here; none is set by default. */
  public boolean isChangedFromDefault() {
    return myValue != null;
  }

  public void setValue(String value) {
    myValue = value;
  }

  public void setValue(boolean value) {
    myValue = String.valueOf(value);
  }

  public void setValue(int value) {
    myValue = String.valueOf(value);
  }
}
