// Stand-in for the IDE platform's Disposable: something to release when its owner goes away.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
