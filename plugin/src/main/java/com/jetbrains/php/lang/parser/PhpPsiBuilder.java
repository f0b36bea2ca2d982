/*
 * Wraps a PsiBuilder for the PHP parser and adds three behaviours on top of plain delegation.
 * First, a guard makes getTokenType throw once the lexer has been advanced more often than the
 * lexeme count times a registry factor. Second, when the project's language level lacks arrow
 * functions, each fn keyword token is remapped to an identifier and its raw index is remembered so
 * it can be detected or restored later. Third, in multiline doc type mode, compare looks past a
 * leading doc asterisk and advanceLexer consumes such asterisks, unless one is followed by a doc
 * tag. Language feature flags are read once in the constructor.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.SyntaxTreeBuilder;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsiBuilder {
  public static final @NotNull TokenSet QUESTION_MARKS = TokenSet.create(PhpTokenTypes.opQUEST, PhpTokenTypes.opCOALESCE);

  /**
   * Feature flags are fixed at construction and are false whenever no project is given.
   */
  private final boolean myArrowFunctionSyntaxSupported;
  private final boolean myMatchExpressionSupported;
  private final boolean myAttributesSupported;
  private final boolean myReadonlyPropertiesSupported;
  private final boolean myReadonlyClassesSupported;
  private final @Nullable Project myProject;
  /**
   * When true, compare(IElementType) looks past a leading doc asterisk and advanceLexer consumes
   * leading asterisks after each step.
   */
  private boolean myAllowMultilineDocTypes;
  /**
   * Raw token indices whose fn keyword was turned into an identifier by getTokenType.
   */
  private final IntSet myRemappedFnTokenIndices = new IntOpenHashSet();
  private boolean myInsideGenericArray;

  private final PsiBuilder psiBuilder;
  /**
   * Upper bound checked by getTokenType; Integer.MAX_VALUE when no usable bound could be computed.
   */
  private final int myAllowedAdvanceCount;
  private int myAdvanceCount = 0;

  public boolean compareArrowOrNullsafeArrow() {
    if (compare(PhpTokenTypes.ARROW)) {
      return true;
    }
    // The ARROW must be the very next raw token, so whitespace or a comment between the question
    // mark and the arrow makes this false.
    return compare(QUESTION_MARKS) && rawLookup(1) == PhpTokenTypes.ARROW;
  }

  public boolean attributesSupported() {
    return myAttributesSupported;
  }

  public boolean endOfLineRawToken() {
    // Works on raw tokens, so the current token may be whitespace. For example, a whitespace token
    // " \n" ends with a newline and gives true.
    int start = psiBuilder.rawTokenTypeStart(0);
    int textEnd = psiBuilder.getOriginalText().length();
    if (start == textEnd) {
      return true; // eof
    }
    int end = psiBuilder.rawTokenTypeStart(1);
    CharSequence tokenText = psiBuilder.getOriginalText().subSequence(start, end);
    return StringUtil.endsWith(tokenText, "\n") || StringUtil.endsWith(tokenText, "\r") || StringUtil.endsWith(tokenText, "?>");
  }

  public boolean isAllowMultilineDocTypes() {
    return myAllowMultilineDocTypes;
  }

  public void setAllowMultilineDocTypes(boolean allowMultilineDocTypes) {
    myAllowMultilineDocTypes = allowMultilineDocTypes;
  }

  public boolean isInsideGenericArray() {
    return myInsideGenericArray;
  }

  public void setInsideGenericArray(boolean insideGenericArray) {
    myInsideGenericArray = insideGenericArray;
  }

  private static boolean isEapOrUnitTestMode() {
    return ApplicationManager.getApplication().isEAP() || ApplicationManager.getApplication().isUnitTestMode();
  }

  public PhpPsiBuilder(@Nullable Project project, @NotNull PsiBuilder builder) {
    psiBuilder = builder;
    // For example, 1,000 lexemes and a registry value of 10 allow 10,000 advances. A builder that
    // is not a PsiBuilderImpl reports 0 lexemes, and a product that overflows goes negative; both
    // cases give no positive limit.
    int allowedAdvanceCount = getLexemeCount(builder) * Registry.get("php.allowed.parser.advancement.count").asInteger();
    myAllowedAdvanceCount = allowedAdvanceCount > 0 ? allowedAdvanceCount : Integer.MAX_VALUE;
    myArrowFunctionSyntaxSupported = project != null && PhpLanguageFeature.ARROW_FUNCTION_SYNTAX.isSupported(project);
    myMatchExpressionSupported = project != null && PhpLanguageFeature.MATCH_EXPRESSION.isSupported(project);
    myAttributesSupported = project != null && PhpLanguageFeature.ATTRIBUTES.isSupported(project);
    myReadonlyPropertiesSupported = project != null && PhpLanguageFeature.READONLY_PROPERTIES.isSupported(project);
    myReadonlyClassesSupported = project != null && PhpLanguageFeature.READONLY_CLASSES.isSupported(project);
    myProject = project;
  }

  private static int getLexemeCount(final @NotNull PsiBuilder builder) {
    return builder instanceof PsiBuilderImpl ? ((PsiBuilderImpl)builder).getLexemeCount() : 0;
  }

  /**
   * Compare given token type with current token from PsiBuilder
   */
  public boolean compare(IElementType type) {
    // The look-ahead past a leading asterisk is rolled back, so compare never consumes tokens even
    // in multiline mode.
    if (myAllowMultilineDocTypes) {
      PsiBuilder.Marker mark = mark();
      eatLeadingAsteriskInsideBraces();
      final boolean res = getTokenType() == type;
      mark.rollbackTo();
      return res;
    }
    return getTokenType() == type;
  }

  public void eatLeadingAsterisk() {
    try {
      // The flag is cleared so that compareAndEat does not re-enter asterisk skipping through
      // compare and advanceLexer. The finally block leaves it true afterwards, whatever it was
      // before.
      myAllowMultilineDocTypes = false;
      compareAndEat(PhpTokenTypes.DOC_LEADING_ASTERISK);
    } finally {
      myAllowMultilineDocTypes = true;
    }
  }

  public void eatLeadingAsteriskInsideBraces() {
    try {
      myAllowMultilineDocTypes = false;
      doEatLeadingAsteriskInsideBraces();
    } finally {
      myAllowMultilineDocTypes = true;
    }
  }

  private void doEatLeadingAsteriskInsideBraces() {
    PsiBuilder.Marker mark = mark();
    // a leading asterisk followed by a doc tag is left unconsumed
    if (compareAndEat(PhpTokenTypes.DOC_LEADING_ASTERISK) && compareAndEat(PhpTokenTypes.DOC_TAG_NAME)) {
      // The rollback also leaves a lone asterisk at the current position when it was eaten but no
      // tag name followed. myAdvanceCount keeps the increments from the rolled-back advances.
      mark.rollbackTo();
    }
    else {
      mark.drop();
    }
  }

  public boolean compare(TokenSet types) {
    // Unlike compare(IElementType), this does not look past a leading doc asterisk.
    return types.contains(getTokenType());
  }

  public IElementType rawLookup(int steps) {
    // Raw lookup bypasses the advance limit check and the fn remapping done by getTokenType.
    return psiBuilder.rawLookup(steps);
  }

  public List<? extends SyntaxTreeBuilder.Production> getProductions() {
    return psiBuilder.getProductions();
  }

  public IElementType lookAhead() {
    return psiBuilder.lookAhead(1);
  }


  @Contract(mutates = "this")
  public boolean compareAndEat(IElementType type) {
    final boolean found = compare(type);
    if (found) {
      advanceLexer();
    }
    return found;
  }

  public boolean compareAndEat(TokenSet types) {
    final boolean found = compare(types);
    if (found) {
      advanceLexer();
    }
    return found;
  }

  public void match(IElementType token) {
    // On a mismatch the error is recorded at the current position and nothing is consumed.
    if (!compareAndEat(token)) {
      error(PhpParserErrors.expected(token));
    }
  }

  public void match(IElementType token, @NlsContexts.ParsingError @NotNull String errorMessage) {
    if (!compareAndEat(token)) {
      error(errorMessage);
    }
  }

  public void match(TokenSet tokenSet) {
    if (!compareAndEat(tokenSet)) {
      error(PhpParserErrors.expected(tokenSet));
    }
  }

  public void match(TokenSet tokenSet, @NlsContexts.ParsingError @NotNull String errorMessage) {
    if (!compareAndEat(tokenSet)) {
      error(errorMessage);
    }
  }

  @Contract(mutates = "this")
  public void advanceLexer() {
    // Counted before the actual advance. Nested advances made while skipping asterisks are counted
    // as well.
    myAdvanceCount++;
    psiBuilder.advanceLexer();
    if (myAllowMultilineDocTypes) {
      // skip leading asterisks of multiline doc types
      eatLeadingAsteriskInsideBraces();
    }

    incrementAdvanceCount();
  }

  private void incrementAdvanceCount() {
    // Only in unit test mode is the total advancement count stored on the project, and only when a
    // project is given.
    if (myProject != null && ApplicationManager.getApplication().isUnitTestMode()) {
      // Accumulates the total number of advanceLexer calls across all builders of the project,
      // starting from 0 when no value is stored yet.
      myProject.putUserData(
        PhpPsiParser.ADVANCEMENT_COUNT,
        1 + ObjectUtils.notNull(myProject.getUserData(PhpPsiParser.ADVANCEMENT_COUNT), 0)
      );
    }
  }

  public PsiBuilder.Marker mark() {
    return psiBuilder.mark();
  }

  public void error(@NlsContexts.ParsingError @NotNull String errorMessage) {
    psiBuilder.error(errorMessage);
  }

  public @Nullable IElementType getTokenType() {
    // A negative count can only come from int overflow, which is why the message then reports
    // Integer.MAX_VALUE instead of the wrapped value. The whole source text is attached to the
    // exception.
    if (myAdvanceCount > myAllowedAdvanceCount || myAdvanceCount < 0) {
      Attachment attachment = new Attachment("unparseable.php", psiBuilder.getOriginalText().toString());
      throw new PhpParserException("Lexer has been advanced " +
                                   (myAdvanceCount > 0 ? myAdvanceCount : Integer.MAX_VALUE) +
                                   " times while the amount of lexeme is " +
                                   getLexemeCount(psiBuilder), attachment);
    }

    IElementType tokenType = psiBuilder.getTokenType();

    if (tokenType == PhpTokenTypes.kwFN && !myArrowFunctionSyntaxSupported) {
      // fallback to simple identifier
      myRemappedFnTokenIndices.add(psiBuilder.rawTokenIndex());
      remapCurrentToken(PhpTokenTypes.IDENTIFIER);
      return PhpTokenTypes.IDENTIFIER;
    }

    return tokenType;
  }

  public boolean compareFnWithoutRemapping() {
    IElementType tokenType = getTokenType();
    // Also true for an identifier at a recorded index, so callers can detect fn even after
    // getTokenType has remapped it.
    return tokenType == PhpTokenTypes.kwFN || isCurrentTokenRemappedFromFn(tokenType);
  }

  private boolean isCurrentTokenRemappedFromFn(IElementType tokenType) {
    if (myArrowFunctionSyntaxSupported) return false;
    return tokenType == PhpTokenTypes.IDENTIFIER && myRemappedFnTokenIndices.contains(psiBuilder.rawTokenIndex());
  }

  public void remapBackToFnIfNeeded() {
    if (myArrowFunctionSyntaxSupported) {
      return;
    }
    // This call also remaps a current fn token that has not been remapped yet, so the check below
    // sees it as an identifier.
    IElementType tokenType = getTokenType();
    if (isCurrentTokenRemappedFromFn(tokenType)) {
      remapCurrentToken(PhpTokenTypes.kwFN);
      // Only the builder's token type changes here; a later getTokenType call on this token
      // applies the fn rule again while arrow functions are unsupported.
      myRemappedFnTokenIndices.remove(psiBuilder.rawTokenIndex());
    }
  }

  public @Nullable @NlsSafe String getTokenText() {
    return psiBuilder.getTokenText();
  }

  public boolean eof() {
    return psiBuilder.eof();
  }

  public ASTNode getTreeBuilt() {
    return psiBuilder.getTreeBuilt();
  }

  public int getCurrentOffset() {
    return psiBuilder.getCurrentOffset();
  }

  public boolean arrowFunctionSyntaxSupported() {
    return myArrowFunctionSyntaxSupported;
  }

  public boolean matchExpressionSupported() {
    return myMatchExpressionSupported;
  }

  public boolean readonlyPropertiesSupported() {
    return myReadonlyPropertiesSupported;
  }

  public boolean readonlyClassesSupported() {
    return myReadonlyClassesSupported;
  }

  public void remapCurrentTokenWithDocQuestion() {
    remapCurrentToken(PhpTokenTypes.DOC_QUESTION_MARK);
  }

  public void remapToIdentifier() {
    remapCurrentToken(PhpTokenTypes.IDENTIFIER);
  }

  public void remapToMatchKeyword() {
    remapCurrentToken(PhpTokenTypes.kwMATCH);
  }

  public void remapCurrentTokenWithDocPipe() {
    remapCurrentToken(PhpTokenTypes.DOC_PIPE);
  }

  public void remapCurrentToken(final IElementType type) {
    psiBuilder.remapCurrentToken(type);
  }

  /**
   * @return the number of times the lexer has been advanced
   */
  @ApiStatus.Internal
  public int getAdvanceCount() {
    // Includes advances that were later undone by marker rollbacks, since rollbacks do not reset
    // this counter.
    return myAdvanceCount;
  }
}
