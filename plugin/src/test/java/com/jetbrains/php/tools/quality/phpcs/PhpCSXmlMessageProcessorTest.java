/*
 * Feeds a PHP_CodeSniffer XML report to PhpCSXmlMessageProcessor line by line, as the process
 * prints it, and checks the messages it builds once done is called. Output that is not a report
 * turns into a QualityToolExecutionException at done. A shared helper builds the processor for an
 * in-memory a.php in a new HostProject.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.ide.plugins.HostProject;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolExecutionException;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The PHP Code Sniffer annotator's reading of the tool's XML report, line by line as the process prints it (the tool itself
 * does not run here). */
class PhpCSXmlMessageProcessorTest {
  /**
   * showSniffNames decides whether the sniff source appears in the message: with true, the first
   * test expects "phpcs: Squiz.Vars.Short: Name too short".
   */
  private static PhpCSXmlMessageProcessor processor(boolean showSniffNames) {
    HostProject project = new HostProject(Path.of(""));
    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile("a.php", "<?php\n$a = 1;\necho $a;\n"));
    QualityToolAnnotatorInfo<PhpCSValidationInspection> info =
      new QualityToolAnnotatorInfo<>(file, new PhpCSValidationInspection(), InspectionProjectProfileManager.getInstance(project).getCurrentProfile(),
                                     project, new PhpCSConfiguration(), false);
    return new PhpCSXmlMessageProcessor(info, 100, showSniffNames);
  }

  @Test
  void errorsAndWarningsOfTheReportBecomeMessagesAtTheirLines() throws Exception {
    PhpCSXmlMessageProcessor processor = processor(true);
    // The warning's text continues on the next line, so the processor must join an element that
    // spans two parsed lines.
    for (String line : List.of("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<phpcs version=\"3.7.2\">",
                               "<file name=\"a.php\" errors=\"1\" warnings=\"1\" fixable=\"0\">",
                               "<error line=\"2\" column=\"1\" source=\"Squiz.Vars.Short\" severity=\"5\" fixable=\"0\">Name too short</error>",
                               "<warning line=\"3\" column=\"1\" source=\"Generic.Echo\" severity=\"5\" fixable=\"0\">",
                               "Echo used</warning>", "</file>", "</phpcs>")) {
      processor.parseLine(line);
    }
    processor.done();
    List<QualityToolMessage> messages = processor.getMessages();
    assertEquals(2, messages.size());
    assertEquals(2, messages.get(0).getLineNum());
    // Severity follows the element: error gives ERROR, and warning gives WARNING below.
    assertEquals(QualityToolMessage.Severity.ERROR, messages.get(0).getSeverity());
    assertEquals("phpcs: Squiz.Vars.Short: Name too short", messages.get(0).getMessageText());
    assertEquals(3, messages.get(1).getLineNum());
    assertEquals(QualityToolMessage.Severity.WARNING, messages.get(1).getSeverity());
  }

  @Test
  void outputThatIsNoReportIsTheToolsFailure() {
    PhpCSXmlMessageProcessor processor = processor(false);
    // A plain error line from the tool, which is not XML.
    processor.parseLine("ERROR: the \"Nope\" coding standard is not installed.");
    // The failure is raised at done, after all output has been read, not at parseLine.
    assertThrows(QualityToolExecutionException.class, processor::done);
  }
}
