// Stand-in for the IDE platform's UsageOptions: the options of one usage search.
package com.intellij.find.usages.api;

public interface UsageOptions {
  default boolean isUsages() {
    return true;
  }
}
