/*
 * Builds doc-comment ASTs without a PSI file. A small parser definition pairs PhpDocLexer with
 * PhpDocParser, parse feeds a comment's text through a PsiBuilder into the parser, and find
 * collects the nodes of one element type from the resulting tree. The test reads the types,
 * variables and template names the tag parsers placed under each tag, and checks that the tree
 * text equals the input.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.phing.TestProject;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Lexes and parses doc comments with the PHPDoc lexer and PhpDocParser, and checks the nodes the
 * tag parsers make.
 */
class PhpDocParserTest {
  /**
   * Only createLexer, createParser, the file node type and the token sets are used; the two PSI
   * factory methods throw, since only the AST is built.
   */
  private static final ParserDefinition DEFINITION = new ParserDefinition() {
    @Override
    public @NotNull Lexer createLexer(Project project) {
      return new PhpDocLexer();
    }

    @Override
    public @NotNull PsiParser createParser(Project project) {
      return new PhpDocParser();
    }

    // a language of its own, so the builder factory registers this definition for nothing else
    private final IFileElementType myFileType = new IFileElementType(new Language("PhpDocParserTest") {});

    @Override
    public @NotNull IFileElementType getFileNodeType() {
      return myFileType;
    }

    @Override
    public @NotNull TokenSet getWhitespaceTokens() {
      // DOC_WHITESPACE is the only whitespace the builder skips; nothing counts as a comment or a
      // string literal.
      return TokenSet.create(PhpDocElementTypes.DOC_WHITESPACE);
    }

    @Override
    public @NotNull TokenSet getCommentTokens() {
      return TokenSet.EMPTY;
    }

    @Override
    public @NotNull TokenSet getStringLiteralElements() {
      return TokenSet.EMPTY;
    }

    @Override
    public @NotNull PsiElement createElement(ASTNode node) {
      throw new UnsupportedOperationException();
    }

    @Override
    public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Uses a fresh TestProject on each call; the builder reads the lexer's tokens over text, and the
   * parser roots the tree in a DOC_COMMENT node.
   */
  private static ASTNode parse(String text) {
    TestProject project = new TestProject();
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, DEFINITION, DEFINITION.createLexer(project), text);
    return DEFINITION.createParser(project).parse(PhpDocElementTypes.DOC_COMMENT, builder);
  }

  /**
   * Walks the tree depth first, a node before its children, so matches come in text order, and the
   * starting node counts too when it has the type.
   */
  private static List<ASTNode> find(ASTNode node, IElementType type) {
    List<ASTNode> result = new ArrayList<>();
    if (node.getElementType() == type) result.add(node);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) result.addAll(find(child, type));
    return result;
  }

  @Test
  void tagsGetTheirTypesVariablesAndNodeTypes() {
    String text = "/**\n * Sums.\n * @param int|string $x the value\n * @return Foo[]\n * @property-read int $count\n" +
                  " * @psalm-assert string $s\n * @phpstan-template T of Foo\n */";
    ASTNode root = parse(text);
    // The whole input, whitespace included, survives as the root's text, so no token is dropped.
    assertEquals(text, root.getText());

    ASTNode param = find(root, PhpDocElementTypes.phpDocParam).get(0);
    // A union type gives one phpDocType node per member, here int and string.
    assertEquals(List.of("int", "string"), find(param, PhpDocElementTypes.phpDocType).stream().map(ASTNode::getText).toList());
    assertEquals("$x", find(param, PhpDocElementTypes.phpDocVariable).get(0).getText());

    ASTNode returnTag = find(root, PhpDocElementTypes.phpDocReturn).get(0);
    assertEquals("Foo[]", find(returnTag, PhpDocElementTypes.phpDocType).get(0).getText());

    // the property tag stays a plain tag; its name is the property node
    assertEquals("$count", find(root, PhpDocElementTypes.phpDocProperty).get(0).getText());
    List<ASTNode> tags = find(root, PhpDocElementTypes.phpDocTag);
    assertTrue(tags.stream().anyMatch(tag -> tag.getText().startsWith("@property-read")));

    // The psalm-prefixed tag is found among the plain tags; orElseThrow fails the test if none
    // starts with @psalm-assert.
    ASTNode assertTag = tags.stream().filter(tag -> tag.getText().startsWith("@psalm-assert")).findFirst().orElseThrow();
    assertEquals("string", find(assertTag, PhpDocElementTypes.phpDocType).get(0).getText());
    assertEquals("$s", find(assertTag, PhpDocElementTypes.phpDocVariable).get(0).getText());

    ASTNode template = find(root, PhpDocElementTypes.phpDocTemplate).get(0);
    // The template node holds only the name T, without "of Foo".
    assertEquals("T", template.getText());
  }
}
