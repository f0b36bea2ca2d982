// Stand-in for the IDE platform's EditorOptionsProvider: a page of the editor's general settings.
package com.intellij.application.options.editor;

import com.intellij.openapi.options.SearchableConfigurable;

public interface EditorOptionsProvider extends SearchableConfigurable {
}
