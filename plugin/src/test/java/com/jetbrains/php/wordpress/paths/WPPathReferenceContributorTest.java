/*
 * Checks that WordPress path strings lead to files, using ExampleHost's goto targets on a theme's
 * index.php. get_header('shop') resolves to header-shop.php in the same folder, and a path
 * appended to get_template_directory() resolves under the theme.
 */
package com.jetbrains.php.wordpress.paths;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** get_header('shop') leads to header-shop.php beside the file; get_template_directory() . '/inc/x.php' to inc/x.php. */
class WPPathReferenceContributorTest {
  @Test
  void templateNamesAndThemePathsLeadToTheirFiles(@TempDir Path dir) throws Exception {
    Path theme = Files.createDirectories(dir.resolve("theme"));
    Path header = Files.writeString(theme.resolve("header-shop.php"), "<?php\n");
    Path inc = Files.writeString(Files.createDirectories(theme.resolve("inc")).resolve("x.php"), "<?php\n");
    String text = "<?php\nget_header('shop');\nrequire get_template_directory() . '/inc/x.php';\n";
    Path index = Files.writeString(theme.resolve("index.php"), text);
    // Adding 1 to the offset places the caret inside the literal, after its first character.
    assertEquals(List.of(path(header)), ExampleHost.gotoTargets(index.toString(), text.indexOf("shop") + 1));
    assertEquals(List.of(path(inc)), ExampleHost.gotoTargets(index.toString(), text.indexOf("x.php") + 1));
  }

  /**
   * The slash form, which is how gotoTargets reports paths.
   */
  private static String path(Path file) {
    return file.toString().replace('\\', '/');
  }
}
