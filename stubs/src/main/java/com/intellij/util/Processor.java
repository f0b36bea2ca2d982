// Stand-in for the IDE platform's Processor: handles one item and says whether to go on.
package com.intellij.util;

public interface Processor<T> {
  boolean process(T t);
}
