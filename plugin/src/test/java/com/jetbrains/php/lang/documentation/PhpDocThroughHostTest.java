/*
 * Runs quick documentation, go to implementation and find usages on PHP written to a temporary
 * directory, and checks the HTML or location lists the host returns. Most tests mark the caret
 * with "|" in the source text. write drops every "|" before saving, so text.indexOf('|') is the
 * offset of the character just after the mark in the saved file; this holds only while no "|"
 * comes earlier in the text. Locations come back as path:line:column with 1-based numbers, and
 * usages come back as the file name, position and the line's text.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.ide.plugins.HostDoc;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Quick documentation, go to implementation and find usages as the host runs them: "|" marks the caret. */
class PhpDocThroughHostTest {
  /**
   * JUnit gives each test a fresh directory, so a.php and the other files written there never
   * carry over between tests.
   */
  @TempDir Path dir;

  /**
   * Saves text as a.php in dir with every "|" removed and returns the saved path.
   */
  private Path write(String text) throws Exception {
    return Files.writeString(dir.resolve("a.php"), text.replace("|", ""));
  }

  @Test
  void documentsAMethodWithItsOwnDescriptionAndParameters() throws Exception {
    String text = "<?php\nclass Cart {\n  /**\n   * Adds an item.\n   * @param string $name the item's name\n   * @param int $count how many\n   * @return bool whether it fit\n   */\n" +
                  "  function add(string $name, int $count) {}\n}\n(new Cart())->a|dd('x', 1);\n$u = undefinedThing();\n";
    String doc = HostDoc.doc(write(text).toString(), text.indexOf('|'));
    assertTrue(doc.contains("<div class='content'>Adds an item.</div>"), doc);
    assertTrue(doc.contains("<span><code><span>string</span></code></span> <span>$name</span>"), doc);
    assertTrue(doc.contains("<code><span>$name</span></code>&nbsp;–&nbsp;the item's name<br>"), doc);
    assertTrue(doc.contains("<code><span>$count</span></code>&nbsp;–&nbsp;how many</td>"), doc);
    // The regex lets the return type sit inside one or more nested code elements.
    assertTrue(doc.matches(".*<p>Returns:</td><td valign='top'>(<code>)+<span>bool</span>(</code>)+&nbsp;whether it fit</td>.*"), doc);
    // The caret is on the variable assigned from an unresolved call; the doc text for it must hold
    // no "#".
    String unresolved = HostDoc.doc(dir.resolve("a.php").toString(), text.indexOf("$u"));
    assertFalse(unresolved.contains("#"), unresolved);
  }

  @Test
  void keepsTheDescriptionOfAClassTypedParameterInANamespace() throws Exception {
    String text = "<?php\nnamespace N;\nclass R {}\n/**\n * @param R $r the r thing\n */\nfunction take(R $r): void {}\nta|ke(new R());\n";
    String doc = HostDoc.doc(write(text).toString(), text.indexOf('|'));
    assertTrue(doc.contains("<code><span>$r</span></code>&nbsp;–&nbsp;the r thing</td>"), doc);
  }

  @Test
  void keepsTheLinkTargetNameInsideAnInlineLinkLabel() throws Exception {
    String text = "<?php\nclass Foo {}\n/** See {@link Foo the Foo type} */\nfunction make() {}\nma|ke();\n";
    String doc = HostDoc.doc(write(text).toString(), text.indexOf('|'));
    assertTrue(doc.contains(">the Foo type"), doc);
  }

  @Test
  void showsAGenericReturnTypeAsItsClass() throws Exception {
    String text = "<?php\nclass User {}\n/** @template T */\nclass Page {}\n/** @return Page<User> */\nfunction users(): Page { return new Page(); }\nuse|rs();\n";
    String doc = HostDoc.doc(write(text).toString(), text.indexOf('|'));
    // The return type links to Page alone; the User type argument is not shown.
    assertTrue(doc.contains("</span>: <code><span><a href='psi_element://\\Page'>Page</a></span></code></pre>"), doc);
    assertFalse(doc.contains("User>"), doc);
  }

  @Test
  void showsEveryMemberOfAUnionThatHoldsAnIntersection() throws Exception {
    // The union's "|" is no caret here: the file is written as it is.
    String text = "<?php\ninterface A {}\ninterface B {}\nfunction pick(): (A&B)|null { return null; }\npick();\n";
    // lastIndexOf finds the call rather than the declaration, and the offset goes 2 characters
    // into its name.
    String doc = HostDoc.doc(Files.writeString(dir.resolve("a.php"), text).toString(), text.lastIndexOf("pick") + 2);
    assertTrue(doc.contains("<a href='psi_element://\\A'>A</a></span>&<span><a href='psi_element://\\B'>B</a></span>|<span>null</span></code>"), doc);
  }

  @Test
  void leadsFromANamespacedClassAndAMethodToTheirSubclassesAndOverridingMethods() throws Exception {
    String text = "<?php\nnamespace Zoo;\nclass Pet { function sp|eak() {} }\nclass Dog extends Pet { function speak() {} }\n" +
                  "class Puppy extends Dog { function speak() {} }\n";
    String file = write(text).toString();
    // Targets use forward slashes whatever the platform's separator is.
    String at = dir.resolve("a.php").toString().replace('\\', '/');
    assertEquals(List.of(at + ":4:25", at + ":5:27"), HostDoc.implementations(file, text.indexOf('|')));
    assertEquals(List.of(at + ":5:1"), HostDoc.implementations(file, text.indexOf("Dog")));
  }

  @Test
  void documentsAFunctionInThePhptFilesCode() throws Exception {
    String text = "--TEST--\nadd\n--FILE--\n<?php\n/** Adds two numbers. */\nfunction add($a, $b) { return $a + $b; }\necho ad|d(1, 2);\n?>\n--EXPECT--\n3\n";
    Path phpt = Files.writeString(dir.resolve("t1.phpt"), text.replace("|", ""));
    // The offset counts the whole .phpt text, sections included; the PHP code lies between
    // --FILE-- and --EXPECT--.
    String doc = HostDoc.doc(phpt.toString(), text.indexOf('|'));
    assertTrue(doc.contains("<div class='content'>Adds two numbers.</div>"), doc);
  }

  @Test
  void documentsNothingWhereTheCaretTouchesNoName() throws Exception {
    String text = "<?php\nnamespace App;\nfunction tryIt(): void { nothing_h|ere(); }\n";
    // nothing_here has no declaration, so doc gives null rather than an empty page.
    assertNull(HostDoc.doc(write(text).toString(), text.indexOf('|')));
  }

  @Test
  void listsEachUsageOfAMethodOnce() throws Exception {
    String text = "<?php\nclass Circle { function ar|ea() {} }\n$c = new Circle();\necho $c->area();\n";
    assertEquals(List.of("a.php:4:10: echo $c->area();"), HostDoc.usages(write(text).toString(), text.indexOf('|')));
  }

  @Test
  void listsTheCallersOfAConstructorInPhpFilesOfEveryExtension() throws Exception {
    String text = "<?php\nclass Widget { function __con|struct(int $n = 0) {} }\n";
    Files.writeString(dir.resolve("use2.inc"), "<?php\n$w2 = new Widget(2);");
    Files.writeString(dir.resolve("view.phtml"), "<?php\n$w3 = new Widget(3);");
    // The .inc and .phtml files are searched as PHP; column 11 is Widget in each new expression.
    assertEquals(List.of("use2.inc:2:11: $w2 = new Widget(2);", "view.phtml:2:11: $w3 = new Widget(3);"),
                 HostDoc.usages(write(text).toString(), text.indexOf('|')));
  }

  @Test
  void documentsAMethodWithTheDescriptionOfAnAncestorPastAnUndocumentedOverride() throws Exception {
    String text = "<?php\nclass A {\n  /**\n   * Sends the mail.\n   */\n  function send() {}\n}\nclass B extends A {\n  function send() {}\n}\n" +
                  "class C extends B {\n  function send() {}\n}\n(new C())->se|nd();\n";
    // B::send has no doc comment, so the description comes from A, two levels up.
    String doc = HostDoc.doc(write(text).toString(), text.indexOf('|'));
    assertTrue(doc.contains("<div class='content'>Sends the mail.</div>"), doc);
  }
}
