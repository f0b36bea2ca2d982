/*
 * Namespace hook for XML-based files that supplies no default namespaces and lets the doctype
 * override the namespace only for files of the Blade HTML file type.
 */
package com.jetbrains.php.blade.html;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlFileNSInfoProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeHtmlFileNSInfoProvider implements XmlFileNSInfoProvider {
    @Nullable
    @Override
    public String[][] getDefaultNamespaces(@NotNull XmlFile file) {
        return null;
    }

    @Override
    public boolean overrideNamespaceFromDocType(final @NotNull XmlFile file) {
        return file.getFileType() == BladeHtmlFileType.INSTANCE;
    }
}
