/*
 * Runs the plugin's quality tools end to end through the example host and checks the printed
 * output. Most tests write a PHP file and its settings, either through the project's managers or
 * as the settings screens store them under .idea. They then open the file so the host has that
 * project and capture what ExampleHost.inspect prints, as "file:line:column: annotator: tool:
 * text". Tests that need phpcs or phpmd at /usr/bin are aborted through assumeTrue when the binary
 * is not executable there. The other tests check that the ignore list and the application-level
 * tool paths come back after a save and load through ComponentStore, what Laravel Pint is given on
 * its command line, and how a PHP CS Fixer diff becomes messages.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostAction;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.components.impl.stores.ComponentStore;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.run.RunHostTest;
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintAnnotatorProxy;
import com.jetbrains.php.tools.quality.messDetector.MessDetectorConfigurationBaseManager;
import com.jetbrains.php.tools.quality.messDetector.MessDetectorLocalConfiguration;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerMessageProcessor;
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerValidationInspection;
import com.jetbrains.php.tools.quality.phpcs.PhpCSBlackList;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationBaseManager;
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurationManager;
import com.jetbrains.php.tools.quality.phpcs.PhpCSLocalConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class QualityToolHostTest {
  @Test
  void inspectPrintsTheProblemsOfCodeSnifferWhenTheProfileSwitchesItsInspectionOn() throws Exception {
    // An assumption, not an assertion, so a machine without phpcs at this path reports the test as
    // aborted instead of failed.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcs")), "no PHP_CodeSniffer");
    Path file = Files.writeString(RunHostTest.projectFolder().resolve("q.php"), "<?php\n$a = 1;\nif($a){echo 1;}\n");
    // As a user does on the settings screens: the inspection on in the project's profile, the tool's path set.
    ExampleHost.openFile(file);
    // The inspection is switched on by its short name in the project's current profile, the switch
    // this test's name refers to.
    ProjectInspectionProfileManager.getInstance(ExampleHost.project()).getCurrentProfile().setToolEnabled("PhpCSValidationInspection", true);
    // The same tool path that the other phpcs tests write as tool_path under the PhpCodeSniffer
    // component of .idea/php.xml.
    PhpCSConfigurationManager.getInstance(ExampleHost.project()).getOrCreateLocalSettings().setToolPath("/usr/bin/phpcs");
    // printed holds what inspect writes to System.out while the lambda runs; the list holds just
    // this one file.
    String printed = RunHostTest.printed(() -> ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), System.out));
    // In the Java literal, "\\n" is a backslash followed by n, the two characters phpcs prints
    // inside its message, not a line break.
    assertTrue(printed.contains("q.php:3:1: PhpCSAnnotatorProxy: phpcs: Expected \"if (...) {\\n\"; found \"if(...){\""), printed);
    // The missing doc comment is reported at 2:1, the first line after the open tag.
    assertTrue(printed.contains("q.php:2:1: PhpCSAnnotatorProxy: phpcs: Missing file doc comment"), printed);
  }

  @Test
  void inspectRunsCodeSnifferWithTheCodingStandardThatTheProfileSets(@TempDir Path dir) throws Exception {
    String printed = inspectWithCodeSniffer(dir, "<option name=\"CODING_STANDARD\" value=\"PSR12\" />", "<?php\n$a = 1;\nif($a){echo 1;}\n");
    assertTrue(printed.contains("q.php:3:1: PhpCSAnnotatorProxy: phpcs: Expected 1 space(s) after IF keyword; 0 found"), printed);
  }

  @Test
  void inspectRunsTheCustomRulesetThatTheProfileNamesUnderTheProjectsFolder(@TempDir Path dir) throws Exception {
    // As the settings screens store a path in the project: $PROJECT_DIR$ in the profile's option.
    Files.writeString(dir.resolve("phpcs.xml"), "<ruleset name=\"Custom\"><rule ref=\"Generic.Arrays.DisallowLongArraySyntax\"/></ruleset>\n");
    String printed = inspectWithCodeSniffer(dir, "<option name=\"CODING_STANDARD\" value=\"Custom\" />" +
                                                 "<option name=\"CUSTOM_RULESET_PATH\" value=\"$PROJECT_DIR$/phpcs.xml\" />", "<?php\n$a = array(1);\n");
    // Only the custom rule can produce this message, so its presence shows that the ruleset file
    // was found through the expanded path.
    assertTrue(printed.contains("q.php:2:1: PhpCSAnnotatorProxy: phpcs: Short array syntax must be used to define arrays"), printed);
  }

  /** What inspect prints for q.php (the code) in the folder, with the settings as the settings screens write them: the tool's
   * path in .idea/php.xml, the inspection on with the options in the profile. */
  private String inspectWithCodeSniffer(Path dir, String options, String code) throws Exception {
    // Kept in the helper so that every caller is aborted in the same way when phpcs is missing.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpcs")), "no PHP_CodeSniffer");
    // One call creates both .idea and inspectionProfiles. The settings files must exist before
    // openFile reads the project.
    Files.createDirectories(dir.resolve(".idea/inspectionProfiles"));
    // The tool path is stored in the project's php.xml, as the settings screens write it, instead
    // of being set through the manager.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"PhpCodeSniffer\"><phpcs_settings>" +
                                                    "<PhpCSConfiguration tool_path=\"/usr/bin/phpcs\" /></phpcs_settings></component></project>");
    // The options are spliced into the inspection_tool element, so callers must pass complete
    // option elements. The inspection is on at WARNING level.
    Files.writeString(dir.resolve(".idea/inspectionProfiles/Project_Default.xml"),
                      "<component name=\"InspectionProjectProfileManager\"><profile version=\"1.0\">" +
                      "<inspection_tool class=\"PhpCSValidationInspection\" enabled=\"true\" level=\"WARNING\">" + options +
                      "</inspection_tool></profile></component>\n");
    // The code is always written to q.php, which is why callers expect "q.php:" in the printed
    // lines.
    Path file = Files.writeString(dir.resolve("q.php"), code);
    ExampleHost.openFile(file);
    return RunHostTest.printed(() -> ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), System.out));
  }

  @Test
  void inspectPrintsTheProblemsOfMessDetectorAsTheProjectsSettingsConfigureIt(@TempDir Path dir) throws Exception {
    // Aborted, not failed, when phpmd is not executable at this path.
    assumeTrue(Files.isExecutable(Path.of("/usr/bin/phpmd")), "no PHP Mess Detector");
    // As the settings screens write them: the tool's path and two rulesets in .idea/php.xml, the inspection on in the profile.
    Files.createDirectories(dir.resolve(".idea/inspectionProfiles"));
    // Besides the tool path, the MessDetectorOptionsConfiguration component turns on the naming
    // and unusedCode rulesets. Each expected message below comes from one of them.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\">\n  <component name=\"MessDetector\"><phpmd_settings>" +
                                                    "<MessDetectorConfiguration tool_path=\"/usr/bin/phpmd\" /></phpmd_settings></component>\n" +
                                                    "  <component name=\"MessDetectorOptionsConfiguration\"><option name=\"naming\" value=\"true\" />" +
                                                    "<option name=\"unusedCode\" value=\"true\" /></component>\n</project>\n");
    // The profile turns on MessDetectorValidationInspection with no options, so the rulesets come
    // from the project options written above.
    Files.writeString(dir.resolve(".idea/inspectionProfiles/Project_Default.xml"),
                      "<component name=\"InspectionProjectProfileManager\"><profile version=\"1.0\">" +
                      "<inspection_tool class=\"MessDetectorValidationInspection\" enabled=\"true\" level=\"WARNING\" /></profile></component>\n");
    Path file = Files.writeString(dir.resolve("m.php"), "<?php\nclass Shop {\n  private function neverCalled() {}\n\n" +
                                                        "  public function run($aVeryLongParameterNameIndeed) {\n    return $aVeryLongParameterNameIndeed;\n  }\n}\n");
    ExampleHost.openFile(file);
    String printed = RunHostTest.printed(() -> ExampleHost.inspect(List.of(file.toString()), getClass().getClassLoader(), System.out));
    // Mess Detector messages come from MessDetectorAnnotator, while the phpcs ones above come from
    // PhpCSAnnotatorProxy.
    assertTrue(printed.contains("m.php:3:1: MessDetectorAnnotator: phpmd: Avoid unused private methods such as 'neverCalled'."), printed);
    assertTrue(printed.contains("m.php:5:1: MessDetectorAnnotator: phpmd: Avoid excessively long variable names like $aVeryLongParameterNameIndeed."),
               printed);
  }

  @Test
  void addToIgnoredPutsTheSelectedFileOnTheListThatTheWorkspaceKeeps(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("q.php"), "<?php\n");
    // The ignore action runs by its id on the file's path string.
    HostAction.perform("PhpCSAddToIgnoredAction", file.toString(), null, getClass().getClassLoader());
    // Saved as the host does when a command ends, then read back as the next command does.
    ComponentStore.saveState(PhpCSBlackList.getInstance(ExampleHost.project()), ExampleHost.project());
    PhpCSBlackList readBack = new PhpCSBlackList();
    ComponentStore.loadState(readBack, ExampleHost.project());
    // The stored entry is the absolute, normalized form of the path, and it is the only entry.
    assertEquals(List.of(file.toAbsolutePath().normalize().toString()), readBack.getFilePaths());
  }

  @Test
  void readingTheStoredListAgainKeepsEachIgnoredFileOnce(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("q.php"), "<?php\n");
    // The same action as in the test above, so the list starts with the one path.
    HostAction.perform("PhpCSAddToIgnoredAction", file.toString(), null, getClass().getClassLoader());
    PhpCSBlackList list = PhpCSBlackList.getInstance(ExampleHost.project());
    // As when the workspace file is read again into the open project.
    ComponentStore.saveState(list, ExampleHost.project());
    // Loading into the instance that already holds the path must not add it again: exactly one
    // entry is expected after the reload.
    ComponentStore.loadState(list, ExampleHost.project());
    assertEquals(List.of(file.toAbsolutePath().normalize().toString()), list.getFilePaths());
  }

  @Test
  void savingTheApplicationSettingsKeepsTheToolPathsThatTheManagersStore(@TempDir Path dir) throws Exception {
    // The previous value is kept so that finally can restore it, because the property is global to
    // the JVM and other tests read it.
    String configPath = System.getProperty("idea.config.path");
    // The application-level files are read from this temp folder for the rest of the test.
    System.setProperty("idea.config.path", dir.toString());
    try {
      Files.createDirectories(dir.resolve("options"));
      // options/php.xml holds both tools' application-level settings in one file, one component
      // each.
      Files.writeString(dir.resolve("options/php.xml"), "<application><component name=\"MessDetector\"><phpmd_settings>" +
                                                        "<MessDetectorConfiguration tool_path=\"/opt/phpmd\" /></phpmd_settings></component>" +
                                                        "<component name=\"PhpCodeSniffer\"><phpcs_settings><PhpCSConfiguration " +
                                                        "tool_path=\"/opt/phpcs\" /></phpcs_settings></component></application>");
      // Each application service made and its state read, then saved in turn as the host does when it ends.
      List<Object> services = List.of(new MessDetectorConfigurationBaseManager(), new MessDetectorLocalConfiguration(),
                                      new PhpCSConfigurationBaseManager(), new PhpCSLocalConfiguration());
      // All four services load before any of them saves, as when the host ends. The check below is
      // that the later saves do not lose the tool paths that the earlier ones read from the shared
      // file.
      for (Object service : services) ComponentStore.loadState(service, null);
      for (Object service : services) ComponentStore.saveState(service, null);
      // Fresh managers read the file as it was left after the four saves.
      MessDetectorConfigurationBaseManager messDetector = new MessDetectorConfigurationBaseManager();
      PhpCSConfigurationBaseManager codeSniffer = new PhpCSConfigurationBaseManager();
      ComponentStore.loadState(messDetector, null);
      ComponentStore.loadState(codeSniffer, null);
      // Exactly one configuration each, with the path from the file.
      assertEquals(List.of("/opt/phpmd"), messDetector.getSettings().stream().map(QualityToolConfiguration::getToolPath).toList());
      assertEquals(List.of("/opt/phpcs"), codeSniffer.getSettings().stream().map(QualityToolConfiguration::getToolPath).toList());
    }
    finally {
      // An unset property is cleared rather than set to null, which System.setProperty does not
      // accept.
      if (configPath == null) System.clearProperty("idea.config.path");
      else System.setProperty("idea.config.path", configPath);
    }
  }

  @Test
  void pintIsGivenNoConfigurationFileWhereItsSettingsNameNone(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    // The Pint settings hold only a tool path and name no configuration file.
    Files.writeString(dir.resolve(".idea/php.xml"), "<project version=\"4\"><component name=\"LaravelPint\"><laravel_pint_settings>" +
                                                    "<LaravelPintConfiguration tool_path=\"vendor/bin/pint\" /></laravel_pint_settings></component></project>");
    ExampleHost.openFile(Files.writeString(dir.resolve("p.php"), "<?php\n"));
    // The options are the file and the preset, with no configuration-file option between them.
    assertEquals(List.of("p.php", "--preset=laravel"), LaravelPintAnnotatorProxy.getCommandLineOptions(ExampleHost.project(), "p.php"));
  }

  @Test
  void aCsFixerHunkPartThatOnlyRemovesLinesIsAWarningOfItsOwn() throws Exception {
    // An in-memory project and file, with no disk or host process involved.
    HostProject project = new HostProject(Path.of(""));
    // Lines: 1 "<?php", 2 "$a = 1;", 3 and 4 empty, 5 "$b = 2;", 6 "$c  = 3;" with two spaces.
    String text = "<?php\n$a = 1;\n\n\n$b = 2;\n$c  = 3;\n";
    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile("a.php", text));
    PhpCSFixerMessageProcessor processor = new PhpCSFixerMessageProcessor(new QualityToolAnnotatorInfo<>(
      file, new PhpCSFixerValidationInspection(), InspectionProjectProfileManager.getInstance(project).getCurrentProfile(), project,
      new PhpCSFixerConfiguration(), false)) {};
    for (String line : List.of("<report><files><file id=\"1\" name=\"a.php\"><applied_fixers><applied_fixer name=\"x\"/></applied_fixers>",
                               "<diff><![CDATA[--- Original", "+++ New", "@@ -1,6 +1,4 @@", " <?php", " $a = 1;", "-", "-", " $b = 2;",
                               "-$c  = 3;", "+$c = 3;", "]]></diff></file></files></report>")) {
      // A newline is appended to each piece because the processor receives output lines with their
      // line ends.
      processor.parseLine(line + "\n");
    }
    // done is called after the last line so that the processor turns the whole report into
    // messages.
    processor.done();
    assertEquals(List.of("\n", "$c  = 3;"), processor.getMessages().stream().map(m -> m.getTextRange().substring(text)).toList());
  }
}
