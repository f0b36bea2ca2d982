// Stand-in for the IDE platform's AutoImportOptionsProvider: a language's part of the Auto Import settings page.
package com.intellij.application.options.editor;

import com.intellij.openapi.options.UnnamedConfigurable;

public interface AutoImportOptionsProvider extends UnnamedConfigurable {
}
