/*
 * Checks the PHP Mess Detector support without running phpmd. The annotator's message processor
 * turns an XML report, fed line by line, into messages. The inspection gives the list of rulesets
 * to pass to the tool. The Composer config reads a ruleset from composer.json scripts, and the
 * startup migration copies an old application-level tool path into the project. Tests that change
 * project options or the application service undo the change in finally.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** PHP Mess Detector: its annotator's reading of the tool's XML report, the ruleset it asks the tool for, and the ruleset
 * its Composer client finds in composer.json scripts (phpmd itself does not run here). */
class MessDetectorTest {
  /**
   * By JUnit's default lifecycle a new test instance, and so a new HostProject, is made for each
   * test method.
   */
  private final HostProject project = new HostProject(Path.of(""));

  @Test
  void violationsOfTheReportBecomeMessagesAtTheirBeginLineOncePerLine() throws Exception {
    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile("a.php", "<?php\nfunction a($b) {}\n"));
    MessDetectorValidationInspection inspection = new MessDetectorValidationInspection();
    // The processor is built from the annotator's singleton, with the same kind of annotator info
    // that the phpcs tests use.
    QualityToolMessageProcessor processor = MessDetectorAnnotator.INSTANCE.createMessageProcessor(
      new QualityToolAnnotatorInfo<>(file, inspection, InspectionProjectProfileManager.getInstance(project).getCurrentProfile(),
                                     project, new MessDetectorConfiguration(), false));
    for (String line : List.of("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "<pmd version=\"2.15.0\">", "<file name=\"a.php\">",
                               "<violation beginline=\"2\" endline=\"2\" rule=\"UnusedFormalParameter\" priority=\"3\">",
                               "  Avoid unused parameters such as '$b'.", "</violation>",
                               "<violation beginline=\"2\" endline=\"2\" rule=\"UnusedFormalParameter\" priority=\"3\">",
                               "  Avoid unused parameters such as '$b'.", "</violation>",
                               "<violation beginline=\"2\" endline=\"2\" rule=\"ShortVariable\" priority=\"3\">",
                               "  Avoid variables with short names like $b.", "</violation>", "</file>", "</pmd>")) {
      // Unlike the CS Fixer test above, the lines are fed without a trailing newline.
      processor.parseLine(line);
    }
    processor.done();
    List<QualityToolMessage> messages = processor.getMessages();
    // The message text is trimmed of the report's indentation and prefixed with "phpmd: ".
    assertEquals(List.of("phpmd: Avoid unused parameters such as '$b'.", "phpmd: Avoid variables with short names like $b."),
                 messages.stream().map(QualityToolMessage::getMessageText).toList());
    // The line number comes from beginline, 2 here.
    assertEquals(2, messages.get(1).getLineNum());
  }

  @Test
  void rulesetsAreTheBuiltInsOnHereOrInTheProjectOptionsThenTheCustomOnesThatExist(@TempDir Path dir) throws Exception {
    MessDetectorValidationInspection inspection = new MessDetectorValidationInspection();
    // naming is turned on in the inspection and codesize in the project options; both appear in
    // the result.
    inspection.NAMING = true;
    MessDetectorOptionsConfiguration options = MessDetectorOptionsConfiguration.getInstance(project);
    options.setCodeSize(true);
    Path ruleset = Files.writeString(dir.resolve("rules.xml"), "<ruleset name=\"mine\"/>");
    RulesetDescriptor existing = new RulesetDescriptor();
    existing.setPath(ruleset.toString());
    inspection.customRulesets.add(existing);
    // gone.xml is never written, so this custom ruleset points at a missing file.
    options.getCustomRulesets().add(new RulesetDescriptor(dir.resolve("gone.xml").toString()));
    try {
      // Result "codesize,naming,<path>": the built-in names come first, in this order, although
      // they are set in two different places. Then come the custom rulesets whose file exists;
      // gone.xml is left out.
      assertEquals("codesize,naming," + existing.getPath(), inspection.getRuleSetsOption(null, project));
    }
    finally {
      // The options are the project's shared instance, so codesize and the custom list are reset
      // for later tests.
      options.setCodeSize(false);
      options.getCustomRulesets().clear();
    }
  }

  @Test
  void composerScriptRulesetIsTheArgumentAfterSourceAndFormat(@TempDir Path dir) throws Exception {
    MessDetectorComposerConfig client = new MessDetectorComposerConfig();
    // Three scripts: a direct command string, an array entry run through php, and one that does
    // not call phpmd.
    Path direct = Files.writeString(dir.resolve("direct.json"), "{\"scripts\": {\"md\": \"vendor/bin/phpmd src text codesize,design\"}}");
    Path viaPhp = Files.writeString(dir.resolve("via-php.json"), "{\"scripts\": {\"lint\": [\"php vendor/bin/phpmd src xml cleancode\"]}}");
    Path other = Files.writeString(dir.resolve("other.json"), "{\"scripts\": {\"test\": \"phpunit --testdox tests\"}}");
    // refreshAndFindFileByPath makes the just-written file visible to the VFS. The ruleset is the
    // third word after phpmd: "src" is the source, "text" the format, then "codesize,design".
    assertEquals("codesize,design", client.getRuleset(LocalFileSystem.getInstance().refreshAndFindFileByPath(direct.toString())));
    // The same rule applies inside a script array and after a leading "php": "src", then "xml",
    // then "cleancode".
    assertEquals("cleancode", client.getRuleset(LocalFileSystem.getInstance().refreshAndFindFileByPath(viaPhp.toString())));
    // null when no script runs phpmd.
    assertEquals(null, client.getRuleset(LocalFileSystem.getInstance().refreshAndFindFileByPath(other.toString())));
  }

  @Test
  void startupMovesTheOldApplicationLevelToolPathIntoTheProjectsLocalConfigurationOnce() {
    // The application-level service, where an older setup kept its tool path.
    MessDetectorConfigurationBaseManager application = ApplicationManager.getApplication().getService(MessDetectorConfigurationBaseManager.class);
    MessDetectorConfiguration old = new MessDetectorConfiguration();
    old.setToolPath("/opt/phpmd/bin/phpmd");
    // The timeout is set so that the check can show it is carried over along with the path.
    old.setTimeout(12000);
    application.getSettings().add(old);
    try {
      // The first run copies both values into the project's local settings.
      new MessDetectorMigrationActivity().runActivity(project);
      MessDetectorConfiguration local = MessDetectorConfigurationManager.getInstance(project).getLocalSettings();
      assertEquals("/opt/phpmd/bin/phpmd", local.getToolPath());
      assertEquals(12000, local.getTimeout());

      // Changing the old value and running again tests that the migration does not overwrite a
      // path the project already has.
      old.setToolPath("/elsewhere/phpmd");
      new MessDetectorMigrationActivity().runActivity(project);
      assertEquals("/opt/phpmd/bin/phpmd", local.getToolPath(), "a tool path the project already has is kept");
    }
    finally {
      // The old configuration is removed from the application service so later tests do not see
      // it.
      application.getSettings().remove(old);
    }
  }
}
