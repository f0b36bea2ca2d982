package com.jetbrains.php.drupal.hooks;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Drupal 7 hook completion through the host: in a module's .inc file, the hooks that Drupal's module.inc invokes. */
class DrupalHooksCompletionHostTest {
  @Test
  void completesTheModulesHookImplementations(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    Files.createDirectories(dir.resolve("sites"));
    Files.createDirectories(dir.resolve("includes"));
    Files.createDirectories(dir.resolve("modules/mymod"));
    Files.writeString(dir.resolve(".idea/workspace.xml"), "<project version=\"4\">\n  <component name=\"DrupalConfiguration\" enabled=\"true\" version=\"7\">\n" +
                                                          "    <drupalPath>" + dir.toRealPath() + "</drupalPath>\n  </component>\n</project>\n");
    Files.writeString(dir.resolve("includes/module.inc"), "<?php\nfunction core() { module_invoke_all('cron'); drupal_alter('form', $x); }\n");
    Files.writeString(dir.resolve("modules/mymod/mymod.module"), "<?php\n");
    String text = "<?php\n\nfunction mymod_\n";
    Files.writeString(dir.resolve("modules/mymod/mymod.pages.inc"), text);
    Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                                      ExampleHost.class.getName(), "complete", "modules/mymod/mymod.pages.inc", String.valueOf(text.indexOf("mymod_") + 6))
      .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    List<String> printed = new String(host.getInputStream().readAllBytes()).lines().toList();
    assertEquals(0, host.waitFor());
    assertEquals(Set.of("mymod_cron", "mymod_form_alter"), Set.copyOf(printed));
  }
}
