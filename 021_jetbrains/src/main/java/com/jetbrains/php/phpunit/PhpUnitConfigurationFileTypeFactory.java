/*
 * Registers files named exactly phpunit.xml.dist as XML, so the IDE treats that PHPUnit
 * configuration file like any other XML file.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class PhpUnitConfigurationFileTypeFactory extends FileTypeFactory {
    @Override
    public void createFileTypes(@NotNull FileTypeConsumer consumer) {
        consumer.consume(XmlFileType.INSTANCE, new FileNameMatcher[] { new ExactFileNameMatcher("phpunit.xml.dist") });
    }
}
