/*
 * Checks that QualityToolBlackList.loadState turns saved path strings into files and keeps only
 * those that exist, and that adding a file already listed is refused.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class QualityToolBlackListTest {
  @Test
  void loadStateResolvesSavedPathsAndSkipsMissingFiles(@TempDir Path dir) throws Exception {
    File kept = Files.createFile(dir.resolve("Kept.php")).toFile();
    QualityToolBlackList saved = new QualityToolBlackList();
    // Gone.php is never created, so loading drops it.
    saved.setFilePaths(List.of(kept.getPath(), dir.resolve("Gone.php").toString()));

    QualityToolBlackList loaded = new QualityToolBlackList();
    loaded.loadState(saved);

    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(kept);
    assertTrue(loaded.containsFile(file));
    // After loading, only the path of the kept file remains.
    assertEquals(List.of(file.getPath()), loaded.getFilePaths());
    assertFalse(loaded.addFile(file), "a file already listed is not added twice");
  }
}
