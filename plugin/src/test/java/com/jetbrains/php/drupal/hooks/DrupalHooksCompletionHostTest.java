/*
 * Builds a small Drupal 7 tree in a temporary folder, then runs the example host as a separate
 * Java process once for each of two files, asking for completions at the end of the unfinished
 * function name. It checks that the printed variants are exactly the hook functions that follow
 * from the calls in includes/module.inc. The .idea/workspace.xml settings turn Drupal support on
 * and give the folder as the Drupal path. A config folder, passed to the child through
 * idea.config.path, holds the file type mapping that makes .module files PHP.
 */
package com.jetbrains.php.drupal.hooks;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Drupal 7 hook completion through the host: in a module's .inc file (and its .module file, where the user's settings make it
 * PHP), the hooks that Drupal's module.inc invokes. */
class DrupalHooksCompletionHostTest {
  @Test
  void completesTheModulesHookImplementations(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    Files.createDirectories(dir.resolve("sites"));
    Files.createDirectories(dir.resolve("includes"));
    Files.createDirectories(dir.resolve("modules/mymod"));
    // toRealPath resolves any symbolic links in the temporary folder's path before it is written
    // into the settings as the Drupal path.
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project version=\"4\">\n  <component name=\"DrupalConfiguration\" enabled=\"true\" version=\"7\">\n" +
                                                          "    <drupalPath>" + dir.toRealPath() + "</drupalPath>\n  </component>\n</project>\n");
    // The two calls decide the expected variants: module_invoke_all('cron') gives mymod_cron and
    // drupal_alter('form', ...) gives mymod_form_alter.
    Files.writeString(dir.resolve("includes/module.inc"), "<?php\nfunction core() { module_invoke_all('cron'); drupal_alter('form', $x); }\n");
    String text = "<?php\n\nfunction mymod_\n";
    Files.writeString(dir.resolve("modules/mymod/mymod.module"), text);
    Files.writeString(dir.resolve("modules/mymod/mymod.pages.inc"), text);
    // The user's settings associate .module files with PHP, as Drupal support asks.
    Files.createDirectories(dir.resolve("config/options"));
    Files.writeString(dir.resolve("config/options/filetypes.xml"), "<application><component name=\"FileTypeManager\"><extensionMap>" +
                                                                   "<mapping ext=\"module\" type=\"PHP\"/></extensionMap></component></application>");
    for (String file : List.of("modules/mymod/mymod.pages.inc", "modules/mymod/mymod.module")) {
      // The child reuses this JVM's java binary and class path, and runs in the temporary folder
      // so the relative file paths resolve there. The caret offset is 16 + 6 = 22, just after
      // "mymod_": the prefix "<?php\n\nfunction " is 16 characters. Standard error is discarded,
      // so only the variants are read.
      Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                                        "-Didea.config.path=" + dir.resolve("config"), ExampleHost.class.getName(), "complete", file,
                                        String.valueOf(text.indexOf("mymod_") + 6))
        .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      // Standard output is read to the end before waitFor, so the child cannot block on a full
      // pipe. Each line is one variant.
      List<String> printed = new String(host.getInputStream().readAllBytes()).lines().toList();
      assertEquals(0, host.waitFor());
      // Comparing sets ignores order and duplicates. The file path is the failure message, so a
      // failure shows which of the two files went wrong.
      assertEquals(Set.of("mymod_cron", "mymod_form_alter"), Set.copyOf(printed), file);
    }
  }
}
