/*
 * Builds the structure view of a small PHP file with the factory that the plugin descriptor
 * registers for the PHP language. The tree is then flattened into strings and compared with the
 * expected declarations.
 */
package com.jetbrains.php.structureView;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostProject;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.impl.TemplateLanguageStructureViewBuilder;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The structure view of a PHP file as the factory registered for PHP builds it. */
class PhpStructureViewTest {
  @Test
  void showsTheFilesDeclarationsInSourceOrderWithTheMembersUnderTheirClass(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("s.php"),
                                  "<?php\nfunction helper($x) {}\nclass Foo {\n  public $count;\n  function bar() {}\n}\nconst LIMIT = 3;\n");
    // Backslashes become forward slashes because LocalFileSystem looks paths up in that form,
    // which matters on Windows.
    PsiFile psiFile = PsiManager.getInstance(new HostProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByPath(file.toString().replace('\\', '/')));
    Element entry = ExampleHost.descriptorEntries(getClass().getClassLoader(), "lang.psiStructureViewFactory").stream()
      .filter(e -> e.getAttribute("language").equals("PHP")).findFirst().orElseThrow();
    // The factory is created through its no-argument constructor from the class that the
    // descriptor entry names.
    PsiStructureViewFactory factory =
      (PsiStructureViewFactory)Class.forName(entry.getAttribute("implementationClass")).getDeclaredConstructor().newInstance();
    // A PHP file mixes PHP with HTML: its view is the template view, whose main part is the PHP tree.
    StructureViewModel model =
      ((TemplateLanguageStructureViewBuilder)factory.getStructureViewBuilder(psiFile)).createMainView(null).structureView.getTreeModel();
    // Top-level items keep source order: the function, then the class with its field and method,
    // then the constant.
    assertEquals(List.of("helper($x):void", "Foo [count, bar():void]", "LIMIT:int"), describe(model.getRoot().getChildren()));
  }

  /**
   * Each element becomes its presentable text, followed by its children's list in brackets when it
   * has any; Foo with count and bar() gives Foo [count, bar():void].
   */
  private static List<String> describe(TreeElement[] elements) {
    List<String> result = new ArrayList<>();
    for (TreeElement element : elements) {
      // Children are described first and recursively, so nesting of any depth is shown.
      List<String> children = describe(element.getChildren());
      result.add(element.getPresentation().getPresentableText() + (children.isEmpty() ? "" : " " + children));
    }
    return result;
  }
}
