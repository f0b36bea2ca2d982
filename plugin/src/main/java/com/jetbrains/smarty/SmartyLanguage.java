/*
 * The single Smarty language object, registered under the ID "Smarty" and marked as a template
 * language.
 */
package com.jetbrains.smarty;

import com.intellij.lang.Language;
import com.intellij.psi.templateLanguages.TemplateLanguage;

public class SmartyLanguage extends Language implements TemplateLanguage {
    /**
     * Every Smarty PSI file and highlighter refers to this one shared instance.
     */
    public static SmartyLanguage INSTANCE = new SmartyLanguage();

    private SmartyLanguage() {
        super("Smarty");
    }
}
