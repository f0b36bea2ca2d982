/*
 * Parses the body of a method tag. It expects "@", the tag label, an optional static keyword, an
 * optional return type, then a method name with its parameter list, and takes everything left over
 * as the description. The return type is tried speculatively and kept only if a name token follows
 * it. When the first signature has empty parentheses, a second name with parentheses may follow,
 * and only one of the two ends up marked as phpDocMethod. parseDocMethodType handles union types,
 * generics and "[]" suffixes and recurses for generic arguments.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser.tags;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpFrontBackBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiBuilder;
import com.jetbrains.php.lang.parser.parsing.classes.ClassReference;
import com.jetbrains.php.lang.parser.parsing.functions.ParameterList;

import org.jetbrains.annotations.NotNull;

public class PhpDocMethodSignatureTagParser extends PhpDocTagParser implements PsiParser, PhpTokenTypes {
  private final Project myProject;

  public PhpDocMethodSignatureTagParser(Project project) {
    myProject = project;
  }

  @Override
  public @NotNull ASTNode parse(IElementType root, PsiBuilder builder) {
    PhpPsiBuilder phpBuilder = new PhpPsiBuilder(myProject, builder);
    PsiBuilder.Marker rootMarker = phpBuilder.mark();

    // match() reports the error but does not stop parsing, so a missing "@" or label still yields
    // a tree.
    phpBuilder.match(opSILENCE, PhpFrontBackBundle.message("parsing.error.at.expected"));
    phpBuilder.match(IDENTIFIER, PhpFrontBackBundle.message("parsing.error.method.label.expected"));
    phpBuilder.compareAndEat(PhpTokenTypes.kwSTATIC);

    // Example: in "@method foo()", foo is consumed as a type, but "(" follows instead of a name,
    // so the builder rolls back and foo is read as the method name.
    PsiBuilder.Marker mark = builder.mark();
    parseDocMethodType(phpBuilder);
    if (!phpBuilder.compare(IDENTIFIER) && !phpBuilder.compare(tsKEYWORDS)) {
      mark.rollbackTo();
    }
    else {
      mark.drop();
    }

    // firstSignature is opened before methodSignature so that it can still be completed around the
    // first name after methodSignature is dropped.
    PsiBuilder.Marker firstSignature = builder.mark();

    PsiBuilder.Marker methodSignature = builder.mark();
    boolean firstSignatureIsEmpty = false;

    if (phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS)) {
      if (phpBuilder.compare(chLPAREN)) {
        phpBuilder.match(chLPAREN);

        // Checked before ParameterList.parse consumes the parameters, because it records whether
        // the list was "()".
        firstSignatureIsEmpty = phpBuilder.compare(chRPAREN);
        ParameterList.parse(phpBuilder, true);

        phpBuilder.match(chRPAREN);

        if (firstSignatureIsEmpty) {
          methodSignature.drop();
        }
        else {
          methodSignature.done(phpDocMethod);
        }
      }
      else {
        methodSignature.done(phpDocMethod);
      }
    }
    else {
      methodSignature.rollbackTo();
    }

    // Example: "@method a() b($x)" marks b($x) as phpDocMethod and leaves a() unmarked. "@method
    // a() text" marks a() through firstSignature because text has no "(".
    if (firstSignatureIsEmpty) {
      PsiBuilder.Marker secondMethodSignature = builder.mark();

      if (phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS)) {
        if (phpBuilder.compare(chLPAREN)) {
          phpBuilder.match(chLPAREN);

          ParameterList.parse(phpBuilder, true);

          phpBuilder.match(chRPAREN);

          secondMethodSignature.done(phpDocMethod);

          firstSignature.drop();
        }
        else {
          secondMethodSignature.rollbackTo();
          firstSignature.done(phpDocMethod);
        }
      }
      else {
        secondMethodSignature.rollbackTo();
        firstSignature.done(phpDocMethod);
      }
    }
    else {
      firstSignature.drop();
    }

    // parse description if exists
    PsiBuilder.Marker methodDescription = builder.mark();
    // All remaining tokens go into the description node; at end of input the node is created
    // empty.
    while (!builder.eof()) {
      builder.advanceLexer();
    }
    methodDescription.done(DOC_METHOD_DESCRIPTION);

    rootMarker.done(root);

    return phpBuilder.getTreeBuilt();
  }

  /**
   * Parses one or more "|"-separated type members and wraps each in phpDocMethodType, even a
   * member that consumed nothing. It returns true if at least one member was a class reference,
   * array, callable or $this.
   */
  private static boolean parseDocMethodType(PhpPsiBuilder builder) {
    boolean atLeastOneTypeParsed = false;
    do {
      PsiBuilder.Marker typeMarker = builder.mark();
      // we accept almost any reference
      if (ClassReference.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        // fall back to the array and callable keywords
        if (builder.compareAndEat(kwARRAY) || builder.compareAndEat(kwCALLABLE)) {
          atLeastOneTypeParsed = true;
        }
        // treat $this as class reference
        if (builder.compare(VARIABLE) && "$this".equals(builder.getTokenText())) {
          builder.advanceLexer();
          atLeastOneTypeParsed = true;
          // precede() opens an outer marker before typeMarker, so $this gets CLASS_REFERENCE and
          // the outer marker becomes the phpDocMethodType wrapper.
          PsiBuilder.Marker precede = typeMarker.precede();
          typeMarker.done(PhpElementTypes.CLASS_REFERENCE);
          typeMarker = precede;
        }
      }
      else {
        atLeastOneTypeParsed = true;
      }
      // Generic arguments between "<" and ">" are comma-separated and each one is parsed
      // recursively by this method.
      PhpDocTagParser.parseGenericArray(builder, opLESS, opGREATER, opCOMMA, PhpDocMethodSignatureTagParser::parseDocMethodType);
      PsiBuilder.Marker array = builder.mark();
      // Only a complete "[]" is kept; a lone "[" is rolled back and left for the caller.
      if (builder.compareAndEat(chLBRACKET)) {
        if (builder.compareAndEat(chRBRACKET)) {
          array.drop();
        }
        else {
          array.rollbackTo();
        }
      }
      else {
        array.rollbackTo();
      }
      typeMarker.done(phpDocMethodType);
    }
    while (builder.compareAndEat(opBIT_OR));
    return atLeastOneTypeParsed;
  }
}
