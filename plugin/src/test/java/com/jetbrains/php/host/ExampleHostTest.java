/*
 * Drives ExampleHost, a headless host for the plug-in, through its entry points: loading each
 * class that plugin.xml names, completion, go-to targets, quick fixes, and a full run as a child
 * process. fix takes a file, a 1-based "line:column" position and a fix name, and returns the
 * fixed file's text. When a fix changes another file, that file's text follows after a "--- path"
 * line, and a created file gets " (new)" after its path.
 */
package com.jetbrains.php.host;

import com.intellij.ide.plugins.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExampleHostTest {
  @Test
  void createsEveryClassThatPluginXmlNames() throws Exception {
    // loadAll gives one Loaded per class, with its name, whether it was created, and the error if
    // it was not.
    List<ExampleHost.Loaded> loaded = ExampleHost.loadAll(getClass().getClassLoader());
    // A licensed service (its constructor checks the licence) stays refused: no licence is valid here.
    String failed = loaded.stream().filter(l -> !l.ok() && !refusedLicence(l.error()))
      .map(l -> l.className() + ": " + l.error()).collect(Collectors.joining("\n"));
    // Comparing against "" means a failure message lists every class that could not be created,
    // one per line.
    assertEquals("", failed);
    assertTrue(getClass().getClassLoader().getResource("META-INF/plugin.xml") != null);
  }

  /**
   * The cause chain is walked because the licence refusal may be wrapped in other exceptions. Only
   * this exact message counts as a refusal.
   */
  private static boolean refusedLicence(Throwable error) {
    for (Throwable e = error; e != null; e = e.getCause()) {
      if ("No valid licence for this plug-in".equals(e.getMessage())) return true;
    }
    return false;
  }

  @Test
  void completesATwigTagNameWithTheKeywordsThatMatchThePrefix(@TempDir Path dir) throws Exception {
    // "{% en" is 5 characters, so offset 5 is the end of the file, right after the prefix "en".
    Path file = Files.writeString(dir.resolve("page.twig"), "{% en");
    List<String> variants = ExampleHost.complete(file.toString(), 5, getClass().getClassLoader());
    assertTrue(variants.contains("endfor") && variants.contains("endblock"), variants.toString());
    assertTrue(variants.stream().allMatch(v -> v.startsWith("en")), variants.toString());
  }

  @Test
  void goesFromAPhptExternalSectionPathToTheFile(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("sub"));
    Path target = Files.writeString(dir.resolve("sub/run.phpt"), "--TEST--\nshared\n");
    String text = "--TEST--\nreads a file\n--FILE_EXTERNAL--\nsub/run.phpt\n--EXPECT--\nok\n";
    Path file = Files.writeString(dir.resolve("t.phpt"), text);
    // The offset lies inside the path under FILE_EXTERNAL, which resolves against the test file's
    // folder to sub/run.phpt. Targets come back with forward slashes. An offset in the TEST
    // section gives no target.
    assertEquals(List.of(target.toString().replace('\\', '/')), ExampleHost.gotoTargets(file.toString(), text.indexOf("run.phpt") + 1));
    assertEquals(List.of(), ExampleHost.gotoTargets(file.toString(), text.indexOf("reads")));
  }

  @Test
  void fixAppliesTheQuickFixOfTheProblemReportedThereAndPrintsTheChangedFile(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n$x = array(1, 2);\n");
    // On "$x = array(1, 2);", column 6 is the "a" of array. Column 1 is the "$", which lies
    // outside the reported range.
    assertEquals("<?php\n$x = [1, 2];\n", ExampleHost.fix(file.toString(), "2:6", "Convert Array Syntax To Short", getClass().getClassLoader()));
    // The problem is reported over the array: a place outside it offers no such fix.
    assertThrows(IllegalArgumentException.class,
                 () -> ExampleHost.fix(file.toString(), "2:1", "Convert Array Syntax To Short", getClass().getClassLoader()));
  }

  @Test
  void aByteOrderMarkIsNoPartOfTheTextAndIsSavedBack(@TempDir Path dir) throws Exception {
    // The returned text has no byte order mark. After the fixed document is saved, the mark is
    // back at the start of the file on disk.
    Path file = Files.writeString(dir.resolve("a.php"), "\uFEFF<?php\n$x = array(1, 2);\n");
    assertEquals("<?php\n$x = [1, 2];\n", ExampleHost.fix(file.toString(), "2:6", "Convert Array Syntax To Short", getClass().getClassLoader()));
    var documents = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance();
    documents.saveDocument(documents.getDocument(com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(file.toString())));
    assertEquals("\uFEFF<?php\n$x = [1, 2];\n", Files.readString(file));
  }

  @Test
  void fixesOfProblemsInAnInjectedPatternAreWrittenIntoTheHostString(@TempDir Path dir) throws Exception {
    // The project asks for PHP ^8.2 in composer.json. The n pattern modifier that the first fix
    // deals with exists from PHP 8.2 on.
    Files.writeString(dir.resolve("composer.json"), "{\"require\":{\"php\":\"^8.2\"}}");
    String text = "<?php\npreg_match(\"/[aa-z]+(\\d+)-(?<w>\\w+)/n\", $s);\n";
    // The named group captures without the n modifier as well.
    assertEquals("<?php\npreg_match(\"/[aa-z]+(?:\\d+)-(?<w>\\w+)/\", $s);\n", ExampleHost.fix(Files.writeString(dir.resolve("n.php"), text).toString(),
                 "2:37", "Replace the 'n' modifier with non-capturing groups", getClass().getClassLoader()));
    assertEquals("<?php\npreg_match(\"/[a-z]+(\\d+)-(?<w>\\w+)/n\", $s);\n",
                 ExampleHost.fix(Files.writeString(dir.resolve("a.php"), text).toString(), "2:15", "Delete 'a'", getClass().getClassLoader()));
    // An escaped quote in the pattern stays as it was; a space, not \s, is the covered one.
    String quoted = "<?php\npreg_match(\"/^[\\\"a-z]+\\\"[xa-z]$/\", $s);\npreg_split('/[ \\s,]+/', $s);\n";
    assertEquals(quoted.replace("[xa-z]", "[a-z]"),
                 ExampleHost.fix(Files.writeString(dir.resolve("q.php"), quoted).toString(), "2:26", "Delete 'x'", getClass().getClassLoader()));
    assertEquals(quoted.replace("[ \\s", "[\\s"),
                 ExampleHost.fix(Files.writeString(dir.resolve("s.php"), quoted).toString(), "3:15", "Delete ' '", getClass().getClassLoader()));
  }

  @Test
  void addMethodOpensTheClassFileInTheEditorAndAddsTheMethodThere(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\nclass Box {\n}\n$b = new Box();\n$b->area();\n");
    // On "$b->area();", column 5 is the "a" of area. Box is declared in the same file, so the
    // result is that one file with the method added inside Box.
    String text = ExampleHost.fix(file.toString(), "5:5", "Add method", getClass().getClassLoader());
    assertTrue(text.matches("(?s)<\\?php\\s*class Box \\{.*function area\\(.*}\\s*\\$b = new Box.*"), text);
    // A class in another file is changed through its tree: that file is printed after the fixed one.
    Path other = Files.writeString(dir.resolve("b.php"), "<?php\n$f = new Box();\n$f->size();\n");
    // b.php does not declare Box, yet the fix finds it in a.php because both lie in the same
    // project folder.
    text = ExampleHost.fix(other.toString(), "3:5", "Add method", getClass().getClassLoader());
    assertTrue(text.matches("(?s)<\\?php\n\\$f = new Box\\(\\);\n\\$f->size\\(\\);\n--- " + java.util.regex.Pattern.quote(file.toString()) + "\n.*function size\\(.*"), text);
  }

  @Test
  void aClassThatAFixCreatesIsPrintedAsANewFile(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("a.php"), "<?php\n$f = fn($k) => match ($k) {\n    default => new TextFormater('d.m.Y'),\n};\n");
    String text = ExampleHost.fix(file.toString(), "3:20", "Create class", getClass().getClassLoader());
    assertTrue(text.matches("(?s).*\n};\n--- " + java.util.regex.Pattern.quote(dir.resolve("TextFormater.php").toString()) + " \\(new\\)\n<\\?php\\s+class TextFormater\\b.*"), text);
  }

  @Test
  void fixOnAFileInASubFolderSeesTheProjectThatTheHostRunsIn(@TempDir Path dir) throws Exception {
    Files.writeString(Files.createDirectories(dir.resolve("lib")).resolve("Price.php"), "<?php\nnamespace Lib;\nclass Price {}\n");
    Files.writeString(Files.createDirectories(dir.resolve("app")).resolve("call.php"), "<?php\nuse Lib\\Price;\n$p = new Price();\n$p->rounded();\n");
    // The host as it is run in the project's folder.
    Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                                      ExampleHost.class.getName(), "fix", "app/call.php", "4:5", "Add method").directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(host.getInputStream().readAllBytes());
    assertTrue(out.matches("(?s).*\n--- \\S*/lib/Price.php\n.*function rounded\\(.*"), out);
  }
}
