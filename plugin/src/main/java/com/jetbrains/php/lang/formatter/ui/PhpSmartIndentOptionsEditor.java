package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.SmartIndentOptionsEditor;

/**
 * The indent options of the PHP code style page: the smart indent options with nothing taken away.
 */
public class PhpSmartIndentOptionsEditor extends SmartIndentOptionsEditor {
}
