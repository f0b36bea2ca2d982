/*
 * Checks registrations that plugin.xml supplies to the host: a goto from a phpt external-file
 * section, actions and groups looked up by id, and the PHP postfix templates. Each registered
 * object is created from its descriptor entry by class name.
 */
package com.jetbrains.php.host;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.ide.plugins.ExampleHost;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class RegistrationsHostTest {
  @Test
  void goesFromAPhptExternalPathToAnIncFileAndToAPlainTextFile(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("files"));
    Path inc = Files.writeString(dir.resolve("files/sample.inc"), "<?php\nfunction sample() {}\n");
    Path txt = Files.writeString(dir.resolve("files/notes.txt"), "notes\n");
    // a.phpt and b.phpt share this text except for the path after --FILE_EXTERNAL--. notes.txt
    // replaces sample.inc at the same position, so the single offset indexOf("sample") + 1 lies
    // inside the path in both files.
    String text = "--TEST--\nexternal\n--FILE_EXTERNAL--\nfiles/sample.inc\n--EXPECT--\nok\n";
    Path a = Files.writeString(dir.resolve("a.phpt"), text);
    Path b = Files.writeString(dir.resolve("b.phpt"), text.replace("sample.inc", "notes.txt"));
    // Both the .inc file and the plain text file are valid targets. Paths use forward slashes so
    // the comparison also holds where the separator is a backslash.
    assertEquals(List.of(inc.toString().replace('\\', '/')), ExampleHost.gotoTargets(a.toString(), text.indexOf("sample") + 1));
    assertEquals(List.of(txt.toString().replace('\\', '/')), ExampleHost.gotoTargets(b.toString(), text.indexOf("sample") + 1));
  }

  @Test
  void theActionsAndGroupsTheCodeLooksUpAreRegisteredUnderTheirIds() {
    // Each id is checked on its own, so a failure names the missing one.
    for (String id : List.of("PhpDebugHideEmptySuperGlobals", "XdebugShowValuesAddresses", "ProfilerJumpToSource", "RunPhingBuild")) {
      assertNotNull(ActionManager.getInstance().getAction(id), id);
    }
    // These two popup menus must resolve to groups, not to single actions.
    assertInstanceOf(ActionGroup.class, ActionManager.getInstance().getAction("PhpTypeHierarchyPopupMenu"));
    assertInstanceOf(ActionGroup.class, ActionManager.getInstance().getAction("PhpCallHierarchyPopupMenu"));
  }

  @Test
  void thePhpPostfixTemplateProviderListsTheSevenTemplates() {
    ClassLoader loader = getClass().getClassLoader();
    // Only the postfixTemplateProvider entry whose language attribute is PHP is used; orElseThrow
    // fails the test when there is none.
    Element entry = ExampleHost.descriptorEntries(loader, "codeInsight.template.postfixTemplateProvider").stream()
      .filter(e -> e.getAttribute("language").equals("PHP")).findFirst().orElseThrow();
    PostfixTemplateProvider provider =
      (PostfixTemplateProvider)ExampleHost.create("postfixTemplateProvider", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
    Set<String> keys = provider.getTemplates().stream().map(PostfixTemplate::getKey).collect(Collectors.toSet());
    // The keys are compared as a set, so template order does not matter, but any extra or missing
    // key fails the test.
    assertEquals(Set.of(".if", ".else", ".var", ".notnull", ".nn", ".isset", ".throw"), keys);
  }
}
