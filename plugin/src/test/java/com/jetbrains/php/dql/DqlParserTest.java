/*
 * Tests the DQL parser on its own. A helper builds a PsiBuilder from DqlParserDefinition's lexer
 * and parses a query string. A second helper dumps the tree one node per line, indented one space
 * per level, with whitespace left out. The tests compare full dumps, visit named parameters and
 * state-field paths with DqlRecursiveVisitor, and check where error elements land.
 */
package com.jetbrains.php.dql;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.TokenType;
import com.jetbrains.php.dql.psi.DqlNamedParameter;
import com.jetbrains.php.dql.psi.DqlStateFieldPathExpression;
import com.jetbrains.php.dql.psi.impl.DqlRecursiveVisitor;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DqlParserTest {
  private static ASTNode parse(String query) {
    ParserDefinition definition = new DqlParserDefinition();
    // Lexer and parser are made with a null project; these tests use no project.
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(definition, definition.createLexer(null), query);
    return definition.createParser(null).parse(definition.getFileNodeType(), builder);
  }

  /** The tree as one line per node, tokens with their text; whitespace left out. */
  private static String dump(ASTNode root) {
    StringBuilder out = new StringBuilder();
    dump(root, "", out);
    return out.toString();
  }

  /**
   * Recurses depth first in child order, adding one space of indent per level.
   */
  private static void dump(ASTNode node, String indent, StringBuilder out) {
    // Whitespace nodes and all they hold are skipped, so spacing in the query never changes the
    // dump.
    if (node.getElementType() == TokenType.WHITE_SPACE) return;
    out.append(indent).append(node.getElementType());
    // Any node without children gets its text. An empty composite such as
    // DQL_NAMESPACE_REFERENCE_EXPRESSION therefore prints as ''.
    if (node.getFirstChildNode() == null) out.append(" '").append(node.getText()).append('\'');
    out.append('\n');
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) dump(child, indent + " ", out);
  }

  @Test
  void parsesQueryIntoTree() {
    ASTNode root = parse("select u from User u where u.id = :id");
    // The closing delimiter's column sets the text block's margin, so FILE starts at column zero,
    // as dump() writes it.
    assertEquals("""
                   FILE
                    DQL_SELECT_STATEMENT
                     DQL_SELECT_CLAUSE
                      SELECT 'select'
                      DQL_SELECT_EXPRESSION
                       DQL_SCALAR_EXPRESSION
                        DQL_SIMPLE_ARITHMETIC_EXPRESSION
                         DQL_ARITHMETIC_TERM
                          DQL_ARITHMETIC_FACTOR
                           DQL_ARITHMETIC_PRIMARY
                            DQL_IDENTIFICATION_VARIABLE
                             DQL_IDENTIFIER
                              identifier 'u'
                     DQL_FROM_CLAUSE
                      FROM 'from'
                      DQL_IDENTIFICATION_VARIABLE_DECLARATION
                       DQL_RANGE_VARIABLE_DECLARATION
                        DQL_ABSTRACT_SCHEMA_NAME
                         DQL_FULLY_QUALIFIED_NAME
                          DQL_NAMESPACE_REFERENCE_EXPRESSION ''
                          DQL_IDENTIFIER
                           identifier 'User'
                        DQL_ALIAS_IDENTIFICATION_VARIABLE
                         DQL_IDENTIFIER
                          identifier 'u'
                     DQL_WHERE_CLAUSE
                      WHERE 'where'
                      DQL_CONDITIONAL_EXPRESSION
                       DQL_CONDITIONAL_TERM
                        DQL_CONDITIONAL_FACTOR
                         DQL_CONDITIONAL_PRIMARY
                          DQL_SIMPLE_CONDITIONAL_EXPRESSION
                           DQL_COMPARISON_EXPRESSION
                            DQL_ARITHMETIC_EXPRESSION
                             DQL_SIMPLE_ARITHMETIC_EXPRESSION
                              DQL_ARITHMETIC_TERM
                               DQL_ARITHMETIC_FACTOR
                                DQL_ARITHMETIC_PRIMARY
                                 DQL_SINGLE_VALUED_PATH_EXPRESSION
                                  DQL_STATE_FIELD_PATH_EXPRESSION
                                   DQL_IDENTIFICATION_VARIABLE
                                    DQL_IDENTIFIER
                                     identifier 'u'
                                   . '.'
                                   DQL_STATE_FIELD
                                    DQL_SIMPLE_STATE_FIELD
                                     DQL_FIELD_IDENTIFICATION_VARIABLE
                                      DQL_IDENTIFIER
                                       identifier 'id'
                            DQL_COMPARISON_OPERATOR
                             = '='
                            DQL_ARITHMETIC_EXPRESSION
                             DQL_SIMPLE_ARITHMETIC_EXPRESSION
                              DQL_ARITHMETIC_TERM
                               DQL_ARITHMETIC_FACTOR
                                DQL_ARITHMETIC_PRIMARY
                                 DQL_INPUT_PARAMETER
                                  DQL_NAMED_PARAMETER
                                   : ':'
                                   DQL_IDENTIFIER
                                    identifier 'id'
                   """, dump(root));
  }

  @Test
  void recursiveVisitorReachesParametersAndPaths() {
    List<String> seen = new ArrayList<>();
    // The visitor starts at the statement node under FILE; the recursive visitor reaches nested
    // nodes without help.
    parse("SELECT u FROM User u WHERE u.name = :name AND u.order > :min").getFirstChildNode().getPsi().accept(new DqlRecursiveVisitor() {
      @Override
      public void visitNamedParameter(DqlNamedParameter o) {
        seen.add(o.getText());
      }

      @Override
      public void visitStateFieldPathExpression(DqlStateFieldPathExpression o) {
        // A state-field path is recorded as variable and field joined by "|".
        seen.add(o.getIdentificationVariable().getText() + "|" + o.getStateField().getText());
      }
    });
    // "order" is a keyword, taken here as the field's name.
    assertEquals(List.of("u|name", ":name", "u|order", ":min"), seen);
  }

  @Test
  void missingPartOfPinnedClauseAndLeftoverTokensBecomeErrors() {
    String dump = dump(parse("DELETE FROM User u WHERE"));
    // The second dump line is the statement, one level under FILE.
    assertEquals(" DQL_DELETE_STATEMENT", dump.lines().skip(1).findFirst().orElseThrow());
    // The dangling WHERE ends the tree with an empty error element three levels deep, inside the
    // delete statement rather than at file level.
    assertEquals("   ERROR_ELEMENT ''", dump.lines().reduce((a, b) -> b).orElseThrow());

    String rest = dump(parse("SELECT u FROM User u garbage"));
    // The leftover token is wrapped in an error element directly under FILE, as the dump's last
    // two lines.
    assertEquals(List.of(" ERROR_ELEMENT", "  identifier 'garbage'"), rest.lines().skip(rest.lines().count() - 2).toList());
  }
}
