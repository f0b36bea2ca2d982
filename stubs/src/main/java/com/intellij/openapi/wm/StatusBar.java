// Stand-in for the IDE platform's StatusBar: the line of text at the bottom of the IDE window (nothing is shown here).
package com.intellij.openapi.wm;

public interface StatusBar {
  default void setInfo(String text) {
  }
}
