// Stand-in for the IDE platform's ScrollType: how far an editor scrolls to show the caret.
package com.intellij.openapi.editor;

public enum ScrollType {
  MAKE_VISIBLE, RELATIVE, CENTER
}
