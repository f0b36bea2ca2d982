/*
 * Makes the IDE treat files named composer.lock as JSON by registering a file-name matcher with
 * the JSON file type.
 */
package com.jetbrains.php.composer;

import com.intellij.json.JsonFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class ComposerFileTypeFactory extends FileTypeFactory {

    @Override
    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        // Only a file whose whole name is composer.lock matches; other .lock files keep their own
        // type.
        consumer.consume(JsonFileType.INSTANCE, new ExactFileNameMatcher("composer.lock"));
    }
}
