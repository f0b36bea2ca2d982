/*
 * Checks how the Composer service answers which version an installed package can be updated to. A
 * project rooted in a temporary folder with an empty composer.json gives the service its config
 * file. Each call to updateAvailableVersions hands the service a whole map of package names to
 * versions, and getUpdateAvailableVersion then reads that map. The project's Composer data setting
 * for loading update availability also governs the lookup, so switching it off hides versions
 * already stored.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The versions installed packages can be updated to: looked up regardless of case, and kept from no one while loading is off. */
class ComposerAvailablePackageVersionsServiceTest {
  @TempDir
  Path dir;

  @Test
  void versionsByPackageNameAndLoadingSwitch() throws Exception {
    // An empty JSON object is enough: the file only has to exist on disk for findFileByIoFile to
    // return it as a VirtualFile.
    Path composerJson = Files.writeString(dir.resolve("composer.json"), "{}");
    HostProject project = new HostProject(dir);
    VirtualFile config = LocalFileSystem.getInstance().findFileByIoFile(composerJson.toFile());
    ComposerAvailablePackageVersionsService service = new ComposerAvailablePackageVersionsService(project, config);

    service.updateAvailableVersions(Map.of("Vendor/Pkg", "2.0.1", "other/lib", "1.1"));
    // The map key is "Vendor/Pkg" but the lookup uses "vendor/pkg", so names are matched without
    // regard to case.
    assertEquals("2.0.1", service.getUpdateAvailableVersion("vendor/pkg"));
    service.updateAvailableVersions(Map.of("other/lib", "1.2"));
    // The second map has no entry for the package and the earlier answer is gone, so each update
    // replaces the whole set rather than merging into it.
    assertNull(service.getUpdateAvailableVersion("vendor/pkg"));

    ComposerDataService.getInstance(project).setLoadUpdateAvailability(false);
    // "other/lib" still has 1.2 stored from the last update, yet null comes back once loading is
    // switched off.
    assertNull(service.getUpdateAvailableVersion("other/lib"));
  }
}
