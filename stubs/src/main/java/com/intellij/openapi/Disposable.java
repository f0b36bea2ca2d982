// Stand-in for the IDE platform's Disposable: something to release when its parent goes.
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
