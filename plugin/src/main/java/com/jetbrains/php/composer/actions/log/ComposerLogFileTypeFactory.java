/*
 * Registers the Composer log file type for files carrying that type's default extension.
 */
package com.jetbrains.php.composer.actions.log;

import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class ComposerLogFileTypeFactory extends FileTypeFactory {
    @Override
    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        // The extension is read from the file type itself, so changing the type's default
        // extension also changes which files this registration claims.
        consumer.consume(ComposerLogFileType.INSTANCE, new ExtensionFileNameMatcher(ComposerLogFileType.INSTANCE.getDefaultExtension()));
    }
}
