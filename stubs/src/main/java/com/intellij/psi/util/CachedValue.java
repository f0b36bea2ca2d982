// Stand-in for the IDE platform's CachedValue: a value computed on demand and kept until its dependencies change.
package com.intellij.psi.util;

public interface CachedValue<T> {
  T getValue();
}
