/*
 * Adds three checkboxes for PHP folding to the code folding settings page. Each one edits a field
 * of the shared PhpCodeFoldingSettings instance.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.application.options.editor.CodeFoldingOptionsProvider;
import com.intellij.openapi.options.BeanConfigurable;
import com.jetbrains.php.PhpBundle;

public class PhpCodeFoldingOptionsProvider extends BeanConfigurable<PhpCodeFoldingSettings> implements CodeFoldingOptionsProvider {
  public PhpCodeFoldingOptionsProvider() {
    super(PhpCodeFoldingSettings.getInstance());
    // BeanConfigurable binds each checkbox to the settings field named by the string, so these
    // strings must match real field names of PhpCodeFoldingSettings.
    checkBox("COLLAPSE_CLASSES", PhpBundle.message("folding.checkbox.collapse.classes"));
    checkBox("COLLAPSE_PHP_TAGS", PhpBundle.message("folding.checkbox.collapse.php.tags"));
    checkBox("COLLAPSE_HERE_DOCS", PhpBundle.message("folding.checkbox.collapse.heredocs.and.nowdocs"));
  }

}
