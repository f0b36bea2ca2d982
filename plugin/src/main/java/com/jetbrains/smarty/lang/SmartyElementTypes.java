/*
 * Defines the shared element-type constants for Smarty templates and config files: token and node
 * types, the root type for each language, and the template-data type that builds an HTML tree
 * beneath the Smarty one.
 */
package com.jetbrains.smarty.lang;

import com.intellij.psi.templateLanguages.TemplateDataElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.OuterLanguageElementType;
import com.jetbrains.smarty.SmartyConfigLanguage;
import com.jetbrains.smarty.SmartyLanguage;

public interface SmartyElementTypes {
    IElementType TEMPLATE_HTML_TEXT = new SmartyElementType("SMARTY_TEMPLATE_HTML_TEXT");
  IElementType OUTER_ELEMENT_TYPE = new OuterLanguageElementType("SMARTY_FRAGMENT", SmartyLanguage.INSTANCE);
  /**
   * Uses the two constants above, so they must stay declared first; TEMPLATE_HTML_TEXT tokens
   * become data-language text, and the other tokens show up there as OUTER_ELEMENT_TYPE fragments.
   */
  TemplateDataElementType TEMPLATE_DATA = new TemplateDataElementType("SMARTY_TEMPLATE_DATA", SmartyLanguage.INSTANCE, TEMPLATE_HTML_TEXT, OUTER_ELEMENT_TYPE);
    IElementType TEMPLATE_PHP_TEXT = new SmartyElementType("SMARTY_TEMPLATE_PHP_TEXT");

    IFileElementType SMARTY_FILE = new IFileElementType("SNARTY_FILE", SmartyLanguage.INSTANCE);
    IFileElementType SMARTY_CONFIG_FILE = new IFileElementType("SMARTY_CONFIG_FILE", SmartyConfigLanguage.INSTANCE);
  IElementType SMARTY_FILE_CONTENT = new SmartyElementType("SMARTY_FILE_CONTENT");
}
