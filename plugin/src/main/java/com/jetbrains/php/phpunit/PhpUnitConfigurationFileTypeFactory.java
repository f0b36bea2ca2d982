/*
 * Registers the exact file name phpunit.xml.dist as an XML file type, so only a file with
 * precisely that name is treated as XML by this matcher.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeFactory;

import org.jetbrains.annotations.NotNull;

public class PhpUnitConfigurationFileTypeFactory extends FileTypeFactory {
  @Override
  public void createFileTypes(@NotNull FileTypeConsumer consumer) {
    consumer.consume(XmlFileType.INSTANCE, new ExactFileNameMatcher("phpunit.xml.dist"));
  }
}
