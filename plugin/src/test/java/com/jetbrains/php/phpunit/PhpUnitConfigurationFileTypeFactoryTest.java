/*
 * Runs the factory against a consumer that fails on any extension-based registration and collects
 * the name matchers given for XML. It then checks that exactly one matcher exists and that it
 * accepts the exact name phpunit.xml.dist but not phpunit.xml.
 */
package com.jetbrains.php.phpunit;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PhpUnitConfigurationFileTypeFactoryTest {
  @Test
  void mapsOnlyTheDistConfigNameToXml() {
    List<FileNameMatcher> matchers = new ArrayList<>();
    new PhpUnitConfigurationFileTypeFactory().createFileTypes(new FileTypeConsumer() {
      @Override
      public void consume(FileType fileType, String extensions) {
        fail("no extension is registered");
      }

      @Override
      public void consume(FileType fileType, FileNameMatcher... m) {
        // Any matcher registered for a type other than XML fails the test.
        assertSame(XmlFileType.INSTANCE, fileType);
        matchers.addAll(List.of(m));
      }

      @Override
      public FileType getStandardFileTypeByName(String name) {
        return null;
      }
    });
    assertEquals(1, matchers.size());
    assertTrue(matchers.get(0).acceptsCharSequence("phpunit.xml.dist"));
    assertFalse(matchers.get(0).acceptsCharSequence("phpunit.xml"));
  }
}
