/*
 * Parses a static constant access such as Foo::BAR or \NS\Foo::class into a
 * CLASS_CONSTANT_REFERENCE node. It rolls back and returns EMPTY_INPUT when no '::' follows the
 * class part.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;

public class StaticClassConstant {
  /**
   * Tokens allowed as the constant name after '::': any keyword or an identifier.
   */
  public static final TokenSet NN = TokenSet.orSet(PhpTokenTypes.tsKEYWORDS, TokenSet.create(PhpTokenTypes.IDENTIFIER));

  public static IElementType parse(PhpPsiBuilder builder) {
    // Only tokens that can start a class reference get past this check: a name, static, a leading
    // '\' or namespace.
    if (!builder.compare(PhpTokenTypes.IDENTIFIER) && !builder.compare(PhpTokenTypes.kwSTATIC) && !builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION) && !builder.compare(PhpTokenTypes.kwNAMESPACE)) {
      return PhpElementTypes.EMPTY_INPUT;
    }

    // parse the class part via ClassReference, then expect '::' and the constant name
    PsiBuilder.Marker classConstantReference = builder.mark();
    ClassReference.parse(builder);

    if (builder.compareAndEat(PhpTokenTypes.SCOPE_RESOLUTION)) {
      builder.match(NN);
      classConstantReference.done(PhpElementTypes.CLASS_CONSTANT_REFERENCE);
      return PhpElementTypes.CLASS_CONSTANT_REFERENCE;
    } else {
      classConstantReference.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }
  }
}
