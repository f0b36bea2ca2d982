/*
 * Builds the PHP part of the code folding settings page. Six check boxes are each bound by field
 * name to a boolean in the shared folding state, so toggling a box writes that public field
 * directly.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.application.options.editor.CodeFoldingOptionsProvider;
import com.intellij.openapi.options.BeanConfigurable;
import com.jetbrains.php.PhpBundle;

public class PhpCodeFoldingOptionsProvider extends BeanConfigurable<PhpCodeFoldingConfiguration.State> implements CodeFoldingOptionsProvider {
  public PhpCodeFoldingOptionsProvider() {
    // The state object held by the application service is passed, so edits land in the persisted
    // settings. Each string must match a field name in State exactly.
    super(PhpCodeFoldingConfiguration.getInstance().getState());
      checkBox("COLLAPSE_CLASSES", PhpBundle.message("folding.checkbox.collapse.classes"));
      checkBox("COLLAPSE_IMPORTS", PhpBundle.message("folding.checkbox.collapse.imports"));
      checkBox("COLLAPSE_METHOD_BODY", PhpBundle.message("folding.checkbox.collapse.method.body"));
      checkBox("COLLAPSE_FUNCTION_BODY", PhpBundle.message("folding.checkbox.collapse.function.body"));
      checkBox("COLLAPSE_PHP_TAGS", PhpBundle.message("folding.checkbox.collapse.php.tags"));
      checkBox("COLLAPSE_HERE_DOCS", PhpBundle.message("folding.checkbox.collapse.heredocs.and.nowdocs"));
  }
}
