// Stand-in for the IDE platform's FormattingMode: whether a model is built to reformat text or only to adjust indents.
package com.intellij.formatting;

public enum FormattingMode {
  REFORMAT, ADJUST_INDENT
}
