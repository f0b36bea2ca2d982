/*
 * Adds the PHP checkboxes to the editor's code folding options page. The constructor binds the
 * bean configurable to the live State object of PhpCodeFoldingConfiguration and registers one
 * checkbox per State field, so toggling a box writes straight into the persisted state. The doc
 * comment flag gets no checkbox here because it is kept in the shared folding settings.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.application.options.editor.CodeFoldingOptionsProvider;
import com.intellij.openapi.options.BeanConfigurable;
import com.jetbrains.php.PhpBundle;

public class PhpCodeFoldingOptionsProvider extends BeanConfigurable<PhpCodeFoldingConfiguration.State>
        implements CodeFoldingOptionsProvider {

    public PhpCodeFoldingOptionsProvider() {
        super(PhpCodeFoldingConfiguration.getInstance().getState());

        // Each first argument must match a public State field name exactly, or the checkbox has
        // nothing to bind to.
        checkBox("COLLAPSE_IMPORTS", PhpBundle.message("folding.checkbox.collapse.imports"));
        checkBox("COLLAPSE_METHOD_BODY", PhpBundle.message("folding.checkbox.collapse.method.body"));
        checkBox("COLLAPSE_FUNCTION_BODY", PhpBundle.message("folding.checkbox.collapse.function.body"));
        checkBox("COLLAPSE_PHP_TAGS", PhpBundle.message("folding.checkbox.collapse.php.tags"));
        checkBox("COLLAPSE_HERE_DOCS", PhpBundle.message("folding.checkbox.collapse.heredocs.and.nowdocs"));
    }
}
