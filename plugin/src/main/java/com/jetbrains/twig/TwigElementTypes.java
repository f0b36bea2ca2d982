package com.jetbrains.twig;

import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.OuterLanguageElementType;

/**
 * The file and template types of Twig: the Twig file root, the text between Twig's tags
 * (TEMPLATE_HTML_TEXT), the Twig code as the data language sees it (OUTER_ELEMENT_TYPE), and the root of
 * the data language's layer (TEMPLATE_DATA).
 */
public interface TwigElementTypes {
  IFileElementType TWIG_FILE = new IFileElementType("TWIG_FILE", TwigLanguage.INSTANCE);
  IElementType TEMPLATE_HTML_TEXT = new TwigElementType("TEMPLATE_HTML_TEXT");
  IElementType OUTER_ELEMENT_TYPE = new OuterLanguageElementType("TWIG_FRAGMENT", TwigLanguage.INSTANCE);
  TemplateDataElementType TEMPLATE_DATA =
    new TemplateDataElementType("TWIG_TEMPLATE_DATA", TwigLanguage.INSTANCE, TEMPLATE_HTML_TEXT, OUTER_ELEMENT_TYPE);
}
