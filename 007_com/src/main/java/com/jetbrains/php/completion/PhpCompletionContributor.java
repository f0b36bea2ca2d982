/*
 * Provides PHP code completion by mapping caret positions to nested CompletionProvider classes in
 * the constructor. The positions include catch and throw clauses, PHPDoc tags, array indexes,
 * references, variables, parameters, foreach headers, casts and heredoc openers. Several providers
 * share the same pattern (PhpReference, ConstantReference), so each one first rejects positions
 * another provider owns, using the shared predicates isList, isForeachKeyOrValue and
 * isIssetOrUnset plus namespace-prefix checks. The invocation count widens results: the first
 * invocation restricts, and a second adds magic members, global variables or unrestricted classes,
 * with an advertisement prompting the user. Shared static helpers pull functions, constants,
 * classes and use imports from PhpIndex and the surrounding PSI.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.DependentLanguage;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.SuggestedNameInfo;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.intellij.refactoring.rename.PreferrableNameSuggestionProvider;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpCastTypeInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpSymbolInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.debug.common.PhpRuntimeVariable;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.ResolveExtended;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.data.PhpStubDataMarker;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.intellij.plugins.intelliLang.Configuration;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCompletionContributor extends CompletionContributor {
  /**
   * Offered right after the PHP opening-tag token: the popup shows "<?php" while the inserted text
   * is "php", completing what the user already typed.
   */
  public static final LookupElement PHP_OPENING_TAG = LookupElementBuilder.create("php").withPresentableText("<?php");

  /**
   * Kept as shared static instances so PhpDocCompletionProvider can call the same class and
   * function reference providers that the constructor registers, instead of duplicating their
   * logic for PHPDoc type positions.
   */
  private static final PhpClassRefCompletionProvider PHP_CLASS_REF_COMPLETION_PROVIDER = new PhpClassRefCompletionProvider();
  private static final PhpFuncRefCompletionProvider PHP_FUNC_REF_COMPLETION_PROVIDER = new PhpFuncRefCompletionProvider();

  @NonNls public static String[] predefinedFunctions = ArrayUtil.EMPTY_STRING_ARRAY;

  /**
   * Matches an element whose direct parent is a foreach statement; isForeachKeyOrValue uses it as
   * the target when walking up from the caret, so the walk stops at the foreach header part that
   * contains the caret.
   */
  private static final Condition<PsiElement> CHILD_OF_FOREACH = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element.getParent() instanceof ForeachStatement;
    }
  };
  /**
   * Matches an isset(...) or unset(...) construct; isIssetOrUnset searches ancestors for one of
   * these, stopping at a group statement so an enclosing block does not leak the context outward.
   */
  private static final Condition<PsiElement> ISSET_OR_UNSET = Conditions.or(PhpIsset.INSTANCEOF, PhpUnset.INSTANCEOF);

  /**
   * Filled in the static initializer from castTypesStrings, one builder per name; each shows as
   * "(int)", "(string)" and so on and inserts through the cast-type insert handler.
   * PhpCastCompletionProvider offers the whole array.
   */
  private static final LookupElementBuilder[] castTypes;
  private static final String[] castTypesStrings = {
    "int", "integer", "bool", "boolean", "float", "double", "real", "string", "array", "object", "unset", "binary"
  };
  /**
   * Bold keyword lookups built from typeDeclarationsStrings, each inserting a trailing space;
   * PhpClassRefCompletionProvider adds them only when the reference sits in a Parameter or
   * Function, i.e. parameter or return type positions.
   */
  private static final LookupElementBuilder[] typeDeclarations;
  private static final String[] typeDeclarationsStrings = {"self", "parent", "array", "callable", "bool", "float", "int", "string"};
  /**
   * Bold lookups built from phpDocTypesStrings, including pseudo-types such as mixed, void and
   * $this; offered when completing a PhpDocType or a type inside a PHPDoc method tag.
   */
  private static final LookupElementBuilder[] phpDocTypes;
  private static final String[] phpDocTypesStrings = {
    "int", "integer", "bool", "boolean", "float", "double",
        "string", "array", "object", "callable", "true", "false", "null",
        "mixed", "resource", "void", "self", "static", "parent", "$this"
  };
  /**
   * The tag list is picked by the declaration following the doc comment: functags for functions
   * and methods, classtags for classes, vartags for anything else. phpunittags are added on top
   * for test classes and test methods.
   */
  private static final String[] functags = {
    "@deprecated", "@inheritdoc", "@internal", "@link", "@param", "@return", "@see", "@throws"
  };
  private static final String[] classtags = {
    "@deprecated", "@inheritdoc", "@link", "@method", "@property", "@see", "@mixin",
  };
  private static final String[] vartags = {"@global", "@var"};
  private static final String[] phpunittags =
    {
          "@author", "@after", "@afterClass", "@backupGlobals", "@backupStaticAttributes", "@before", "@beforeClass", "@codeCoverageIgnore",
          "@covers", "@coversDefaultClass", "@coversNothing", "@dataProvider", "@depends", "@expectedException", "@expectedExceptionCode",
          "@expectedExceptionMessage", "@expectedExceptionMessageRegExp", "@group", "@large", "@medium", "@outputBuffering",
          "@preserveGlobalState", "@requires", "@runTestsInSeparateProcesses", "@runInSeparateProcess", "@small", "@test", "@testdox",
          "@ticket", "@uses"
      };
  
  static {
    // Each with* call on LookupElementBuilder returns a new builder, so the fully configured
    // result of the chain is what gets collected and later copied into the static array.
    List<LookupElementBuilder> types = ContainerUtil.newArrayList();
    PhpCastTypeInsertHandler insertHandler = PhpCastTypeInsertHandler.getInstance();
    for (String type : castTypesStrings) {
      types.add(LookupElementBuilder.create(type).withPresentableText("(" + type + ")").withInsertHandler(insertHandler));
    }
    castTypes = types.toArray(new LookupElementBuilder[types.size()]);
    List<LookupElementBuilder> declarations = ContainerUtil.newArrayList();
    for (String declaration : typeDeclarationsStrings) {
      declarations.add(LookupElementBuilder.create(declaration).withBoldness(true).withInsertHandler(PhpSymbolInsertHandler.SPACE));
    }
    typeDeclarations = declarations.toArray(new LookupElementBuilder[declarations.size()]);
    List<LookupElementBuilder> docTypes = ContainerUtil.newArrayList();
    for (String type : phpDocTypesStrings) {
      docTypes.add(LookupElementBuilder.create(type).withBoldness(true));
    }
    phpDocTypes = docTypes.toArray(new LookupElementBuilder[declarations.size()]);
  }

  /**
   * Registers every provider for basic completion. Patterns overlap (three providers on a
   * PhpReference parent, three on ConstantReference, two exception patterns), so one caret can
   * reach several providers, and each must reject contexts it does not own.
   */
  public PhpCompletionContributor() {
    // withSuperParent(2, ...) tests the grandparent of the leaf under the caret; here it is a
    // catch clause, so the leaf's parent is the type reference being written in the catch.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, Catch.class), new PhpExceptionCompletionProvider());
    // Three levels up from the leaf, leaving room for one expression node between the reference
    // and the throw statement.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(3, PhpThrow.class), new PhpExceptionCompletionProvider());
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider());
    // Keys inside an array index, with the index node as the leaf's grandparent, go to the
    // array-index provider.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, ArrayIndex.class), new PhpArrayIndexCompletionProvider());
    // The global expression, namespace and class providers all share this PhpReference pattern and
    // split the work by their own guards on parent type, prefix and namespace qualification.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class), new PhpExpressionGlobalCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class), new PhpNamespaceCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class), PHP_CLASS_REF_COMPLETION_PROVIDER);
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(MemberReference.class), new PhpMemberRefCompletionProvider());
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(ConstantReference.class),
           new PhpMemberRefCompletionProvider()
    );
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(ConstantReference.class),
           new PhpQualifiedFunctionAndConstantCompletionProvider()
    );
    // withSuperParent(1, ...) is the same test as withParent: the leaf lies directly inside a
    // PHPDoc PSI element such as a tag, variable or type.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(1, PhpDocPsiElement.class), new PhpDocCompletionProvider());
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocDependsTag.class),
           new PhpClassMethodsCompletionProvider()
    );
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocDataProviderTag.class),
           new PhpDataProviderTagCompletionProvider()
    );
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocCoversTag.class),
           new PhpCoversTagCompletionProvider()
    );
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocLangTag.class),
           new PhpLangTagCompletionProvider()
    );
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(FunctionReference.class), PHP_FUNC_REF_COMPLETION_PROVIDER);
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpNamespace.class), new PhpNamespaceCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpGoto.class), new PhpGotoLabelCompletionProvider());
    // A leaf directly inside a parameter gets $-prefixed name suggestions derived from the
    // parameter's type.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Parameter.class), new TypeHintSuggestionsProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Method.class), new PhpOverriddenMethodsCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Field.class), new PhpOverriddenFieldsCompletionProvider());
    // Registered at both depths two and three, because the key or value variable may be wrapped in
    // one more node inside the foreach header; the provider itself re-checks with
    // isForeachKeyOrValue.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider()
    );
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(3, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider()
    );
    // A leaf two levels under a parenthesized expression, as in an opening "(in" while typing a
    // cast, gets the cast type list.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, ParenthesizedExpression.class),
           new PhpCastCompletionProvider()
    );


    // The nested pattern requires the parent to be a string literal of heredoc element type, so
    // the identifier after "<<<" can be completed.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(
               PlatformPatterns.psiElement(StringLiteralExpression.class).withElementType(PhpElementTypes.HEREDOC)
           ),
           new PhpHeredocIdentifierCompletionProvider()
    );
  }

  /**
   * True for "use const" either on the declaration itself or on the enclosing use list, which
   * covers group declarations where the keyword belongs to the list rather than to each entry.
   * Returns false when there is no list and the declaration is not const.
   */
  static boolean isOfConst(@NotNull PhpUse use) {
    if (use.isOfConst()) {
      return true;
    }
    PhpUseList useList = PhpUseImpl.getUseList(use);
    return useList != null && useList.isOfConst();
  }

  /**
   * Same as isOfConst but for "use function", checking the declaration first and then its
   * enclosing use list.
   */
  static boolean isOfFunction(@NotNull PhpUse use) {
    if (use.isOfFunction()) {
      return true;
    }
    PhpUseList useList = PhpUseImpl.getUseList(use);
    return useList != null && useList.isOfFunction();
  }

  /**
   * For a trait conflict rule such as "A::foo insteadof B", the original reference is the method
   * reference "A::foo", and its first child is the class reference "A". Returns null when there is
   * no such reference or its first child is something else, as with an unqualified "foo".
   */
  @Nullable
  static ClassReference getTraitReference(@NotNull PhpTraitUseRule traitUseRule) {
    MethodReference methodReference = traitUseRule.getOriginalReference();
    if (methodReference != null) {
      PsiElement classReference = methodReference.getFirstChild();
      if (classReference instanceof ClassReference) {
        return (ClassReference) classReference;
      }
    }
    return null;
  }

  /**
   * Handles plain expression positions: it adds the PHP opening-tag lookup after "<?", and
   * constants, functions and imported const/function aliases when the identifier is not a
   * variable, member, class, function or goto reference.
   */
  private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {
    public void addCompletions(@NotNull CompletionParameters parameters,
                               ProcessingContext context,
                               @NotNull CompletionResultSet result) {
      // getOriginalElement maps the element from the completion copy back into the real file. The
      // parent and grandparent are used below to detect a use declaration and the reference kind.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement grandParent = parent.getParent();
      // Computes the character just before the typed prefix. For example, with the caret at offset
      // 10 and prefix "ph" occupying offsets 8 and 9, the lookup is at 10 - 1 - 2 = 7.
      final PsiElement tokenBeforePrefix =
        parameters.getOriginalFile().findElementAt(parameters.getOffset() - 1 - result.getPrefixMatcher().getPrefix().length());
      // stopHere keeps later contributors from being consulted, but this method itself carries on,
      // so a bare identifier after the tag can still get constants and functions below.
      if (PhpPsiUtil.isOfType(tokenBeforePrefix, PhpTokenTypes.PHP_OPENING_TAG)) {
        result.addElement(PHP_OPENING_TAG);
        result.stopHere();
      }

      // nsp marks an identifier qualified by any namespace other than the global one. "\foo"
      // leaves nsp false because "\" is the global namespace FQN; "A\foo" sets it, and such names
      // are handled by PhpQualifiedFunctionAndConstantCompletionProvider instead.
      boolean nsp = false;
      if (position.getPrevSibling() instanceof PhpNamespaceReference) {
        String fqn = ((PhpNamespaceReference) position.getPrevSibling()).getFullName();
        if (fqn == null || !PhpLangUtil.isFqn(fqn) || !PhpLangUtil.isGlobalNamespaceFQN(fqn)) {
          nsp = true;
        }
      }

      // Every condition excludes a context another provider owns: list() targets, foreach
      // key/value, isset/unset arguments, variable, class, member, function and goto references,
      // comment tokens and anything inside a doc comment.
      if (!nsp &&
          !isList(position) &&
          !isForeachKeyOrValue(position) &&
          !isIssetOrUnset(position) &&
          position instanceof LeafPsiElement &&
          !(parent instanceof Variable) &&
          !(parent instanceof ClassReference) &&
          !(parent instanceof MemberReference) &&
          !(parent instanceof FunctionReference) &&
          !(parent instanceof PhpGoto) &&
          // php doc completions..
          !(position instanceof PsiCommentImpl) &&
          null == PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF)) {
        PrefixMatcher prefixMatcher = result.getPrefixMatcher();
        // An invocation count of zero with an empty prefix means an autopopup with nothing typed
        // yet; in that case the expensive index scans for constants and functions are skipped.
        if (parameters.getInvocationCount() > 0 || prefixMatcher.getPrefix().length() > 0) {
          // Outside a use declaration both constants and functions are offered. Inside one, only
          // the kind matching "use const" or "use function" is offered, so a class import does not
          // list functions.
          boolean isUse = grandParent instanceof PhpUse;
          if (!isUse || isOfConst((PhpUse) grandParent)) {
            // For a group use such as "use function A\{f", getNamespaceNameForGroupUse returns the
            // FQN of "A", and only that namespace's members are searched; otherwise the search is
            // by short name across all namespaces.
            addConstantVariants(position.getProject(), getNamespaceNameForGroupUse(position), result);
          }
          if (!isUse || isOfFunction((PhpUse) grandParent)) {
            addFunctionVariants(position.getProject(), getNamespaceNameForGroupUse(position), result);
          }

          // Imported const and function aliases visible from the caret are offered with insert
          // handlers matching their kind; getUses returns nothing when the caret is itself inside
          // a use declaration.
          Collection<PhpUse> uses = getUses(position);
          for (PhpUse use : uses) {
            if (isOfConst(use)) {
              PhpLookupElement element = new PhpLookupElement(use);
              element.handler = PhpReferenceInsertHandler.getInstance();
              result.addElement(element);
            }
            else if (isOfFunction(use)) {
              PhpLookupElement element = new PhpLookupElement(use);
              element.handler = PhpFunctionInsertHandler.getInstance();
              result.addElement(element);
            }
          }
        }
      }
    }
  }

  /**
   * Completes members after "->" or "::", members of the enclosing class for a bare identifier
   * inside a class, and trait methods inside trait conflict rules. It resolves the qualifier's
   * type to classes through PhpIndex and expands traits into the classes using them.
   */
  protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Unlike most providers here, position is the parent of the leaf, i.e. the reference node
      // itself, which the instanceof branches below test.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      boolean nsp = parameters.getPosition().getPrevSibling() instanceof PhpNamespaceReference;
      if (nsp || isForeachKeyOrValue(position)) {
        return;
      }

      if (position instanceof ConstantReference) {
        // completion after T_STRING
        PhpClass phpClass = (PhpClass) PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);

        // Targets the enclosing class with itself as the access filter, so private members are
        // visible, and uses dynamic state because there is no explicit "::" qualifier.
        if (phpClass != null) {
          UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
          usageContext.setTargetObjectClass(phpClass);
          usageContext.setClassForAccessFilter(phpClass);
          // Magic members are shown on a second invocation or when the typed text already starts
          // with "__"; otherwise the advertisement tells the user that another invocation reveals
          // them.
          boolean includeMagic = parameters.getInvocationCount() > 1 ||  parameters.getPosition().getText().startsWith("__");
          if (!includeMagic) {
            result.addLookupAdvertisement("Invoke completion again to see more variants.");
          }
          // Inside isset/unset only fields make sense as arguments, so methods are skipped while
          // fields are still added.
          if (!isIssetOrUnset(position)) {
            result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
          }
          result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
        }
      }
      else if (position instanceof MemberReference) {
        PsiElement parent = position.getParent();
        // Members referenced in a trait conflict rule come from the named traits, not from a typed
        // qualifier, so this case is handled separately and ends the method.
        if (parent instanceof PhpTraitUseRule) {
          addTraitUseRuleMethods(result, position, (PhpTraitUseRule) parent);
          return;
        }
        PhpExpression classReference = ((MemberReference) position).getClassReference();
        if (classReference == null) {
          return;
        }
        // globalLocationAware resolves the type relative to where the qualifier appears. The
        // resulting set may hold several FQNs, for example a union type, and each is walked below.
        PhpType phpType = classReference.getType();
        phpType = phpType.globalLocationAware(classReference);

        // debugger addition
        String name = classReference.getName();
        // While a debug session is running, the runtime type of the named qualifier is merged in,
        // so members of the actual runtime class are offered even when static inference gives
        // less.
        if (StringUtil.isNotEmpty(name)) {
          final PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(classReference.getProject());
          if (environment != null) {
            phpType.add(environment.getType(name));
          }
        }

        // The reference type from the member reference decides static versus dynamic access; later
        // it also decides whether "class" is offered.
        UsageContext usageContext = new UsageContext(((MemberReference) position).getReferenceType());
        Set<String> set = phpType.getTypes();
        boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");
        if (!includeMagic) {
          result.addLookupAdvertisement("Invoke completion again to see more variants.");
        }
        // "$this" and "static" are not class FQNs. For chained member references the loop steps to
        // the inner qualifier and takes the first global type until a concrete name appears. A
        // plain variable still typed as $this or static maps to the enclosing class FQN, and is
        // skipped when there is no enclosing class.
        for (String fqn : set) {
          Project project = position.getProject();
          while (classReference instanceof MemberReference && ("$this".equals(fqn) || "static".equals(fqn))) {
            classReference = ((MemberReference) classReference).getClassReference();
            assert classReference != null;
            fqn = ContainerUtil.getFirstItem(classReference.getType().global(project).getTypes());
          }
          if (classReference instanceof Variable && ("$this".equals(fqn) || "static".equals(fqn))) {
            PhpClass aClass = (PhpClass) PhpPsiUtil.getParentByCondition(classReference, PhpClass.INSTANCEOF);
            if (aClass == null) {
              continue;
            }
            fqn = aClass.getFQN();
          }

          final PhpIndex index = PhpIndex.getInstance(project);
          // Used as a worklist: a trait is replaced by the classes that use it, appended to the
          // deque, so their members are offered as well, and those users are recorded in the
          // context for the access filter.
          Deque<PhpClass> classes = new ArrayDeque<PhpClass>(index.getAnyByFQN(fqn));

          while (classes.size() > 0) {
            PhpClass phpClass = classes.removeFirst();
            if (phpClass.isTrait()) {
              Collection<String> users = index.getTraitUsagesByFQN(phpClass.getFQN());

              for (String user : users) {
                Collection<PhpClass> traitUsers = index.getAnyByFQN(user);
                classes.addAll(traitUsers);
                usageContext.setTraitUsers(ContainerUtil.newHashSet(traitUsers));
              }
            }
            // The access filter is the class around the caret, not the target class, so visibility
            // is judged from the calling code's point of view.
            usageContext.setClassForAccessFilter((PhpClass) PsiTreeUtil.getParentOfType(position, PhpClass.class));
            usageContext.setTargetObjectClass(phpClass);
            // Inside a list()/multi-assignment only fields can be assignment targets, so methods
            // are left out there.
            if (!(parent instanceof MultiassignmentExpression)) {
              result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
            }
            result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
          }
        }
        // Adds members found by extended resolution of the reference itself, which can supply
        // variants that the index-based type walk above did not produce.
        result.addAllElements(PhpVariantsUtil.getLookupItems(ResolveExtended.resolveMembers((MemberReference) position), includeMagic, usageContext));
        // Static access, as in "Foo::", also offers the "class" keyword so "Foo::class" can be
        // completed.
        if (usageContext.getState().isStatic()) {
          result.addElement(LookupElementBuilder.create("class"));
        }
      }
    }

    /**
     * With a qualified reference such as "T::", only that trait's methods are offered, and only
     * when it resolves to a trait. Without one, every trait named in the use rule is looked up by
     * FQN and all their methods are offered.
     */
    private static void addTraitUseRuleMethods(@NotNull CompletionResultSet result, @NotNull PsiElement position, @NotNull PhpTraitUseRule traitUseRule) {
      ClassReference traitReference = getTraitReference(traitUseRule);
      PhpClass phpClass = (PhpClass) PsiTreeUtil.getParentOfType(position, PhpClass.class);
      if (traitReference != null) {
        PsiElement trait = traitReference.resolve();
        if (trait instanceof PhpClass && ((PhpClass) trait).isTrait()) {
          addTraitMethods(result, phpClass, (PhpClass) trait);
        }
      }
      else {
        PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
        for (String traitName : traitUseRule.getTraitNames()) {
          for (PhpClass trait : phpIndex.getTraitsByFQN(traitName)) {
            addTraitMethods(result, phpClass, trait);
          }
        }
      }
    }

    /**
     * Dynamic state with the enclosing class as access filter and the trait as target; magic
     * methods are never included here.
     */
    private static void addTraitMethods(@NotNull CompletionResultSet result,
                                        @Nullable PhpClass phpClass,
                                        @NotNull PhpClass trait) {
      UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
      usageContext.setClassForAccessFilter(phpClass);
      usageContext.setTargetObjectClass(trait);
      result.addAllElements(PhpVariantsUtil.getLookupItems(trait.getMethods(), false, usageContext));
    }
  }

  /**
   * Completes class, interface and trait names for references and PHPDoc types, adding type
   * keywords, PHPDoc types, imported classes or namespaces, and "parent", "self", "static" where
   * they apply.
   */
  private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext processingContext,
                                  @NotNull CompletionResultSet result) {
      // As in the member provider, position is the reference node around the leaf, and parent is
      // one level above it; both may be null-checked here because getParent can return null.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      PsiElement parent = position != null ? position.getParent() : null;

      if (parent instanceof PhpTraitUseRule) {
        addTraitUseRuleTraits(result, position, (PhpTraitUseRule) parent);
        return;
      }

      // Only class references, constant references (a bare identifier may be a class name), PHPDoc
      // types and PHPDoc references are handled; everything else belongs to other providers.
      if (!(position instanceof ClassReference) && !(position instanceof ConstantReference) && !(position instanceof PhpDocType) &&
          !(position instanceof PhpDocRef)) {
        return;
      }

      if (isList(position) || isForeachKeyOrValue(position) || isIssetOrUnset(position)) {
        return;
      }

      // A "use const" or "use function" declaration never imports a class, so class names are not
      // offered there.
      if (parent instanceof PhpUse && (isOfConst((PhpUse) parent) || isOfFunction((PhpUse) parent))) {
        return;
      }

      // A ClassReference carries its own usage context (in new, extends, implements and so on).
      // Other positions get a fresh context whose flag records whether the position is a
      // ConstantReference.
      ClassUsageContext context = position instanceof ClassReference
                                  ? ((ClassReference) position).getUsageContext()
                                  : new ClassUsageContext(position instanceof ConstantReference);
      // From the second invocation the position-derived context is discarded for a plain one, so
      // its context-specific filtering no longer applies.
      if (parameters.getInvocationCount() >= 2) {
        context = new ClassUsageContext(false);
      }

      // The name is treated as qualified when a namespace prefix precedes the leaf or the caret
      // sits inside a group use.
      boolean nsp = parameters.getPosition().getPrevSibling() instanceof PhpNamespaceReference ||
                    PhpCompletionContributor.getNamespaceNameForGroupUse(position) != null;
      // restrict limits candidates to the namespace on the first invocation when the name is
      // qualified or nothing has been typed. For example, invocation 1 with prefix "" restricts,
      // invocation 1 with unqualified "Fo" does not, and invocation 2 never restricts.
      boolean restrict = parameters.getInvocationCount() <= 1 && (nsp || result.getPrefixMatcher().getPrefix().length() == 0);
      if (restrict) {
        result.addLookupAdvertisement("Press again to see global variants.");
      }
      // Keyword types, PHPDoc types and imported names only make sense for unqualified names;
      // after a namespace prefix, only classes of that namespace are listed.
      if (!nsp) {
        if (parent instanceof Parameter || parent instanceof Function) {
          result.addAllElements(Arrays.asList(typeDeclarations));
        }
        if (position instanceof PhpDocType || position instanceof ClassReference && PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocMethodType)) {
          result.addAllElements(Arrays.asList(phpDocTypes));
        }
        addUsedClassesAndNamespaces(result, position, context);
      }
      addClassesContextAware(nsp, position, parameters, context, result, restrict);

      // In a "new" context the keywords are plain bold words, since "new self" takes no "::".
      if (context.isInNew()) {
        result.addElement(LookupElementBuilder.create("parent").withBoldness(true));
        result.addElement(LookupElementBuilder.create("self").withBoldness(true));
        result.addElement(LookupElementBuilder.create("static").withBoldness(true));
      }
      // In generic or static contexts outside use declarations, parameters, functions and PHPDoc,
      // the keywords are offered as "parent::", "self::", "static::" with an insert handler for
      // the static form.
      if (!nsp && (context.isGeneric() || context.isStatic()) && !(parent instanceof PhpUse) && !(parent instanceof Parameter) &&
          !(parent instanceof Function) &&
          !(position instanceof PhpDocType) &&
          !(position instanceof PhpDocRef) && !PhpPsiUtil.isOfType(parent, PhpDocElementTypes.phpDocMethodType)) {
        result.addElement(getBindingKeyword("parent"));
        result.addElement(getBindingKeyword("self"));
        result.addElement(getBindingKeyword("static"));
      }
    }

    private static void addTraitUseRuleTraits(@NotNull CompletionResultSet result,
                                              @NotNull PsiElement position,
                                              @NotNull PhpTraitUseRule traitUseRule) {
      // methodReference means the caret is on an unqualified method name at the start of a
      // conflict rule. classReference means the previous non-whitespace token is "insteadof", i.e.
      // the trait being excluded.
      boolean methodReference = position instanceof MethodReference && !(position.getFirstChild() instanceof ClassReference);
      boolean classReference =
        PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position, true), PhpTokenTypes.kwINSTEADOF);

      if (methodReference || classReference) {
        // After "insteadof", the trait named on the left of the rule is skipped, since a trait is
        // never listed as replacing itself.
        String traitToSkip = null;
        if (classReference) {
          ClassReference traitReference = getTraitReference(traitUseRule);
          if (traitReference != null) {
            traitToSkip = traitReference.getName();
          }
        }

        PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());

        // The static context is used when completing a method-reference start, so the trait is
        // inserted in its "T::" form; after insteadof a plain class context is used.
        ClassUsageContext usageContext = methodReference ? ClassUsageContext.STATIC : new ClassUsageContext(false);
        usageContext.setInClassUse(true);

        // The enclosing use list enumerates the traits imported by "use T1, T2 {". An entry whose
        // name differs from the short name of its target FQN is an alias and is offered as the use
        // element itself; otherwise the trait classes are fetched by FQN.
        PhpUseList useList = PhpUseImpl.getUseList(traitUseRule);
        if (useList != null) {
          for (PhpUse use : useList.getDeclarations()) {
            if (!classReference || !use.getName().equals(traitToSkip)) {
              PhpReference reference = use.getTargetReference();
              String traitName = reference != null ? reference.getFQN() : null;
              if (traitName != null) {
                if (!use.getName().equals(PhpLangUtil.toShortName(traitName))) {
                  PhpLookupElement element = new PhpLookupElement(use);
                  element.handler = PhpVariantsUtil.getInsertHandlerForClassContext(usageContext);
                  result.addElement(element);
                }
                else {
                  result.addAllElements(PhpVariantsUtil.getLookupItemsForClasses(phpIndex.getTraitsByFQN(traitName), usageContext));
                }
              }
            }
          }
        }
      }
    }

    /**
     * Collects classes unless the context is implements, and interfaces plus traits unless the
     * context is "new", each filtered by namespace when restrict is set.
     */
    private static void addClassesContextAware(boolean nsp,
                                               @NotNull PsiElement position,
                                               @NotNull CompletionParameters parameters,
                                               @NotNull ClassUsageContext context,
                                               @NotNull CompletionResultSet result,
                                               boolean restrict) {
      // namespaceName is only known for qualified names; when restrict comes from an empty prefix
      // without qualification, null is passed to the namespace filter.
      String namespaceName = nsp ? ((PhpReference) position).getNamespaceName() : null;
      PhpIndex phpIndex = PhpIndex.getInstance(parameters.getOriginalFile().getProject());

      if (!context.isInImplements()) {
        l1:
        for (String className : phpIndex.getAllClassNames(result.getPrefixMatcher())) {
          PhpClass current = (PhpClass) PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
          // Names already present in the extends list are skipped, compared case-insensitively as
          // PHP class names are. The element being completed also counts, as it is in that list.
          if (context.isInExtends()) {
            // skip classes already listed in extends
            for (ClassReference element : current.getExtendsList().getReferenceElements()) {
              if (element == parameters.getPosition() || className.equalsIgnoreCase(element.getName())) {
                continue l1;
              }
            }
          }
          Collection<PhpClass> classesByName = phpIndex.getClassesByName(className);
          if (restrict) {
            classesByName = phpIndex.filterByNamespace(classesByName, namespaceName);
          }
          Collection<PhpClass> variants = ContainerUtil.newSmartList();
          for (PhpClass aClass : classesByName) {
            String currentFqn = current != null ? current.getFQN() : null;
            String itemFqn = aClass.getFQN();
            // Since && binds tighter than ||, a class is skipped when it is the current class
            // inside its own extends clause, or when its FQN begins with the helper namespace
            // prefix literal, regardless of context.
            if (current != null
                && context.isInExtends()
                && PhpLangUtil.equalsClassNames(currentFqn, itemFqn)
                || itemFqn.startsWith("\\___PHPSTORM_HELPERS")) {
              continue;
            }
            variants.add(aClass);
          }
          result.addAllElements(PhpVariantsUtil.getLookupItemsForClasses(variants, context));
        }
      }
      // Interfaces and traits cannot follow "new", so they are listed only outside that context.
      if (!context.isInNew()) {
        l4:
        for (String interfaceName : phpIndex.getAllInterfaceNames()) {
          if (context.isInImplements()) {
            // In an implements context the reference's grandparent is taken as the declaring
            // class, whose implements list supplies names to skip, mirroring the extends check
            // above.
            PhpClass aClass = (PhpClass) position.getParent().getParent();
            // skip interfaces already listed in implements
            for (ClassReference element : aClass.getImplementsList().getReferenceElements()) {
              if (element == parameters.getPosition() || interfaceName.equalsIgnoreCase(element.getName())) {
                continue l4;
              }
            }
          }
          Collection<PhpClass> interfacesByName = phpIndex.getInterfacesByName(interfaceName);
          if (restrict) {
            interfacesByName = phpIndex.filterByNamespace(interfacesByName, namespaceName);
          }
          result.addAllElements(PhpVariantsUtil.getLookupItemsForClasses(interfacesByName, context));
        }
        Collection<String> traitNames = phpIndex.getAllTraitNames();
        for (String traitName : traitNames) {
          Collection<PhpClass> byName = phpIndex.getTraitsByName(traitName);
          if (restrict) {
            byName = phpIndex.filterByNamespace(byName, namespaceName);
          }
          result.addAllElements(PhpVariantsUtil.getLookupItemsForClasses(byName, context));
        }
      }
    }

    /**
     * Builds the "keyword::" presentation used in static contexts; the insert handler completes
     * the static access after the keyword.
     */
    private static LookupElementBuilder getBindingKeyword(String keyword) {
      final PhpClassStaticInsertHandler handler = PhpClassStaticInsertHandler.getInstance();
      return LookupElementBuilder.create(keyword).withPresentableText(keyword + "::").withBoldness(true).withInsertHandler(handler);
    }
  }

  /**
   * Returns every named use declaration in the nearest enclosing namespace, or in the whole file
   * when there is none, walking the tree recursively. Returns an empty list when the caret lies
   * within a use declaration, so imports are not suggested inside imports.
   */
  private static Collection<PhpUse> getUses(PsiElement position) {
    final Collection<PhpUse> uses = ContainerUtil.newSmartList();
    if (null == PhpPsiUtil.getParentByCondition(position, false, PhpUse.INSTANCEOF)) {
      PsiElement scope = PhpPsiUtil.getParentByCondition(position, PhpNamespace.INSTANCEOF);
      if (scope == null) {
        scope = position.getContainingFile();
      }
      scope.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpUse(PhpUse use) {
          String name = use.getName();
          if (!StringUtil.isEmpty(name)) {
            uses.add(use);
          }
        }
      });
    }
    return uses;
  }

  /**
   * Class imports get the class insert handler for the current context, and other imports are
   * treated as namespaces. Trait, function and const imports are left out because this runs only
   * for class completion.
   */
  private static void addUsedClassesAndNamespaces(CompletionResultSet result,
                                                  PsiElement position,
                                                  ClassUsageContext context) {
    Collection<PhpUse> uses = getUses(position);
    for (PhpUse use : uses) {
      final PhpLookupElement element = new PhpLookupElement(use);
      if (!use.isTraitImport() && !isOfFunction(use) && !isOfConst(use)) {
        if (use.isOfClass()) {
          element.handler = PhpVariantsUtil.getInsertHandlerForClassContext(context);
        }
        else {
          element.handler = PhpNamespaceInsertHandler.getInstance();
        }
        result.addElement(element);
      }
    }
  }

  /**
   * Variable names are matched without their sigil, so "${", "{$" or "$" is stripped from the
   * prefix. "${" is tested before "$", otherwise "${fo" would become "{fo" instead of "fo".
   */
  @NotNull
  private static CompletionResultSet patchResultIfNeeded(@NotNull CompletionResultSet result) {
    String prefix = result.getPrefixMatcher().getPrefix();
    if (prefix.startsWith("${")) {
      result = result.withPrefixMatcher(prefix.substring(2));
    }
    else if (prefix.startsWith("{$")) {
      result = result.withPrefixMatcher(prefix.substring(2));
    }
    else if (prefix.startsWith("$")) {
      result = result.withPrefixMatcher(prefix.substring(1));
    }
    return result;
  }

  /**
   * Completes inside PHPDoc comments: tag names based on the documented declaration, variable
   * names for doc variables, and class or function names (or exception classes) in other doc
   * positions.
   */
  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static PhpExceptionCompletionProvider myExceptionCompletionProvider = new PhpExceptionCompletionProvider();

    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // The nearest enclosing tag is fetched only to tell whether it is an expected-exception tag,
      // which changes the delegate used for type positions below.
      PhpDocComment docComment = (PhpDocComment) PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF);
      PhpDocTag docTag = (PhpDocTag) PhpPsiUtil.getParentByCondition(position, PhpDocTag.INSTANCEOF);
      boolean isExpectedExceptionTag = docTag instanceof PhpDocExpectedExceptionTag;
      if (docComment == null) {
        return;
      }
      // The PSI sibling after the doc comment is the documented element. A group statement is
      // unwrapped to its first child so a comment placed before a block still finds the
      // declaration.
      PhpPsiElement next = docComment.getNextPsiSibling();
      if (next instanceof GroupStatement) {
        next = next.getFirstPsiChild();
      }

      if (parent instanceof PhpDocComment || parent instanceof PhpDocTag) {
        // When the leaf is inside a tag, the "@" is already typed, so createDocTagLookup drops it
        // from the inserted text.
        boolean at = parent instanceof PhpDocTag;
        if (next instanceof PhpClass) {
          for (String s : classtags) {
            result.addElement(createDocTagLookup(at, s));
          }
          if (PhpUnitUtil.isTestClass((PhpClass) next, false)) {
            for (String s : phpunittags) {
              result.addElement(createDocTagLookup(at, s));
            }
          }
        }
        else if (next instanceof Function) {
          for (String s : functags) {
            result.addElement(createDocTagLookup(at, s));
          }
          if (next instanceof Method && PhpUnitUtil.isTestMethod((Method) next)) {
            for (String s : phpunittags) {
              result.addElement(createDocTagLookup(at, s));
            }
          }
        }
        else if (PhpInjectionUtil.getLargestStringLiteral(next) != null){
          result.addElement(createDocTagLookup(at, "@lang"));
        }
        else {
          for (String s : vartags) {
            result.addElement(createDocTagLookup(at, s));
          }
        }
      }
      else if (parent instanceof PhpDocVariable) {
        // The prefix of a doc variable includes "$", which patchResultIfNeeded strips so parameter
        // and variable names match.
        result = patchResultIfNeeded(result);
        if (next instanceof Function) {
          for (Parameter parameter : ((Function) next).getParameters()) {
            result.addElement(PhpVariantsUtil.getLookupItem(parameter, null));
          }
        }
        else if (next != null) {
          // For non-function declarations, variables are collected by walking the following
          // statement. The walk stops descending after 100 visited elements or 10 found variables
          // and never enters group statements, keeping it bounded on large code.
          final Collection<LookupElement> elements = ContainerUtil.newSmartList();
          next.accept(new PhpElementVisitor() {
            int visited;

            @Override
            public void visitElement(PsiElement element) {
              visited++;
              if (PhpPsiUtil.isOfType(element, PhpTokenTypes.VARIABLE)) {
                PsiElement variableParent = element.getParent();
                if (variableParent instanceof PhpNamedElement) {
                  PhpLookupElement lookupElement = PhpVariantsUtil.getLookupItem((PhpNamedElement) variableParent, null);
                  lookupElement.handler = PhpVariableInsertHandler.getInstance();
                  elements.add(lookupElement);
                }
              }
            }

            @Override
            public void visitPhpElement(PhpPsiElement element) {
              if (visited < 100 && elements.size() < 10 && !(element instanceof GroupStatement)) {
                element.acceptChildren(this);
              }
            }
          });
          result.addAllElements(elements);
        }
      }
      else {
        // In type positions, expected-exception tags get Throwable classes only; other tags get
        // both class and function names through the shared providers.
        if (isExpectedExceptionTag) {
          myExceptionCompletionProvider.addCompletions(parameters, context, result);
        }
        else {
          PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
          PHP_FUNC_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
        }
      }
    }

    private static LookupElementBuilder createDocTagLookup(boolean at, String s) {
      String lookupString = at ? s.substring(1) : s;
      LookupElementBuilder builder = LookupElementBuilder.create(lookupString).withBoldness(true);
      if ("@inheritdoc".equals(s)) {
        return builder;
      }

      return builder.withInsertHandler(new PhpSymbolInsertHandler(' ', true));
    }
  }

  /**
   * Offers every subclass of \Throwable plus \Throwable itself. On the first invocation stopHere
   * keeps other contributors from adding unrelated classes, and the advertisement explains that a
   * second invocation shows all classes.
   */
  private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
      final Collection<PhpClass> subclasses = index.getAllSubclasses("\\Throwable");
      subclasses.addAll(index.getAnyByFQN("\\Throwable"));

      for (PhpClass aClass : subclasses) {
        PhpLookupElement item = PhpVariantsUtil.getLookupItem(aClass, null);
        item.handler = PhpReferenceInsertHandler.getInstance();
        result.addElement(item);
      }

      if (parameters.getInvocationCount() <= 1) {
        result.stopHere();
        result.addLookupAdvertisement("Press again to see all classes.");
      }
    }
  }

  /**
   * Offers sub-namespaces of the namespace already typed, for references and namespace
   * declarations, after excluding member, goto, class-use, list, foreach, isset/unset and
   * trait-rule positions.
   */
  private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      final PhpIndex index = PhpIndex.getInstance(position.getProject());

      PsiElement parent = position.getParent();
      if (parent instanceof MemberReference) {
        return;
      }
      if (parent instanceof PhpGoto) {
        return;
      }
      if (parent instanceof ClassReference && ((ClassReference) parent).getUsageContext().isInClassUse()) {
        return;
      }
      if (isList(position) || isForeachKeyOrValue(position) || isIssetOrUnset(position)) {
        return;
      }

      // A trait use rule is searched for only up to the nearest statement, so an unrelated
      // enclosing construct does not suppress namespace completion.
      PsiElement traitUseRule = PhpPsiUtil.getParentByCondition(position, true, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF);
      if (traitUseRule != null) {
        return;
      }

      // A reference supplies its own namespace qualifier; a namespace declaration uses its parent
      // namespace, so "namespace A\B" lists the children of A.
      String namespaceName;
      if (parent instanceof PhpReference) {
        namespaceName = ((PhpReference) parent).getNamespaceName();
      }
      else if (parent instanceof PhpNamespace) {
        namespaceName = ((PhpNamespace) parent).getParentNamespaceName();
      }
      else {
        return;
      }

      PhpCompletionUtil.addSubNamespaces(namespaceName, result, index, PhpNamespaceInsertHandler.getInstance());
    }
  }

  private static class PhpGotoLabelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // Collects every goto label inside the visibility scope computed for the caret and offers
      // each as a lookup.
      final PsiElement scope = PhpGotoImpl.getVisibilityScope(parameters.getPosition());
      scope.accept(new PhpGotoImpl.PhpGotoBaseVisitor(scope) {
        @Override
        public void visitPhpGotoLabel(PhpGotoLabel label) {
          result.addElement(LookupElementBuilder.create(label));
        }
      });
    }
  }

  /**
   * Completes variable names from the local scope (all globals on a second invocation), runtime
   * variables during debugging, and superglobals read from a bundled stub file.
   */
  protected static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      result = patchResultIfNeeded(result);
      PsiElement position = parameters.getPosition();
      boolean allGlobals = parameters.getInvocationCount() > 1;
      // Inside a closure's use list, variables are gathered at the use list's grandparent rather
      // than at the caret, and globals are disabled because only captured locals belong there.
      PhpUseList useList = (PhpUseList) PhpPsiUtil.getParentByCondition(position, PhpUseList.INSTANCEOF);
      if (useList != null) {
        allGlobals = false;
        position = useList.getParent().getParent();
      }
      else if (!allGlobals) {
        result.addLookupAdvertisement("Press again to see global variants.");
      }
      boolean nsp = position.getPrevSibling() instanceof PhpNamespaceReference;
      if (nsp || isForeachKeyOrValue(position)) {
        return;
      }

      addVariableVariants(result, position, allGlobals);

      // In an expression code fragment, runtime variables come from an active debug session;
      // without one, variables visible at the fragment's context element are offered.
      PsiFile containingFile = position.getContainingFile();
      if (containingFile instanceof PhpExpressionCodeFragment) {
        PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(position.getProject());
        if (environment != null) {
          Collection<PhpRuntimeVariable> runtimeVariables = environment.getDefinedVariables();
          for (PhpRuntimeVariable variable : runtimeVariables) {
            LookupElementBuilder lookupElement = LookupElementBuilder
              .create(variable.getPresentableName())
              .withIcon(PhpIcons.VARIABLE)
              .withTypeText(variable.getType().toStringResolved())
              .withInsertHandler(PhpVariableInsertHandler.getInstance());
            result.addElement(lookupElement);
          }
        }
        else {
          PsiElement positionContext = containingFile.getContext();
          if (positionContext != null) {
            addVariableVariants(result, positionContext, allGlobals);
          }
        }
      }

      // Precedence groups this as (not list and not isset/unset) or allGlobals, all outside a use
      // list. For example, inside isset() on the first invocation superglobals are skipped, while
      // a second invocation adds them.
      if (useList == null && (!isList(position) && !isIssetOrUnset(position) || allGlobals)) {
        // The superglobals stub is located next to PhpStubDataMarker's class resources; the
        // visitor adds each of its variables whose name passes the prefix matcher, skipping the
        // file when it is the one being completed.
        VirtualFile file = VfsUtil.findFileByURL(PhpStubDataMarker.class.getResource("_superglobals.php"));
        PsiFile include = position.getManager().findFile(file);
        if (include != null && include != containingFile && include instanceof PhpFile) {
          final CompletionResultSet finalResult = result;
          include.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpVariable(Variable variable) {
              if (finalResult.getPrefixMatcher().prefixMatches(variable.getName())) {
                finalResult.addElement(PhpVariantsUtil.getLookupItem(variable, null));
              }
            }
          });
        }
      }
    }

    /**
     * VariableImpl returns plain objects, and each is cast to LookupElement before adding; this
     * relies on every variant being a lookup element.
     */
    private static void addVariableVariants(@NotNull CompletionResultSet result,
                                            @NotNull PsiElement position,
                                            boolean allGlobals) {
      final Object[] vars = VariableImpl.getVariableVariants(position, allGlobals);
      for (Object v : vars) {
        result.addElement((LookupElement) v);
      }
    }
  }

  /**
   * True when the caret is inside a list()/multi-assignment but not within its right-hand value,
   * i.e. among the assignment targets. The search stops at a group statement.
   */
  private static boolean isList(PsiElement position) {
    MultiassignmentExpression list =
      (MultiassignmentExpression) PhpPsiUtil.getParentByCondition(position, true, MultiassignmentExpression.INSTANCEOF, GroupStatement.INSTANCEOF);
    return list != null && !PsiTreeUtil.isAncestor(list.getValue_2(), position, true);
  }

  /**
   * With a namespace, each matching short name becomes an FQN by plain concatenation, so namespace
   * "\A\" and name "f" give "\A\f". Without one, functions with that short name from all
   * namespaces are collected; magic filtering is off and no usage context applies.
   */
  private static void addFunctionVariants(@NotNull Project project, @Nullable String namespaceName, @NotNull CompletionResultSet result) {
    List<Function> variants = ContainerUtil.newArrayList();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    for (String functionName : phpIndex.getAllFunctionNames(result.getPrefixMatcher())) {
      if (namespaceName != null) {
        variants.addAll(phpIndex.getFunctionsByFQN(namespaceName + functionName));
      }
      else {
        variants.addAll(phpIndex.getFunctionsByName(functionName));
      }
    }
    result.addAllElements(PhpVariantsUtil.getLookupItems(variants, true, null));
  }

  /**
   * Mirrors addFunctionVariants for constants: the loop variable holds constant names, resolved
   * either by FQN in the given namespace or by short name everywhere.
   */
  private static void addConstantVariants(@NotNull Project project, @Nullable String namespaceName, @NotNull CompletionResultSet result) {
    List<Constant> variants = ContainerUtil.newArrayList();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    for (String functionName : phpIndex.getAllConstantNames(result.getPrefixMatcher())) {
      if (namespaceName != null) {
        variants.addAll(phpIndex.getConstantsByFQN(namespaceName + functionName));
      }
      else {
        variants.addAll(phpIndex.getConstantsByName(functionName));
      }
    }
    result.addAllElements(PhpVariantsUtil.getLookupItems(variants, true, null));
  }

  /**
   * Returns the FQN of the prefix of a group use such as "use A\{...}", or null when the caret is
   * not in a use list or the list has no namespace prefix.
   */
  @Nullable
  private static String getNamespaceNameForGroupUse(@NotNull PsiElement position) {
    PhpUseList useList = PhpUseImpl.getUseList(position);
    if (useList != null) {
      PhpNamespaceReference namespaceReference = useList.getNamespaceReference();
      if (namespaceReference != null) {
        return PhpLangUtil.toFQN(namespaceReference.getFullName());
      }
    }
    return null;
  }

  /**
   * Walks up to the child of a foreach that holds the caret, then requires it to be inside the
   * header parentheses. It is true unless the caret lies within the iterated array expression:
   * "foreach ($items as $k" is true, but a caret inside "$items" is false.
   */
  static boolean isForeachKeyOrValue(@NotNull PsiElement position) {
    PsiElement parent = PhpPsiUtil.getParentByCondition(position, true, CHILD_OF_FOREACH, ForeachStatement.INSTANCEOF);
    if (parent != null && isInsideParentheses(parent)) {
      PsiElement array = ((ForeachStatement) parent.getParent()).getArray();
      // The anonymous condition captures array and matches only that element, and the search stops
      // at a foreach, so finding it means the caret is in the expression being iterated.
      return null == PhpPsiUtil.getParentByCondition(position, true, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          return element == array;
        }
      }, ForeachStatement.INSTANCEOF);
    }
    return false;
  }

  /**
   * Offers the methods of the enclosing class for a covers tag, then every class matched by the
   * prefix that is not a PHPUnit test class.
   */
  private static class PhpCoversTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpClassMethodsCompletionProvider myCompletionProvider = new PhpClassMethodsCompletionProvider();

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      myCompletionProvider.addCompletions(parameters, context, result);

      PrefixMatcher prefixMatcher = result.getPrefixMatcher();
      PhpIndex phpIndex = PhpIndex.getInstance(parameters.getPosition().getOriginalElement().getProject());
      Collection<String> classes = phpIndex.getAllClassNames(prefixMatcher);

      for (String name : classes) {
        PhpClass clazz = phpIndex.getClassByName(name);
        if (clazz != null && !PhpUnitUtil.isTestClass(clazz, false)) {
          result.addElement(LookupElementBuilder.create(clazz));
        }
      }
    }
  }

  /**
   * Offers the enclosing class's own methods that are not test methods.
   */
  private static class PhpDataProviderTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpClass containingClass = (PhpClass) PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);

      if (containingClass != null) {
        for (Method m : containingClass.getOwnMethods()) {
          if (!PhpUnitUtil.isTestMethod(m)) {
            result.addElement(new PhpLookupElement(m));
          }
        }
      }
    }
  }

  /**
   * Offers "text" plus the ID of every registered language that is neither a template language nor
   * a dependent language, skipping empty IDs.
   */
  private static class PhpLangTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      result.addElement(LookupElementBuilder.create("text"));
      Collection<Language> languages = Language.getRegisteredLanguages();

      for (Language language : languages) {
        if (language instanceof TemplateLanguage || language instanceof DependentLanguage) {
          continue;
        }
        String id = language.getID();
        if (StringUtil.isNotEmpty(id)) {
          result.addElement(LookupElementBuilder.create(id));
        }
      }
    }
  }

  /**
   * Offers every method declared directly in the enclosing class; inherited methods are not
   * included.
   */
  private static class PhpClassMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpClass containingClass = (PhpClass) PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);

      if (containingClass != null) {
        for (Method m : containingClass.getOwnMethods()) {
          result.addElement(new PhpLookupElement(m));
        }
      }
    }
  }

  /**
   * Suggests $-prefixed parameter names derived from the parameter's type through the name
   * suggestion extension point.
   */
  private static class TypeHintSuggestionsProvider extends CompletionProvider<CompletionParameters> {
    public static final char NAMESPACE_SEPARATOR = '\\';
    public static final char VARIABLE_PREFIX = '$';

    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext processingContext,
                                  @NotNull CompletionResultSet resultSet) {
      PsiElement position = parameters.getPosition();
      Parameter parameter = (Parameter) PhpPsiUtil.getParentByCondition(position, Parameter.INSTANCEOF);
      if (parameter != null) {
        final Collection<String> names = suggestNamesByType(parameter, position);
        String positionText = position.getText();
        // Suggestions containing a namespace separator are dropped, and one equal to the text
        // already at the caret is skipped, since offering it would change nothing.
        for (String name : names) {
          if (!StringUtil.containsChar(name, NAMESPACE_SEPARATOR)) {
            final String lookupName = VARIABLE_PREFIX + name;
            if (!positionText.equals(lookupName)) {
              resultSet.addElement(LookupElementBuilder.create(lookupName));
            }
          }
        }
      }
    }

    /**
     * Every registered provider adds names into the shared set. A preferrable provider that
     * returned suggestion info and says other providers should not be checked ends the loop early.
     */
    private static Collection<String> suggestNamesByType(@NotNull Parameter parameter,
                                                         @Nullable PsiElement context) {
      final Set<String> result = ContainerUtil.newHashSet();
      for (NameSuggestionProvider provider : Extensions.getExtensions(NameSuggestionProvider.EP_NAME)) {
        final SuggestedNameInfo suggestedNameInfo = provider.getSuggestedNames(parameter, context, result);
        if (suggestedNameInfo != null && provider instanceof PreferrableNameSuggestionProvider &&
            !((PreferrableNameSuggestionProvider)provider).shouldCheckOthers())
          break;
      }
      return result;
    }
  }

  /**
   * Offers functions for a non-member function reference or a PHPDoc reference, scoping them to a
   * group use prefix or to an explicit namespace qualifier when either is present.
   */
  private static class PhpFuncRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      if (parent instanceof FunctionReference && !(parent instanceof MemberReference) || parent instanceof PhpDocRef) {
        PsiElement prev = position.getPrevSibling();
        // A leaf preceded by "->" is a method call, not a function, so nothing is added.
        if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.ARROW)) {
          return;
        }
        String namespaceName = getNamespaceNameForGroupUse(position);
        if (namespaceName == null && position.getPrevSibling() instanceof PhpNamespaceReference) {
          namespaceName = PhpLangUtil.toFQN(((PhpNamespaceReference) position.getPrevSibling()).getFullName());
        }
        addFunctionVariants(position.getProject(), namespaceName, result);
      }
    }
  }

  /**
   * Suggests names for the method being declared, with magic methods only on a second invocation
   * or after "__".
   */
  private static class PhpOverriddenMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      Method method = (Method) PhpPsiUtil.getParentByCondition(position, false, Method.INSTANCEOF);

      if (method != null) {
        boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");
        if (!includeMagic) {
          result.addLookupAdvertisement("Invoke completion again to see more variants.");
        }
        result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(method, includeMagic));
      }
    }
  }

  /**
   * Suggests names for the field being declared; magic entries are never included.
   */
  private static class PhpOverriddenFieldsCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      Field field = (Field) PhpPsiUtil.getParentByCondition(position, false, Field.INSTANCEOF);

      if (field != null) {
        result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(field, false));
      }
    }
  }

  /**
   * Handles names qualified by a non-global namespace, such as "A\f", which the global expression
   * provider skips. Constants and functions of that namespace are offered, limited to the matching
   * kind inside "use const" or "use function".
   */
  private static class PhpQualifiedFunctionAndConstantCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      PsiElement grandParent = parent.getParent();

      if (position.getPrevSibling() instanceof PhpNamespaceReference && parent instanceof PhpReference) {
        String namespaceName = ((PhpReference) parent).getNamespaceName();
        if (PhpLangUtil.isFqn(namespaceName) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceName)) {
          if (!(grandParent instanceof PhpUse) || isOfConst((PhpUse) grandParent)) {
            addConstantVariants(position.getProject(), namespaceName, result);
          }
          if (!(grandParent instanceof PhpUse) || isOfFunction((PhpUse) grandParent)) {
            addFunctionVariants(position.getProject(), namespaceName, result);
          }
        }
      }
    }
  }

  /**
   * In a foreach key or value position, a "$" prefix gets variable names suggested from the place
   * and from the parent's type. Without a "$", the function named "list" is offered for
   * destructuring.
   */
  private static class PhpForeachKeyAndValueCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      if (isForeachKeyOrValue(position)) {
        if (result.getPrefixMatcher().getPrefix().startsWith("$")) {
          PsiElement parent = position.getParent();
          final List<String> names = ContainerUtil.newSmartList();
          names.addAll(PhpNameSuggestionUtil.variableNameByPlace(parent));

          if (parent instanceof PhpTypedElement) {
            names.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement) parent, position.getProject(), true));
          }
          for (String name : names) {
            result.addElement(LookupElementBuilder.create("$" + name));
          }
        }
        else {
          Collection<Function> functions = PhpIndex.getInstance(position.getProject()).getFunctionsByName("list");
          result.addAllElements(PhpVariantsUtil.getLookupItems(functions, false, null));
        }
      }
    }
  }

  /**
   * Finds the nearest previous sibling that is "(" or ")". The element is inside parentheses only
   * when that sibling is "(", which puts it in the foreach header rather than the body.
   */
  static boolean isInsideParentheses(PsiElement parent) {
    PsiElement sibling = PhpPsiUtil.findPrevSiblingOfAnyType(parent, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
    return PhpPsiUtil.isOfType(sibling, PhpTokenTypes.chLPAREN);
  }

  /**
   * True when an isset or unset construct encloses the position before a group statement is
   * reached.
   */
  static boolean isIssetOrUnset(@NotNull PsiElement position) {
    return null != PhpPsiUtil.getParentByCondition(position, true, ISSET_OR_UNSET, GroupStatement.INSTANCEOF);
  }

  private static class PhpCastCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      result.addAllElements(Arrays.asList(castTypes));
    }
  }

  /**
   * Offers heredoc identifiers taken from PHP language injections whose display name starts with
   * "<<<", with that marker removed and the rest trimmed.
   */
  private static class PhpHeredocIdentifierCompletionProvider extends CompletionProvider<CompletionParameters> {
    private List<String> ids;

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      getIds().stream()
        .forEach(id -> result.addElement(LookupElementBuilder.create(id)));
    }

    /**
     * The list is computed on first use and cached in the provider instance, so injections
     * configured later are not reflected until a new instance is created.
     */
    private List<String> getIds() {
      if (ids == null) {
        ids = ContainerUtil.newArrayList();
        for (BaseInjection injection : Configuration.getInstance().getInjections("php")) {
          String displayName = injection.getDisplayName();
          if (StringUtil.startsWith(displayName, "<<<")) {
            ids.add(StringUtil.trimStart(displayName, "<<<").trim());
          }
        }
        ((ArrayList<String>) ids).trimToSize();
      }
      return ids;
    }
  }
}
