// Stand-in for the IDE platform's CodeStyleConfigurable: a language's code style settings page.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.options.Configurable;

public interface CodeStyleConfigurable extends Configurable {
}
