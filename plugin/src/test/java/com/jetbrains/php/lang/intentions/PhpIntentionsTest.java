package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each sample under intentions/ is named after an intention that plugin.xml registers and holds: the PHP text with a
 * caret marker, "-----", the text after the intention ran there; optionally "----- not here" and a near miss where the
 * intention is not offered. A first line "#PHP740" sets the project's language level for the sample. Where the result is
 * "(offered)", the sample only checks that the intention is offered there: its change needs what the host lacks.
 */
class PhpIntentionsTest {
  private static final String CARET = "<caret>";
  private static final String OFFERED = "(offered)";
  private static List<ExampleHost.Loaded> ourLoaded;

  @BeforeAll
  static void load() throws Exception {
    ourLoaded = ExampleHost.loadAll(PhpIntentionsTest.class.getClassLoader());
  }

  @TestFactory
  Stream<DynamicTest> eachSampleGivesItsExpectedText() throws Exception {
    Path folder = Path.of(PhpIntentionsTest.class.getResource("/intentions").toURI());
    return Files.list(folder).sorted().map(sample -> DynamicTest.dynamicTest(sample.getFileName().toString(), () -> {
      String name = sample.getFileName().toString().replaceFirst("\\.txt$", "");
      String[] parts = Files.readString(sample).replaceFirst("\n$", "").split("\n-----( not here)?\n", -1);
      PhpLanguageLevel level = PhpLanguageLevel.DEFAULT;
      if (parts[0].startsWith("#")) {
        level = PhpLanguageLevel.valueOf(parts[0].substring(1, parts[0].indexOf('\n')));
        parts[0] = parts[0].substring(parts[0].indexOf('\n') + 1);
      }
      IntentionAction intention = registered(name);
      boolean change = !parts[1].equals(OFFERED);
      assertEquals(change ? parts[1] : null, run(intention, parts[0], level, true, change));
      if (parts.length > 2) run(intention, parts[2], level, false, false);
    }));
  }

  @Test
  void replaceQuotesKeepsACharacterBeyondTheBasicPlaneThatAnEscapeNames() {
    assertEquals("<?php\n$a = 'a\uD83D\uDE00b';",
                 run(registered("PhpReplaceQuotesIntention"), "<?php\n$a = \"a<caret>\\u{1F600}b\";", PhpLanguageLevel.DEFAULT, true, true));
  }

  @Test
  void replaceSwitchWithIfBracketsAnArgumentThatBindsLooserThanTheComparison() {
    assertEquals("<?php\nif (($a & 3) == 1) {\n    f();\n} else {\n    g();\n}",
                 run(registered("PhpReplaceSwitchWithIfIntention"),
                     "<?php\nswi<caret>tch ($a & 3) {\n  case 1:\n    f();\n    break;\n  default:\n    g();\n}",
                     PhpLanguageLevel.DEFAULT, true, true));
  }

  @Test
  void replaceSwitchWithIfIsNotOfferedWhereABreakNestedInACaseLeavesTheSwitch() {
    run(registered("PhpReplaceSwitchWithIfIntention"),
        "<?php\nswi<caret>tch ($a) {\n  case 1:\n    if ($b) break;\n    f();\n    break;\n  default:\n    g();\n}", PhpLanguageLevel.DEFAULT, false, false);
  }

  @Test
  void arrowFunctionToClosureUsesAVariableThatANestedClosureParameterNamesFirst() {
    assertEquals("<?php\n$x = 2;\n$f = function () use ($x) {\n    return array_map(function ($x) {\n        return $x;\n    }, [$x]);\n};",
                 run(registered("PhpConvertShortArrowFunctionToClosureIntention"),
                     "<?php\n$x = 2;\n$f = f<caret>n() => array_map(function ($x) { return $x; }, [$x]);", PhpLanguageLevel.PHP740, true, true));
  }

  @Test
  void simplifyBooleanKeepsAnInvertedAndTogetherBesideTheAndThatAnOrBecomes() {
    assertEquals("<?php\n$a = (!$b || !$c) && !$d;",
                 run(registered("PhpSimplifyBooleanIntention"), "<?php\n$a = !<caret>($b && $c || $d);", PhpLanguageLevel.DEFAULT, true, true));
  }

  private static IntentionAction registered(String simpleName) {
    for (ExampleHost.Loaded loaded : ourLoaded) {
      if (loaded.element().equals("intentionAction") && loaded.className().endsWith("." + simpleName)) {
        return (IntentionAction)loaded.instance();
      }
    }
    throw new AssertionError("No intention registered as " + simpleName);
  }

  /** Opens the text in the host's project with the caret at the marker and asks the intention whether it is offered there;
   * where it should change the text, runs it and gives the text after. */
  private static String run(IntentionAction intention, String textWithCaret, PhpLanguageLevel level, boolean offered, boolean change) {
    int caret = textWithCaret.indexOf(CARET);
    String text = textWithCaret.replace(CARET, "");
    HostProject project = new HostProject(Path.of(""));
    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(level);
    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile("sample.php", text));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    Editor editor = EditorFactory.getInstance().createEditor(document, project, null);
    editor.getCaretModel().moveToOffset(caret);
    try {
      assertEquals(offered, intention.isAvailable(project, editor, file), offered ? "not offered" : "offered on the near miss");
      if (!change) return null;
      // As in the IDE, inside a command: what it inserts is reformatted at the end. An intention edits the tree or the document.
      CommandProcessor.getInstance().executeCommand(project, () -> intention.invoke(project, editor, file), intention.getText(), null);
      return document.getText().equals(text) ? file.getText() : document.getText();
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
  }
}
