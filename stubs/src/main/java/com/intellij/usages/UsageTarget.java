// Stand-in for the IDE platform's UsageTarget: what a usage search looks for.
package com.intellij.usages;

public interface UsageTarget {
  default boolean isValid() {
    return true;
  }
}
