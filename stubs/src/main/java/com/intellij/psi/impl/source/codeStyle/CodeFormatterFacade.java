// Stand-in for the IDE platform's CodeFormatterFacade: the key that says the formatter is wrapping long lines.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.openapi.util.Key;

public class CodeFormatterFacade {
  public static final Key<Boolean> WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY = Key.create("WRAP_LONG_LINE_DURING_FORMATTING_IN_PROGRESS_KEY");
}
