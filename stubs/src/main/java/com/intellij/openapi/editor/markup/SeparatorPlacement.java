// Stand-in for the IDE platform's SeparatorPlacement: whether a separator line goes above or below its line.
package com.intellij.openapi.editor.markup;

public enum SeparatorPlacement {
  TOP, BOTTOM
}
