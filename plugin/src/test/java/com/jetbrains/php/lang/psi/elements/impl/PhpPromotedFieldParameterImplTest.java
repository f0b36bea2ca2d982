/*
 * Checks that a constructor parameter becomes a Field of its class when it carries modifiers, and
 * stays a plain parameter without them. parameters lexes and parses the text through
 * PhpParserDefinition and a PsiBuilder on a TestProject. collect then walks the resulting tree and
 * keeps, in document order, every node whose PSI is a Parameter. The test reads the access level
 * and readonly flag from each promoted field and its containing class.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.jetbrains.php.lang.parser.PhpParserDefinition;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.phing.TestProject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Constructor parameters with a visibility modifier are fields of the class (PHP 8.0).
 */
class PhpPromotedFieldParameterImplTest {
  private static List<Parameter> parameters(String text) {
    PhpParserDefinition definition = new PhpParserDefinition();
    TestProject project = new TestProject();
    PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, definition, definition.createLexer(project), text);
    List<Parameter> result = new ArrayList<>();
    collect(definition.createParser(project).parse(definition.getFileNodeType(), builder), result);
    return result;
  }

  /**
   * getPsi is called on every node, and the pattern match keeps only Parameter instances.
   */
  private static void collect(ASTNode node, List<Parameter> result) {
    if (node.getPsi() instanceof Parameter parameter) result.add(parameter);
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) collect(child, result);
  }

  @Test
  void modifiersOfThePromotedParameterMakeItsFieldAccess() {
    // $x carries "private readonly", $y carries "protected" and $z carries no modifier, giving
    // three parameters in source order.
    List<Parameter> p = parameters("<?php\nclass A { function __construct(private readonly int $x, protected $y, $z) {} }\n");
    assertEquals(3, p.size());
    assertTrue(p.get(0) instanceof Field && p.get(0).isPromotedField());
    Field x = (Field)p.get(0);
    assertEquals(PhpModifier.Access.PRIVATE, x.getModifier().getAccess());
    assertTrue(x.isReadonly());
    // The promoted field's containing class is the class of its constructor, A.
    assertEquals("A", x.getContainingClass().getName());
    Field y = (Field)p.get(1);
    assertEquals(PhpModifier.Access.PROTECTED, y.getModifier().getAccess());
    assertFalse(y.isReadonly());
    // Without a modifier, $z is neither a Field nor a promoted field.
    assertFalse(p.get(2) instanceof Field || p.get(2).isPromotedField(), "a parameter without a modifier is no field");
  }
}
