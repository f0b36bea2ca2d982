// Stand-in for the IDE platform's UsageDescriptor: one counted feature usage.
package com.intellij.internal.statistic.beans;

import org.jetbrains.annotations.NotNull;

public final class UsageDescriptor {
  private final String myKey;
  private final int myValue;

  public UsageDescriptor(@NotNull String key, int value) {
    myKey = key;
    myValue = value;
  }

  /** One usage of the key. */
  public UsageDescriptor(@NotNull String key) {
    this(key, 1);
  }

  public @NotNull String getKey() {
    return myKey;
  }

  public int getValue() {
    return myValue;
  }
}
