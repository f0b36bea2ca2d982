// Stand-in for the IDE platform's TemplateDataElementType: the root type of a template file's data layer; here the
// layer is parsed over the whole text (the outer template code is not cut out). It remembers which tokens are data text, so
// that the template formatter can tell the data text from the template language's own nodes.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.Language;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateDataElementType extends IFileElementType {
  /** The tokens that the data layers of the template languages are made of. */
  private static final Set<IElementType> ourTemplateTexts = ConcurrentHashMap.newKeySet();
  private final IElementType myTemplateElementType;
  private final IElementType myOuterElementType;

  public TemplateDataElementType(@NotNull String debugName, @NotNull Language language, @NotNull IElementType templateElementType,
                                 @NotNull IElementType outerElementType) {
    super(debugName, language);
    myTemplateElementType = templateElementType;
    myOuterElementType = outerElementType;
    ourTemplateTexts.add(templateElementType);
  }

  /** Whether tokens of the type are the data text of a template language (the text its data layer is made of). */
  public static boolean isTemplateText(@NotNull IElementType type) {
    return ourTemplateTexts.contains(type);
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
