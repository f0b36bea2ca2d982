// Stand-in for the IDE platform's XmlZenCodingGeneratorImpl: expands Emmet abbreviations into XML and HTML tags (no expansion engine here).
package com.intellij.codeInsight.template.emmet.generators;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import org.jetbrains.annotations.NotNull;

public class XmlZenCodingGeneratorImpl {
  /** Whether abbreviations are expanded at the callback's place. */
  public boolean isMyContext(@NotNull CustomTemplateCallback callback, boolean wrapping) {
    return false;
  }
}
