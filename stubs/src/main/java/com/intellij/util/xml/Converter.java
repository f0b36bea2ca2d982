// Stand-in for the IDE platform's DOM Converter: turns attribute text into a value and back.
package com.intellij.util.xml;

public abstract class Converter<T> {
  public abstract T fromString(String s, ConvertContext context);

  public abstract String toString(T t, ConvertContext context);
}
