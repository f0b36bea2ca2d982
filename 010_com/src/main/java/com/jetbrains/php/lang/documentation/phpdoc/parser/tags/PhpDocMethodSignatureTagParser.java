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

  @NotNull
  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    PhpPsiBuilder phpBuilder = new PhpPsiBuilder(myProject, builder);
    PsiBuilder.Marker rootMarker = phpBuilder.mark();
    phpBuilder.match(opSILENCE, PhpFrontBackBundle.message("parsing.error.at.expected"));
    phpBuilder.match(IDENTIFIER, PhpFrontBackBundle.message("parsing.error.method.label.expected"));
    // skip static keyword if exist
    phpBuilder.compareAndEat(PhpTokenTypes.kwSTATIC);

    // The return type is parsed tentatively. It is kept only if a method name follows; otherwise
    // it is rolled back, because the type was really the name.
    PsiBuilder.Marker mark = builder.mark();
    // parse return type
    // parse one return type only because of impossibility parse possible method name part in case "type1 type2 name ..."
    parseDocMethodType(phpBuilder);
    // if after possible several keywords not found identifier or keyword it means previous identifier is name of method
    if (phpBuilder.compare(IDENTIFIER) || phpBuilder.compare(tsKEYWORDS)) {
      mark.drop();
    }
    else {
      mark.rollbackTo();
    }

    // firstSignature is opened before signatureMarker so it can later wrap the first signature
    // together with a second one.
    PsiBuilder.Marker firstSignature = builder.mark();
    PsiBuilder.Marker signatureMarker = builder.mark();

    boolean firstSignatureIsEmpty = false;
    // parse method name
    if (phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS)) {
      if (phpBuilder.compare(chLPAREN)) {
        phpBuilder.match(chLPAREN);

        // An empty "()" right after the name may mean the first identifier was a type, as in "type
        // name()"; a second signature is then tried.
        firstSignatureIsEmpty = phpBuilder.compare(chRPAREN);
        // parse method arguments
        ParameterList.parse(phpBuilder, true);

        phpBuilder.match(chRPAREN);
        if (firstSignatureIsEmpty) {
          signatureMarker.drop();
        }
        else {
          signatureMarker.done(phpDocMethod);
        }
      }
      else {
        signatureMarker.done(phpDocMethod);
      }
    }
    else {
      // When no name is found, the marker is rolled back and nothing is recorded as a method.
      signatureMarker.rollbackTo();
    }

    // check if next exists ()
    if (firstSignatureIsEmpty) {
      PsiBuilder.Marker secondSignatureMarker = builder.mark();
      // parse method name
      if (phpBuilder.compareAndEat(IDENTIFIER) || phpBuilder.compareAndEat(tsKEYWORDS)) {
        if (phpBuilder.compare(chLPAREN)) {
          phpBuilder.match(chLPAREN);

          // parse method arguments
          ParameterList.parse(phpBuilder, true);
          phpBuilder.match(chRPAREN);

          secondSignatureMarker.done(phpDocMethod);
          // The second name with parentheses wins. The outer marker is dropped, which leaves the
          // earlier "name()" part as plain tokens.
          firstSignature.drop();
        }
        else {
          secondSignatureMarker.rollbackTo();
          // use only first
          firstSignature.done(phpDocMethod);
        }
      }
      else {
        secondSignatureMarker.rollbackTo();
        // use only first
        firstSignature.done(phpDocMethod);
      }
    }
    else {
      // The first signature has already been recorded by signatureMarker, or there is none, so the
      // wrapper is not needed.
      firstSignature.drop();
    }

    // consider as comment
    PsiBuilder.Marker methodDescription = builder.mark();
    // Every remaining token, up to the end of the input, becomes the method description.
    while (!builder.eof()) {
      builder.advanceLexer();
    }
    methodDescription.done(DOC_METHOD_DESCRIPTION);
    // done root
    rootMarker.done(root);
    return phpBuilder.getTreeBuilt();
  }

  /**
   * @return returns true if at least one type has been parsed
   */
  public static boolean parseDocMethodType(@NotNull PhpPsiBuilder builder) {
    boolean atLeastOneTypeParsed = false;
    do {
      // parse main part
      PsiBuilder.Marker typeMarker = builder.mark();
      // Class references are tried first. array, callable and $this are checked only when no class
      // name matched.
      if (ClassReference.parse(builder) == PhpElementTypes.EMPTY_INPUT) {
        // not found class reference type
        // check some keywords
        if (builder.compare(PhpTokenTypes.kwARRAY) ||
            builder.compare(PhpTokenTypes.kwCALLABLE)) {
          PsiBuilder.Marker mark = builder.mark();
          builder.advanceLexer();
          mark.done(PhpElementTypes.CLASS_REFERENCE);
          // yes, find something
          atLeastOneTypeParsed = true;
        }
        if (builder.compare(PhpTokenTypes.VARIABLE) && "$this".equals(builder.getTokenText())) {
          builder.advanceLexer();
          atLeastOneTypeParsed = true;
          // $this is wrapped in its own CLASS_REFERENCE. precede() makes sure the outer method
          // type still covers it.
          PsiBuilder.Marker precede = typeMarker.precede();
          typeMarker.done(PhpElementTypes.CLASS_REFERENCE);
          typeMarker = precede;
        }
      }
      else {
        // yes, find class reference
        atLeastOneTypeParsed = true;
      }

      // parse optional generic tag
      PhpDocTagParser.parseGenericArray(builder,
                                        PhpTokenTypes.opLESS, PhpTokenTypes.opGREATER,
                                        PhpTokenTypes.opCOMMA, PhpDocMethodSignatureTagParser::parseDocMethodType);
      // parse optional multi-array (empty brackets) tag
      PsiBuilder.Marker array = builder.mark();
      // "[]" is consumed only as a complete pair. A lone "[" is rolled back so that later parsing
      // still sees it.
      if (builder.compareAndEat(PhpTokenTypes.chLBRACKET)) {
        if (builder.compareAndEat(PhpTokenTypes.chRBRACKET)) {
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
    while (builder.compareAndEat(PhpTokenTypes.opBIT_OR));
    return atLeastOneTypeParsed;
  }
}
