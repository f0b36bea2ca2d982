// Stand-in for the IDE platform's PairFunction: a function of two arguments.
package com.intellij.util;

public interface PairFunction<A, B, R> {
  R fun(A a, B b);
}
