/*
 * Documentation source for a whole PHP file. Its title is the file's location string with
 * backslashes turned into slashes; when the file has no presentation or no location string, it
 * falls back to the default source's title.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.navigation.ItemPresentation;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpFileDocSource extends PhpDefaultDocSource {
    private PhpFile myFile;

    public PhpFileDocSource(PhpFile element, boolean isGenerationForRenderedDoc) {
        super(element, isGenerationForRenderedDoc);
        myFile = element;
    }

    @NotNull
    public String getTitle() {
        final ItemPresentation presentation = myFile.getPresentation();
        if (presentation == null) {
            final String title = super.getTitle();
            if (title == null) {
                throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/PhpFileDocSource.getTitle must not return null");
            }
            return title;
        }
        String title = presentation.getLocationString();
        if (title != null) {
            title = title.replace('\\', '/');
        }
        final String s = title == null ? super.getTitle() : title;
        if (s == null) {
            throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/documentation/PhpFileDocSource.getTitle must not return null");
        }
        return s;
    }
}
