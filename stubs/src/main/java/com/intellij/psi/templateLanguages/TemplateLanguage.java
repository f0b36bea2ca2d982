// Stand-in for the IDE platform's TemplateLanguage: marks a language whose files hold text of another (data) language.
package com.intellij.psi.templateLanguages;

public interface TemplateLanguage {
}
