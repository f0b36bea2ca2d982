// Stand-in for the IDE platform's SmartIndentOptionsEditor: the indent part of a code style page with continuation and smart-tab options.
package com.intellij.application.options;

public class SmartIndentOptionsEditor extends IndentOptionsEditor {
}
