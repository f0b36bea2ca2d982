/*
 * Registers the PHAR file type with the IDE, first with its default matching and then with six
 * extra patterns for compound archive names (tar, zip, gzip and bzip2 variants) so that they are
 * recognised as PHAR files too.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class PharFileTypeFactory extends FileTypeFactory {

  @Override
  public void createFileTypes(@NotNull final FileTypeConsumer consumer) {
    consumer.consume(PharFileType.INSTANCE);

    final FileNameMatcherFactory matcherFactory = FileNameMatcherFactory.getInstance();
    // Each call registers one wildcard pattern, and "*.phar.tar.gz" is registered as a pattern of
    // its own, so a file named "lib.phar.tar.gz" matches PHAR directly.
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.tar")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.tar.gz")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.tar.bz2")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.zip")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.gz")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.bz2")});
  }
}
