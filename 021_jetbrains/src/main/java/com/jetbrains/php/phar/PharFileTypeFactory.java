/*
 * Registers the phar file type with the IDE, first with the type's own default matching. It then
 * adds three compound archive suffixes, each through a separate consume call with a wildcard
 * matcher.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.fileTypes.FileNameMatcherFactory;

public class PharFileTypeFactory extends FileTypeFactory {
    @Override
    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        consumer.consume(PharFileType.INSTANCE);

        // TODO: allow choice of other extensions
        // Add default extensions
        FileNameMatcherFactory factory = FileNameMatcherFactory.getInstance();

        // Full masks such as *.phar.tar.gz tie names like lib.phar.tar.gz to this type, which
        // matching on the last suffix alone would not do.
        consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{factory.createMatcher("*.phar.tar")});
        consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{factory.createMatcher("*.phar.tar.gz")});
        consumer.consume(PharFileType.INSTANCE, new FileNameMatcher[]{factory.createMatcher("*.phar.zip")});
    }
}
