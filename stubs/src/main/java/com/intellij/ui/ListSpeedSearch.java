// Stand-in for the IDE platform's ListSpeedSearch: type-to-find in a list; here nothing is installed.
package com.intellij.ui;

import javax.swing.JList;

public class ListSpeedSearch<T> {
  public static <T> ListSpeedSearch<T> installOn(JList<T> list) {
    return new ListSpeedSearch<>();
  }
}
