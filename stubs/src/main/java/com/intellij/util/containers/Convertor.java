// Stand-in for the IDE platform's Convertor: turns one value into another.
package com.intellij.util.containers;

@FunctionalInterface
public interface Convertor<Src, Dst> {
  Dst convert(Src o);
}
