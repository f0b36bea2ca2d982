/*
 * XML extension for Blade HTML files. It is available only for the Blade HTML file type, and it
 * delegates namespace lookup and self-closing tag rules to a plain HTML extension.
 */
package com.jetbrains.php.blade.html;

import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.DefaultXmlExtension;
import com.intellij.xml.HtmlXmlExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeHtmlXmlExtension extends DefaultXmlExtension {

    /**
     * One delegate per extension object, reused for both namespace lookup and self-closing checks.
     */
    private final HtmlXmlExtension htmlXmlExtension = new HtmlXmlExtension();

    @Override
    public boolean isAvailable(final PsiFile file) {
        return file.getFileType() == BladeHtmlFileType.INSTANCE;
    }

    @Override
    public String @Nullable [][] getNamespacesFromDocument(final XmlDocument parent, final boolean declarationsExist) {
        // declarations are always treated as absent
        return htmlXmlExtension.getNamespacesFromDocument(parent, false);
    }

    @Override
    public boolean isSelfClosingTagAllowed(@NotNull final XmlTag tag) {
        return htmlXmlExtension.isSelfClosingTagAllowed(tag);
    }
}
