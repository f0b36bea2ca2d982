package com.jetbrains.php.injection;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.lang.inspections.PhpSwitchComposerLanguageLevelQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The languages of the IDE's other plug-ins (Gherkin, YAML, JSON, XML with DOM) through the host and the plug-in's classes. */
class StandInLanguagesHostTest {
  private static String inspect(Path path) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(path.toString()), ExampleHost.class.getClassLoader(), new PrintStream(out, true));
    return out.toString();
  }

  private static PsiFile psiFile(HostProject project, Path path) {
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
  }

  @Test
  void featureStepsLeadToTheirBehatStepMethodsAndBackToTheSteps(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("Context.php"), "<?php\nnamespace Behat\\Behat\\Context;\ninterface Context {}\n");
    Path context = Files.writeString(dir.resolve("FeatureContext.php"), """
      <?php
      class FeatureContext implements \\Behat\\Behat\\Context\\Context {
        /**
         * @Given /^I have (\\d+) apples$/
         */
        public function apples($count) {}
      }
      """);
    String feature = "Feature: Apples\n  Scenario: Eating\n    Given I have 3 apples\n    Then nothing happens\n";
    Path file = Files.writeString(dir.resolve("apples.feature"), feature);
    String target = context.toString().replace('\\', '/') + ":6:3";
    assertEquals(List.of(target), ExampleHost.gotoTargets(file.toString(), feature.indexOf("I have") + 2));
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), feature.indexOf("nothing") + 2));

    HostProject project = new HostProject(dir);
    project.open(dir);
    Method method = PsiTreeUtil.findChildrenOfType(psiFile(project, context), Method.class).iterator().next();
    List<String> steps = ReferencesSearch.search(method).findAll().stream().map(PsiReference::getElement).map(e -> e.getText()).toList();
    assertEquals(List.of("Given I have 3 apples"), steps);
  }

  @Test
  void composeFileValuesAreCheckedAgainstItsSchema(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("docker-compose.yml"), """
      version: "2"
      services:
        web:
          image: nginx
          isolation: sometimes
          pids_limit: 10
          build:
            - nope
      """);
    String problems = inspect(dir);
    assertTrue(problems.contains("docker-compose.yml:5:16: ComposeUnknownValues: Value 'sometimes' is not expected here"), problems);
    assertTrue(problems.contains("docker-compose.yml:8:7: ComposeUnknownValues: A list is not expected for 'build'"), problems);
    assertTrue(problems.endsWith("2 problems in 1 files\n"), problems);
  }

  @Test
  void composerAndPhpUnitConfigurationFilesAreParsedAsTheirTypesSay(@TempDir Path dir) throws Exception {
    String json = "{\n  \"name\": \"acme/app\",\n  \"require\": {\"php\": \">=7.1\", \"ext-json\": \"*\"}\n}\n";
    Path composerJson = Files.writeString(dir.resolve("composer.json"), json);
    Path composerLock = Files.writeString(dir.resolve("composer.lock"), json);
    Path phpunit = Files.writeString(dir.resolve("phpunit.xml.dist"), "<?xml version=\"1.0\"?>\n<phpunit bootstrap=\"a.php\"/>\n");
    HostProject project = new HostProject(dir);
    project.open(dir);
    var php = PhpSwitchComposerLanguageLevelQuickFix.findPhpProperty(psiFile(project, composerJson));
    assertEquals(">=7.1", ((JsonStringLiteral)php.getValue()).getValue());
    assertInstanceOf(JsonFile.class, psiFile(project, composerLock));
    assertEquals("phpunit", ((XmlFile)psiFile(project, phpunit)).getRootTag().getName());
  }

  @Test
  void phingDefaultTargetResolvesOrIsReported(@TempDir Path dir) throws Exception {
    String text = "<?xml version=\"1.0\"?>\n<project name=\"demo\" default=\"build\">\n  <target name=\"build\"/>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("\"build\"") + 2));
    Files.writeString(file, text.replace("default=\"build\"", "default=\"deploy\""));
    String problems = inspect(file);
    assertTrue(problems.contains("build.xml:2:30: PhingDomInspection: Cannot resolve 'deploy'  [fix: Create target 'deploy']"), problems);
  }
}
