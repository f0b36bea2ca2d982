/*
 * Maps PHP string literals, including parenthesized and dot-concatenated ones, onto the places of
 * one injected language. processStringLiteral walks the expression, registering the text ranges of
 * literals with a MultiHostRegistrar. Variables inside literals and non-literal concatenation
 * operands are filled with placeholder text from external substitution providers, and internal
 * providers may replace a range's places. registerStringLiteralInjection wraps the walk in
 * startInjecting and doneInjecting; collectInjections reuses it with a recording registrar so
 * places can be adjusted and later registered by the five-argument overload.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInjectionUtil {
  public final static List<Class<? extends PhpExpression>> ELEMENTS_TO_INJECT_IN = Arrays.asList(
      StringLiteralExpression.class, BinaryExpression.class
  );

  private PhpInjectionUtil() {}

  /**
   * Climbs parents while each still belongs to the literal expression and returns the outermost
   * one; e.g. starting at 'a' in ('a' . $x) . 'b', it passes the inner concatenation and the
   * parentheses and returns the whole expression. A start that is not a literal gives null.
   */
  @Nullable
  public static PsiElement getLargestStringLiteral(@Nullable PsiElement context) {
    PsiElement lastSuitable = null;
    while (context != null) {
      if (isStringLiteralPart(context, lastSuitable)) {
        lastSuitable = context;
        context = lastSuitable.getParent();
      } else {
        break;
      }
    }
    return lastSuitable;
  }

  @NotNull
  public static InjectionResult registerStringLiteralInjection(@NotNull PsiElement element, @NotNull MultiHostRegistrar registrar, Language injectedLanguage) {
    final InjectionResult result;
    try {
      registrar.startInjecting(injectedLanguage);
      // The walk starts with empty outer prefix and suffix; places found inside get placeholders
      // of their own.
      result = processStringLiteral(element, registrar, "", "", injectedLanguage);
      registrar.doneInjecting();
    }
    catch (ProcessCanceledException e) {
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException("@`"+element.getText()+"` "+injectedLanguage, e);
    }
    return result;
  }

  /**
   * Walks the literal as registerStringLiteralInjection does, but keeps the places in the result
   * instead of registering them, so injectors can patch them before registration.
   */
  @NotNull
  public static InjectionResult collectInjections(@NotNull PsiElement element, Language injectedLanguage) {
    final List<PhpInjectionInfo> infos = new ArrayList<>();
    // The recording registrar ignores start and done and turns each addPlace into a
    // PhpInjectionInfo, keeping the order the walk finds places in.
    final InjectionResult result = registerStringLiteralInjection(element, new MultiHostRegistrar() {
      @Override
      public @NotNull MultiHostRegistrar startInjecting(@NotNull Language language) {
        return this;
      }

      @Override
      public @NotNull MultiHostRegistrar addPlace(@Nullable String prefix, @Nullable String suffix,
                                                  @NotNull PsiLanguageInjectionHost host, @NotNull TextRange rangeInsideHost) {
        infos.add(new PhpInjectionInfo(prefix, suffix, host, rangeInsideHost));
        return this;
      }

      @Override
      public void doneInjecting() {
      }
    }, injectedLanguage);
    // Rebuilt so the result carries the recorded places and language, with strictness converted to
    // the unparsable-fragment flag.
    return new InjectionResult(result.isInjected(), infos, !result.isStrict(), injectedLanguage);
  }

  /**
   * Registers the places collected (and maybe patched) in result as one injection of the language.
   */
  @NotNull
  public static InjectionResult registerStringLiteralInjection(@NotNull PsiElement stringLiteral, @NotNull PsiElement host,
                                                               @NotNull MultiHostRegistrar registrar, Language injectedLanguage,
                                                               @NotNull InjectionResult result) {
    // Nothing is registered when the language is null or no places were collected; EMPTY is
    // returned instead.
    if (injectedLanguage == null || result.getInjectionInfos().isEmpty()) return InjectionResult.EMPTY;
    registrar.startInjecting(injectedLanguage);
    for (PhpInjectionInfo info : result.getInjectionInfos()) {
      registrar.addPlace(info.getPrefix(), info.getSuffix(), info.getHost(), info.getRange());
    }
    registrar.doneInjecting();
    return result;
  }

  /**
   * One place of an injection: the text range inside the host and the text put before and after it.
   */
  public static class PhpInjectionInfo {
    private final String myPrefix;
    private final String mySuffix;
    private final PsiLanguageInjectionHost myHost;
    private final TextRange myRange;

    public PhpInjectionInfo(@Nullable String prefix, @Nullable String suffix, @NotNull PsiLanguageInjectionHost host, @NotNull TextRange range) {
      myPrefix = prefix;
      mySuffix = suffix;
      myHost = host;
      myRange = range;
    }

    public String getPrefix() {
      return myPrefix;
    }

    public String getSuffix() {
      return mySuffix;
    }

    @NotNull
    public PsiLanguageInjectionHost getHost() {
      return myHost;
    }

    @NotNull
    public TextRange getRange() {
      return myRange;
    }
  }

  /**
   * Checks whether element is
   * - a part of a big string literal expression (that is needed for injection)
   * - the given context, or an expression containing it
   */
  private static boolean isStringLiteralPart(@Nullable PsiElement element, @Nullable PsiElement context) {
    if (element == null) return false;
    // Being the node climbed from counts as a part, so a concatenation qualifies when one operand
    // is that node even if it is not a literal.
    if (element == context) return true;
    if (element instanceof StringLiteralExpression) {
      return true;
    }
    else if (element instanceof ParenthesizedExpression) {
      final PhpPsiElement containedExpr = ((ParenthesizedExpression)element).getArgument();
      return isStringLiteralPart(containedExpr, context);
    }
    else if (element instanceof BinaryExpression) {
      final BinaryExpression binExpr = (BinaryExpression)element;
      final PsiElement left = binExpr.getLeftOperand();
      final PsiElement right = binExpr.getRightOperand();
      final IElementType operation = binExpr.getOperationType();

      // Only the dot operator continues a literal; any other binary operator ends it.
      if (operation != null && operation == PhpTokenTypes.opCONCAT) {
        // Either operand suffices, so 'a' . $x counts as a literal part.
        return (left != null && isStringLiteralPart(left, context))
               || (right != null && isStringLiteralPart(right, context));
      }
      return false;
    }
    else {
      return false;
    }
  }

  /**
   * Recursive walk: a literal gives one place per text or quote child, parentheses pass prefix and
   * suffix to their argument, and a concatenation splits them between its string operands.
   * Anything else gives EMPTY, including a concatenation with no string side.
   */
  @NotNull
  private static InjectionResult processStringLiteral(@NotNull PsiElement element,
                                                      @NotNull MultiHostRegistrar registrar,
                                                      @NotNull String prefix,
                                                      @NotNull String suffix,
                                                      Language injectedLanguage) {
    if (element instanceof StringLiteralExpression) {
      boolean injected = false;
      boolean strict = true;
      final StringLiteralExpression strNodeExpr = (StringLiteralExpression)element;
      // The opening quote is skipped so it never becomes a place itself.
      ASTNode strLiteralStart = strNodeExpr.getNode().getFirstChildNode();
      ASTNode strLiteralEnd;

      // skip quote symbols
      IElementType t = strLiteralStart.getElementType();
      if (t == PhpTokenTypes.chLDOUBLE_QUOTE || t == PhpTokenTypes.chLSINGLE_QUOTE) {
        strLiteralStart = strLiteralStart.getTreeNext();
      }

      ASTNode lastLiteral = null;
      // Each step visits one child and looks at the next; a closing quote is skipped, which leaves
      // strLiteralEnd null at the end. E.g. "SELECT $id" yields one place for SELECT with the
      // placeholder for $id as suffix, then the variable marks the result non-strict.
      while (strLiteralStart != null) {
        strLiteralEnd = strLiteralStart.getTreeNext();
        t = strLiteralEnd != null ? strLiteralEnd.getElementType() : null;

        if (t == PhpTokenTypes.chRDOUBLE_QUOTE || t == PhpTokenTypes.chRSINGLE_QUOTE) strLiteralEnd = strLiteralEnd.getTreeNext();

        t = strLiteralStart.getElementType();

        // A quote is only visited here for an empty literal such as "", where the closing quote
        // gives a zero-length place so the injection still exists.
        if (literals.contains(t) || quotes.contains(t)) {
          // needed text range in the full expression text
          final int textStart = strLiteralStart.getStartOffset() - strNodeExpr.getTextOffset();
          final TextRange textRange = new TextRange(textStart, textStart + (quotes.contains(t) ? 0 : strLiteralStart.getTextLength()));
          assert (textRange.getLength() > 0 || quotes.contains(t));

          // Prefix
          String escapedPrefix;
          // The outer prefix goes only on the first child visited; later places get an empty
          // prefix, since a variable's placeholder is already the suffix of the place before it.
          if (lastLiteral != null) {
            escapedPrefix = "";
          }
          else {
            escapedPrefix = prefix;
          }

          // Suffix
          String escapedSuffix;
          // A following variable is replaced by a provider placeholder, an escape sequence keeps
          // its own text as suffix, and the last place gets the outer suffix.
          if (strLiteralEnd != null) {
            final IElementType type = strLiteralEnd.getElementType();
            if (type == PhpStubElementTypes.VARIABLE) {
              escapedSuffix = getExtFragmentSubst(strLiteralEnd, element, injectedLanguage);
            }
            else if (type == PhpTokenTypes.ESCAPE_SEQUENCE) {
              escapedSuffix = strLiteralEnd.getText();
            }
            else escapedSuffix = "";
          }
          else {
            escapedSuffix = suffix;
          }

          // The first provider returning a non-null collection ends the search; its triples become
          // the places on the same host. An empty collection still leads to the default place.
          // Providers receive the outer prefix and suffix, not the computed ones.
          final PhpInjectionInternalFragmentSubstProvider[] internalExtensions = PhpInjectionInternalFragmentSubstProvider.EP_NAME.getExtensions(strNodeExpr.getProject());
          boolean isExtended = false;
          for (final PhpInjectionInternalFragmentSubstProvider provider : internalExtensions) {
            final Collection<Trinity<String, String, TextRange>> fragmentsSubstitutions =
              provider.getInternalFragmentsSubstitutions(strNodeExpr.getProject(), strLiteralStart, Trinity.create(prefix, suffix, textRange), injectedLanguage);
            if (fragmentsSubstitutions != null) {
              for (Trinity<String, String, TextRange> substition : fragmentsSubstitutions) {
                registrar.addPlace(substition.getFirst(), substition.getSecond(), strNodeExpr, substition.getThird());
                isExtended = true;
              }
              break;
            }
          }
          if (!isExtended) {
            registrar.addPlace(escapedPrefix, escapedSuffix, strNodeExpr, textRange);
          }

          injected = true;
        }
        else if (t == PhpStubElementTypes.VARIABLE) { // a variable inside the literal
          strict = false;
        }
        // Tracks any previously visited child, variable or literal, for the prefix rule above.
        lastLiteral = strLiteralStart;
        strLiteralStart = strLiteralEnd;
      }
      return new InjectionResult(injected, strict);
    }
    else if (element instanceof ParenthesizedExpression) {
      final PhpPsiElement containedExpr = ((ParenthesizedExpression)element).getArgument();
      if (containedExpr != null) {
        return processStringLiteral(containedExpr, registrar, prefix, suffix, injectedLanguage);
      }
    }
    else if (element instanceof BinaryExpression) {
      final BinaryExpression binExpr = (BinaryExpression)element;
      final IElementType operation = binExpr.getOperationType();

      if (operation != null && operation == PhpTokenTypes.opCONCAT) {

        final PsiElement left = binExpr.getLeftOperand();
        final PsiElement right = binExpr.getRightOperand();

        final boolean isLeftString = left != null && isStringLiteralPart(left, null);
        final boolean isRightString = right != null && isStringLiteralPart(right, null);
        InjectionResult result = InjectionResult.EMPTY;

        // The left side keeps the outer prefix; its suffix is empty when the right side
        // contributes places, else the right operand's placeholder, e.g. "SELECT " . $id.
        if (isLeftString) {
          result = result.append(
            processStringLiteral(
              left,
              registrar,
              prefix,
              isRightString ? "" : (right != null ? getExtFragmentSubst(right.getNode(), element, injectedLanguage) : ""),
              injectedLanguage
            ));
        }

        // Symmetric for the right side: the outer suffix, and a placeholder prefix for a
        // non-string left operand, e.g. $t . " WHERE".
        if (isRightString) {
          result = result.append(
            processStringLiteral(
              right,
              registrar,
              isLeftString ? "" : (left != null ? getExtFragmentSubst(left.getNode(), element, injectedLanguage) : ""),
              suffix,
              injectedLanguage
            ));
        }

        return result;
      }
    }
    return InjectionResult.EMPTY;
  }

  /**
   * Text tokens become places; the quote tokens are skipped at the ends except for the
   * empty-literal case.
   */
  final static TokenSet literals = TokenSet.create(PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE,
                                                   PhpTokenTypes.HEREDOC_CONTENTS);
  final static TokenSet quotes =
    TokenSet.create(PhpTokenTypes.chLDOUBLE_QUOTE, PhpTokenTypes.chRDOUBLE_QUOTE, PhpTokenTypes.chLSINGLE_QUOTE,
                    PhpTokenTypes.chRSINGLE_QUOTE);

  /**
   * The first project extension returning a non-empty string wins, then the SQL default, and
   * otherwise the fixed text EXTERNAL_FRAGMENT, so a placeholder is never null.
   */
  private static String getExtFragmentSubst(ASTNode node, PsiElement context, Language language) {
    final PhpInjectionExternalFragmentSubstProvider[] extensions = PhpInjectionExternalFragmentSubstProvider.EP_NAME.getExtensions(context.getProject());
    String fragment = null;
    for (PhpInjectionExternalFragmentSubstProvider extension : extensions) {
      String subst = extension.getExtFragmentSubst(node, context, language);
      if (StringUtil.isNotEmpty(subst)) {
        fragment = subst;
        break;
      }
    }
    if (fragment == null) {
      fragment = DefaultSQLInPhpInjectionExternalFragmentSubstProvider.INSTANCE.getExtFragmentSubst(node, context, language);
    }
    return fragment != null ? fragment : "EXTERNAL_FRAGMENT";
  }

  public static class InjectionResult {
    /**
     * Not injected, strict, no places and no language, so appending to it returns an equal copy of
     * the other result.
     */
    public static final InjectionResult EMPTY = new InjectionResult(false, true);
    private final boolean myInjected;
    private final boolean myStrict;
    private final List<PhpInjectionInfo> myInjectionInfos;
    private final Language myLanguage;

    /**
     * Takes strictness directly and stores it inverted through the main constructor, with an
     * immutable empty list and no language.
     */
    private InjectionResult(boolean injected, boolean strict) {
      this(injected, Collections.emptyList(), !strict, null);
    }

    /**
     * containsUnparsableFragment: a variable stands in a literal, so the injected text holds a
     * placeholder (the result is not strict).
     */
    public InjectionResult(boolean injected, @NotNull List<PhpInjectionInfo> injectionInfos, boolean containsUnparsableFragment,
                           @Nullable Language language) {
      myInjected = injected;
      myStrict = !containsUnparsableFragment;
      // The list is kept as passed, not copied.
      myInjectionInfos = injectionInfos;
      myLanguage = language;
    }

    public boolean isInjected() {
      return myInjected;
    }

    public boolean isStrict() {
      return myStrict;
    }

    public boolean containsUnparsableFragment() {
      return !myStrict;
    }

    @NotNull
    public List<PhpInjectionInfo> getInjectionInfos() {
      return myInjectionInfos;
    }

    public Language getLanguage() {
      return myLanguage;
    }

    /**
     * Copies into a new list so neither operand's list changes; injected is ORed, strictness
     * ANDed, and the first non-null language is kept.
     */
    public InjectionResult append(@NotNull InjectionResult result) {
      final List<PhpInjectionInfo> infos = new ArrayList<>(myInjectionInfos);
      infos.addAll(result.getInjectionInfos());
      return new InjectionResult(myInjected || result.isInjected(), infos, !(myStrict && result.isStrict()),
                                 myLanguage != null ? myLanguage : result.getLanguage());
    }
  }
}
