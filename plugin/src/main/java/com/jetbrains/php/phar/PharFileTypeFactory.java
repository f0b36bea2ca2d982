/*
 * Registers the phar file type and maps compound file names to it, so archives packed as tar,
 * gzipped tar or zip are also recognised as phars.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

/**
 * Registers Phar file type.
 */
public class PharFileTypeFactory extends FileTypeFactory {

  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(PharFileType.INSTANCE);

    FileNameMatcherFactory matcherFactory = FileNameMatcherFactory.getInstance();
    // Each pattern covers names ending in that suffix, so "lib.phar.tar.gz" matches the second
    // pattern only.
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.tar")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.tar.gz")});
    consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{matcherFactory.createMatcher("*.phar.zip")});
  }
}
