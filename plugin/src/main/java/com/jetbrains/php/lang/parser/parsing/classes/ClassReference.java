package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.Namespace;
import com.jetbrains.php.lang.parser.parsing.calls.Variable;

/**
 * A class name where the grammar wants one: an optionally namespace qualified name, or "static",
 * closed as CLASS_REFERENCE with the qualifier as its NS_REFERENCE child.
 */
public final class ClassReference {
  private ClassReference() {
  }

  public static IElementType parse(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.IDENTIFIER) && !builder.compare(PhpTokenTypes.NAMESPACE_RESOLUTION) &&
        !builder.compare(PhpTokenTypes.kwNAMESPACE) && !builder.compare(PhpTokenTypes.kwSTATIC)) {
      return PhpElementTypes.EMPTY_INPUT;
    }
    PsiBuilder.Marker reference = builder.mark();
    Namespace.parseReference(builder);
    if (builder.compareAndEat(PhpTokenTypes.IDENTIFIER) || builder.compareAndEat(PhpTokenTypes.kwSTATIC)) {
      reference.done(PhpElementTypes.CLASS_REFERENCE);
      return PhpElementTypes.CLASS_REFERENCE;
    }
    reference.rollbackTo();
    return PhpElementTypes.EMPTY_INPUT;
  }

  /**
   * The class after "new": a class name, or an expression naming the class at run time ($name,
   * $obj->name, A::$name), whose own node is closed here and whose type is answered.
   */
  public static IElementType parseClassNameReference(PhpPsiBuilder builder) {
    if (!builder.compare(PhpTokenTypes.VARIABLE) && !builder.compare(PhpTokenTypes.DOLLAR)) {
      PsiBuilder.Marker probe = builder.mark();
      IElementType result = parse(builder);
      if (result != PhpElementTypes.EMPTY_INPUT && builder.compare(PhpTokenTypes.SCOPE_RESOLUTION)) {
        // A::$name names the class by a static field
        probe.rollbackTo();
        PsiBuilder.Marker field = builder.mark();
        parse(builder);
        builder.advanceLexer();
        if (!builder.compareAndEat(PhpTokenTypes.VARIABLE)) {
          field.rollbackTo();
          parse(builder);
          return PhpElementTypes.CLASS_REFERENCE;
        }
        field.done(PhpElementTypes.FIELD_REFERENCE);
        return PhpElementTypes.FIELD_REFERENCE;
      }
      probe.drop();
      return result;
    }
    PsiBuilder.Marker name = builder.mark();
    IElementType result = Variable.parseVariableWithoutObjects(builder);
    while (builder.compareArrowOrNullsafeArrow()) {
      name.done(result);
      name = name.precede();
      builder.compareAndEat(PhpTokenTypes.opQUEST);
      builder.advanceLexer();
      if (!builder.compareAndEat(PhpTokenTypes.IDENTIFIER) && !builder.compareAndEat(PhpTokenTypes.VARIABLE)) {
        builder.error(com.jetbrains.php.lang.parser.PhpParserErrors.expected(PhpTokenTypes.IDENTIFIER));
      }
      result = PhpElementTypes.FIELD_REFERENCE;
    }
    name.done(result);
    return result;
  }
}
