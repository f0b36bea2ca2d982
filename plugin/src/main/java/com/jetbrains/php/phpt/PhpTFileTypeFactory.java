/*
 * Registers the PhpT file type with the IDE under its own default extension, so files with that
 * extension open as this type.
 */
package com.jetbrains.php.phpt;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class PhpTFileTypeFactory extends FileTypeFactory {

    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        consumer.consume(PhpTFileType.INSTANCE, PhpTFileType.INSTANCE.getDefaultExtension());
    }
}
