/*
 * Exercises the languages of other plug-ins (Gherkin feature files, YAML compose files, composer
 * JSON, PHPUnit and Phing XML) through the ExampleHost entry points goto, inspect, fix and
 * complete, and through the PSI of a HostProject. Each test writes its files into a temp
 * directory. It then compares either goto targets printed as "path:line:column" with forward
 * slashes, or inspection reports of "file:line:column: Inspection: message" lines ending in an "N
 * problems in M files" summary. The inspect helper captures that printed report, and psiFile looks
 * up PSI for a written file.
 */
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
import com.jetbrains.php.behat.steps.generation.BehatStepDefinitionsFactory;
import com.jetbrains.php.lang.inspections.PhpSwitchComposerLanguageLevelQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import org.jetbrains.plugins.cucumber.psi.GherkinStep;
import org.jetbrains.plugins.cucumber.psi.GherkinTableCell;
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
  /**
   * The report is printed to a stream, so it is captured in memory and returned as one string. The
   * path may be a single file or, as in the compose test, a whole directory.
   */
  private static String inspect(Path path) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ExampleHost.inspect(List.of(path.toString()), ExampleHost.class.getClassLoader(), new PrintStream(out, true));
    return out.toString();
  }

  private static PsiFile psiFile(HostProject project, Path path) {
    // Slashes are normalised because the virtual file system looks paths up with forward slashes.
    return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
  }

  @Test
  void featureStepsLeadToTheirBehatStepMethodsAndBackToTheSteps(@TempDir Path dir) throws Exception {
    // The Context interface is declared in the project so the implements clause of FeatureContext
    // has something to resolve to.
    Files.writeString(dir.resolve("Context.php"), "<?php\nnamespace Behat\\Behat\\Context;\ninterface Context {}\n");
    Path context = Files.writeString(dir.resolve("FeatureContext.php"), """
      <?php
      class FeatureContext implements \\Behat\\Behat\\Context\\Context {
        /**
         * @Given /^I have (\\d+) apples$/
         */
        public function apples($count) {}
        #[\\Behat\\Step\\When('I eat :count pears')]
        public function pears($count) {}
      }
      """);
    String feature = "Feature: Apples\n  Scenario: Eating\n    Given I have 3 apples\n    When I eat 2 pears\n    Then nothing happens\n";
    Path file = Files.writeString(dir.resolve("apples.feature"), feature);
    String target = context.toString().replace('\\', '/') + ":6:3";
    assertEquals(List.of(target), ExampleHost.gotoTargets(file.toString(), feature.indexOf("I have") + 2));
    // a step attribute's pattern as a step tag's
    assertEquals(List.of(context.toString().replace('\\', '/') + ":7:3"), ExampleHost.gotoTargets(file.toString(), feature.indexOf("I eat") + 2));
    // "nothing happens" matches no step definition, so the list is empty.
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), feature.indexOf("nothing") + 2));

    HostProject project = new HostProject(dir);
    // The project is opened before the reference search; the goto calls above never needed it.
    project.open(dir);
    // The first Method in tree order is apples. The search from it finds only the Given step, not
    // the When step bound to pears.
    Method method = PsiTreeUtil.findChildrenOfType(psiFile(project, context), Method.class).iterator().next();
    List<String> steps = ReferencesSearch.search(method).findAll().stream().map(PsiReference::getElement).map(e -> e.getText()).toList();
    assertEquals(List.of("Given I have 3 apples"), steps);
  }

  @Test
  void aFeatureInASubfolderSeesTheProjectTheHostRunsIn(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("features/bootstrap"));
    Files.createDirectories(dir.resolve("features/sub"));
    Files.writeString(dir.resolve("features/bootstrap/Context.php"), "<?php\nnamespace Behat\\Behat\\Context;\ninterface Context {}\n");
    Files.writeString(dir.resolve("features/bootstrap/FeatureContext.php"), "<?php\nclass FeatureContext implements \\Behat\\Behat\\Context\\Context {\n" +
      "  /**\n   * @Given /^I have (\\d+) apples$/\n   */\n  public function apples($n) {}\n}\n");
    String feature = "Feature: Apples\n  Scenario: Eating\n    Given I have 3 apples\n";
    Files.writeString(dir.resolve("features/sub/apples.feature"), feature);
    // The host runs in a separate JVM whose working directory is the temp directory, and it gets a
    // relative feature path. This checks that the project root comes from the working directory,
    // so contexts in the sibling bootstrap folder are found. Stderr is discarded.
    Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                                      ExampleHost.class.getName(), "goto", "features/sub/apples.feature", String.valueOf(feature.indexOf("I have") + 2))
      .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    // All of stdout is read before waitFor, so the child cannot block on a full output pipe.
    String printed = new String(host.getInputStream().readAllBytes());
    assertEquals(0, host.waitFor());
    // The expected path is built from the temp directory's real path, which is the form the host
    // prints for the project it opened.
    assertEquals(dir.toRealPath().resolve("features/bootstrap/FeatureContext.php").toString().replace('\\', '/') + ":6:3", printed.trim());
  }

  @Test
  void aStepTableHeaderNamesTheSnippetsTableKeys(@TempDir Path dir) throws Exception {
    // The first table row, "| name | age |", is the header whose cells name the snippet's table
    // keys.
    Path file = Files.writeString(dir.resolve("a.feature"), "Feature: F\n  Scenario: S\n    Given people\n      | name | age |\n      | Ann  | 3   |\n");
    GherkinStep step = PsiTreeUtil.findChildOfType(psiFile(new HostProject(dir), file), GherkinStep.class);
    assertEquals(List.of("name", "age"), step.getTable().getHeaderRow().getPsiCells().stream().map(GherkinTableCell::getName).toList());
    // Because the step carries a table, the generated snippet's text must mention TableNode.
    assertTrue(BehatStepDefinitionsFactory.getInstance().makeSnippet(step, java.util.Set.of()).contains("TableNode"));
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
    // The directory is inspected as a whole, and it holds only the one compose file.
    String problems = inspect(dir);
    assertTrue(problems.contains("docker-compose.yml:5:16: ComposeUnknownValues: Value 'sometimes' is not expected here"), problems);
    assertTrue(problems.contains("docker-compose.yml:8:7: ComposeUnknownValues: A list is not expected for 'build'"), problems);
    // Exactly the two value problems are expected, so every other key passes the schema.
    assertTrue(problems.endsWith("2 problems in 1 files\n"), problems);
  }

  @Test
  void composerAndPhpUnitConfigurationFilesAreParsedAsTheirTypesSay(@TempDir Path dir) throws Exception {
    String json = "{\n  \"name\": \"acme/app\",\n  \"require\": {\"php\": \">=7.1\", \"ext-json\": \"*\"}\n}\n";
    Path composerJson = Files.writeString(dir.resolve("composer.json"), json);
    // The lock file gets the same JSON text and must still be parsed as JSON despite its
    // extension.
    Path composerLock = Files.writeString(dir.resolve("composer.lock"), json);
    Path phpunit = Files.writeString(dir.resolve("phpunit.xml.dist"), "<?xml version=\"1.0\"?>\n<phpunit bootstrap=\"a.php\"/>\n");
    HostProject project = new HostProject(dir);
    project.open(dir);
    // findPhpProperty locates the "php" entry under "require", and the literal's getValue gives
    // ">=7.1" without quotes.
    var php = PhpSwitchComposerLanguageLevelQuickFix.findPhpProperty(psiFile(project, composerJson));
    assertEquals(">=7.1", ((JsonStringLiteral)php.getValue()).getValue());
    assertInstanceOf(JsonFile.class, psiFile(project, composerLock));
    // The ".dist" suffix must not stop the file from being parsed as XML with its root tag.
    assertEquals("phpunit", ((XmlFile)psiFile(project, phpunit)).getRootTag().getName());
  }

  @Test
  void phingDefaultTargetResolvesOrIsReported(@TempDir Path dir) throws Exception {
    String text = "<?xml version=\"1.0\"?>\n<project name=\"demo\" default=\"build\">\n  <target name=\"build\"/>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("\"build\"") + 2));
    Files.writeString(file, text.replace("default=\"build\"", "default=\"deploy\""));
    String problems = inspect(file);
    // After the rename, the unresolved name is reported at column 30, the opening quote of the
    // default value, with a create-target fix.
    assertTrue(problems.contains("build.xml:2:30: PhingDomInspection: Cannot resolve 'deploy'  [fix: Create target 'deploy']"), problems);
  }

  @Test
  void phingcallTargetAndEachNameOfADependsListResolveOrAreReported(@TempDir Path dir) throws Exception {
    String text = "<?xml version=\"1.0\"?>\n<project name=\"demo\" default=\"build\">\n  <target name=\"clean\"/>\n" +
                  "  <target name=\"build\" depends=\"clean, missing\">\n    <phingcall target=\"clean\"/>\n" +
                  "    <foreach list=\"a\" param=\"i\" target=\"clean\"/>\n    <foreach list=\"a\" param=\"i\" target=\"step\"/>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("target=\"clean") + 9));
    // Adding 2 lands inside "clean" of the depends list "clean, missing"; each comma-separated
    // name resolves on its own.
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("clean, ") + 2));
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.lastIndexOf("target=\"clean") + 9));
    String problems = inspect(file);
    // Only "missing" in the depends list and the foreach target "step" are reported. The step
    // entry must be directly followed by the "2 problems" summary.
    assertTrue(problems.contains("build.xml:4:32: PhingDomInspection: Cannot resolve 'missing'  [fix: Create target 'missing']\n") &&
               problems.contains("build.xml:7:40: PhingDomInspection: Cannot resolve 'step'  [fix: Create target 'step']\n2 problems"), problems);
  }

  @Test
  void phingTaskTargetResolvesInTheCalledBuildFile(@TempDir Path dir) throws Exception {
    Path sub = Files.writeString(dir.resolve("sub.xml"), "<project name=\"sub\" default=\"deploy\">\n  <target name=\"deploy\"/>\n</project>\n");
    String text = "<project name=\"demo\" default=\"call\">\n  <property name=\"sub\" value=\"sub.xml\"/>\n  <target name=\"call\">\n" +
                  "    <phing phingfile=\"${sub}\" target=\"deploy\"/>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(sub.toString().replace('\\', '/') + ":2:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("deploy")));
    // With the target found in the called file, the build file reports nothing.
    assertTrue(inspect(file).contains("0 problems"), inspect(file));
  }

  @Test
  void phingCreateTargetFixOfAPhingTaskAddsTheTargetToTheCalledFile(@TempDir Path dir) throws Exception {
    Path sub = Files.writeString(dir.resolve("sub.xml"), "<project name=\"sub\">\n</project>\n");
    String text = "<project name=\"demo\" default=\"call\">\n  <target name=\"call\">\n    <phing phingfile=\"sub.xml\" target=\"deploy\"/>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    // The fix output is the unchanged host file, then a "--- path" line, then the called file's
    // new text. The new target goes before the closing project tag, with an empty line as its
    // body.
    assertEquals(text + "--- " + sub.toString().replace('\\', '/') + "\n<project name=\"sub\">\n<target name=\"deploy\">\n\n</target>\n</project>\n",
                 ExampleHost.fix(file.toString(), "3:40", "Create target 'deploy'", ExampleHost.class.getClassLoader()));
  }

  @Test
  void phingCreateTargetFixOnASelfClosingProjectPutsTheTargetInsideIt(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("build.xml"), "<project name=\"demo\" default=\"deploy\"/>\n");
    // A self-closing project is split into start and end tags so the new target can go inside.
    // Only the one file changes, so no "---" section follows.
    assertEquals("<project name=\"demo\" default=\"deploy\"><target name=\"deploy\">\n\n</target>\n</project>\n",
                 ExampleHost.fix(file.toString(), "1:32", "Create target 'deploy'", ExampleHost.class.getClassLoader()));
  }

  @Test
  void completionInComposerJsonRunsOnlyCompletionContributors(@TempDir Path dir) throws Exception {
    String text = "{\"require\": {\"php\": \">=8.0\"}}";
    Path file = Files.writeString(dir.resolve("composer.json"), text);
    // Only the result's type is checked: completing at the "php" key must return a list rather
    // than fail.
    assertInstanceOf(List.class, ExampleHost.complete(file.toString(), text.indexOf("php"), getClass().getClassLoader()));
  }

  @Test
  void composerJsonAutoloadPathsLeadToTheirFoldersAndFiles(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("src/App"));
    Path helpers = Files.writeString(Files.createDirectories(dir.resolve("lib")).resolve("helpers.php"), "<?php\n");
    String text = "{\"name\": \"me/app\", \"autoload\": {\"psr-4\": {\"App\\\\\": \"src/App/\"}, \"files\": [\"lib/helpers.php\"]}}";
    Path file = Files.writeString(dir.resolve("composer.json"), text);
    // The psr-4 value "src/App/" leads to the folder and the "files" entry to the PHP file. Both
    // are printed as bare paths without line and column.
    assertEquals(List.of(dir.resolve("src/App").toString().replace('\\', '/')), ExampleHost.gotoTargets(file.toString(), text.indexOf("App/") + 1));
    assertEquals(List.of(helpers.toString().replace('\\', '/')), ExampleHost.gotoTargets(file.toString(), text.indexOf("helpers") + 1));
    // The package name "me/app" is no path, so it has no target.
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), text.indexOf("me/app") + 1));
  }

  @Test
  void phingTaskAndSchemaAttributesReferToTheProperties(@TempDir Path dir) throws Exception {
    String text = "<?xml version=\"1.0\"?>\n<project name=\"demo\" default=\"build\">\n  <property name=\"out\" value=\"o\"/>\n" +
                  "  <target name=\"build\" description=\"${out}\">\n    <echo message=\"${nope} ${project.basedir} ${env.HOME} ${who} ${i}\"/>\n" +
                  "    <phingcall target=\"build\"><property name=\"who\" value=\"x\"/></phingcall>\n" +
                  "    <foreach list=\"${out}\" param=\"i\" target=\"build\"><fileset dir=\"${nope}\"/></foreach>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{out}") + 2));
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.lastIndexOf("{out}") + 2));
    // Phing's own properties, and those a phingcall or a foreach passes, are no unresolved names.
    assertEquals(List.of(file.toString().replace('\\', '/') + ":6:31"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{who}") + 2));
    String problems = inspect(file);
    // Only ${nope} is reported, once in the echo and once in the fileset dir. ${project.basedir},
    // ${env.HOME}, ${who} and the foreach param ${i} all pass.
    assertTrue(problems.contains("build.xml:5:19: PhingDomInspection: Cannot resolve 'nope'  [fix: Create property 'nope']\n") &&
               problems.contains("build.xml:7:66: PhingDomInspection: Cannot resolve 'nope'  [fix: Create property 'nope']\n2 problems"), problems);
  }

  @Test
  void phingPropertiesThatTasksSetResolveThere(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("build.properties"), "db.host=localhost\n");
    // Properties come from a loaded file, tstamp, condition, foreach absparam, exec
    // outputProperty, php returnProperty and a property nested in a phing task. The isset check
    // names "nope" without defining it.
    String text = "<project name=\"p\" default=\"all\">\n  <property file=\"${project.basedir}/build.properties\"/>\n  <tstamp/>\n" +
                  "  <condition property=\"is.unix\"><isset property=\"nope\"/></condition>\n  <target name=\"all\">\n" +
                  "    <echo message=\"${db.host} ${DSTAMP} ${is.unix} ${abs} ${color} ${out} ${up} ${nope}\"/>\n" +
                  "    <foreach list=\"a\" param=\"f\" absparam=\"abs\" target=\"all\"/>\n" +
                  "    <exec executable=\"php\" outputProperty=\"out\"/><php expression=\"1\" returnProperty=\"up\"/>\n" +
                  "    <phing phingfile=\"build.xml\" target=\"all\"><property name=\"color\" value=\"red\"/></phing>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":2:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{db.host}") + 2));
    assertTrue(inspect(file).endsWith("build.xml:6:19: PhingDomInspection: Cannot resolve 'nope'  [fix: Create property 'nope']\n1 problems in 1 files\n"), inspect(file));
  }

  @Test
  void phingPropertySetInsideATargetResolvesThere(@TempDir Path dir) throws Exception {
    String text = "<project name=\"p\" default=\"all\"><target name=\"init\"><property name=\"stage\" value=\"test\"/></target>" +
                  "<target name=\"all\" depends=\"init\"><echo message=\"stage ${stage}\"/></target></project>";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    // The property set inside the init target, at column 53 after the 32-character project tag and
    // the 20-character target tag, is visible in all, which depends on init.
    assertEquals(List.of(file.toString().replace('\\', '/') + ":1:53"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{stage}") + 2));
    assertTrue(inspect(file).contains("0 problems"), inspect(file));
  }

  @Test
  void phingPathsBuiltFromAPropertySetInsideATargetAreExpanded(@TempDir Path dir) throws Exception {
    Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("dev.properties"), "db.host=localhost\n");
    Path other = Files.writeString(Files.createDirectories(dir.resolve("sub")).resolve("other.xml"), "<project name=\"o\">\n  <target name=\"hello\"/>\n</project>\n");
    String text = "<project name=\"p\" default=\"all\">\n  <target name=\"init\">\n    <property name=\"conf.dir\" value=\"config\"/>\n" +
                  "    <property file=\"${conf.dir}/dev.properties\"/><property name=\"sub.dir\" value=\"sub\"/>\n  </target>\n" +
                  "  <target name=\"all\" depends=\"init\">\n    <echo message=\"db ${db.host}\"/><phing phingfile=\"${sub.dir}/other.xml\" target=\"hello\"/>\n" +
                  "  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":4:5"), ExampleHost.gotoTargets(file.toString(), text.indexOf("db.host")));
    assertEquals(List.of(other.toString().replace('\\', '/') + ":2:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("hello")));
    assertTrue(inspect(file).contains("0 problems"), inspect(file));
  }

  @Test
  void phingPropertySetInsideATargetFromAnotherPropertyIsExpanded(@TempDir Path dir) throws Exception {
    Files.writeString(Files.createDirectories(dir.resolve("etc")).resolve("ship.properties"), "app.name=shipper\n");
    Path x = Files.writeString(Files.createDirectories(dir.resolve("tools/sub")).resolve("x.xml"), "<project name=\"x\">\n  <target name=\"lint\"/>\n</project>\n");
    // The properties chain: tools comes from project.basedir, sub from ${tools}, and the
    // properties file path from etc.dir. Each expansion must complete before the next path can be
    // found.
    String text = "<project name=\"ship\" default=\"dist\">\n  <property name=\"tools\" value=\"${project.basedir}/tools\"/>\n" +
                  "  <target name=\"config\">\n    <property name=\"etc.dir\" value=\"${project.basedir}/etc\"/><property name=\"sub\" value=\"${tools}/sub\"/>\n" +
                  "    <property file=\"${etc.dir}/ship.properties\"/>\n  </target>\n  <target name=\"dist\" depends=\"config\">\n" +
                  "    <echo message=\"app ${app.name}\"/><phing phingfile=\"${sub}/x.xml\" target=\"lint\"/>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":5:5"), ExampleHost.gotoTargets(file.toString(), text.indexOf("app.name")));
    assertEquals(List.of(x.toString().replace('\\', '/') + ":2:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("lint")));
    assertTrue(inspect(file).contains("0 problems"), inspect(file));
  }

  @Test
  void phingTargetsAndPropertiesOfAnImportedFileResolve(@TempDir Path dir) throws Exception {
    Path common = Files.writeString(Files.createDirectories(dir.resolve("inc")).resolve("common.xml"),
                                    "<project name=\"common\">\n  <property name=\"vendor.dir\" value=\"vendor\"/>\n  <target name=\"common.init\"/>\n</project>\n");
    String text = "<project name=\"app\" default=\"main\">\n  <import file=\"inc/common.xml\"/>\n" +
                  "  <target name=\"main\" depends=\"common.init\">\n    <echo message=\"${vendor.dir} ${vendor.dri}\"/>\n  </target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    String at = common.toString().replace('\\', '/');
    assertEquals(List.of(at + ":3:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("common.init\"")));
    assertEquals(List.of(at + ":2:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("vendor.dir")));
    String problems = inspect(file);
    // The misspelt vendor.dri is the only report, so names from the import count as defined.
    assertTrue(problems.endsWith("build.xml:4:19: PhingDomInspection: Cannot resolve 'vendor.dri'  [fix: Create property 'vendor.dri']\n1 problems in 1 files\n"),
               problems);
  }

  @Test
  void phingcallParamPassesItsProperty(@TempDir Path dir) throws Exception {
    String text = "<project name=\"p\" default=\"all\">\n  <target name=\"greet\"><echo message=\"${who}\"/></target>\n" +
                  "  <target name=\"all\"><phingcall target=\"greet\"><param name=\"who\" value=\"Ann\"/></phingcall></target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    // The param nested in phingcall passes "who" to greet. Its tag starts at column 48, after 2
    // spaces, the 19-character target tag and the 26-character phingcall tag.
    assertEquals(List.of(file.toString().replace('\\', '/') + ":3:48"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{who}") + 2));
    assertTrue(inspect(file).contains("0 problems"), inspect(file));
  }

  @Test
  void phingSettingAttributesInAnyCaseAndForeachPropertiesResolve(@TempDir Path dir) throws Exception {
    String text = "<project name=\"p\" default=\"all\">\n  <target name=\"all\">\n    <input propertyName=\"dest\"/>\n" +
                  "    <phpunit failureproperty=\"failed\"/><exec executable=\"php\" outputproperty=\"ver\"/>\n" +
                  "    <foreach list=\"a\" param=\"i\" target=\"one\"><property name=\"mode\" value=\"fast\"/></foreach>\n" +
                  "  </target>\n  <target name=\"one\"><echo message=\"${dest} ${failed} ${ver} ${mode}\"/></target>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    // Attributes that set a property match in any letter case, as outputproperty does. ${ver}
    // leads to the exec tag at column 40, after 4 spaces and the 35-character phpunit tag.
    assertEquals(List.of(file.toString().replace('\\', '/') + ":4:40"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{ver}") + 2));
    assertTrue(inspect(file).contains("0 problems"), inspect(file));
  }

  @Test
  void phingPropertyFilePathReferToTheProperties(@TempDir Path dir) throws Exception {
    String text = "<project name=\"p\" default=\"all\">\n  <property name=\"conf\" value=\"c\"/>\n" +
                  "  <property file=\"${conf}/a.properties\"/><property file=\"${cnof}/b.properties\"/>\n  <target name=\"all\"/>\n</project>\n";
    Path file = Files.writeString(dir.resolve("build.xml"), text);
    assertEquals(List.of(file.toString().replace('\\', '/') + ":2:3"), ExampleHost.gotoTargets(file.toString(), text.indexOf("{conf}") + 2));
    assertTrue(inspect(file).endsWith("build.xml:3:57: PhingDomInspection: Cannot resolve 'cnof'  [fix: Create property 'cnof']\n1 problems in 1 files\n"),
               inspect(file));
  }

  @Test
  void phingCreateTargetFixAddsTheTargetThroughTheOpenEditor(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("build.xml"), "<?xml version=\"1.0\"?>\n<project name=\"demo\" default=\"deploy\">\n</project>\n");
    // Only the one build file changes, so the output is its new text alone, with the target on its
    // own lines before the closing project tag.
    assertEquals("<?xml version=\"1.0\"?>\n<project name=\"demo\" default=\"deploy\">\n<target name=\"deploy\">\n\n</target>\n</project>\n",
                 ExampleHost.fix(file.toString(), "2:30", "Create target 'deploy'", ExampleHost.class.getClassLoader()));
  }
}
