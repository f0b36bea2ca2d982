// Stand-in for the IDE platform's WrapType: when the formatter may break a line before a block.
package com.intellij.formatting;

public enum WrapType {
  ALWAYS, NORMAL, NONE, CHOP_DOWN_IF_LONG
}
