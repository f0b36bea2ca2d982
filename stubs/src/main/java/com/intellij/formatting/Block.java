// Stand-in for the IDE platform's Block: a block of the formatter's model.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;

public interface Block {
  TextRange getTextRange();
}
