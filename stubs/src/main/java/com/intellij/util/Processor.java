// Stand-in for the IDE platform's Processor: handles one value, answering false to stop.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
