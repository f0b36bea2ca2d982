/*
 * Builds Blade PSI through the parser definition's own lexer and parser, and collects the
 * directive elements that lie directly in the template's injection host. The tests check how
 * directives link into chains, which ones need a closing directive, and which ones provide
 * variables.
 */
package com.jetbrains.php.blade.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.jetbrains.php.blade.parser.BladeParserDefinition;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BladeDirectivePsiTest {
  /** The directives of a template, as the parser definition builds their PSI. */
  private static List<BladePsiDirective> directives(String text) {
    BladeParserDefinition definition = new BladeParserDefinition();
    // The lexer and parser are created with no project.
    PsiBuilderImpl builder = new PsiBuilderImpl(null, definition, definition.createLexer(null), text);
    ASTNode root = definition.createParser(null).parse(definition.getFileNodeType(), builder);
    List<BladePsiDirective> result = new ArrayList<>();
    // They lie in the template's injection host.
    for (ASTNode child = root.getFirstChildNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getPsi() instanceof BladePsiDirective directive) result.add(directive);
    }
    return result;
  }

  @Test
  void ifChainContinuesAndCloses() {
    List<BladePsiDirective> d = directives("@if($a) a @elseif($b) b @else c @endif");
    assertEquals("@if @elseif @else @endif", String.join(" ", d.stream().map(BladePsiDirective::getName).toList()));
    // The parameter text leaves out the parentheses.
    assertEquals("$a", d.get(0).getParameter().getParameterText());
    assertTrue(d.get(0).isToBeClosed());
    // Each link continues the one before it, and @endif closes @else, the last link, rather than
    // @if.
    assertTrue(d.get(1).continues(d.get(0)));
    assertTrue(d.get(2).continues(d.get(1)));
    assertTrue(d.get(3).closes(d.get(2)));
    assertTrue(d.get(3).isClosing());
  }

  @Test
  void inlineSectionAndLangNeedNoClosing() {
    List<BladePsiDirective> d = directives("@section('title', 'Home') @section('body') @lang('a.b') @lang(['x' => 1]) @foreach($xs as $x)");
    // @section with two arguments is inline and needs no closing; with one argument it does.
    assertFalse(d.get(0).isToBeClosed());
    assertTrue(d.get(1).isToBeClosed());
    // @lang with a string argument needs no closing, while with an array argument it does.
    assertFalse(d.get(2).isToBeClosed());
    assertTrue(d.get(3).isToBeClosed());
    // @foreach provides variables to its body.
    assertTrue(d.get(4).isVariableProvider());
  }
}
