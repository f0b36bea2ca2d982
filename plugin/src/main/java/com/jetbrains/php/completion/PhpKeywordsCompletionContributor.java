/*
 * Offers PHP keywords during basic completion, choosing them from the caret's place in the PSI
 * tree. The constructor registers many providers, each under one or more element patterns: a
 * direct parent, an ancestor at a fixed depth, or an ancestor that follows a given sibling. The
 * platform runs every provider whose pattern matches, and a provider that calls stopHere keeps
 * contributors after this one from adding their own variants. fillCompletionVariants first drops
 * all completion right after a number literal, then wraps the result in PHP sorting before the
 * providers run. Every keyword item is built through the e and k helpers, which derive the text
 * from the token name and attach an insert handler.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.completion.insert.PhpKeywordInsertHandler;
import com.jetbrains.php.completion.insert.PhpSymbolInsertHandler;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpBreak;
import com.jetbrains.php.lang.psi.elements.PhpCase;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpContinue;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.elementType;
import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.jetbrains.php.completion.PhpCompletionContributor.findPrevElement;
import static com.jetbrains.php.completion.PhpCompletionContributor.isForeachKeyOrValue;
import static com.jetbrains.php.completion.PhpCompletionContributor.isGlobal;
import static com.jetbrains.php.completion.PhpCompletionContributor.isIssetOrUnset;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.COLON;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.SEMICOLON;
import static com.jetbrains.php.completion.insert.PhpSymbolInsertHandler.SPACE;

public class PhpKeywordsCompletionContributor extends CompletionContributor {
  /**
   * Matches an element whose immediately preceding leaf is a number token; the alwaysFalse skip
   * pattern means no leaf may be skipped. Typing straight after 12 therefore matches, while 12
   * followed by a space does not.
   */
  private static final ElementPattern<PsiElement> AFTER_NUMBER_LITERAL = psiElement().afterLeafSkipping(StandardPatterns.alwaysFalse(),
                                                                                                        psiElement().withElementType(elementType().oneOf(PhpTokenTypes.tsNUMBERS.getTypes())));
  /**
   * Suffix that getString strips from a token's printed name to get the keyword text.
   */
  private static final String KEYWORD_SUFFIX = " keyword";
  /**
   * Lets the trait-use provider check in one call whether a rule already holds either as or
   * insteadof.
   */
  private static final TokenSet AS_INSTEADOF = TokenSet.create(PhpTokenTypes.kwAS, PhpTokenTypes.kwINSTEADOF);
  /**
   * Serves the namespace-level provider twice: to test whether a use list already names const or
   * function, and as the set of keywords it offers.
   */
  private static final TokenSet CONST_FUNCTION = TokenSet.create(PhpTokenTypes.kwCONST, PhpTokenTypes.kwFUNCTION);

  /**
   * Builds a new list on each call, mixing three insertion styles. k items use the keyword insert
   * handler, declare gets parentheses with the caret inside, and items given a null handler insert
   * only the bare word. The e items without a handler argument append a space.
   */
  @NotNull
  private static List<LookupElementBuilder> getStatementKeywords() {
    return Arrays.asList(k(PhpTokenTypes.kwIF),
                         k(PhpTokenTypes.kwSWITCH),
                         k(PhpTokenTypes.kwWHILE),
                         k(PhpTokenTypes.kwFOR),
                         k(PhpTokenTypes.kwFOREACH),
                         e(PhpTokenTypes.kwDECLARE, ParenthesesInsertHandler.WITH_PARAMETERS),
                         e(PhpTokenTypes.kwDO, null),
                         e(PhpTokenTypes.kwRETURN, null),
                         e(PhpTokenTypes.kwTRY, null),
                         e(PhpTokenTypes.kwFUNCTION, null),
                         e(PhpTokenTypes.kwTHROW),
                         e(PhpTokenTypes.kwCONST),
                         e(PhpTokenTypes.kwCLASS),
                         e(PhpTokenTypes.kwINTERFACE),
                         e(PhpTokenTypes.kwTRAIT),
                         e(PhpTokenTypes.kwGOTO),
                         e(PhpTokenTypes.kwGLOBAL),
                         e(PhpTokenTypes.kwABSTACT),
                         e(PhpTokenTypes.kwFINAL));
  }

  /**
   * Keywords that may begin an expression. PhpBasicKeywordsCompletionProvider offers them even
   * inside parentheses or as an assigned value, where statement keywords are held back.
   */
  @NotNull
  private static List<LookupElementBuilder> getExpressionKeywords() {
    return Arrays.asList(e(PhpTokenTypes.kwCLONE),
                         e(PhpTokenTypes.kwNEW),
                         e(PhpTokenTypes.kwINCLUDE),
                         e(PhpTokenTypes.kwINCLUDE_ONCE),
                         e(PhpTokenTypes.kwREQUIRE),
                         e(PhpTokenTypes.kwREQUIRE_ONCE),
                         e(PhpTokenTypes.kwECHO),
                         e(PhpTokenTypes.kwPRINT));
  }

  /**
   * Member keywords that are valid only in classes and traits. The class-level provider adds them
   * on top of the interface keywords when the container is not an interface.
   */
  @NotNull
  private static List<LookupElementBuilder> getClassKeywords() {
    return Arrays.asList(e(PhpTokenTypes.kwABSTACT),
                         e(PhpTokenTypes.kwFINAL),
                         e(PhpTokenTypes.kwPRIVATE),
                         e(PhpTokenTypes.kwPROTECTED),
                         e(PhpTokenTypes.kwUSE),
                         e(PhpTokenTypes.kwVAR));
  }

  /**
   * Base member keywords offered at any class-body position that does not follow a modifier list
   * or var.
   */
  @NotNull
  private static List<LookupElementBuilder> getInterfaceKeywords() {
    return Arrays.asList(e(PhpTokenTypes.kwFUNCTION),
                         e(PhpTokenTypes.kwPUBLIC),
                         e(PhpTokenTypes.kwSTATIC));
  }

  /**
   * Each extend call is a separate registration. withSuperParent(n, X) tests only the ancestor
   * exactly n levels up, so the same provider is registered at several depths to catch the caret
   * at different nesting. For example, the foreach provider is registered at depths 3, 4 and 5.
   */
  public PhpKeywordsCompletionContributor() {
    final PhpClassDeclarationCompletionProvider classDeclarationCompletionProvider = new PhpClassDeclarationCompletionProvider();
    // The class header provider runs in three cases: when the caret sits directly in a PhpClass;
    // when its grandparent follows a class, as when a header typed after the class is parsed into
    // the next statement; and when the grandparent follows any statement. getPhpClass then checks
    // that statement for an anonymous class.
    extend(CompletionType.BASIC,
           psiElement().withParent(psiElement(PhpClass.class)),
           classDeclarationCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(PhpClass.class))),
           classDeclarationCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(Statement.class))),
           classDeclarationCompletionProvider);
    // Catch and finally are looked for only when the caret's grandparent comes after a try
    // statement.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(Try.class))),
           new PhpCatchFinallyCompletionProvider());
    // Closure keywords are looked for in argument lists, assigned values, return and yield values,
    // and in statements following a function or any statement. The last case covers a closure that
    // sits inside an assignment or call.
    final PhpAnonymousFunctionCompletionProvider anonymousFunctionCompletionProvider = new PhpAnonymousFunctionCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, ParameterList.class),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, AssignmentExpression.class),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpReturn.class),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, PhpYield.class),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(Function.class))),
           anonymousFunctionCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(Statement.class))),
           anonymousFunctionCompletionProvider);
    // Member keywords are offered only when the caret's direct parent is the class-like element
    // itself.
    extend(CompletionType.BASIC,
           psiElement().withParent(PhpClass.class),
           new PhpClassLevelCompletionProvider());
    // A do-while grandparent means the caret sits where the trailing while belongs.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, DoWhile.class),
           new PhpDoWhileLevelCompletionProvider());
    final PhpForeachLevelCompletionProvider foreachLevelCompletionProvider = new PhpForeachLevelCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, ForeachStatement.class),
           foreachLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, ForeachStatement.class),
           foreachLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, ForeachStatement.class),
           foreachLevelCompletionProvider);
    // Logical keywords are looked for in loop and if conditions, and after a do-while or any
    // statement that may still be an unfinished expression.
    final PhpLogicalOperatorCompletionProvider logicalOperatorCompletionProvider = new PhpLogicalOperatorCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, For.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, For.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, If.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, ElseIf.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, While.class),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(DoWhile.class))),
           logicalOperatorCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(Statement.class))),
           logicalOperatorCompletionProvider);
    // Namespace-level keywords (use, as, const, function) are looked for both inside a namespace
    // and at file level, at depths 4 to 6.
    final PhpNamespaceLevelCompletionProvider namespaceLevelCompletionProvider = new PhpNamespaceLevelCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, PhpNamespace.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, PhpNamespace.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, PhpNamespace.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, PhpFile.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, PhpFile.class),
           namespaceLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, PhpFile.class),
           namespaceLevelCompletionProvider);
    // A bare identifier is parsed as a constant reference, so this registration catches the start
    // of most statements and expressions.
    extend(CompletionType.BASIC,
           psiElement().withParent(ConstantReference.class),
           new PhpBasicKeywordsCompletionProvider());
    // Offers the anonymous class keyword when the caret is below a new expression.
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, NewExpression.class),
           new PhpAnonymousClassCompletionProvider());
    // Offers as, insteadof and visibility when the caret is inside a trait use rule.
    extend(CompletionType.BASIC,
           psiElement().withParent(PhpTraitUseRule.class),
           new PhpUseClauseCompletionProvider());
    // Offers else, elseif and endif when the caret follows an if or is nested inside one, up to
    // depth 6.
    final PhpIfLevelCompletionProvider ifLevelCompletionProvider = new PhpIfLevelCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2,
                                        psiElement().afterSibling(psiElement(If.class))),
           ifLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, If.class),
           ifLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, If.class),
           ifLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, If.class),
           ifLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, If.class),
           ifLevelCompletionProvider);
    // Depth 1 covers the switch body itself; depths 4 to 6 cover positions inside case bodies.
    final PhpSwitchLevelCompletionProvider switchLevelCompletionProvider = new PhpSwitchLevelCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withParent(PhpSwitch.class),
           switchLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, PhpSwitch.class),
           switchLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, PhpSwitch.class),
           switchLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(6, PhpSwitch.class),
           switchLevelCompletionProvider);
    // The alternative-syntax closer endwhile can only appear inside the loop body, hence depths 3
    // to 5.
    final PhpWhileLevelCompletionProvider whileLevelCompletionProvider = new PhpWhileLevelCompletionProvider();
     extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, While.class),
           whileLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, While.class),
           whileLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, While.class),
           whileLevelCompletionProvider);
    // Registered at the same depths as the while provider, so that endfor is found from inside a
    // colon-syntax for body.
    final PhpForLevelCompletionProvider forLevelCompletionProvider = new PhpForLevelCompletionProvider();
     extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, For.class),
           forLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, For.class),
           forLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, For.class),
           forLevelCompletionProvider);
    // Depth 2 reaches the directive name inside the parentheses; the deeper levels reach
    // statements in a colon-syntax declare body.
    final PhpDeclareLevelCompletionProvider declareLevelCompletionProvider = new PhpDeclareLevelCompletionProvider();
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(2, Declare.class),
           declareLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(3, Declare.class),
           declareLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(4, Declare.class),
           declareLevelCompletionProvider);
    extend(CompletionType.BASIC,
           psiElement().withSuperParent(5, Declare.class),
           declareLevelCompletionProvider);
  }

  @Override
  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
    final PsiFile file = context.getFile();
    final PsiElement currentElement = file.findElementAt(context.getStartOffset());
    if (currentElement instanceof PsiWhiteSpace) {
      final PsiElement nextElement = file.findElementAt(currentElement.getTextRange().getEndOffset());
      if (PhpPsiUtil.isOfType(nextElement, PhpTokenTypes.NAMESPACE_RESOLUTION) && currentElement.getText().contains("\n")) {
        context.setDummyIdentifier(context.getDummyIdentifier() + ";");
      }
    }
  }

  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    // Right after a digit, nothing is offered. stopHere keeps later contributors out, and return
    // skips this contributor's own providers.
    if (AFTER_NUMBER_LITERAL.accepts(parameters.getOriginalPosition())) {
      result.stopHere();
      return;
    }
    // The sorting wrapper is a new result set, so it must replace result; providers then add
    // through it and pick up PHP ordering.
    result = PhpCompletionSorting.addPhpSorting(parameters, result);
    super.fillCompletionVariants(parameters, result);
  }

  /**
   * Offers extends and implements while a class header is being typed, and stops other keywords
   * while the caret is in the header.
   */
  private static class PhpClassDeclarationCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      // The original element is used so the checks below see the real file's tree.
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();

      // Inside a string literal nothing is offered, and completion is not stopped.
      if (parent instanceof StringLiteralExpression) {
        return;
      }

      final PsiElement grandParent = parent.getParent();
      // The class is either the caret's direct parent or, when the caret was parsed into the
      // statement after a class, the class that getPhpClass finds before that statement.
      final PhpClass phpClass = parent instanceof PhpClass ? (PhpClass)parent : getPhpClass(grandParent);

      // A class reached through a following statement counts only while its last child is not a
      // closing brace, meaning its body has not been written yet.
      if (phpClass != null && (parent instanceof PhpClass || !PhpPsiUtil.isOfType(phpClass.getLastChild(), PhpTokenTypes.chRBRACE))) {
        final PsiElement nextBrace = PhpPsiUtil.findNextSiblingOfAnyType(position, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
        final PsiElement prevBrace = PhpPsiUtil.findPrevSiblingOfAnyType(position, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);

        // With the caret directly in the class, the provider goes on only if the next brace is the
        // class's first opening brace (caret in the header) or no brace is found either way.
        // Inside the body the previous brace is the opening one and the next is the closing one or
        // absent, so the method returns without stopping.
        if (parent instanceof PhpClass && nextBrace != PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.chLBRACE) &&
            (nextBrace != null || prevBrace != null)) {
          return;
        }

        // Whitespace and error elements are skipped so that "class |" sees the class keyword
        // itself.
        final PsiElement sibling = PhpPsiUtil.getPrevSibling(position, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF,
                                                             PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF);
        // Directly after a modifier or a class, interface or trait keyword the user is typing a
        // name, so nothing is offered. Inside a new expression this check is skipped, because
        // there the keyword starts an anonymous class.
        if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwFINAL, PhpTokenTypes.kwABSTACT, PhpTokenTypes.kwCLASS,
                                PhpTokenTypes.kwINTERFACE, PhpTokenTypes.kwTRAIT) &&
            !(grandParent instanceof NewExpression)) {
          return;
        }
        // Traits get neither keyword. Interfaces skip the implements branch but may still get
        // extends.
        if (!phpClass.isTrait()) {
          final ImplementsList implementsList = phpClass.getImplementsList();
          final ExtendsList extendsList = phpClass.getExtendsList();
          // implements is offered when the class has no implements yet and is not an interface,
          // and either has no extends or the caret does not sit right before the extends list. For
          // class A | extends B it is not offered; for class A extends B | it is.
          if (!PhpPsiUtil.isOfType(implementsList.getFirstChild(), PhpTokenTypes.kwIMPLEMENTS) &&
              !phpClass.isInterface() &&
              (!PhpPsiUtil.isOfType(extendsList.getFirstChild(), PhpTokenTypes.kwEXTENDS) ||
               PhpPsiUtil.getNextSiblingIgnoreWhitespace(position, true) != extendsList)) {
            result.addElement(e(PhpTokenTypes.kwIMPLEMENTS));
          }
          // extends requires an extends list that has no extends keyword yet and lies directly
          // after the caret, as in class A |.
          if (!PhpPsiUtil.isOfType(extendsList.getFirstChild(), PhpTokenTypes.kwEXTENDS) &&
              PhpPsiUtil.getNextSiblingIgnoreWhitespace(position, true) == extendsList) {
            result.addElement(e(PhpTokenTypes.kwEXTENDS));
          }
        }
        // Reached whether or not anything was added, so inside a header no other provider's
        // keywords appear.
        result.stopHere();
      }
    }

    /**
     * Returns the class declared by the statement just before the given one. Three shapes count: a
     * class declaration itself, a statement starting with new class, possibly as the value of an
     * assignment, and throw new class. Anything else gives null.
     */
    @Nullable
    private static PhpClass getPhpClass(@NotNull PsiElement statement) {
      if (!(statement instanceof Statement)) return null;
      final PhpPsiElement sibling = ((Statement)statement).getPrevPsiSibling();
      if (sibling instanceof PhpClass) {
        return (PhpClass)sibling;
      }
      if (sibling instanceof Statement) {
        PsiElement child = sibling.getFirstChild();
        if (child instanceof AssignmentExpression) {
          child = ((AssignmentExpression)child).getValue();
        }
        // For a throw statement the first child is the keyword token, so the first PSI child, the
        // thrown expression, is taken instead.
        if (PhpPsiUtil.isOfType(child, PhpTokenTypes.kwTHROW)) {
          child = sibling.getFirstPsiChild();
        }
        if (child instanceof NewExpression) {
          final PhpPsiElement element = ((NewExpression)child).getFirstPsiChild();
          if (element instanceof PhpClass) {
            return (PhpClass)element;
          }
        }
      }
      return null;
    }
  }

  /**
   * Offers catch and finally after a try that has no finally block yet.
   */
  private static class PhpCatchFinallyCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();

      if (position.getParent() instanceof StringLiteralExpression) {
        return;
      }

      final PsiElement parent = position.getParent().getParent();

      if (parent instanceof Statement) {
        // The registration pattern already requires the grandparent to follow a Try, and this cast
        // depends on getPrevPsiSibling returning that same Try.
        final Try tryStatement = (Try)((Statement)parent).getPrevPsiSibling();

        // Once a finally block exists neither keyword is offered. catch gets the keyword insert
        // handler; finally inserts just the word.
        if (tryStatement != null && tryStatement.getFinallyBlock() == null) {
          result.addAllElements(Arrays.asList(k(PhpTokenTypes.kwCATCH),
                                              e(PhpTokenTypes.kwFINALLY, null)));

          // A try with no catch yet must be followed by catch or finally, so other keywords are
          // suppressed. Once a catch exists, other statements may follow and completion continues.
          if (tryStatement.getCatchClauses().length == 0) {
            result.stopHere();
          }
        }
      }
    }
  }

  /**
   * Offers function where a closure may start, and use after a closure's parameter list.
   */
  private static class PhpAnonymousFunctionCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final PsiElement grandParent = parent.getParent();
      // Matches when the caret begins a bare identifier used as an argument, a return value or a
      // yield value, as in foo(| or return |.
      if ((grandParent instanceof ParameterList || grandParent instanceof PhpReturn || grandParent instanceof PhpYield) &&
          parent instanceof ConstantReference && (parent.getFirstChild() == position)) {
        result.addElement(k(PhpTokenTypes.kwFUNCTION));
      }
      else if (grandParent instanceof AssignmentExpression) {
        final PhpPsiElement value = ((AssignmentExpression)grandParent).getValue();
        // The caret must begin the assigned value, and a heredoc value is excluded, so text typed
        // inside a heredoc gets no function keyword.
        if (value != null && value.getFirstChild() == position && !PhpPsiUtil.isOfType(value, PhpElementTypes.HEREDOC)) {
          result.addElement(k(PhpTokenTypes.kwFUNCTION));
        }
      }
      else if (grandParent instanceof Statement) {
        final Function function = getFunction((Statement)grandParent);
        // A closure whose last child is not a group statement has no body yet. Here use is offered
        // once, only if no use list exists, and completion stops so that only what may follow the
        // parameter list appears. Example: $f = function ($x) | gives just use.
        if (function != null && function.isClosure() && !(function.getLastChild() instanceof GroupStatement)) {
          if (PhpPsiUtil.getChildByCondition(function, PhpUseList.INSTANCEOF) == null) {
            result.addElement(k(PhpTokenTypes.kwUSE));
          }
          result.stopHere();
        }
      }
    }

    @Nullable
    private static Function getFunction(@NotNull Statement statement) {
      final PsiElement sibling = statement.getPrevPsiSibling();
      if (sibling instanceof Function) {
        return (Function)sibling;
      }
      else if (sibling instanceof Statement) {
        PsiElement expression = PhpPsiUtil.getChildByCondition(sibling, PhpExpression.INSTANCEOF);
        if (expression instanceof AssignmentExpression) {
          expression = ((AssignmentExpression)expression).getValue();
        }
        if (expression instanceof FunctionReference) {
          final PsiElement[] parameters = ((FunctionReference)expression).getParameters();
          final PsiElement lastParameter = ArrayUtil.getLastElement(parameters);
          if (PhpPsiUtil.isOfType(lastParameter, PhpElementTypes.CLOSURE)) {
            expression = lastParameter;
          }
        }
        if (expression instanceof PhpExpression) {
          final PsiElement child = expression.getFirstChild();
          if (child instanceof Function) {
            return (Function)child;
          }
        }
      }
      return null;
    }
  }

  /**
   * Offers member keywords inside a class, interface or trait body, and the class keyword for a
   * declaration that lacks it.
   */
  private static class PhpClassLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      if (parent instanceof PhpClass) {
        final PhpClass phpClass = (PhpClass)parent;
        final boolean notInterface = !phpClass.isInterface();
        final boolean notTrait = !phpClass.isTrait();
        // A PhpClass that is neither interface nor trait and has no class keyword child is a
        // declaration whose keyword has not been typed, such as abstract |. Only class is offered,
        // and completion stops.
        if (notInterface && notTrait && PhpPsiUtil.getChildOfType(phpClass, PhpTokenTypes.kwCLASS) == null) {
          result.addElement(e(PhpTokenTypes.kwCLASS));
          result.stopHere();
          return;
        }
        // Positions outside the braces (the header, or after the closing brace) get nothing here.
        if (!isInsideBraces(position)) return;
        final PsiElement sibling = PhpPsiUtil.getPrevSibling(position, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF,
                                                             PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF);
        // After modifiers, function is always offered and only missing modifiers are added.
        // Visibility appears only if none is present, and protected and private never appear for
        // interfaces. abstract and final appear only outside interfaces and only if neither is
        // present.
        if(sibling instanceof PhpModifierList) {
          final PhpModifierList modifierList = (PhpModifierList)sibling;
          result.addElement(e(PhpTokenTypes.kwFUNCTION));
          if (!modifierList.hasStatic()) {
            result.addElement(e(PhpTokenTypes.kwSTATIC));
          }
          if (!modifierList.hasPublic() && !modifierList.hasProtected() && !modifierList.hasPrivate()) {
            result.addElement(e(PhpTokenTypes.kwPUBLIC));
            if (notInterface) {
              result.addAllElements(Arrays.asList(e(PhpTokenTypes.kwPROTECTED),
                                                  e(PhpTokenTypes.kwPRIVATE)));
            }
          }
          if (notInterface && !modifierList.hasAbstract() && !modifierList.hasFinal()) {
            result.addAllElements(Arrays.asList(e(PhpTokenTypes.kwABSTACT),
                                                e(PhpTokenTypes.kwFINAL)));
          }
          // const after modifiers needs a language level with class constant visibility, a
          // non-trait container, no static, abstract or final, and an explicit visibility;
          // protected and private count only outside interfaces. Trace for private | in a class:
          // function, static, abstract, final, then const.
          if (PhpProjectConfigurationFacade.getInstance(position.getProject())
                .getLanguageLevel().hasFeature(PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY) &&
              notTrait &&
              !modifierList.hasStatic() &&
              !modifierList.hasAbstract() &&
              !modifierList.hasFinal() &&
              (modifierList.hasPublic() ||
               notInterface && (modifierList.hasProtected() || modifierList.hasPrivate())
              )) {
            result.addElement(e(PhpTokenTypes.kwCONST));
          }
        }
        else if (!PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwVAR)) {
          result.addAllElements(getInterfaceKeywords());
          if (notInterface) {
            result.addAllElements(getClassKeywords());
          }
          if (notTrait) {
            result.addElement(e(PhpTokenTypes.kwCONST));
          }
        }
      }
    }
  }

  /**
   * True when the nearest preceding brace sibling is an opening brace. It is false in a header
   * where no brace precedes, and false after a closing brace.
   */
  private static boolean isInsideBraces(PsiElement parent) {
    final PsiElement
      sibling = PhpPsiUtil.findPrevSiblingOfAnyType(parent, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
    return PhpPsiUtil.isOfType(sibling, PhpTokenTypes.chLBRACE);
  }

  /**
   * Offers as after an unterminated use list, use inside group statements, and const or function
   * right after use.
   */
  private static class PhpNamespaceLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final PsiElement grandParent = parent.getParent();

      // Requires the caret to begin a bare identifier that itself begins its statement, so only a
      // fresh statement qualifies.
      if (parent instanceof ConstantReference && grandParent instanceof Statement && (grandParent.getFirstChild() == parent &&
                                                                                      parent.getFirstChild() == position)) {
        // A use list not yet ended by a semicolon means the identifier continues that import.
        // Example: use Foo\Bar | offers as unless an as is already present, then stops.
        final PhpPsiElement sibling = ((Statement)grandParent).getPrevPsiSibling();
        if (sibling instanceof PhpUseList &&
            !PhpPsiUtil.isOfType(sibling.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
          if (PhpPsiUtil.getChildOfType(sibling, PhpTokenTypes.kwAS) == null) {
            result.addElement(e(PhpTokenTypes.kwAS));
          }
          result.stopHere();
          return;
        }
        // use is offered only for statements inside a group statement, and not where isGlobal
        // holds.
        if (grandParent.getParent() instanceof GroupStatement && !PhpCompletionContributor.isGlobal(position)) {
          result.addElement(e(PhpTokenTypes.kwUSE));
        }
      }
      else if (parent instanceof ClassReference &&
               PhpPsiUtil.getChildByCondition(parent, PhpNamespaceReference.INSTANCEOF) == null) {
        if (grandParent instanceof PhpUse &&
            PhpPsiUtil.getChildOfType(grandParent.getParent(), CONST_FUNCTION) == null &&
            PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF) == null) {
          addAllElements(result, CONST_FUNCTION);
        }
      }
    }
  }

  /**
   * Offers the closing while of a do-while that does not have one yet, then stops.
   */
  private static class PhpDoWhileLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent().getParent();
      // Once the while is present nothing is added and completion is not stopped, so the condition
      // can be completed normally.
      if (PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.kwWHILE) == null) {
        result.addElement(e(PhpTokenTypes.kwWHILE, null));
        result.stopHere();
      }
    }
  }

  /**
   * Offers as inside foreach parentheses and endforeach inside a colon-syntax foreach.
   */
  private static class PhpForeachLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      // Climbs to the ancestor that is a direct child of the foreach, telling apart the array
      // expression, other header parts and the body.
      final PsiElement parent = PhpPsiUtil.getParentByCondition(position, element -> element.getParent() instanceof ForeachStatement);
      if (parent != null) {
        final ForeachStatement foreachStatement = (ForeachStatement)parent.getParent();
        // as is offered only inside the parentheses, only after the array part (not while the
        // array itself is typed), and only if the foreach has no as yet. It then stops.
        if (PhpCompletionContributor.isInsideParentheses(parent) && foreachStatement.getArray() != parent &&
            PhpPsiUtil.getChildOfType(foreachStatement, PhpTokenTypes.kwAS) == null) {
          result.addElement(e(PhpTokenTypes.kwAS));
          result.stopHere();
        }
        else if (PhpPsiUtil.getChildOfType(foreachStatement, PhpTokenTypes.opCOLON) != null) {
          result.addElement(e(PhpTokenTypes.kwENDFOREACH, SEMICOLON));
        }
      }
    }
  }

  /**
   * Offers instanceof and the word forms of and, or and xor after something that can be an
   * operand.
   */
  private static class PhpLogicalOperatorCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent().getParent();
      PsiElement statement = parent;
      // Inside a for, expressions hang directly under the For node, so the caret's parent is what
      // has to be compared with its previous sibling.
      if (statement instanceof For) {
        statement = position.getParent();
      }
      if (statement == null) return;
      final PsiElement sibling = PhpPsiUtil.getPrevSibling(statement, PhpPsiUtil.PSI_WHITE_SPACE_INSTANCEOF,
                                                           PhpPsiUtil.PSI_ERROR_ELEMENT_INSTANCEOF);
      // The previous sibling must be a statement not yet ended by a semicolon whose first child
      // can still take an operator: a reference, a new expression, a logical, instanceof or
      // assignment expression, or an echo or return. A do-while always qualifies.
      if (sibling instanceof Statement &&
          !PhpPsiUtil.isOfType(sibling.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
        final PsiElement cousin = sibling.getFirstChild();
        if (sibling instanceof DoWhile ||
            cousin instanceof PhpReference ||
            cousin instanceof NewExpression ||
            PhpPsiUtil.isOfType(cousin,
                                PhpElementTypes.LITERAL_LOGICAL_EXPRESSION,
                                PhpElementTypes.INSTANCEOF_EXPRESSION,
                                PhpElementTypes.ASSIGNMENT_EXPRESSION,
                                PhpTokenTypes.kwECHO,
                                PhpTokenTypes.kwRETURN)) {
          addKeywords(parameters, result);
        }
      }
      else if (sibling instanceof PhpExpression) {
        final PsiElement grandParent = statement.getParent();
        if ((grandParent instanceof If ||
             grandParent instanceof ElseIf ||
             grandParent instanceof While ||
             grandParent instanceof For) && PhpCompletionContributor.isInsideParentheses(statement)) {
          addKeywords(parameters, result);
        }
      }
    }

    /**
     * Keywords are added only when the element before the caret is whitespace, so $a| offers
     * nothing while $a | offers the operators. Completion is stopped in both cases.
     */
    private static void addKeywords(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
      final PsiElement prev = findPrevElement(parameters, result);
      if (prev instanceof PsiWhiteSpace) {
        result.addAllElements(Arrays.asList(e(PhpTokenTypes.kwINSTANCEOF),
                                            e(PhpTokenTypes.opLIT_AND),
                                            e(PhpTokenTypes.opLIT_OR),
                                            e(PhpTokenTypes.opLIT_XOR)));
      }
      result.stopHere();
    }
  }

  /**
   * True when an enclosing use list is found below the nearest group statement, meaning the caret
   * is naming an import rather than starting an expression.
   */
  private static boolean isUseList(PsiElement position) {
    return PhpPsiUtil.getParentByCondition(position, true,
                                           PhpUseList.INSTANCEOF, GroupStatement.INSTANCEOF) != null;
  }

  /**
   * Offers general expression and statement keywords where a bare identifier was parsed, plus
   * break, continue, static, yield and namespace where they fit.
   */
  private static class PhpBasicKeywordsCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final PsiElement grandParent = parent.getParent();
      // After throw only new is offered, since a thrown value is usually a new exception.
      if (grandParent instanceof PhpThrow) {
        result.addElement(e(PhpTokenTypes.kwNEW));
      }
      else if (parent.getFirstChild() == position && !isList(position)
               && !isForeachKeyOrValue(position) && !isUseList(position)
               && !isIssetOrUnset(position) && !isGlobal(position)
               && !(grandParent instanceof PhpBreak) && !(grandParent instanceof PhpContinue)) {
        result.addAllElements(getExpressionKeywords());
        // Checking both parent and grandparent catches the caret directly in parentheses as well
        // as one level deeper.
        final boolean insideParentheses = PhpCompletionContributor.isInsideParentheses(parent) ||
                                          PhpCompletionContributor.isInsideParentheses(grandParent);
        // Statement keywords make sense only at the start of a statement, so they are held back
        // inside parentheses and in assigned, returned or yielded values and constant values.
        if (!insideParentheses &&
            !(grandParent instanceof AssignmentExpression) &&
            !(grandParent instanceof PhpReturn) &&
            !(grandParent instanceof PhpYield) &&
            !(grandParent instanceof Constant)) {
          result.addAllElements(getStatementKeywords());
          // namespace is offered when the statement's grandparent is the file or an unbraced
          // namespace, meaning the caret is at the top level.
          if (grandParent instanceof Statement && grandParent.getParent() != null) {
            final PsiElement ancestor = grandParent.getParent().getParent();
            if (ancestor instanceof PhpFile || (ancestor instanceof PhpNamespace && !((PhpNamespace)ancestor).isBraced())) {
              result.addElement(e(PhpTokenTypes.kwNAMESPACE));
            }
          }
        }
        // Walks the ancestors up to the nearest function body, adding each keyword at most once
        // however many loop or case bodies enclose the caret.
        addContextSensitiveKeywords(position, result, insideParentheses);
      }
    }

    /**
     * True when an enclosing multi-assignment lies below the nearest group statement, meaning the
     * caret sits in a list() destructuring target.
     */
    private static boolean isList(PsiElement position) {
      return PhpPsiUtil.getParentByCondition(position, true,
                                             MultiassignmentExpression.INSTANCEOF, GroupStatement.INSTANCEOF) != null;
    }

    /**
     * Only a body (a group statement) counts, not a loop header. A loop or case body adds continue
     * and break, unless the caret is in parentheses. A function body adds static (unless in
     * parentheses) and yield, then ends the walk. In while (...) { function () { | } } the walk
     * stops at the closure, so the outer loop's break is not offered. At file level no function is
     * met, so neither static nor yield appears.
     */
    private static void addContextSensitiveKeywords(@NotNull PsiElement position, @NotNull CompletionResultSet result,
                                                    boolean insideParentheses) {
      PsiElement child = position;
      PsiElement parent = position.getParent();
      boolean loopKeywordsAdded = false;
      while (parent != null) {
        if (child instanceof GroupStatement) {
          if (parent instanceof For || parent instanceof ForeachStatement || parent instanceof While || parent instanceof DoWhile ||
              parent instanceof PhpCase) {
            if (!insideParentheses && !loopKeywordsAdded) {
              result.addElement(e(PhpTokenTypes.kwCONTINUE, null));
              result.addElement(e(PhpTokenTypes.kwBREAK, null));
              loopKeywordsAdded = true;
            }
          }
          else if (parent instanceof Function) {
            if (!insideParentheses) {
              result.addElement(e(PhpTokenTypes.kwSTATIC));
            }
            result.addElement(e(PhpTokenTypes.kwYIELD, null));
            break;
          }
        }
        child = parent;
        parent = parent.getParent();
      }
    }
  }

  /**
   * Offers class after new for an anonymous class, as in new |.
   */
  private static class PhpAnonymousClassCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final PsiElement sibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent, true);
      // Skipped when isNamespace holds for the caret's previous sibling, so a namespace-qualified
      // name after new gets no class keyword.
      if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwNEW) && !PhpCompletionContributor.isNamespace(position.getPrevSibling())) {
        result.addElement(e(PhpTokenTypes.kwCLASS, null));
      }
    }
  }

  /**
   * Completes a trait adaptation rule inside a class's use block.
   */
  private static class PhpUseClauseCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement parent = parameters.getPosition().getOriginalElement().getParent();
      // A rule that already has as but no visibility modifier gets the visibility keywords,
      // inserted without a trailing space.
      if (PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.kwAS) != null &&
          PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.tsVISIBILITY_MODIFIERS) == null) {
        addAllElements(result, PhpTokenTypes.tsVISIBILITY_MODIFIERS, null);
      }
      else if (PhpPsiUtil.getChildOfType(parent, AS_INSTEADOF) == null) {
        result.addElement(e(PhpTokenTypes.kwAS));
        if (PhpCompletionContributor.getTraitReference((PhpTraitUseRule)parent) != null) {
          result.addElement(e(PhpTokenTypes.kwINSTEADOF));
        }
      }
    }
  }

  /**
   * Offers else and elseif after a brace-style if, and else:, elseif and endif inside a
   * colon-style if.
   */
  private static class PhpIfLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      if (position.getParent() instanceof StringLiteralExpression) {
        return;
      }
      // The nearest enclosing statement is compared with its previous sibling to see whether the
      // caret directly follows an if.
      final Statement parent = (Statement)PhpPsiUtil.getParentByCondition(position, Statement.INSTANCEOF);
      if (parent != null) {
        final PhpPsiElement sibling = parent.getPrevPsiSibling();
        final boolean positionIsFirstChild = position.getParent().getFirstChild() == position;
        // A preceding if without an else, with the caret beginning its identifier, gets else
        // (bare) and elseif (keyword handler). An if that already has an else gets neither.
        if (sibling instanceof If && PhpPsiUtil.getChildByCondition(sibling, Else.INSTANCEOF) == null && positionIsFirstChild) {
          result.addAllElements(Arrays.asList(e(PhpTokenTypes.kwELSE, null),
                                              k(PhpTokenTypes.kwELSEIF)));
        }
        else {
          // Otherwise the nearest enclosing if is checked. With colon syntax, a caret that begins
          // its identifier gets else with a colon handler and elseif while no else exists, plus
          // endif with a semicolon handler. Example: if ($a): ... | gives else, elseif and endif.
          final If ifStatement = (If)PhpPsiUtil.getParentByCondition(position, If.INSTANCEOF);
          if (ifStatement != null && PhpPsiUtil.getChildOfType(ifStatement, PhpTokenTypes.opCOLON) != null && positionIsFirstChild) {
            if (PhpPsiUtil.getChildByCondition(ifStatement, Else.INSTANCEOF) == null) {
              result.addAllElements(Arrays.asList(e(PhpTokenTypes.kwELSE, COLON),
                                                  k(PhpTokenTypes.kwELSEIF)));
            }
            result.addElement(e(PhpTokenTypes.kwENDIF, SEMICOLON));
          }
        }
      }
    }
  }

  /**
   * Offers default if the switch has none yet, endswitch for colon syntax, and case always, all
   * based on the nearest enclosing switch.
   */
  private static class PhpSwitchLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PhpSwitch switchStatement = (PhpSwitch)PhpPsiUtil.getParentByCondition(position, PhpSwitch.INSTANCEOF);
      if (switchStatement != null) {
        if (switchStatement.getDefaultCase() == null) {
          result.addElement(e(PhpTokenTypes.kwDEFAULT, null));
        }
        if (PhpPsiUtil.getChildOfType(switchStatement, PhpTokenTypes.opCOLON) != null) {
          result.addElement(e(PhpTokenTypes.kwENDSWITCH, SEMICOLON));
        }
        result.addElement(e(PhpTokenTypes.kwCASE));
      }
    }
  }

  /**
   * Offers endwhile with a semicolon handler only inside a while that uses colon syntax.
   */
  private static class PhpWhileLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final While whileStatement = (While)PhpPsiUtil.getParentByCondition(position, While.INSTANCEOF);
      if (whileStatement != null && PhpPsiUtil.getChildOfType(whileStatement, PhpTokenTypes.opCOLON) != null) {
        result.addElement(e(PhpTokenTypes.kwENDWHILE, SEMICOLON));
      }
    }
  }

  /**
   * Offers endfor with a semicolon handler only inside a for that uses colon syntax.
   */
  private static class PhpForLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final For forStatement = (For)PhpPsiUtil.getParentByCondition(position, For.INSTANCEOF);
      if (forStatement != null && PhpPsiUtil.getChildOfType(forStatement, PhpTokenTypes.opCOLON) != null) {
        result.addElement(e(PhpTokenTypes.kwENDFOR, SEMICOLON));
      }
    }
  }

  /** Every declare directive PHP knows, whatever the language level. */
  public static final java.util.Set<String> ALL_DIRECTIVES = java.util.Set.of("ticks", "encoding", "strict_types");

  /** The declare directives the project's language level knows: ticks, encoding, and strict_types with scalar type hints. */
  public static @NotNull List<String> getSupportedDeclareDirectives(@NotNull Project project) {
    // Returns an unmodifiable list: three names when the language level has scalar type hints,
    // otherwise two.
    return PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().hasFeature(PhpLanguageFeature.SCALAR_TYPE_HINTS)
           ? List.of("ticks", "encoding", "strict_types")
           : List.of("ticks", "encoding");
  }

  /**
   * Completes declare directive names, or the enddeclare closer of a colon-syntax declare.
   */
  private static class PhpDeclareLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      // The caret is on a directive name inside the parentheses. Names get a space handler only
      // when the code style asks for spaces around = in declare, and they are not bold, unlike
      // items built by e.
      if (PhpPsiUtil.isOfType(position.getParent(), PhpElementTypes.DECLARE_DIRECTIVE)) {
        final Project project = position.getProject();
        final PhpCodeStyleSettings settings = CodeStyleSettingsManager.getSettings(project).getCustomSettings(PhpCodeStyleSettings.class);
        PhpSymbolInsertHandler insertHandler = settings.SPACE_AROUND_ASSIGNMENT_IN_DECLARE ? SPACE : null;
        result.addElement(LookupElementBuilder.create("ticks").withInsertHandler(insertHandler));
        result.addElement(LookupElementBuilder.create("encoding").withInsertHandler(insertHandler));
        // strict_types is offered only on language levels with scalar type hints, matching
        // getSupportedDeclareDirectives.
        if (PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel().hasFeature(PhpLanguageFeature.SCALAR_TYPE_HINTS)) {
          result.addElement(LookupElementBuilder.create("strict_types").withInsertHandler(insertHandler));
        }
      }
      else {
        // Outside a directive, enddeclare is offered only within a declare that uses colon syntax.
        final Declare declareStatement = (Declare)PhpPsiUtil.getParentByCondition(position, Declare.INSTANCEOF);
        if (declareStatement != null && PhpPsiUtil.getChildOfType(declareStatement, PhpTokenTypes.opCOLON) != null) {
          result.addElement(e(PhpTokenTypes.kwENDDECLARE, SEMICOLON));
        }
      }
    }
  }

  /**
   * Adds one bold item per token in the set's order, each inserting a trailing space.
   */
  private static void addAllElements(@NotNull CompletionResultSet result, @NotNull TokenSet tokenSet) {
    for (IElementType token : tokenSet.getTypes()) {
      result.addElement(e(token));
    }
  }

  /**
   * Like the two-argument form, but with the given handler; null inserts only the word.
   */
  private static void addAllElements(@NotNull CompletionResultSet result, @NotNull TokenSet tokenSet, @Nullable InsertHandler<LookupElement> insertHandler) {
    for (IElementType token : tokenSet.getTypes()) {
      result.addElement(e(token, insertHandler));
    }
  }

  /**
   * Keyword from a token, inserted with a trailing space.
   */
  @NotNull
  private static LookupElementBuilder e(@NotNull IElementType token) {
    return e(getString(token));
  }

  /**
   * Keyword from a token, inserted through a PhpKeywordInsertHandler built for that same token.
   */
  @NotNull
  private static LookupElementBuilder k(@NotNull IElementType token) {
    return e(getString(token), new PhpKeywordInsertHandler(token));
  }

  @NotNull
  private static LookupElementBuilder e(@NotNull IElementType token, @Nullable InsertHandler<LookupElement> insertHandler) {
    return e(getString(token), insertHandler);
  }

  /**
   * Text keyword with the default trailing-space handler.
   */
  @NotNull
  private static LookupElementBuilder e(@NotNull String keyword) {
    return e(keyword, PhpSymbolInsertHandler.SPACE);
  }

  /**
   * Every keyword item shown by this class ends up here, so all are bold. A null handler leaves
   * insertion to the platform default, which inserts just the text.
   */
  @NotNull
  private static LookupElementBuilder e(@NotNull String keyword, @Nullable InsertHandler<LookupElement> insertHandler) {
    return LookupElementBuilder.create(keyword).withBoldness(true).withInsertHandler(insertHandler);
  }

  /**
   * Derives the shown keyword from the token's printed name. A name like "while keyword" yields
   * "while"; a name without the suffix is used whole.
   */
  @NotNull
  private static String getString(@NotNull IElementType token) {
    String keyword;
    final String tokenText = token.toString();
    // token names carry a " keyword" suffix; strip it to get the keyword text
    if (tokenText.endsWith(KEYWORD_SUFFIX)) {
      keyword = tokenText.substring(0, tokenText.length() - KEYWORD_SUFFIX.length());
    }
    else {
      keyword = tokenText;
    }
    return keyword;
  }
}
