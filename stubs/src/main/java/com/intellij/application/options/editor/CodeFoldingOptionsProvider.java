// Stand-in for the IDE platform's CodeFoldingOptionsProvider: a language's part of the code-folding settings page.
package com.intellij.application.options.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface CodeFoldingOptionsProvider extends UnnamedConfigurable {
}
