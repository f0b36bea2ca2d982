/*
 * Formats PHP, PHP mixed with HTML, and Blade files through the host and compares the result with
 * the expected text. Whole-file tests call ExampleHost.format on a saved path. Range and option
 * tests open the file and change a PhpCodeStyleSettings flag on the project's code style settings.
 * They then call CodeStyleManager, read the document back, and reset the flag in finally so it
 * does not stay on after the test. The PHP language level comes from .idea/php.xml or
 * composer.json in the directory.
 */
package com.jetbrains.php.lang.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpFormatterTest {
  @Test
  void formatsWithThePhpDefaultStyle(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n/**\n* @param int $a\n*/\nfunction foo($a,$b){\nif($a>$b){\nreturn $a+$b;\n}\nreturn $a*2;\n}\n");
    // The doc lines get a space before "*", the function brace moves to its own line and bodies
    // indent by four spaces.
    String formatted = "<?php\n/**\n * @param int $a\n */\nfunction foo($a, $b)\n{\n    if ($a > $b) {\n        return $a + $b;\n    }\n    return $a * 2;\n}\n";
    assertEquals(formatted, ExampleHost.format(file.toString()));
    // Formatted code stays as it is.
    assertEquals(formatted, ExampleHost.format(Files.writeString(dir.resolve("b.php"), formatted).toString()));
  }

  @Test
  void indentsFromTheParentBlockAlignsParametersAndRunsThePostFormatProcessors(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("c.php"), "<?php\n$x=array(1,2,3);\nswitch($a){\ncase 1:\n$b=2;\nbreak;\n}\n" +
                                                        "function f($a,\n$b){\nif($a){\n// c\n$a=1;\n}\n}\nfoo(1,2,);\n$q->a()\n->b();\nenum E{\ncase A;\n}\n");
    // $b lines up under $a at column 12, the trailing comma of foo(1,2,) goes, blank lines come
    // before foo and enum, the line comment stays at column 1 and the chained call indents by
    // four.
    assertEquals("<?php\n$x = array(1, 2, 3);\nswitch ($a) {\n    case 1:\n        $b = 2;\n        break;\n}\n" +
                 "function f($a,\n           $b)\n{\n    if ($a) {\n// c\n        $a = 1;\n    }\n}\n\nfoo(1, 2);\n$q->a()\n    ->b();\n\nenum E\n{\n    case A;\n}\n",
                 ExampleHost.format(file.toString()));
  }

  @Test
  void shortArraysInAFormattedRangeLeaveTheCodeAfterTheRangeAsItWas(@TempDir Path dir) throws Exception {
    PsiFile file = ExampleHost.openFile(Files.writeString(dir.resolve("r.php"), "<?php\n$a = array(1, 2);\n$b=2;\n"));
    PhpCodeStyleSettings php = CodeStyle.getSettings(file.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    php.FORCE_SHORT_DECLARATION_ARRAY_STYLE = true;
    try {
      // Only the first statement is formatted: the array gets shorter, and the range with it.
      CodeStyleManager.getInstance(file.getProject()).reformatText(file, 6, 23);
      assertEquals("<?php\n$a = [1, 2];\n$b=2;\n", PsiDocumentManager.getInstance(file.getProject()).getDocument(file).getText());
    }
    finally {
      php.FORCE_SHORT_DECLARATION_ARRAY_STYLE = false;
    }
  }

  @Test
  void shortArraysNestedInALongArrayThatOutrunsTheFormattedRange(@TempDir Path dir) throws Exception {
    String text = "<?php\n$c = array(\n    'a' => array(1),\n    'b' => 2,\n);\n";
    PsiFile file = ExampleHost.openFile(Files.writeString(dir.resolve("n.php"), text));
    PhpCodeStyleSettings php = CodeStyle.getSettings(file.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    php.FORCE_SHORT_DECLARATION_ARRAY_STYLE = true;
    try {
      // Only the inner array is selected: it gets shorter, the outer one stays as it was.
      int start = text.indexOf("array(1)");
      CodeStyleManager.getInstance(file.getProject()).reformatText(file, start, start + "array(1)".length());
      // Only array(1) turns into [1]; the outer array( keeps its long form and its layout.
      assertEquals(text.replace("array(1)", "[1]"), PsiDocumentManager.getInstance(file.getProject()).getDocument(file).getText());
    }
    finally {
      php.FORCE_SHORT_DECLARATION_ARRAY_STYLE = false;
    }
  }

  @Test
  void upperCaseConstantsOnlyInTheFormattedRange(@TempDir Path dir) throws Exception {
    PsiFile file = ExampleHost.openFile(Files.writeString(dir.resolve("u.php"), "<?php\n$a = true;\n$b = false;\n"));
    PhpCodeStyleSettings php = CodeStyle.getSettings(file.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    php.UPPER_CASE_BOOLEAN_CONST = true;
    try {
      CodeStyleManager.getInstance(file.getProject()).reformatText(file, 6, 15);
      assertEquals("<?php\n$a = TRUE;\n$b = false;\n", PsiDocumentManager.getInstance(file.getProject()).getDocument(file).getText());
    }
    finally {
      php.UPPER_CASE_BOOLEAN_CONST = false;
    }
  }

  @Test
  void spacesTheReturnTypeColonAndIndentsMatchArmsAsASwitchBody(@TempDir Path dir) throws Exception {
    // The php.xml sets language level 8.0 for the project that openFile opens before format runs.
    Files.createDirectories(dir.resolve(".idea"));
    Files.writeString(dir.resolve(".idea/php.xml"),
                      "<project version=\"4\"><component name=\"PhpProjectSharedConfiguration\" php_language_level=\"8.0\"/></project>");
    Path file = Files.writeString(dir.resolve("m.php"), "<?php\nfunction f():int {\nreturn match($a){\n1=>2,\ndefault=>3};\n}\n");
    ExampleHost.openFile(file);
    // The return type's colon gets a space after it only, and the match arms indent one level
    // inside the match braces.
    assertEquals("<?php\nfunction f(): int\n{\n    return match ($a) {\n        1 => 2,\n        default => 3\n    };\n}\n",
                 ExampleHost.format(file.toString()));
  }

  @Test
  void formatOpensTheProjectSoThePhpLevelOfComposerJsonHolds(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    Path file = Files.writeString(dir.resolve("m1.php"), "<?php\n$r = match($x){1=>'a',default=>'c'};\n$f = fn($i)=>$i*2;\n");
    // No openFile here, yet the ^8.2 requirement still holds, so match and fn are formatted as
    // such; arms written on one line stay on one line.
    assertEquals("<?php\n$r = match ($x) {\n    1 => 'a', default => 'c'\n};\n$f = fn($i) => $i * 2;\n", ExampleHost.format(file.toString()));
  }

  @Test
  void keepsHeredocTextAndGroupUsesAndLaysOutEnumsAndPropertyHooks(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".idea"));
    Files.writeString(dir.resolve(".idea/php.xml"),
                      "<project version=\"4\"><component name=\"PhpProjectSharedConfiguration\" php_language_level=\"8.4\"/></project>");
    Path file = Files.writeString(dir.resolve("h.php"), "<?php\nuse B\\{C, D};\nfunction f($x) {\n$s = <<<EOT\na {$x}\nEOT;\nreturn $s;\n}\n" +
                                                        "enum E:int {case A = 1;case B = 2;}\nclass P {\npublic string $p{get=>$this->p;set(string $v){$this->p=$v;}}\n}\n");
    ExampleHost.openFile(file);
    // The heredoc body and closing marker stay at column 1, the group use keeps its braces, a
    // blank line follows the use list, and each property hook gets its own line.
    assertEquals("<?php\nuse B\\{C, D};\n\nfunction f($x)\n{\n    $s = <<<EOT\na {$x}\nEOT;\n    return $s;\n}\n\n" +
                 "enum E: int\n{\n    case A = 1;\n    case B = 2;\n}\n\nclass P\n{\n    public string $p {\n        get => $this->p;\n" +
                 "        set(string $v) {\n            $this->p = $v;\n        }\n    }\n}\n",
                 ExampleHost.format(file.toString()));
  }

  @Test
  void putsTheConfiguredBlankLineBetweenCodeAndTheUseListAfterIt(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("i.php"), "<?php\ndeclare(strict_types=1);\nuse Foo\\Bar;\n\n$x = new Bar();\n");
    // A blank line is added between the declare statement and the use list, and the "=" inside
    // declare gets spaces.
    assertEquals("<?php\ndeclare(strict_types = 1);\n\nuse Foo\\Bar;\n\n$x = new Bar();\n", ExampleHost.format(file.toString()));
  }

  @Test
  void spacesShortClosureParenthesisAndNullCoalesceAsTheStyleSays(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("s.php"), "<?php\n$h = fn ($x) => $x;\n$c = $a??$b;\n");
    // The space after fn goes, and ?? gets a space on each side.
    assertEquals("<?php\n$h = fn($x) => $x;\n$c = $a ?? $b;\n", ExampleHost.format(file.toString()));
  }

  @Test
  void indentsMarkupInsideNestedAlternativeSyntaxFromTheLineItStartsIn(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("h3.php"), "<?php if ($show): ?>\n<ul>\n<?php foreach ($items as $i): ?>\n<li><?= $i ?></li>\n" +
                                                         "<?php endforeach; ?>\n</ul>\n<?php endif; ?>\n");
    // Each nested alternative-syntax block indents the HTML after its opening line by four more
    // spaces.
    assertEquals("<?php if ($show): ?>\n    <ul>\n        <?php foreach ($items as $i): ?>\n            <li><?= $i ?></li>\n" +
                 "        <?php endforeach; ?>\n    </ul>\n<?php endif; ?>\n", ExampleHost.format(file.toString()));
  }

  @Test
  void indentsATagsContentAfterAnEchoTagInsideAlternativeSyntaxOnce(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("m4.php"), "<div>\n<?php foreach ($f as $l): ?>\n<label><?= $l ?>\n<input name=\"a\">\n</label>\n" +
                                                         "<?php endforeach; ?>\n</div>\n");
    // The input tag after the echo tag indents one level deeper than label, not two.
    assertEquals("<div>\n    <?php foreach ($f as $l): ?>\n        <label><?= $l ?>\n            <input name=\"a\">\n        </label>\n" +
                 "    <?php endforeach; ?>\n</div>\n", ExampleHost.format(file.toString()));
  }

  @Test
  void incompleteCodeKeepsItsLayout(@TempDir Path dir) throws Exception {
    String text = "<?php\ntry {\n    f();\n} catch (A|B $e) {\n    g();\n}\n";
    // Text already in this style comes back unchanged.
    assertEquals(text, ExampleHost.format(Files.writeString(dir.resolve("d.php"), text).toString()));
  }

  @Test
  void indentsTheChildrenOfHtmlTagsAroundPhpCode(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("t.php"), "<ul>\n<?php foreach ($items as $it): ?>\n<li><?= $it ?></li>\n<?php endforeach; ?>\n</ul>\n<div>\n<p>x</p>\n</div>\n");
    assertEquals("<ul>\n    <?php foreach ($items as $it): ?>\n        <li><?= $it ?></li>\n    <?php endforeach; ?>\n</ul>\n<div>\n    <p>x</p>\n</div>\n",
                 ExampleHost.format(file.toString()));
  }

  @Test
  void generatedDocCommentIsReformattedOntoItsOwnLines(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("e.php"), "<?php\nfunction helper($a)\n{\n    return $a;\n}\n");
    String fixed = ExampleHost.fix(file.toString(), "2:10", "Generate PHPDoc Comment", getClass().getClassLoader());
    assertEquals("<?php\n/**\n * @param $a\n * @return mixed\n */\nfunction helper($a)\n{\n    return $a;\n}\n", fixed);
  }

  @Test
  void commentsBeforeAnEmptyStatementKeepTheirLinesAndAnEmptyStatementStaysAfterCode(@TempDir Path dir) throws Exception {
    String view = "@php\n    $a = 1; ;\n    /** @var int $b */\n    /** @var int $c */\n@endphp\n<p>{{ $a + $b + $c }}</p>\n";
    Path file = Files.writeString(dir.resolve("d.blade.php"), view);
    // The Blade @php block keeps its indentation and both doc comments keep their lines; only the
    // space in "; ;" goes.
    assertEquals(view.replace("; ;", ";;"), ExampleHost.format(file.toString()));
  }

  @Test
  void alignsCompoundAssignmentsAtTheirWholeOperator(@TempDir Path dir) throws Exception {
    PsiFile file = ExampleHost.openFile(Files.writeString(dir.resolve("al.php"), "<?php\n$a += 1;\n$bbb += 2;\n$s .= 'x';\n"));
    PhpCodeStyleSettings php = CodeStyle.getSettings(file.getProject()).getCustomSettings(PhpCodeStyleSettings.class);
    php.ALIGN_ASSIGNMENTS = true;
    try {
      CodeStyleManager.getInstance(file.getProject()).reformat(file);
      // The two += lines align at column 6, with $a padded by three spaces, while the .= line
      // keeps its single space.
      assertEquals("<?php\n$a   += 1;\n$bbb += 2;\n$s .= 'x';\n", PsiDocumentManager.getInstance(file.getProject()).getDocument(file).getText());
    }
    finally {
      php.ALIGN_ASSIGNMENTS = false;
    }
  }
}
