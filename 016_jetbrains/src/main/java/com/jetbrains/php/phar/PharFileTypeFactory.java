/*
 * Registers the Phar file type with the IDE's file-type consumer, first under the type's own
 * default extension and then under six extra wildcard patterns. These cover Phar archives wrapped
 * in tar or zip, optionally compressed, so names such as "app.phar.tar.gz" or "app.phar.zip" open
 * as the same type.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class PharFileTypeFactory extends FileTypeFactory {

  @Override
  public void createFileTypes(final @NotNull FileTypeConsumer consumer) {
    consumer.consume(PharFileType.INSTANCE);

    final FileNameMatcherFactory fileMatcherFactory = FileNameMatcherFactory.getInstance();

    consumer.consume(PharFileType.INSTANCE, fileMatcherFactory.createMatcher("*.phar.tar"));
    consumer.consume(PharFileType.INSTANCE, fileMatcherFactory.createMatcher("*.phar.tar.gz"));
    consumer.consume(PharFileType.INSTANCE, fileMatcherFactory.createMatcher("*.phar.tar.bz2"));
    consumer.consume(PharFileType.INSTANCE, fileMatcherFactory.createMatcher("*.phar.zip"));

    // Compressed Phar files with no tar or zip container between the ".phar" and the compression
    // suffix.
    consumer.consume(PharFileType.INSTANCE, fileMatcherFactory.createMatcher("*.phar.gz"));
    consumer.consume(PharFileType.INSTANCE, fileMatcherFactory.createMatcher("*.phar.bz2"));
  }
}
