/*
 * Collects what the Composer file type factory registers by giving it a consumer that records each
 * file-name matcher with its file type. The factory must register exactly one matcher, mapped to
 * JSON, and no extension.
 */
package com.jetbrains.php.composer;

import com.intellij.json.JsonFileType;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ComposerFileTypeFactoryTest {
  @Test
  void lockFileIsReadAsJson() {
    Map<FileNameMatcher, FileType> registered = new HashMap<>();
    new ComposerFileTypeFactory().createFileTypes(new FileTypeConsumer() {
      @Override
      public void consume(FileType fileType, String extensions) {
        // Any registration by extension fails the test immediately.
        fail("no extension is registered");
      }

      @Override
      public void consume(FileType fileType, FileNameMatcher... matchers) {
        for (FileNameMatcher m : matchers) registered.put(m, fileType);
      }

      @Override
      public FileType getStandardFileTypeByName(String name) {
        return null;
      }
    });
    assertEquals(1, registered.size());
    FileNameMatcher matcher = registered.keySet().iterator().next();
    assertSame(JsonFileType.INSTANCE, registered.get(matcher));
    // The matcher accepts composer.lock but not composer.json, so this factory maps only the lock
    // file to JSON.
    assertTrue(matcher.acceptsCharSequence("composer.lock"));
    assertFalse(matcher.acceptsCharSequence("composer.json"));
  }
}
