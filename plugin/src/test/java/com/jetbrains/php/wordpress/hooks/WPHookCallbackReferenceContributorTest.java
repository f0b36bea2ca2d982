/*
 * Checks WordPress hook navigation. The first test builds the PSI for a file with the project's
 * stub index, then resolves the references of the add_action callback string before and after
 * WordPress support is turned on through WPDataService. The second test turns support on in
 * .idea/workspace.xml and asks ExampleHost for goto targets and HostDoc for usages at a fired
 * hook's name.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.ide.plugins.HostDoc;
import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.wordpress.settings.WPDataService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The hook callback string of add_action leads to the function it names, once WordPress support is on for the project. */
class WPHookCallbackReferenceContributorTest {
  @Test
  void callbackStringOfAddActionResolvesToTheFunction(@TempDir Path dir) throws Exception {
    Path path = Files.writeString(dir.resolve("plugin.php"), "<?php\nfunction my_init() {}\nadd_action('init', 'my_init');\n");
    HostProject project = new HostProject(dir);
    // Backslashes become slashes because the VFS looks paths up in slash form, which matters on
    // Windows.
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString().replace('\\', '/')));
    // The file is indexed so that the function my_init can be found when the callback is resolved.
    StubIndex.getInstance().indexFile(file);
    StringLiteralExpression callback = null;
    // Only the literal 'my_init' matches; 'init' is a different string.
    for (StringLiteralExpression literal : PsiTreeUtil.findChildrenOfType(file, StringLiteralExpression.class)) {
      if (literal.getContents().equals("my_init")) callback = literal;
    }
    assertNotNull(callback);
    // PHP's own callback contributor also gives the literal a (class name) reference: only references to the function count.
    assertEquals(List.of(), functionTargets(callback), "no reference to the function while WordPress support is off");

    // A state that turns WordPress support on, after which the same literal must gain a reference
    // to the function.
    WPDataService.getInstance(project).setState(new WPDataService.State(true, null, true, true));
    List<PsiElement> targets = functionTargets(callback);
    assertEquals(1, targets.size(), targets.toString());
    // Exactly one target, and it is the function named my_init.
    assertTrue(targets.get(0) instanceof Function f && f.getName().equals("my_init"), targets.toString());
  }

  /** With WordPress support on in .idea/workspace.xml, goto on a fired hook's name (the symbol API) leads to where it is added, and
   * usages lists every site. */
  @Test
  void firedHookNameLeadsToItsRegistrations(@TempDir Path dir) throws Exception {
    // Here support is turned on by the WordPressConfiguration component in workspace.xml rather
    // than through the service.
    Files.writeString(Files.createDirectories(dir.resolve(".idea")).resolve("workspace.xml"),
                      "<project version=\"4\"><component name=\"WordPressConfiguration\" enabled=\"true\" /></project>");
    Files.writeString(dir.resolve("lib.php"), "<?php\nadd_filter('hh_title', 'trim');\n");
    String text = "<?php\necho apply_filters('hh_title', 'x');\n";
    String page = Files.writeString(dir.resolve("page.php"), text).toString();
    // The caret is at the start of hh_title in apply_filters. The target is 2:12 in lib.php
    // because "add_filter(" takes 11 characters, so column 12 is the quote that opens the hook
    // name.
    assertEquals(List.of(dir.resolve("lib.php").toString().replace('\\', '/') + ":2:12"), ExampleHost.gotoTargets(page, text.indexOf("hh_")));
    // Usages include both the registration and the firing site itself; "echo apply_filters(" is 19
    // characters, hence column 20.
    assertEquals(List.of("lib.php:2:12: add_filter('hh_title', 'trim');", "page.php:2:20: echo apply_filters('hh_title', 'x');"),
                 HostDoc.usages(page, text.indexOf("hh_")));
  }

  /**
   * Keeps only the targets that are functions. This drops the class-name reference that PHP's own
   * contributor adds, and unresolved references, whose null fails the instanceof check.
   */
  private static List<PsiElement> functionTargets(StringLiteralExpression literal) {
    List<PsiElement> targets = new ArrayList<>();
    for (PsiReference reference : literal.getReferences()) {
      PsiElement target = reference.resolve();
      if (target instanceof Function) targets.add(target);
    }
    return targets;
  }
}
