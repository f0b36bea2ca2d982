/*
 * Checks the raw tree that PhpParserDefinition builds when its lexer and parser run through a
 * PsiBuilder on a TestProject, with no file involved. parse returns the root node. find walks the
 * tree depth first, the starting node included, and gathers every node of one element type. One
 * test maps a valid file to the nodes expected for its constructs. The other shows that a syntax
 * error yields an error node while later code still parses.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.phing.TestProject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Lexes and parses small PHP files through PhpParserDefinition, as the host does, and checks the
 * tree.
 */
class PhpParserDefinitionTest {
  /**
   * The builder is made from the definition's own lexer over the text. Parsing with the
   * definition's file node type returns the root AST node.
   */
  private static ASTNode parse(String text) {
    PhpParserDefinition definition = new PhpParserDefinition();
    TestProject project = new TestProject();
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, definition, definition.createLexer(project), text);
    return definition.createParser(project).parse(definition.getFileNodeType(), builder);
  }

  /**
   * The node itself is checked before its children, so results come in document order and a search
   * may include the node it starts from.
   */
  private static void collect(ASTNode node, IElementType type, List<ASTNode> result) {
    if (node.getElementType() == type) result.add(node);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) collect(child, type, result);
  }

  private static List<ASTNode> find(ASTNode root, IElementType type) {
    List<ASTNode> result = new ArrayList<>();
    collect(root, type, result);
    return result;
  }

  @Test
  void classFunctionAndStatementsMakeTheirNodes() {
    String text = "<?php\nnamespace App;\nclass User extends Base {\n  public function name(): string { return $this->name; }\n}\n" +
                  "function add($a, $b = 2) { return $a + $b * 2; }\n$x = add(1, 2);\nif ($x > 2) { echo \"big $x\"; } else { $y = [1, 'k' => 2]; }\n";
    ASTNode root = parse(text);
    assertEquals(text, root.getText(), "the tree covers the text exactly");
    assertEquals(PhpElementTypes.TOP_GROUP_STATEMENT, root.getFirstChildNode().getElementType());
    assertEquals(1, find(root, PhpStubElementTypes.NAMESPACE).size());
    ASTNode phpClass = find(root, PhpStubElementTypes.CLASS).get(0);
    // The extends list's text still contains the keyword, so the keyword and the whitespace are
    // removed before "Base" is compared.
    assertEquals("Base", find(phpClass, PhpElementTypes.EXTENDS_LIST).get(0).getText().replace("extends", "").trim());
    assertEquals(1, find(phpClass, PhpStubElementTypes.CLASS_METHOD).size());
    ASTNode function = find(root, PhpStubElementTypes.FUNCTION).get(0);
    assertEquals(2, find(function, PhpStubElementTypes.NOT_PROMOTED_PARAMETER).size());
    // * binds tighter than +: the multiplication is inside the addition
    ASTNode addition = find(function, PhpElementTypes.ADDITIVE_EXPRESSION).get(0);
    assertEquals("$b * 2", find(addition, PhpElementTypes.MULTIPLICATIVE_EXPRESSION).get(0).getText());
    assertEquals("add(1, 2)", find(root, PhpElementTypes.FUNCTION_CALL).get(0).getText());
    assertEquals(1, find(root, PhpElementTypes.ELSE).size());
    // Only 'k' => 2 in [1, 'k' => 2] is a keyed element, so there is exactly one
    // HASH_ARRAY_ELEMENT.
    assertEquals(1, find(root, PhpElementTypes.HASH_ARRAY_ELEMENT).size());
    assertTrue(find(root, com.intellij.psi.TokenType.ERROR_ELEMENT).isEmpty(), "valid code has no error nodes");
  }

  @Test
  void brokenCodeGivesAnErrorNodeAndTheRestStillParses() {
    // "$a = ;" lacks its expression, which forces an error node before the function.
    String text = "<?php\n$a = ;\nfunction f() {}\n";
    ASTNode root = parse(text);
    assertEquals(text, root.getText());
    List<ASTNode> errors = find(root, com.intellij.psi.TokenType.ERROR_ELEMENT);
    assertFalse(errors.isEmpty());
    assertFalse(((PsiErrorElement)errors.get(0).getPsi()).getErrorDescription().isEmpty());
    // Recovery must resume after the broken statement, so function f is still found.
    assertEquals(1, find(root, PhpStubElementTypes.FUNCTION).size(), "the function after the error is still found");
  }
}
