/*
 * Runs the PhpT parser definition straight through a PsiBuilder and compares an indented text dump
 * of the resulting tree with the expected output. These checks cover section kinds, marker
 * matching, and text before the first section. Separate tests check that the highlighter colours
 * only markers and that the body injector assigns INI or PHP to injected sections.
 */
package com.jetbrains.php.phpt;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.TokenType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.phpt.highlighter.PhpTSyntaxHighlighter;
import com.jetbrains.php.phpt.injection.PhpTBodyInjector;
import com.jetbrains.php.phpt.parser.PhpTParserDefinition;
import com.jetbrains.php.phpt.psi.PhpTInjectedSection;
import com.jetbrains.php.phpt.psi.PhpTPhpSectionName;
import com.jetbrains.php.phpt.psi.PhpTTypes;
import ini4idea.IniLanguage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class PhpTParserTest {
  private static ASTNode parse(String text) {
    ParserDefinition definition = new PhpTParserDefinition();
    // Lexer and parser are created with a null project, so parsing here needs no project.
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(definition, definition.createLexer(null), text);
    // The file node type is the root, so the dump starts with FILE_ELEMENT_TYPE.
    return definition.createParser(null).parse(definition.getFileNodeType(), builder);
  }

  /** The tree as one line per node, tokens with their text; whitespace left out. */
  private static String dump(ASTNode root) {
    StringBuilder out = new StringBuilder();
    dump(root, "", out);
    return out.toString();
  }

  private static void dump(ASTNode node, String indent, StringBuilder out) {
    // A whitespace node is dropped along with its subtree, which is why newlines never appear in
    // the expected dumps.
    if (node.getElementType() == TokenType.WHITE_SPACE) return;
    out.append(indent).append(node.getElementType());
    // Only leaves, the nodes without children, get their text quoted after the type.
    if (node.getFirstChildNode() == null) out.append(" '").append(node.getText()).append('\'');
    out.append('\n');
    // Each level of depth adds one space of indent.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) dump(child, indent + " ", out);
  }

  @Test
  void parsesSectionsAndTheirBodies() {
    ASTNode root = parse("--TEST--\nEcho one\n--INI--\nprecision=14\n--FILE--\n<?php\necho 1;\n--EXPECT--\n1\n");
    // --TEST-- and --EXPECT-- give plain sections, while --INI-- and --FILE-- give injected
    // sections with their own name types. Each body line is its own string token.
    assertEquals("""
                   FILE_ELEMENT_TYPE
                    SECTION
                     SECTION_NAME
                      --TEST-- '--TEST--'
                     SECTION_BODY
                      string 'Echo one'
                    INJECTED_SECTION
                     INI_SECTION_NAME
                      --INI-- '--INI--'
                     INJECTED_BODY
                      string 'precision=14'
                    INJECTED_SECTION
                     PHP_SECTION_NAME
                      --FILE-- '--FILE--'
                     INJECTED_BODY
                      string '<?php'
                      string 'echo 1;'
                    SECTION
                     SECTION_NAME
                      --EXPECT-- '--EXPECT--'
                     SECTION_BODY
                      string '1'
                   """, dump(root));

    // The second sibling after the INI section is the --FILE-- section; the node between them is
    // whitespace, which the dump hides.
    ASTNode file = root.findChildByType(PhpTTypes.INJECTED_SECTION).getTreeNext().getTreeNext();
    PhpTInjectedSection section = assertInstanceOf(PhpTInjectedSection.class, file.getPsi());
    assertInstanceOf(PhpTPhpSectionName.class, section.getInjectedSectionName());
    // The injected body spans both lines and the newline between them, but not the trailing
    // newline.
    assertEquals("<?php\necho 1;", section.getInjectedBody().getText());
  }

  @Test
  void markersMatchInAnyCaseAndOnlyOnALineOfTheirOwn() {
    String dump = dump(parse("--test--\nx --FILE--\n--ini--\n"));
    // Lowercase markers are recognized yet keep their upper-case token types. "x --FILE--" stays
    // body text because the marker does not start its line. An --INI-- with nothing after it still
    // gets a body node, which has no children and so prints as an empty leaf.
    assertEquals("""
                   FILE_ELEMENT_TYPE
                    SECTION
                     SECTION_NAME
                      --TEST-- '--test--'
                     SECTION_BODY
                      string 'x --FILE--'
                    INJECTED_SECTION
                     INI_SECTION_NAME
                      --INI-- '--ini--'
                     INJECTED_BODY ''
                   """, dump);
  }

  @Test
  void textBeforeTheFirstSectionIsAnError() {
    String dump = dump(parse("stray\n--TEST--\nt\n"));
    // After the root line is skipped, the file's first child is the error node.
    assertEquals(" ERROR_ELEMENT", dump.lines().skip(1).findFirst().orElseThrow());
  }

  @Test
  void highlighterMarksOnlySectionMarkers() {
    PhpTSyntaxHighlighter highlighter = new PhpTSyntaxHighlighter();
    // The --EXPECTF-- marker gets the keyword key; body strings get none.
    assertArrayEquals(new Object[]{PhpTSyntaxHighlighter.KEYWORD}, highlighter.getTokenHighlights(PhpTTypes.EXPECTF));
    assertEquals(0, highlighter.getTokenHighlights(PhpTTypes.STRING).length);
  }

  @Test
  void injectsPhpIntoPhpSectionsAndIniIntoTheOthers() {
    ASTNode root = parse("--INI--\nprecision=14\n--FILE--\n<?php echo 1;\n");
    List<String> injected = new ArrayList<>();
    // The registrar records each language ID when injection starts, then the host text covered by
    // each place.
    MultiHostRegistrar registrar = new MultiHostRegistrar() {
      @Override
      public MultiHostRegistrar startInjecting(Language language) {
        injected.add(language.getID());
        return this;
      }

      @Override
      public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange range) {
        injected.add(range.substring(host.getText()));
        return this;
      }

      @Override
      public void doneInjecting() {
      }
    };
    // Only injected sections are handed to the injector, which is called once per section.
    for (ASTNode section : root.getChildren(null)) {
      if (section.getElementType() == PhpTTypes.INJECTED_SECTION) new PhpTBodyInjector().getLanguagesToInject(registrar, section.getPsi());
    }
    // The INI section gets IniLanguage and the --FILE-- section gets PHP's injectable language,
    // each followed by its body text, in file order.
    assertEquals(List.of(IniLanguage.INSTANCE.getID(), "precision=14", PhpLanguage.INJECTABLE_INSTANCE.getID(), "<?php echo 1;"), injected);
  }
}
