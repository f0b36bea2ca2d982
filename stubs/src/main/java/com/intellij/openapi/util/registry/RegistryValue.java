// Stand-in for the IDE platform's RegistryValue: one named tuning value, its declared default unless set.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

public class RegistryValue {
  private final String myKey;
  private final String myDefault;
  volatile String myValue;

  RegistryValue(@NotNull String key, @NotNull String defaultValue) {
    myKey = key;
    myDefault = defaultValue;
  }

  public @NotNull String getKey() {
    return myKey;
  }

  public boolean asBoolean() {
    return Boolean.parseBoolean(asString().trim());
  }

  public int asInteger() {
    try {
      return Integer.parseInt(asString().trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }

  public @NotNull String asString() {
    String value = myValue;
    return value == null ? myDefault : value;
  }

  /** Whether a value other than the declared default was set. */
  public boolean isChangedFromDefault() {
    return !asString().equals(myDefault);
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
