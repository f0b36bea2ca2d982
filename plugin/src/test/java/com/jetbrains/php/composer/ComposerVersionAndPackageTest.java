/*
 * Covers three Composer helpers: parsing and comparing versions taken from constraint strings,
 * loading package entries from separator-joined lines, and reading the vendor and bin folders from
 * composer.json. Each test uses inline strings or an in-memory file.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.Pair;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.composer.statistics.ComposerPackageVersion;
import com.jetbrains.php.composer.statistics.ComposerPackageVersionParser;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ComposerVersionAndPackageTest {
  @Test
  void versionsReadFromConstraintsCompareByNumericParts() {
    // The >= operator is dropped and the numbers are kept; a leading v is accepted too, as the
    // next comparison shows.
    ComposerPackageVersion fix = ComposerPackageVersionParser.parseVersion(">=6.6.5");
    assertNotNull(fix);
    assertTrue(fix.isGreaterThan(ComposerPackageVersionParser.parseVersion("v6.6.4")));
    // The parts compare as numbers: minor 10 beats 6, so 6.6.5 is not greater than 6.10.0,
    // although comparing the strings as text would put 6.6.5 higher.
    assertFalse(fix.isGreaterThan(ComposerPackageVersionParser.parseVersion("6.10.0")));
    // 6.6 and 6.6.0-beta1 parse to equal versions.
    assertEquals(ComposerPackageVersionParser.parseVersion("6.6"), ComposerPackageVersionParser.parseVersion("6.6.0-beta1"));
    // A branch name without numbers yields null instead of a version.
    assertNull(ComposerPackageVersionParser.parseVersion("dev-master"));
  }

  @Test
  void packageListLinesNeedNameVersionsAndDescription() throws Exception {
    String sep = " ::::: ";
    // The versions field is split on commas and the blank entry is dropped, so "1.0, ,2.0" gives
    // exactly 1.0 and 2.0.
    List<ComposerPackage> packages = ComposerPackage.loadPackages(new String[]{"a/b" + sep + "1.0, ,2.0" + sep + "Lib"});
    assertEquals("a/b", packages.get(0).getName());
    assertEquals(List.of("1.0", "2.0"), packages.get(0).getVersions());
    // A blank package name and a line with only two fields are both rejected with
    // InvalidDataException.
    assertThrows(InvalidDataException.class, () -> ComposerPackage.loadPackages(new String[]{" " + sep + "1.0" + sep + "x"}));
    assertThrows(InvalidDataException.class, () -> ComposerPackage.loadPackages(new String[]{"a/b" + sep + "1.0"}));
  }

  @Test
  void aVendorDirThatIsNotAStringLeavesTheDefaultDirs() {
    // vendor-dir is an object here, not a string, so the defaults vendor and vendor/bin are
    // returned.
    LightVirtualFile config = new LightVirtualFile("composer.json", "{\"config\": {\"vendor-dir\": {\"path\": \"lib\"}}}");
    assertEquals(Pair.create("vendor", "vendor/bin"), ComposerConfigUtils.getVendorAndBinDirs(config));
  }
}
