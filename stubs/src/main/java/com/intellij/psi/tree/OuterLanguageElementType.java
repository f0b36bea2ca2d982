// Stand-in for the IDE platform's OuterLanguageElementType: the type of a leaf that holds text of another language in a template file.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public class OuterLanguageElementType extends IElementType {
  public OuterLanguageElementType(@NotNull String debugName, Language language) {
    super(debugName, language);
  }
}
