/*
 * PSI file for Blade HTML content: an HTML file built on the BLADE_FILE element type, whose debug
 * string includes the file name.
 */
package com.jetbrains.php.blade.html;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.html.HtmlFileImpl;

public class BladeHtmlFileImpl extends HtmlFileImpl {

    public BladeHtmlFileImpl(final FileViewProvider viewProvider) {
        super(viewProvider, BladeHTMLParserDefinition.BLADE_FILE);
    }

    @Override
    public String toString() {
        return "BladeHtmlFile:" + getName();
    }

}
