package com.jetbrains.php.tools.quality;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.jetbrains.php.run.RunHostTest;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class QualityToolHostTest {
  @Test
  void inspectPrintsTheProblemsOfCodeSnifferWhenTheProfileSwitchesItsInspectionOn() throws Exception {
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcs")), "no PHP_CodeSniffer");
    Path file = Files.writeString(RunHostTest.projectFolder().resolve("q.php"), "<?php\n$a = 1;\nif($a){echo 1;}\n");
    // As a user does on the settings screens: the inspection on in the project's profile, the tool's path set.
    ExampleHost.openFile(file);
    ProjectInspectionProfileManager.getInstance(ExampleHost.project()).getCurrentProfile().setToolEnabled("PhpCSValidationInspection", true);
    PhpCSConfigurationManager.getInstance(ExampleHost.project()).getOrCreateLocalSettings().setToolPath("/usr/bin/phpcs");
    String printed = RunHostTest.printed(() -> ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), System.out));
    assertTrue(printed.contains("q.php:3:1: PhpCSAnnotatorProxy: phpcs: Expected \"if (...) {\\n\"; found \"if(...){\""), printed);
    assertTrue(printed.contains("q.php:2:1: PhpCSAnnotatorProxy: phpcs: Missing file doc comment"), printed);
  }
}
