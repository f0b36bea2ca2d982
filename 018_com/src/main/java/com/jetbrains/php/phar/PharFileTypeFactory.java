/*
 * Registers the phar file type with the IDE twice over: first under its default extension, then
 * under three compound name patterns. This way names such as lib.phar.tar.gz resolve to the same
 * INSTANCE.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class PharFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(@NotNull final FileTypeConsumer consumer) {
    consumer.consume(PharFileType.INSTANCE);

    FileNameMatcherFactory factory = FileNameMatcherFactory.getInstance();
    consumer.consume(PharFileType.INSTANCE, factory.createMatcher("*.phar.tar"));
    consumer.consume(PharFileType.INSTANCE, factory.createMatcher("*.phar.tar.gz"));
    consumer.consume(PharFileType.INSTANCE, factory.createMatcher("*.phar.zip"));
  }
}
