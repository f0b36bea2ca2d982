// Stand-in for the IDE platform's SofterReference: a reference the memory manager may clear under pressure.
package com.intellij.util;

public class SofterReference<T> extends java.lang.ref.SoftReference<T> {
  public SofterReference(T referent) {
    super(referent);
  }
}
