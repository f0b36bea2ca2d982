package com.jetbrains.php.composer.actions;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerActionHostTest {
  @Test
  void installOnAComposerJsonMakesVendorAndPrintsTheLog() throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/composer")), "no Composer");
    Path dir = RunHostTest.projectFolder();
    Path file = Files.writeString(dir.resolve("composer.json"), "{\"name\": \"me/app\", \"require\": {}}\n");
    // As a user does on the Composer settings screen: the composer executable.
    ExampleHost.openFile(file);
    ComposerDataService.getInstance(ExampleHost.project())
      .setExecutionData(ComposerDataService.constructExecutionData(true, "/usr/bin/composer", null, null));
    String printed = RunHostTest.printed(() -> HostAction.perform("ComposerInstallAction", file.toString(), null, getClass().getClassLoader()));
    assertTrue(!printed.contains("is not available") && printed.contains("/usr/bin/composer install --no-interaction --ansi\n"), printed);
    // The log reads as lines: the command, then Composer's output, then the summary, each ending its line.
    assertTrue(printed.matches("(?s).*\n\u2001All packages for \\S*composer\\.json have been installed\\.\n.*"), printed);
    assertTrue(Files.isRegularFile(dir.resolve("vendor/autoload.php")), printed);
  }
}
