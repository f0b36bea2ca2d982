/*
 * Checks the find usages provider that the plugin descriptor registers for PHP. The test opens a
 * PHP file through PsiManager and finds the descriptor entry whose language is PHP. It creates
 * that entry's implementation class by reflection and asks it about every named element in the
 * file, in tree order. It then runs the provider's words scanner over one line of PHP and records
 * each word's kind and text.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Find usages of PHP elements through the provider registered for PHP: what it finds usages for, how it names them, and the words
 * its scanner gives the word index. */
class PhpFindUsagesProviderTest {
  @Test
  void namesTheDeclarationsItFindsUsagesForAndScansTheirWords(@TempDir Path dir) throws Exception {
    String text = "<?php\nnamespace App;\ninterface Shape {}\nclass Foo {\n  const LIMIT = 3;\n  public $count;\n  function bar($x) { $y = $x; }\n}\n";
    Path file = Files.writeString(dir.resolve("u.php"), text);
    // The path is forward-slashed before the file system lookup.
    PsiFile psiFile = PsiManager.getInstance(new HostProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByPath(file.toString().replace('\\', '/')));
    Element entry = ExampleHost.descriptorEntries(getClass().getClassLoader(), "lang.findUsagesProvider").stream()
      .filter(e -> e.getAttribute("language").equals("PHP")).findFirst().orElseThrow();
    // The class needs a public no-argument constructor; orElseThrow above fails when no PHP entry
    // exists.
    FindUsagesProvider provider =
      (FindUsagesProvider)Class.forName(entry.getAttribute("implementationClass")).getDeclaredConstructor().newInstance();
    List<String> found = new ArrayList<>();
    for (PsiElement element : PsiTreeUtil.findChildrenOfType(psiFile, PhpNamedElement.class)) {
      if (provider.canFindUsagesFor(element)) found.add(provider.getType(element) + " " + provider.getDescriptiveName(element));
    }
    // Class constant LIMIT, Field count and Method bar carry no namespace or class, unlike Shape
    // and Foo; x appears once as a parameter and once as the variable read in $y = $x.
    assertEquals(List.of("Namespace App", "Interface App\\Shape", "Class App\\Foo", "Class constant LIMIT", "Field count", "Method bar",
                         "Parameter x", "Variable y", "Variable x"), found);
    List<String> words = new ArrayList<>();
    // The callback returns true to keep scanning; each occurrence's text is the slice of the base
    // text between its start and end.
    provider.getWordsScanner().processWords("<?php /* see foo */ $count = bar('baz');", o -> {
      words.add(o.getKind() + ":" + o.getBaseText().subSequence(o.getStart(), o.getEnd()));
      return true;
    });
    // Variables come without "$", the string comes without quotes, and the opening tag adds no
    // word.
    assertEquals(List.of("COMMENTS:see", "COMMENTS:foo", "CODE:count", "CODE:bar", "LITERALS:baz"), words);
  }
}
