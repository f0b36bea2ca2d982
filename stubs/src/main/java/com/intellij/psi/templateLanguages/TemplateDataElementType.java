// Stand-in for the IDE platform's TemplateDataElementType: the root type of a template file's data layer; here the
// layer is parsed over the whole text (the outer template code is not cut out).
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class TemplateDataElementType extends IFileElementType {
  private final IElementType myTemplateElementType;
  private final IElementType myOuterElementType;

  public TemplateDataElementType(@NotNull String debugName, @NotNull Language language, @NotNull IElementType templateElementType,
                                 @NotNull IElementType outerElementType) {
    super(debugName, language);
    myTemplateElementType = templateElementType;
    myOuterElementType = outerElementType;
  }

  public @NotNull IElementType getTemplateElementType() {
    return myTemplateElementType;
  }

  public @NotNull IElementType getOuterElementType() {
    return myOuterElementType;
  }

  /** The language the data layer is parsed in. */
  protected @NotNull Language getTemplateFileLanguage(TemplateLanguageFileViewProvider viewProvider) {
    return viewProvider.getTemplateDataLanguage();
  }
}
