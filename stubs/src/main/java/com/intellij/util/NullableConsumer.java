// Stand-in for the IDE platform's NullableConsumer: a Consumer that may be given null.
package com.intellij.util;

@FunctionalInterface
public interface NullableConsumer<T> extends Consumer<T> {
}
