/*
 * Drives the Composer install and add-dependency actions through the example host. Tests that need
 * the real composer executable are skipped when it is absent. Each test writes a composer.json
 * into a fresh project folder and opens it, then sets the executable in the project's Composer
 * data service. It performs the action by id on that file and inspects the printed console text,
 * standard error or the resulting files. State changed for a test, namely the standard error
 * stream, the packagist URL property, the typed dialog text and the local server, is restored in
 * finally blocks.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.ide.plugins.LocalPackagist;
import com.intellij.openapi.ui.DialogWrapper;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.run.RunHostTest;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ComposerActionHostTest {
  @Test
  void installOnAComposerJsonMakesVendorAndPrintsTheLog() throws Exception {
    // assumeTrue marks the test as skipped rather than failed when /usr/bin/composer is not
    // executable.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/composer")), "no Composer");
    Path dir = RunHostTest.projectFolder();
    Path file = Files.writeString(dir.resolve("composer.json"), "{\"name\": \"me/app\", \"require\": {}}\n");
    // As a user does on the Composer settings screen: the composer executable.
    ExampleHost.openFile(file);
    ComposerDataService.getInstance(ExampleHost.project())
      .setExecutionData(ComposerDataService.constructExecutionData(true, "/usr/bin/composer", null, null));
    // printed returns the console text written while the action runs on the opened composer.json.
    String printed = RunHostTest.printed(() -> HostAction.perform("ComposerInstallAction", file.toString(), null, getClass().getClassLoader()));
    // The echoed command line must appear with its flags, and no unavailable-executable message
    // may appear alongside it.
    assertTrue(!printed.contains("is not available") && printed.contains("/usr/bin/composer install --no-interaction --ansi\n"), printed);
    // The log reads as lines: the command, then Composer's output, then the summary, each ending its line.
    assertTrue(printed.matches("(?s).*\n\u2001All packages for \\S*composer\\.json have been installed\\.\n.*"), printed);
    // The autoload file in vendor shows that the install really ran, not only that it was printed.
    assertTrue(Files.isRegularFile(dir.resolve("vendor/autoload.php")), printed);
  }

  @Test
  void aMissingExecutableShowsTheSettingsDialogsErrorAndRunsNothing() throws Exception {
    // The absolute path is needed because the expected error text below contains it verbatim.
    Path dir = RunHostTest.projectFolder().toAbsolutePath();
    Path file = Files.writeString(dir.resolve("composer.json"), "{\"name\": \"me/app\", \"require\": {}}\n");
    ExampleHost.openFile(file);
    ComposerDataService.getInstance(ExampleHost.project())
      .setExecutionData(ComposerDataService.constructExecutionData(true, dir + "/missing", null, null));
    // The settings error is written to standard error, so the stream is swapped for a buffer and
    // put back in finally even when the assertion fails.
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream complaints = new java.io.ByteArrayOutputStream();
    System.setErr(new java.io.PrintStream(complaints, true));
    try {
      String printed = RunHostTest.printed(() -> HostAction.perform("ComposerInstallAction", file.toString(), null, getClass().getClassLoader()));
      assertTrue(!printed.contains("install --no-interaction"), printed);
    }
    finally {
      System.setErr(err);
    }
    // Checked only after System.err is restored; the message names the settings screen and the
    // missing file.
    assertTrue(complaints.toString().contains("Composer Settings: Composer cannot be run: File " + dir + "/missing is not found\n"), complaints.toString());
  }

  @Test
  void installNamesACreatedFileThatIsNotTextWithoutItsBytes() throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/composer")), "no Composer");
    // A local path package me/logo carries a non-text file that install copies into vendor.
    Path dir = RunHostTest.projectFolder().toAbsolutePath(), logo = Files.createDirectories(dir.resolve("packages/logo"));
    Files.writeString(logo.resolve("composer.json"), "{\"name\": \"me/logo\", \"version\": \"1.0.0\"}");
    Files.write(logo.resolve("logo.png"), new byte[]{(byte)0x89, 'P', 'N', 'G', 0, (byte)0xff});
    // symlink false makes Composer mirror the package instead of linking it, and turning off
    // packagist.org limits the install to the path repository.
    Path file = Files.writeString(dir.resolve("composer.json"), "{\"name\": \"me/app\", \"repositories\": [{\"type\": \"path\", " +
      "\"url\": \"packages/logo\", \"options\": {\"symlink\": false}}, {\"packagist.org\": false}], \"require\": {\"me/logo\": \"1.0.0\"}}\n");
    ExampleHost.openFile(file);
    ComposerDataService.getInstance(ExampleHost.project())
      .setExecutionData(ComposerDataService.constructExecutionData(true, "/usr/bin/composer", null, null));
    String printed = RunHostTest.printed(() -> HostAction.perform("ComposerInstallAction", file.toString(), null, getClass().getClassLoader()));
    // The log lists the copied file as new and binary and must not print its contents, which would
    // include the PNG letters.
    assertTrue(printed.contains("--- " + dir.resolve("vendor/me/logo/logo.png") + " (new, binary)\n") && !printed.contains("PNG"), printed);
  }

  @Test
  void addDependencyTakesThePackageAndItsNewestVersionFromThePackagistStandInAndRequiresIt() throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/composer")), "no Composer");
    Path dir = RunHostTest.projectFolder().toAbsolutePath();
    // Two folders declare the same package me/greeter at 1.4.0 and 1.2.0; composer.json lists only
    // the greeter folder as a path repository.
    Path greeter = Files.createDirectories(dir.resolve("packages/greeter")), old = Files.createDirectories(dir.resolve("packages/old"));
    Files.writeString(greeter.resolve("composer.json"), "{\"name\": \"me/greeter\", \"description\": \"Says hello\", \"version\": \"1.4.0\"}");
    Files.writeString(old.resolve("composer.json"), "{\"name\": \"me/greeter\", \"description\": \"Says hello\", \"version\": \"1.2.0\"}");
    Path file = Files.writeString(dir.resolve("composer.json"), "{\"name\": \"me/app\", \"repositories\": [{\"type\": \"path\", " +
      "\"url\": \"packages/greeter\", \"options\": {\"symlink\": false}}, {\"packagist.org\": false}], \"require\": {}}\n");
    ExampleHost.openFile(file);
    ComposerDataService.getInstance(ExampleHost.project())
      .setExecutionData(ComposerDataService.constructExecutionData(true, "/usr/bin/composer", null, null));
    // Port 0 lets the local packagist pick a free port, which the system property then hands to
    // the action as its base URL.
    com.sun.net.httpserver.HttpServer packagist = LocalPackagist.start(0, List.of(greeter, old));
    System.setProperty("packagist.url", "http://localhost:" + packagist.getAddress().getPort() + "/");
    // Sets the text the dialog reports as typed by the user: the package name to add.
    DialogWrapper.typedByUser = "me/greeter";
    try {
      String printed = RunHostTest.printed(() -> HostAction.perform("ComposerAddDependencyAction", file.toString(), "1:1", getClass().getClassLoader()));
      // The newer of the two served versions, 1.4.0, is required and then installed by mirroring
      // the path package.
      assertTrue(printed.contains("composer require me/greeter:1.4.0 ") && printed.contains("Installing me/greeter (1.4.0): Mirroring from packages/greeter"), printed);
    }
    finally {
      // Resetting the typed text and the property and stopping the server keeps later tests on
      // their defaults.
      DialogWrapper.typedByUser = null;
      System.clearProperty("packagist.url");
      packagist.stop(0);
    }
  }
}
