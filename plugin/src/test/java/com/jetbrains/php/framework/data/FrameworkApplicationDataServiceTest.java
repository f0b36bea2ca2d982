/*
 * Checks that the application-level service stores tool descriptions as XML files under
 * commandlinetools in the config path, and that a fresh instance reads them back. It also checks
 * that unparseable files are reported, and that loadChanged deletes stored files missing from its
 * list. The config path comes from the idea.config.path system property, which each test sets and
 * tearDown clears so other tests in the same JVM do not see it.
 */
package com.jetbrains.php.framework.data;

import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FrameworkApplicationDataServiceTest {
  @AfterEach
  void tearDown() {
    System.clearProperty("idea.config.path");
  }

  @Test
  void savedToolsAreReadAgainAndBrokenFilesReported(@TempDir Path config) throws Exception {
    System.setProperty("idea.config.path", config.toString());
    FrameworkConfigurationDescription zend = FrameworkDescriptionTest.zend();
    // One instance writes and a second instance reads, so the second can only know the Zend tool
    // from the file on disk.
    new FrameworkApplicationDataService().loadChanged(List.of(new FrameworkDataService.FrameworkFileData(zend, null, "Zend.xml", false)));
    Path dir = config.resolve("commandlinetools");
    // This XML is cut off. The service must still load Zend.xml, and list this file among the
    // errors with a handle to the file itself.
    Files.writeString(dir.resolve("Broken.xml"), "<framework name=");

    FrameworkApplicationDataService service = new FrameworkApplicationDataService();
    assertEquals(Map.of("zf", "/opt/zf.sh"), service.getAliasesAndInvokeTexts());
    assertEquals("zf create project ", service.getCommands().get(0).getAliasedBasicText());
    List<Pair<String, VirtualFile>> errors = service.getErrorMessages();
    assertEquals(1, errors.size());
    assertEquals("Broken.xml", errors.get(0).second.getName());

    // An empty list removes the stored Zend.xml and leaves no commands.
    service.loadChanged(List.of());
    assertFalse(Files.exists(dir.resolve("Zend.xml")));
    assertTrue(service.getCommands().isEmpty());
  }
}
