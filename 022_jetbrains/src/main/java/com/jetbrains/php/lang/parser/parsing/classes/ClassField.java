/*
 * Parses property declarations such as public static $a = 1, $b; into a CLASS_FIELDS node with one
 * CLASS_FIELD per variable. Modifiers must come first. PARSER_PART then reads each variable and
 * its optional initializer, for the first item and for each one after a comma.
 */
package com.jetbrains.php.lang.parser.parsing.classes;

import com.intellij.lang.PsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.ListParsingHelper;
import com.jetbrains.php.lang.parser.ParserPart;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpParserErrors;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.Expression;

public class ClassField {

  /**
   * The initializer is optional, but once = is eaten a missing expression is reported as an error.
   */
  private static final ParserPart PARSER_PART = new ParserPart(){
    public IElementType parse(PhpPsiBuilder builder) {
      if(!builder.compare(PhpTokenTypes.VARIABLE)){
        return PhpElementTypes.EMPTY_INPUT;
      }
      PsiBuilder.Marker field = builder.mark();
      builder.match(PhpTokenTypes.VARIABLE);
      if(builder.compareAndEat(PhpTokenTypes.opASGN)){
        IElementType result = Expression.parse(builder);

        if(result == PhpElementTypes.EMPTY_INPUT){
          builder.error(PhpParserErrors.expected("initializer"));
        }
      }
      field.done(PhpStubElementTypes.CLASS_FIELD);
      return PhpStubElementTypes.CLASS_FIELD;
    }
  };

  static public IElementType parse(PhpPsiBuilder builder) {
    PsiBuilder.Marker classFields = builder.mark();

    if (ClassMemberModifiers.parseVariableModifiers(builder) == PhpElementTypes.EMPTY_INPUT) {
      classFields.drop();
      return PhpElementTypes.EMPTY_INPUT;
    }

    IElementType result = PARSER_PART.parse(builder);

    // Modifiers not followed by a variable, as in public function f(), are undone along with the
    // whole mark, so another member parser can read them from the start.
    if (result == PhpElementTypes.EMPTY_INPUT) {
      classFields.rollbackTo();
      return PhpElementTypes.EMPTY_INPUT;
    }

    // The first field is parsed before the helper so that its failure can still undo the
    // modifiers. The helper then takes it as the lead item.
    ListParsingHelper.parseCommaDelimitedExpressionWithLeadExpr(
        builder,
        result,
        PARSER_PART,
        false
    );

    builder.match(PhpTokenTypes.opSEMICOLON);

    classFields.done(PhpElementTypes.CLASS_FIELDS);
    return PhpElementTypes.CLASS_FIELDS;
  }
}
