/*
 * Provides PHP code completion: the constructor binds each completion provider to a PSI pattern
 * and a completion type, and the platform calls every provider whose pattern matches the element
 * at the caret. All providers add to one result set, which fillCompletionVariants first wraps with
 * PHP sorting. Providers share static helpers that classify the position (global statement, list()
 * target, foreach key or value, isset or unset, closure use list, namespace-qualified name) and
 * return early when the position is not theirs. Most index-backed providers query PhpIndex by
 * prefix and read the invocation count: a first invocation gives a narrow set plus a "press again"
 * hint, and a repeated one widens it. Predefined function names are read once from a bundled
 * resource when the class loads, while ini directives are read on first use and held through a
 * softer reference.
 */
package com.jetbrains.php.completion;

import com.jetbrains.php.lang.psi.elements.PipeExpression;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionInitializationContext;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.lang.DependentLanguage;
import com.intellij.lang.Language;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.SuggestedNameInfo;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.intellij.refactoring.rename.PreferrableNameSuggestionProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.SofterReference;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.LineReader;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.completion.insert.PhpCastTypeInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassConstructorInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassInStringLiteralInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpSymbolInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.completion.phpunit.PhpUnitCoversClassInsertHandler;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.PhpDocLinkResolver;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpTypeCodeFragment;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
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
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.util.PhpStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import one.util.streamex.StreamEx;

import static com.intellij.util.containers.ContainerUtil.newSmartList;
import static com.jetbrains.php.lang.PhpLangUtil.toFQN;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getNextSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getParentByCondition;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getPrevSiblingIgnoreWhitespace;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;
import static com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl.getUseList;
import static com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl.resolvesToClass;
import static com.jetbrains.php.phpunit.PhpUnitUtil.isTestClass;

public class PhpCompletionContributor extends CompletionContributor {
  /** The element lies in the argument list of a call that is the right-hand side of a pipe (a |> f(...)). */
  public static boolean isParameterListOfFunctionCallInPipeExpression(@Nullable PsiElement element) {
    // Finds the nearest enclosing call. The element must lie inside that call's own argument list,
    // not its callee name, and the call must be the pipe's right operand. So in `$x |> f($y)` the
    // argument `$y` matches, while an argument of a call on the pipe's left side does not.
    FunctionReference call = PsiTreeUtil.getParentOfType(element, FunctionReference.class);
    return call != null && call.getParameterList() != null && PsiTreeUtil.isAncestor(call.getParameterList(), element, false) &&
           call.getParent() instanceof PipeExpression && ((PipeExpression)call.getParent()).getRightOperand() == call;
  }

  /**
   * Method names of the classes that type inference gives the mock expression (e.g. a mock property typed with the
   * mocked class), skipping names already offered; each name is recorded in visitedMethodNames.
   */
  public static @NotNull List<LookupElement> getMethodsNamesFromDfa(@NotNull PsiElement classReference,
                                                                   @NotNull Collection<String> visitedMethodNames) {
    List<LookupElement> result = new ArrayList<>();
    // An element that carries no type yields an empty list rather than failing.
    if (!(classReference instanceof PhpTypedElement)) return result;
    PhpIndex index = PhpIndex.getInstance(classReference.getProject());
    // The type is made global so that deferred types become class FQNs, and filterPrimitives drops
    // scalar names. A union type such as A|B gives one pass per class, and every class indexed
    // under each FQN is searched.
    for (String fqn : ((PhpTypedElement)classReference).getType().global(classReference.getProject()).filterPrimitives().getTypes()) {
      for (PhpClass phpClass : index.getAnyByFQN(fqn)) {
        for (Method method : phpClass.getMethods()) {
          // Set.add returns false for a name that is already recorded. A method that two classes
          // share, or that the caller offered earlier, therefore appears once, and the caller's
          // collection grows as a side effect.
          if (visitedMethodNames.add(method.getName())) {
            // Items are built without an insert handler, so completing inserts only the bare
            // method name.
            result.add(PhpClassAndMethodNamesInStringLiteralCompletionProvider.createLookupElementWithoutHandler(method));
          }
        }
      }
    }
    return result;
  }

    public static final String PHP_OPENING_TAG_LOOKUP_STRING = "php";
    /** The operands of a chain of concatenations, left to right, nested concatenations flattened. */
    public static @NotNull List<PsiElement> unwrapOperands(@NotNull com.jetbrains.php.lang.psi.elements.ConcatenationExpression expression) {
        List<PsiElement> result = new ArrayList<>();
        // Recursion flattens left-nested chains. For (a . b) . c the left operand recurses to [a,
        // b] and c is then appended, giving [a, b, c]. A null operand, as in unfinished code, is
        // skipped.
        for (PsiElement operand : new PsiElement[]{expression.getLeftOperand(), expression.getRightOperand()}) {
            if (operand instanceof com.jetbrains.php.lang.psi.elements.ConcatenationExpression) {
                result.addAll(unwrapOperands((com.jetbrains.php.lang.psi.elements.ConcatenationExpression)operand));
            }
            else if (operand != null) {
                result.add(operand);
            }
        }
        return result;
    }

    /** The one "<?php" item, so weighers can tell it by identity. */
    public static final LookupElement PHP_OPENING_TAG = LookupElementBuilder.create(PHP_OPENING_TAG_LOOKUP_STRING).withPresentableText("<?php");
    /**
     * One shared instance serves both the constructor's registrations and addClassesAndFunctions,
     * so both paths behave the same.
     */
    private static final PhpClassRefCompletionProvider PHP_CLASS_REF_COMPLETION_PROVIDER = new PhpClassRefCompletionProvider();
    private static final PhpFuncRefCompletionProvider PHP_FUNC_REF_COMPLETION_PROVIDER = new PhpFuncRefCompletionProvider();
    /**
     * Filled once by the static block below. A TreeSet keeps the names sorted and free of
     * duplicates.
     */
    @NonNls
    public static final SortedSet<String> PHP_PREDEFINED_FUNCTIONS = new TreeSet<String>();
    /** The same names under the name the Smarty completion reads. */
    public static final SortedSet<String> predefinedFunctions = PHP_PREDEFINED_FUNCTIONS;
    /**
     * Stops an upward walk at the element that sits directly under a foreach statement, so
     * isForeachKeyOrValue can tell which part of the foreach header holds the position.
     */
    private static final Condition<PsiElement> CHILD_OF_FOREACH = element -> element.getParent() instanceof ForeachStatement;

    static {
        // Runs once when the class loads. A read error surfaces from readFileToSet as a
        // RuntimeException, which fails class initialization.
        readFileToSet("functions.txt", PHP_PREDEFINED_FUNCTIONS);
    }

    /**
     * Adds each line of a resource that lies next to this class to the set, decoded as UTF-8. A
     * missing resource leaves the set unchanged, any read error is rethrown unchecked, and the
     * stream is closed in every case, with a failure on close ignored.
     */
    private static void readFileToSet(@NotNull String filename, @NotNull Set<String> set) {
        InputStream predefined = null;
        try {
            predefined = PhpCompletionContributor.class.getResourceAsStream(filename);
            if (predefined != null) {
                // readLines returns each line as raw bytes, and every line is decoded separately
                // below.
                @SuppressWarnings("deprecation") LineReader lineReader = new LineReader(predefined);
                List<byte[]> list = lineReader.readLines();
                for (byte[] element : list) {
                    set.add(new String(element, CharsetToolkit.UTF8_CHARSET));
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (predefined != null) {
                try {
                    predefined.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Cast names offered inside parentheses. Each lookup string is the bare name while the list
     * shows it as (type), and the rest of the insertion is left to PhpCastTypeInsertHandler.
     */
    private static final String[] castTypesStrings = new String[]{
        "int", "integer", "bool", "boolean", "float", "double", "real", "string", "array", "object", "unset", "binary"
    };

    /**
     * Keywords offered where a parameter type or a return type is written, and also in type code
     * fragments.
     */
    private static final String[] typeDeclarationsStrings = new String[]{
        "self", "parent", "array", "callable", "bool", "float", "int", "string", "object"
    };

    private static final String[] phpDocTypesStrings = new String[]{
        "int", "integer", "bool", "boolean", "float", "double", "string", "array", "object", "callable", "true", "false", "null",
        "mixed", "resource", "void", "self", "static", "parent", "$this"
    };

    /**
     * Tags offered when the doc comment stands before a function or a method.
     */
    private static final String[] functags = new String[]{
        "@deprecated", "@inheritdoc", "@param", "@return", "@throws"
    };

    /**
     * Tags offered when the doc comment stands before a class.
     */
    private static final String[] classtags = new String[]{
        "@deprecated", "@inheritdoc", "@method", "@property", "@property-read", "@property-write", "@mixin"
    };

    /**
     * Tags offered when the doc comment stands before something that is neither a class, a
     * function nor a string-literal statement.
     */
    private static final String[] vartags = new String[]{
        "@deprecated", "@global", "@var"
    };

    /**
     * Tags added in every tag-name position, whatever the documented element is.
     */
    private static final String[] everywheretags = new String[]{
        "@api", "@internal", "@author", "@copyright", "@example", "@license", "@package", "@see", "@uses", "@since", "@version", "@todo"
    };

    /**
     * Tags added as well when the documented element is a PHPUnit test class or a test method.
     */
    private static final String[] phpunittags = new String[]{
        "@after", "@afterClass", "@backupGlobals", "@backupStaticAttributes", "@before", "@beforeClass", "@codeCoverageIgnore",
        "@covers", "@coversDefaultClass", "@coversNothing", "@dataProvider", "@depends",
        "@expectedException", "@expectedExceptionCode", "@expectedExceptionMessage", "@expectedExceptionMessageRegExp",
        "@group", "@large", "@medium", "@outputBuffering", "@preserveGlobalState", "@requires", "@runTestsInSeparateProcesses",
        "@runInSeparateProcess", "@small", "@test", "@testdox", "@ticket"
    };

    /**
     * Adds one item for each cast name, all sharing a single insert-handler instance.
     */
    private static void addCastTypes(@NotNull CompletionResultSet result) {
        PhpCastTypeInsertHandler insertHandler = PhpCastTypeInsertHandler.getInstance();
        for (String type : castTypesStrings) {
            result.addElement(LookupElementBuilder.create(type).withPresentableText("(" + type + ")").withInsertHandler(insertHandler));
        }
    }

    /**
     * In a type code fragment the text holds nothing but the type, so the items carry no handler.
     * Elsewhere PhpSymbolInsertHandler.SPACE is attached, and a name typed after the keyword
     * follows a space.
     */
    private static void addTypeDeclarations(@NotNull CompletionResultSet result, boolean isTypeCodeFragment) {
        for (String declaration : typeDeclarationsStrings) {
            LookupElementBuilder builder = LookupElementBuilder.create(declaration).withBoldness(true);
            if (isTypeCodeFragment) {
                result.addElement(builder);
            }
            else {
                result.addElement(builder.withInsertHandler(PhpSymbolInsertHandler.SPACE));
            }
        }
    }

    /**
     * Adds the doc types in bold with no insert handler, so only the name is inserted.
     */
    private static void addPhpDocTypes(@NotNull CompletionResultSet result) {
        for (String type : phpDocTypesStrings) {
            result.addElement(LookupElementBuilder.create(type).withBoldness(true));
        }
    }

    /**
     * Registration order matters: the base class runs matching providers in the order they are
     * added and stops once one of them calls stopHere. The exception providers for catch, throw
     * and the exception tags therefore come first, and on a first invocation they can hide the
     * general class provider. Several providers share a pattern, such as a parent PhpReference or
     * ConstantReference, and each one checks the position itself.
     */
    public PhpCompletionContributor() {
        //exceptions for 'catch('
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ClassReference.class).withSuperParent(2, Catch.class),
               new PhpExceptionCompletionProvider());
        // Registered again for smart completion. On a smart invocation the exception provider
        // always calls stopHere.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(ClassReference.class).withSuperParent(2, Catch.class),
               new PhpExceptionCompletionProvider());

        //exceptions for 'throw'
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(3, PhpThrow.class),
               new PhpExceptionCompletionProvider());
        // Matches a leaf three levels below a throw statement, which is the depth of the class
        // name in a thrown expression.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withSuperParent(3, PhpThrow.class),
               new PhpExceptionCompletionProvider());

        //exceptions for @expectedException
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
               new PhpExceptionCompletionProvider());
        // Exception names for @expectedException: the leaf's grandparent is the tag.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
               new PhpExceptionCompletionProvider());

        //exceptions for @throws
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocThrowsTag.class),
               new PhpExceptionCompletionProvider());
        // Exception names for @throws, at the same depth as for @expectedException.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withSuperParent(2, PhpDocThrowsTag.class),
               new PhpExceptionCompletionProvider());

        // The variable after the exception type in a catch clause gets suggested names;
        // PhpCatchVariableCompletionProvider checks the node once more.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class).withSuperParent(2, Catch.class),
               new PhpCatchVariableCompletionProvider());

        // Added before the other PhpReference providers so that its stopHere, right after an
        // opening tag, hides all of them.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class), new PhpOpeningTagCompletionProvider());

        //array index
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, ArrayIndex.class),
               new PhpArrayIndexCompletionProvider());

        //namespaces
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class),
               new PhpNamespaceCompletionProvider());

        // Namespace segments inside a doc reference such as `@see \App\`; the provider returns
        // early when no qualifier comes before the leaf.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpDocRef.class), new PhpNamespaceCompletionProvider());

        //variables
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpVariableCompletionProvider());
        // A bare identifier parses as a ConstantReference, so variable completion runs there as
        // well. patchResultIfNeeded strips a typed `$` so that names still match.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpVariableCompletionProvider());
        // An actual variable node, both for basic and for smart completion.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());

        //fields and class constants
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(MemberReference.class),
               new PhpMemberRefCompletionProvider());
        // Member completion after `->` or `::`.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(MemberReference.class),
               new PhpMemberRefCompletionProvider());
        // Also registered on ConstantReference: a bare identifier in a class body gets the
        // enclosing class's methods and fields, while the provider returns outside a class.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpMemberRefCompletionProvider());
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpMemberRefCompletionProvider());
        //qualified functions and constants
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpQualifiedFunctionAndConstantCompletionProvider());
        // Functions and constants after a namespace qualifier. The provider ignores global and
        // non-qualified names.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpQualifiedFunctionAndConstantCompletionProvider());

        //phpdoc
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(1, PhpDocPsiElement.class),
               new PhpDocCompletionProvider());
        // A doc identifier inside a tag value, which the first doc pattern does not reach because
        // its parent is the tag value, not a doc PSI element.
        extend(CompletionType.BASIC,
               PlatformPatterns.psiElement(PhpDocTokenTypes.DOC_IDENTIFIER).withSuperParent(1,
                                                                                            PlatformPatterns.psiElement(
                                                                                              PhpDocElementTypes.phpDocTagValue)),
               new PhpDocCompletionProvider());
        // @depends refers to another test, so the class's own methods are offered.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDependsTag.class),
               new PhpClassMethodsCompletionProvider());
        // @dataProvider names a method, but not after `::`. The static-qualified form is left to
        // the doc reference path.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDataProviderTag.class).andNot(
          PlatformPatterns.psiElement().afterLeaf(PlatformPatterns.psiElement(PhpTokenTypes.DOC_STATIC))), new PhpDataProviderTagCompletionProvider());
        // @covers: classes, or methods after a leading `::`.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocCoversTag.class),
               new PhpCoversTagCompletionProvider());
        // @coversDefaultClass has no tag class of its own, so the tag is matched by its name and
        // shares the covers provider.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2,
                                                                                   PlatformPatterns.psiElement(PhpDocTag.class).with(
                                                                                     PhpCompletionUtil.getDocTagNamedPattern(
                                                                                       "@coversDefaultClass"))),
               new PhpCoversTagCompletionProvider());
        // @lang values: the IDs of the registered languages.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocLangTag.class),
               new PhpLangTagCompletionProvider());

        // Function names at call sites. The same provider instance is reused by
        // addClassesAndFunctions.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(FunctionReference.class),
               PHP_FUNC_REF_COMPLETION_PROVIDER);

        //namespace
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpNamespace.class),
               new PhpNamespaceCompletionProvider());

        // Labels after `goto`.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpGoto.class), new PhpGotoLabelCompletionProvider());

        // Parameter names for a parameter being declared, built from name suggestions.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Parameter.class), new TypeHintSuggestionsProvider());

        // $ after foreach or list
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, ForeachStatement.class),
               new PhpForeachKeyAndValueCompletionProvider());
        // Same as the rule before it, one level deeper, for a leaf nested one level further inside
        // the foreach header.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(3, ForeachStatement.class),
               new PhpForeachKeyAndValueCompletionProvider());

        // Cast names after `(`: the grandparent is a parenthesized expression and the parent is
        // not a string, so `("` gets no casts.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(StandardPatterns.not(PlatformPatterns.psiElement(
          StringLiteralExpression.class))).withSuperParent(2, ParenthesizedExpression.class),
               new PhpCastCompletionProvider());

        // A whole-parameter-list item for a call whose list is empty or holds only the argument
        // being typed.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, ParameterList.class),
               new PhpSmartFunctionParametersCompletionProvider());

        // Both this provider and the next match a string argument of any call. Each filters by
        // function name: ini functions here, compact in the next.
        extend(CompletionType.BASIC,
               PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).withSuperParent(2, ParameterList.class).withSuperParent(
                 3, FunctionReference.class), new PhpIniDirectivesCompletionProvider());

        extend(CompletionType.BASIC,
               PlatformPatterns.psiElement().withParent(StringLiteralExpression.class).withSuperParent(2, ParameterList.class).withSuperParent(
                 3, FunctionReference.class), new PhpVariableForCompactCompletionProvider());

        // The class name being declared, after class, interface or trait.
        extend(CompletionType.BASIC,
               PlatformPatterns.psiElement(PhpTokenTypes.IDENTIFIER).withParent(PhpClass.class), new PhpClassNameByFileNameCompletionProvider());

        // Class and namespace names in string literals, offered only on extended completion.
        extend(CompletionType.BASIC,
               PlatformPatterns.psiElement().withParent(StringLiteralExpression.class),
               new PhpStringLiteralClassesCompletionProvider());

        //classes etc.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class),
               PHP_CLASS_REF_COMPLETION_PROVIDER);
        // Smart completion uses the same class provider, which then always restricts results.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(PhpReference.class),
               PHP_CLASS_REF_COMPLETION_PROVIDER);

        //global scope
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpReference.class),
               new PhpExpressionGlobalCompletionProvider());
        // Global constants and functions, plus the imports of both kinds.
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(PhpReference.class),
               new PhpExpressionGlobalCompletionProvider());

        // Variables found in the surrounding code, offered even where no declaration exists.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpUndeclaredVariableCompletionProvider());
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(ConstantReference.class),
               new PhpUndeclaredVariableCompletionProvider());
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class),
               new PhpUndeclaredVariableCompletionProvider());
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(Variable.class),
               new PhpUndeclaredVariableCompletionProvider());

        // Property names used on the same variable elsewhere in the scope, for objects whose type
        // carries no declared fields.
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(FieldReference.class),
            new PhpDynamicPropertyCompletionProvider());
        extend(CompletionType.SMART, PlatformPatterns.psiElement().withParent(FieldReference.class),
            new PhpDynamicPropertyCompletionProvider());
    }

    @Override
    public void beforeCompletion(@NotNull CompletionInitializationContext context) {
        // Applies only when the caret is on a member reference, as after `$obj->`.
        PsiReference reference = TargetElementUtil.findReference(context.getEditor(), context.getSelectionEndOffset());
        if (reference instanceof MemberReference) {
            PsiFile file = context.getFile();
            PsiElement currElement = file.findElementAt(context.getSelectionEndOffset());
            // The caret is on whitespace that spans a line break.
            if (currElement instanceof PsiWhiteSpace && StringUtil.countNewLines(currElement.getText()) > 0) {
                // The character just before the caret is checked for an arrow, as in `$obj->`
                // followed by the caret at the line end.
                PsiElement prevElement = file.findElementAt(context.getSelectionEndOffset() - 1);
                if (PhpPsiUtil.isOfType(prevElement, PhpTokenTypes.ARROW)) {
                    // Pins the end of the replacement range to the caret, so completing after a
                    // dangling arrow does not replace the text on the next line.
                    context.setReplacementOffset(context.getSelectionEndOffset());
                }
            }
        }
    }

    @Override
    public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // Every provider receives the result set with the PHP sorting already applied, not the raw
        // set.
        super.fillCompletionVariants(parameters, PhpCompletionSorting.addPhpSorting(parameters, result));
    }

    static PsiElement findPrevElement(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
        // Looks just before the typed prefix: with the caret at offset 10 and the prefix "ph", it
        // reads offset 10 - 1 - 2 = 7, the character before the 'p'.
        return parameters.getOriginalFile().findElementAt(parameters.getOffset() - 1
                                                          - result.getPrefixMatcher().getPrefix().length());
    }

    @Nullable
    static ClassReference getTraitReference(@NotNull PhpTraitUseRule traitUseRule) {
        // In a conflict rule written Trait::method, the original reference is a method reference
        // whose first child names the trait. A rule with no trait qualifier returns null.
        MethodReference methodReference = traitUseRule.getOriginalReference();
        if (methodReference != null) {
            PsiElement classReference = methodReference.getFirstChild();
            if (classReference instanceof ClassReference) {
                return (ClassReference)classReference;
            }
        }
        return null;
    }

    public static boolean isSuitableForPhpDocMethodType(PsiElement position) {
        // True in a @method tag whose return type is missing: the position is the doc method
        // itself and its previous PSI sibling is not a method type, so a type may be typed there.
        return position instanceof PhpDocMethod &&
               !isOfType(((PhpDocMethod)position).getPrevPsiSibling(), PhpDocElementTypes.phpDocMethodType);
    }

    private static Collection<PhpUse> getUses(PsiElement position) {
        // Inside a use statement that imports a class, the position is what is being imported, so
        // no imports are offered. A trait use list, or no use list at all, falls through to the
        // scope's imports.
        PhpUseList useList = PhpUseImpl.getUseList(position);
        if (useList == null || useList.isTraitImport()) {
            // The scope that owns the import statements. Without one, nothing is offered.
            PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(position);
            if (scope == null) {
                return Collections.emptyList();
            }
            Collection<PhpUse> uses = ContainerUtil.newSmartList();
            for (PhpUseList list : PhpCodeInsightUtil.collectImports(scope)) {
                for (PhpUse use : list.getDeclarations()) {
                    String name = use.getName();
                    // Imports with an empty name, as in unfinished code, are dropped.
                    if (!StringUtil.isEmpty(name)) {
                        uses.add(use);
                    }
                }
            }
            return uses;
        }
        return Collections.emptyList();
    }

    /** Whether the position follows "Class::" inside a doc reference. */
    public static boolean afterPhpDocRefAndStaticModifier(@NotNull PsiElement position, @Nullable PsiElement parent) {
        return parent instanceof PhpDocRef && isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC);
    }

    /** The methods, and if asked the fields, of the classes that the doc reference names. */
    public static void collectMembersOfClassByDocRef(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result,
                                                     @NotNull PsiElement position, @NotNull PsiElement parent, boolean includeFields) {
        for (PhpDocLinkResolver.Result element : PhpDocLinkResolver.resolve(parent.getText(), position)) {
            PhpClass phpClass = element.getPhpClass();
            if (phpClass != null) {
                // Magic members are included only when completion is invoked a second time.
                boolean includeMagic = parameters.getInvocationCount() > 1;
                result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, null));
                if (includeFields) {
                    result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, null));
                }
            }
        }
    }

    public static void addClassesAndFunctions(final @NotNull CompletionParameters parameters, final @NotNull ProcessingContext context,
                                               final @NotNull CompletionResultSet result) {
        // Classes first, then functions, both with the caller's context and result set. This
        // serves doc positions, such as the @dataProvider fallback, that no other pattern reaches.
        PHP_CLASS_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
        PHP_FUNC_REF_COMPLETION_PROVIDER.addCompletions(parameters, context, result);
    }

    @NotNull
    private static CompletionResultSet patchResultIfNeeded(final @NotNull CompletionResultSet result) {
        // Strips the variable sigil so names match without it: "${fo" and "{$fo" become "fo", and
        // "$fo" becomes "fo". The two-character forms are checked before the lone `$`, since "${"
        // also starts with `$`. Any other prefix returns the set unchanged.
        String prefix = result.getPrefixMatcher().getPrefix();
        CompletionResultSet withPrefixMatcher = result;
        if (prefix.startsWith("${")) {
            withPrefixMatcher = result.withPrefixMatcher(prefix.substring(2));
        }
        else if (prefix.startsWith("{$")) {
            withPrefixMatcher = result.withPrefixMatcher(prefix.substring(2));
        }
        else if (prefix.startsWith("$")) {
            withPrefixMatcher = result.withPrefixMatcher(prefix.substring(1));
        }
        return withPrefixMatcher;
    }

    static boolean isGlobal(final PsiElement position) {
        // Walks up to the nearest Variable and stops at a GroupStatement, so the search never
        // leaves the current block.
        PsiElement parentBeforeGroupStatement =
          PhpPsiUtil.getParentByCondition(position, false, Variable.INSTANCEOF, GroupStatement.INSTANCEOF);
        // First case: the position is inside a variable placed directly in a `global` statement,
        // and that variable has no braces after its first child.
        if (parentBeforeGroupStatement instanceof Variable && parentBeforeGroupStatement.getParent() instanceof Global &&
            PhpPsiUtil.findNextSiblingOfAnyType(parentBeforeGroupStatement.getFirstChild(), PhpTokenTypes.chLBRACE,
                                                PhpTokenTypes.chRBRACE) == null) {
            return true;
        }
        // Second case: the statement holding the position directly follows a Global element that
        // does not end with a semicolon.
        PsiElement parentStatementBeforeGroupStatement =
          PhpPsiUtil.getParentByCondition(position, false, Statement.INSTANCEOF, GroupStatement.INSTANCEOF);
        if (parentStatementBeforeGroupStatement != null) {
            PsiElement prevSibling = parentStatementBeforeGroupStatement.getPrevSibling();
            if (prevSibling instanceof Global && !isOfType(prevSibling.getLastChild(), PhpTokenTypes.opSEMICOLON)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isList(final PsiElement position) {
        // True on the left side of a multi-assignment in the current block. The position is under
        // a MultiassignmentExpression but not inside the part that getValue_2 returns.
        PsiElement parentBeforeGroupStatement =
          PhpPsiUtil.getParentByCondition(position, true, MultiassignmentExpression.INSTANCEOF, GroupStatement.INSTANCEOF);
        return (parentBeforeGroupStatement instanceof MultiassignmentExpression &&
                !PsiTreeUtil.isAncestor(((MultiassignmentExpression)parentBeforeGroupStatement).getValue_2(), position, true));
    }

    /**
     * Gathers names from every registered NameSuggestionProvider into one set, so duplicates
     * collapse. Providers add to the set themselves, and their return value only says whether they
     * produced anything.
     */
    private static Collection<String> suggestNames(@NotNull PsiElement element, @Nullable PsiElement context) {
        Set<String> result = ContainerUtil.newHashSet();
        for (NameSuggestionProvider provider : Extensions.getExtensions(NameSuggestionProvider.EP_NAME)) {
            SuggestedNameInfo suggestedNameInfo = provider.getSuggestedNames(element, context, result);
            // A preferable provider that produced names and says others need not be checked ends
            // the loop, so the later providers add nothing.
            if (suggestedNameInfo != null && provider instanceof PreferrableNameSuggestionProvider &&
                !((PreferrableNameSuggestionProvider)provider).shouldCheckOthers()) {
                break;
            }
        }
        return result;
    }

    static boolean isNamespace(PsiElement prev) {
        // True when a namespace qualifier comes before the identifier: either a namespace
        // reference such as `Foo\`, or the separator of the relative form `namespace\`.
        return prev instanceof PhpNamespaceReference ||
               isOfType(prev, PhpTokenTypes.NAMESPACE_RESOLUTION) && isOfType(prev.getPrevSibling(), PhpTokenTypes.kwNAMESPACE);
    }

    @Nullable
    private static String getNamespace(PsiElement prev, PsiElement parent) {
        // The qualifier's full name when it is a namespace reference, else the namespace part of
        // the parent reference, else null.
        return prev instanceof PhpNamespaceReference ? ((PhpNamespaceReference)prev).getFullName() :
               parent instanceof PhpReference ? ((PhpReference)parent).getNamespaceName() : null;
    }

    /**
     * For each indexed function name that matches the prefix, adds the functions with that name.
     * With a namespace, namespaceName + functionName is looked up as an FQN, so "\App\" and "foo"
     * give "\App\foo". Without one, every function of that name is added. filterVoid drops
     * functions whose type is void, and filterSpecialReferences, checked only on the unqualified
     * branch, skips names listed in SPECIAL_REFERENCES.
     */
    private static void addFunctionVariants(@NotNull Project project,
                                            @Nullable String namespaceName,
                                            @NotNull CompletionResultSetWrapper result,
                                            boolean filterVoid,
                                            boolean filterSpecialReferences) {
        PhpIndex phpIndex = PhpIndex.getInstance(project);
        for (String functionName : phpIndex.getAllFunctionNames(result.getPrefixMatcher())) {
            if (namespaceName != null) {
                phpIndex.getFunctionsByFQN(namespaceName + functionName)
                        .stream()
                        .map(function -> PhpVariantsUtil.getLookupItem(function, null))
                        .filter(element -> !filterVoid || !PhpType.VOID.equals(element.getPhpType()))
                        .forEach(result::addElement);
            }
            else {
                if (filterSpecialReferences && PhpReferenceInsertHandler.SPECIAL_REFERENCES.contains(functionName)) {
                    continue;
                }
                phpIndex.getFunctionsByName(functionName)
                        .stream()
                        .map(function -> PhpVariantsUtil.getLookupItem(function, null))
                        .filter(element -> !filterVoid || !PhpType.VOID.equals(element.getPhpType()))
                        .forEach(result::addElement);
            }
        }
    }

    /**
     * Same scheme as addFunctionVariants for constants, always including magic items and with no
     * void filter.
     */
    private static void addConstantVariants(@NotNull Project project,
                                            @Nullable String namespaceName,
                                            @NotNull CompletionResultSetWrapper result,
                                            boolean filterSpecialReferences) {
        PhpIndex phpIndex = PhpIndex.getInstance(project);
        for (String constantName : phpIndex.getAllConstantNames(result.getPrefixMatcher())) {
            if (namespaceName != null) {
                result.addAllElements(PhpVariantsUtil.getLookupItems(phpIndex.getConstantsByFQN(namespaceName + constantName), true, null));
            }
            else {
                if (filterSpecialReferences && PhpReferenceInsertHandler.SPECIAL_REFERENCES.contains(constantName)) {
                    continue;
                }
                result.addAllElements(PhpVariantsUtil.getLookupItems(phpIndex.getConstantsByName(constantName), true, null));
            }
        }
    }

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
     * True in the key or value variables of a foreach header. The walk finds the element directly
     * under the ForeachStatement and requires an unmatched opening parenthesis before it, then
     * excludes the iterated array expression. In `foreach ($items as $k => $v)` this is true for
     * $k and $v, but false for $items and for the loop body, which comes after `)`.
     */
    static boolean isForeachKeyOrValue(@NotNull PsiElement position) {
        PsiElement parent = getParentByCondition(position, true, CHILD_OF_FOREACH, ForeachStatement.INSTANCEOF);
        if (parent != null && isInsideParentheses(parent)) {
            PsiElement array = ((ForeachStatement)parent.getParent()).getArray();
            return getParentByCondition(position, true, element -> element == array, ForeachStatement.INSTANCEOF) == null;
        }
        return false;
    }

    // true when the nearest parenthesis before the element is an opening one
    static boolean isInsideParentheses(PsiElement parent) {
        // Scans the earlier siblings for the nearest parenthesis of either kind.
        PsiElement sibling = PhpPsiUtil.findPrevSiblingOfAnyType(parent, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
        return isOfType(sibling, PhpTokenTypes.chLPAREN);
    }

    static boolean isIssetOrUnset(PsiElement position) {
        // Climbs at most two levels, from the identifier leaf to its ConstantReference and then to
        // that node's parent. So only a bare name directly inside isset(...) or unset(...) counts.
        if (isOfType(position, PhpTokenTypes.IDENTIFIER)) {
            position = position.getParent();
        }
        if (position instanceof ConstantReference) {
            position = position.getParent();
        }
        return position instanceof PhpIsset || position instanceof PhpUnset;
    }

    static boolean isClosureUse(@NotNull PsiElement position) {
        // True in a closure's use list, where the walk from the use list reaches a Function before
        // any Statement. For a namespace import the statement boundary comes first.
        PhpUseList useList = getUseList(position);
        return getParentByCondition(useList, true, Function.INSTANCEOF, Statement.INSTANCEOF) != null;
    }

    @NotNull
    static String getCompletionActionShortcut() {
        // Shortcut text of the basic completion action, shown in the "press again" hints.
        return getActionShortcut("CodeCompletion");
    }

    /**
     * Lookup items for expected values at the element: the value as written (a quoted string
     * stays quoted), or unquoted when the element already is a string literal.
     */
    public static @NotNull StreamEx<LookupElement> expectedValues(@Nullable PsiElement element,
                                                                  @NotNull StreamEx<? extends PhpExpectedFunctionArgument> arguments) {
        // Inside a string literal the normalized value is inserted, so the quotes are not doubled.
        // Elsewhere the value is inserted as it was written.
        boolean insideString = element instanceof StringLiteralExpression;
        return arguments.map(a -> LookupElementBuilder.create(insideString ? a.getNormalizedValue() : a.getValue()));
    }

    /**
     * Class and namespace names inside string literals, offered only on extended completion and
     * never in heredocs.
     */
    public static class PhpStringLiteralClassesCompletionProvider extends CompletionProvider<CompletionParameters> {
        /** Adds the class and namespace names this provider offers in a string literal, for callers outside a registration. */
        public static void addCompletions(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
            new PhpStringLiteralClassesCompletionProvider().addCompletions(parameters, new ProcessingContext(), result);
        }

        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            // Extended completion only, so ordinary strings get no class names on the first
            // invocation.
            if (parameters.isExtendedCompletion()) {
                PsiElement position = parameters.getPosition().getOriginalElement();
                PsiElement parent = position.getParent();
                if (isOfType(parent, PhpElementTypes.HEREDOC)) {
                    return;
                }
                String prefix = result.getPrefixMatcher().getPrefix();
                // When the literal text starts with a backslash but the computed prefix does not,
                // the backslash is put back. Matching and the namespace below then see the fully
                // qualified form.
                if (position.getText().startsWith("\\") && !prefix.startsWith("\\")) {
                    result = result.withPrefixMatcher("\\" + prefix);
                }
                PrefixMatcher prefixMatcher = result.getPrefixMatcher();
                boolean singleLiteral = isOfType(position, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
                // Removes escapes according to the literal's quoting, so an escaped separator in
                // the typed text becomes a single backslash before names are compared.
                String prefixWithoutEscaping = PhpStringUtil.unescapeText(prefixMatcher.getPrefix(), singleLiteral);
                String namespace = toFQN(PhpLangUtil.getParentQualifiedName(prefixWithoutEscaping));
                // Ensures a trailing separator, so "\App\Mod" becomes "\App\Mod\" and can serve as
                // a prefix for sub-namespaces and class filtering.
                if (!namespace.endsWith("\\")) {
                    namespace = namespace + "\\";
                }
                PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
                addMatchedSubNamespaces(prefixMatcher, namespace, result, phpIndex);
                // Classes are matched on the short-name part of the typed text, since the index
                // keys classes by short name.
                addMatchedPhpClasses(prefixMatcher, namespace, result, phpIndex, PhpLangUtil.toShortName(prefixWithoutEscaping));
            }
        }

        /**
         * Adds the child namespaces of the namespace, skipping names under \___PHPSTORM_HELPERS.
         * Each lookup string is rewritten to follow the written form of the prefix, so it replaces
         * the typed text in place.
         */
        private static void addMatchedSubNamespaces(@NotNull PrefixMatcher prefixMatcher, @NotNull String namespace,
                                                    @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex) {
            Collection<String> phpNamespaces = PhpCompletionUtil.getAllChildNamespaceNames(phpIndex, namespace);
            for (String i : phpNamespaces) {
                String fqn = toFQN(i);
                if (!fqn.startsWith("\\___PHPSTORM_HELPERS")) {
                    for (PhpNamespace phpNamespace : phpIndex.getNamespacesByName(fqn)) {
                        PhpLookupElement element = new PhpLookupElement(phpNamespace);
                        element.handler = PhpClassInStringLiteralInsertHandler.getInstance();
                        element.lookupString = adjustNamespaceToPrefix(phpNamespace.getFQN(), prefixMatcher.getPrefix());
                        result.addElement(element);
                    }
                }
            }
        }

        private static void addMatchedPhpClasses(@NotNull PrefixMatcher prefixMatcher,
                                                 @NotNull String namespace,
                                                 @NotNull CompletionResultSet result,
                                                 @NotNull PhpIndex phpIndex,
                                                 @NotNull String classPrefix) {
            // The matcher is cloned with the short class prefix, because the typed text also holds
            // the namespace and would match no short name.
            Collection<String> classes = phpIndex.getAllClassNames(prefixMatcher.cloneWithPrefix(classPrefix));
            for (String clazz : classes) {
                Collection<PhpClass> phpClassesByName = ContainerUtil.newSmartList();
                // Interfaces, classes and traits of that short name are collected together and
                // told apart later, by their FQN and their namespace.
                phpClassesByName.addAll(phpIndex.getInterfacesByName(clazz));
                phpClassesByName.addAll(phpIndex.getClassesByName(clazz));
                phpClassesByName.addAll(phpIndex.getTraitsByName(clazz));
                // In the global namespace every class of that name is kept. Otherwise only those
                // declared in the typed namespace remain.
                boolean globalNamespace = PhpLangUtil.isGlobalNamespaceFQN(namespace);
                if (!globalNamespace) {
                    phpClassesByName = phpIndex.filterByNamespace(phpClassesByName, namespace);
                }
                for (PhpClass aClass : phpClassesByName) {
                    if(aClass.getFQN().startsWith("\\___PHPSTORM_HELPERS")) {
                        continue;
                    }

                    PhpLookupElement element = new PhpLookupElement(aClass);
                    element.handler = PhpClassInStringLiteralInsertHandler.getInstance();

                    // Outside the global namespace the lookup string is the prefix-shaped
                    // namespace plus the short name, such as "App\Mod\" + "Foo". In the global
                    // namespace the element keeps its default lookup string.
                    if (!globalNamespace) element.lookupString = adjustNamespaceToPrefix(namespace, prefixMatcher.getPrefix()) + aClass.getName();     //define proper lookup string
                    result.addElement(element);
                }
            }
        }

        /**
         * Shapes a namespace like the typed prefix: it keeps its leading backslash only when the
         * prefix starts with one, always ends with a separator, and gets every backslash doubled
         * when the prefix already has a doubled one. With a prefix containing "\\", the namespace
         * "App\Mod\" becomes "App\\Mod\\".
         */
        @NotNull
        private static String adjustNamespaceToPrefix(@NotNull String namespace, @NotNull String prefix) {
            namespace = prefix.startsWith("\\") ? namespace : PhpLangUtil.toPresentableFQN(namespace);
            namespace = namespace + "\\";
            if (prefix.contains("\\\\")) {
                namespace = StringUtil.replace(namespace, "\\", "\\\\");
            }
            return namespace;
        }
    }

    /**
     * After the keyword that opens a class, interface or trait declaration, offers the file's base
     * name when it is a valid class name. A file named UserService.php offers UserService.
     */
    private static class PhpClassNameByFileNameCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement sibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(position, true);
            if (PhpPsiUtil.isOfType(sibling, PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE, PhpTokenTypes.kwTRAIT)) {
                PsiFile file = position.getContainingFile();
                String name = PhpNameUtil.getNameWithoutExtension(file.getName());
                if (PhpNameUtil.isValidClassName(name)) {
                    result.addElement(LookupElementBuilder.create(name));
                }
            }
        }
    }

    private static class PhpVariableForCompactCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            FunctionReference function =
                    (FunctionReference) PhpPsiUtil.getParentByCondition(position, true, FunctionReference.INSTANCEOF, Statement.INSTANCEOF);
            if (function != null && "compact".equals(function.getName())) {
                // A second invocation includes the global variables, while the first one shows a
                // hint instead.
                boolean allGlobals = parameters.getInvocationCount() > 1;
                if (!allGlobals) {
                    result.addLookupAdvertisement(
                        PhpBundle.message("completion.press.again.to.see.global.variants", getCompletionActionShortcut()));
                }
                // Handlers are cleared so that only the bare name goes into the string, without
                // the `$` that a variable insert would add.
                for (LookupElement element : VariableImpl.getVariableVariants(position, allGlobals)) {
                    if (element instanceof PhpLookupElement) {
                        ((PhpLookupElement)element).handler = null;
                    }
                    result.addElement(element);
                }
            }
        }
    }

    private static class PhpIniDirectivesCompletionProvider extends CompletionProvider<CompletionParameters> {
        /**
         * Functions whose first argument is an ini directive name.
         */
        private static final Collection<String> FUNCTIONS = newSmartList("ini_get", "ini_set", "get_cfg_var", "ini_restore", "ini_alter");

        /**
         * Cache of directive items. It is rebuilt from php.ini.txt when empty or cleared, and the
         * softer reference lets it be dropped under memory pressure.
         */
        private SofterReference<List<LookupElement>> ref;

        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            ParameterList parameterList =
                    (ParameterList) PhpPsiUtil.getParentByCondition(position, true, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
            if (parameterList != null) {
                PsiElement[] referenceParameters = parameterList.getParameters();
                // Only the first argument, which names the directive, gets directive names:
                // ini_set('memory_limit', ...) completes the name but not the value.
                if (referenceParameters.length > 0 && referenceParameters[0] == position.getParent()) {
                    // The pattern puts a FunctionReference right above this parameter list, so the
                    // cast holds.
                    String function = ((FunctionReference) parameterList.getParent()).getName();
                    if (FUNCTIONS.contains(function)) {
                        List<LookupElement> directives = ref != null ? ref.get() : null;
                        if (directives == null) {
                            // A TreeSet sorts the names and drops duplicate lines before the items
                            // are built.
                            Set<String> set = ContainerUtil.newTreeSet();
                            readFileToSet("php.ini.txt", set);
                            directives = set.stream().map(LookupElementBuilder::create).collect(Collectors.toList());
                            ref = new SofterReference<>(directives);
                        }
                        result.addAllElements(directives);
                    }
                }
            }
        }
    }

    private static class PhpDynamicPropertyCompletionProvider extends CompletionProvider<CompletionParameters> {
        /**
         * Type used to test whether the host object could be a \stdClass.
         */
        private static final PhpType STD_CLASS_TYPE = PhpType.builder().add("\\stdClass").build();

        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement().getParent();
            // The pattern guarantees a FieldReference above the leaf.
            assert position instanceof FieldReference;
            if (isNamespace(parameters.getPosition().getPrevSibling()) || isForeachKeyOrValue(position) || isClosureUse(position) ||
                isGlobal(position)) {
                return;
            }
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
            PhpExpression hostVariable = ((FieldReference) position).getClassReference();
            Project project = position.getProject();
            // Only a plain variable as the host object qualifies: `$o->` does, while `$a->b->` and
            // `foo()->` do not.
            if (!(hostVariable instanceof Variable)) {
                return;
            }
            // A first invocation offers properties only when the host's type can be \stdClass.
            // Other types need a repeated invocation, which offers names from the variable's other
            // property accesses whatever its type.
            if (parameters.getInvocationCount() <= 1 &&
                !STD_CLASS_TYPE.isConvertibleFrom(hostVariable.getType(), PhpIndex.getInstance(project))) {
                if (parameters.getInvocationCount() <= 1) {
                    result.addLookupAdvertisement(
                            PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
                }
                return;
            }
            String hostVariableName = hostVariable.getName();
            if (!StringUtil.isNotEmpty(hostVariableName)) {
                return;
            }
            // Collects the property names written on the same variable nearby. After `$o->name =
            // 1; $o->age = 2;`, typing `$o->` offers name and age once each. The reference being
            // completed is skipped, and returning false stops descent into that element.
            Set<String> visited = ContainerUtil.newHashSet();
            visitScopeHolderBranches(parameters.getPosition().getOriginalElement(),element -> {
                if (element instanceof FieldReference) {
                    if (element == position) return false;
                    PhpExpression variable = ((FieldReference)element).getClassReference();
                    if (variable instanceof Variable && hostVariableName.equals(variable.getName())) {
                        String fieldName = ((FieldReference)element).getName();
                        if (StringUtil.isNotEmpty(fieldName) && visited.add(fieldName)) {
                            PhpType type = ((FieldReference)element).getType().global(project);
                            wrappedResult.addElement(LookupElementBuilder.create(element, fieldName).withTypeText(type.toStringRelativized("\\")).withIcon(PhpIcons.FIELD));
                            return false;
                        }
                    }
                }
                return true;
            });
        }
    }

    /**
     * Offers variables that occur in the surrounding scope's code, even without a declaration,
     * leaving out the enclosing function's parameters.
     */
    private static class PhpUndeclaredVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            // Use lists, namespace-qualified names and foreach key or value positions are left to
            // other providers.
            if (getUseList(position) != null || isNamespace(position.getPrevSibling()) || isForeachKeyOrValue(position)) {
                return;
            }
            // The parameters of the nearest enclosing function. Outside any function nothing is
            // left out.
            Function function = (Function) PhpPsiUtil.getParentByCondition(position, Function.INSTANCEOF);
            Set<String> parameterNames = function != null ?
                                         Arrays.stream(function.getParameters()).map(Parameter::getName).collect(Collectors.toSet()) :
                                         Collections.emptySet();
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, patchResultIfNeeded(result));
            visitScopeHolderBranches(position, element -> {
                if (element instanceof Variable && !parameterNames.contains(((Variable)element).getName())) {
                    wrappedResult.addElement(PhpVariantsUtil.getLookupItem((Variable)element, null));
                    // Returning false after a hit stops the walk from descending into the
                    // variable's children.
                    return false;
                }
                return true;
            });
        }
    }

    /**
     * Yields siblings outward from a start element, alternating sides: the start first, then the
     * one before it, then the one after, and so on, with whitespace skipped. When one side runs
     * out the other continues alone, so the nearest code is visited first.
     */
    private static class PhpRadialSiblingIterator implements Iterator<PsiElement> {
        private PsiElement left;
        private PsiElement right;
        private boolean isLeftNext;

        private PhpRadialSiblingIterator(@NotNull PsiElement parent) {
            left = parent.getPrevSibling();
            right = parent;
        }

        @Override
        public boolean hasNext() {
            return left != null || right != null;
        }

        @Override
        public PsiElement next() {
            // The left side is taken when it is its turn, or when the right side is exhausted.
            if (left != null && (isLeftNext || right == null)) {
                isLeftNext = false;
                PsiElement element = left;
                left = getPrevSiblingIgnoreWhitespace(left, true);
                return element;
            }
            else if (right != null) {
                isLeftNext = true;
                PsiElement element = right;
                right = getNextSiblingIgnoreWhitespace(right, true);
                return element;
            }
            // Reached only when both sides are exhausted.
            throw new IllegalStateException("hasNext() has not been called");
        }
    }

    /**
     * Walks the code of the scope holder that encloses the position, nearest first, passing each
     * element to the processor; a false return skips that element's children. The walk stops after
     * 500 elements counted across all branches, which bounds the work in large functions.
     */
    private static void visitScopeHolderBranches(PsiElement position, @NotNull Processor<PsiElement> processor) {
        PhpScopeHolder scopeHolder = PhpPsiUtil.getScopeHolder(position);
        if (scopeHolder == null) {
            return;
        }
        // The ancestor two levels below the scope holder. Its siblings are the other elements at
        // that depth, which the radial iterator visits.
        PsiElement parent = PhpPsiUtil.getParentByCondition(position, e -> {
            PsiElement elementParent = e.getParent();
            return elementParent != null && elementParent.getParent() == scopeHolder;
        });
        if (parent == null) {
            return;
        }
        Iterator<PsiElement> iterator = new PhpRadialSiblingIterator(parent);
        // A one-element array, so the anonymous visitor can increment the shared count.
        final int[] count = new int[1];
        // The limit is checked before each branch too, so a walk stopped in one branch starts no
        // further branches.
        while (iterator.hasNext() && count[0] < 500) {
            iterator.next().accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(PsiElement element) {
                    // A nested function or class has its own variables: the walk stays out of it.
                    if (element instanceof PhpScopeHolder || element instanceof PhpClass) {
                        return;
                    }
                    count[0]++;
                    if (processor.process(element)) {
                        if (count[0] >= 500) {
                            stopWalking();
                        }
                        else {
                            super.visitElement(element);
                        }
                    }
                }
            });
        }
    }

    protected static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            // Removes the `$` from the prefix first, so `$fo` matches names stored as "foo".
            result = patchResultIfNeeded(result);
            PsiElement position = parameters.getPosition();
            boolean global = isGlobal(position);
            // A second invocation, or a position in a global statement, widens the set to all
            // global variables.
            boolean allGlobals = parameters.getInvocationCount() > 1 || global;
            final PhpUseList useList = PhpUseImpl.getUseList(position);
            // In a closure's use list the variables come from the use list's grandparent, not from
            // inside the closure, and only local ones are offered.
            if (useList != null) {
                allGlobals = false;
                position = useList.getParent().getParent();
            }
            else if (!allGlobals) {
                result.addLookupAdvertisement(
                    PhpBundle.message("completion.press.again.to.see.global.variants", getCompletionActionShortcut()));
            }
            if (isNamespace(position.getPrevSibling()) || isForeachKeyOrValue(position)) {
                return;
            }
            boolean smart = parameters.getCompletionType() == CompletionType.SMART;
            // Superglobals are offered only for basic completion outside global statements and use
            // lists. They then need either all globals requested, or a position that is neither a
            // list() target nor inside isset or unset.
            boolean allSuperGlobals = !smart && !global && useList == null && (allGlobals || (!isList(position) && !isIssetOrUnset(position)));
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
            PhpVariantsUtil.getVariableVariants(position, allGlobals, allSuperGlobals, result.getPrefixMatcher()).stream().
                    filter(e -> useList == null || !"this".equals(e.getLookupString())).forEach(wrappedResult::addElement);
        }
    }

    private static class PhpGotoLabelCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            // Labels are collected by visiting the goto's visibility scope.
            PsiElement scope = PhpGotoImpl.getVisibilityScope(parameters.getPosition());
            scope.accept(new PhpGotoImpl.PhpGotoBaseVisitor(scope) {
                @Override
                public void visitPhpGotoLabel(final PhpGotoLabel label) {
                    result.addElement(LookupElementBuilder.create(label));
                }
            });
        }
    }


    /**
     * Adds the traits of every indexed trait name. Unlike addAllClasses, no prefix filter is
     * applied here.
     */
    private static void addAllTraits(@NotNull PhpIndex phpIndex, @NotNull Collection<PhpClass> elements) {
        phpIndex.getAllTraitNames().stream().map(phpIndex::getTraitsByName).forEach(elements::addAll);
    }

    /**
     * Adds the interfaces of every indexed interface name, with no prefix filter.
     */
    private static void addAllInterfaces(@NotNull PhpIndex phpIndex, @NotNull Collection<PhpClass> elements) {
        phpIndex.getAllInterfaceNames().stream().map(phpIndex::getInterfacesByName).forEach(elements::addAll);
    }

    /**
     * Adds only the classes whose names match the result's prefix, which keeps the usual class
     * lookup small.
     */
    private static void addAllClasses(@NotNull CompletionResultSetWrapper result, @NotNull PhpIndex phpIndex,
                                      @NotNull Collection<PhpClass> elements) {
        phpIndex.getAllClassNames(result.getPrefixMatcher())
                .stream()
                .map(phpIndex::getClassesByName)
                .forEach(elements::addAll);
    }

    private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {
        /**
         * Offers the traits that the enclosing trait use imports. At the start of a rule with no
         * trait qualifier they insert with static access. After `insteadof`, the trait already on
         * the rule's left is skipped. An import whose name differs from its trait's short name is
         * offered as the import itself, and the others as the traits found by FQN.
         */
        private static void addTraitUseRuleTraits(@NotNull CompletionResultSet result,
                                                  @NotNull PsiElement position,
                                                  @NotNull PhpTraitUseRule traitUseRule) {
            boolean isMethodReference = position instanceof MethodReference && !(position.getFirstChild() instanceof ClassReference);
            boolean isClassReference = isOfType(getPrevSiblingIgnoreWhitespace(position, true), PhpTokenTypes.kwINSTEADOF);
            if (isMethodReference || isClassReference) {
                String traitToSkip = null;
                if (isClassReference) {
                    ClassReference traitReference = getTraitReference(traitUseRule);
                    if (traitReference != null) {
                        traitToSkip = traitReference.getName();
                    }
                }
                PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
                ClassUsageContext usageContext = isMethodReference ? ClassUsageContext.STATIC : new ClassUsageContext(false);
                usageContext.setInClassUse(true);
                PhpUseList useList = PhpUseImpl.getUseList(traitUseRule);
                if (useList == null) {
                    return;
                }
                for (PhpUse use : useList.getDeclarations()) {
                    if (isClassReference && use.getName().equals(traitToSkip)) {
                        continue;
                    }
                    PhpReference reference = use.getTargetReference();
                    String traitName = reference != null ? reference.getFQN() : null;
                    if (traitName == null) {
                        continue;
                    }
                    // The import's name differs from the short name of its target, so the import
                    // is offered under that name.
                    if (!use.getName().equals(PhpLangUtil.toShortName(traitName))) {
                        PhpLookupElement element = new PhpLookupElement(use);
                        element.handler = PhpVariantsUtil.getInsertHandlerForClassContext(usageContext);
                        result.addElement(element);
                    }
                    else {
                        for (PhpClass phpClass : phpIndex.getTraitsByFQN(traitName)) {
                            LookupElement lookupElement = PhpVariantsUtil.getLookupItemForClass(phpClass, usageContext);
                            if (lookupElement != null) {
                                result.addElement(lookupElement);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext processingContext, @NotNull CompletionResultSet result) {
            // The reference around the caret leaf, and the node above it.
            PsiElement position = parameters.getPosition().getOriginalElement().getParent();
            PsiElement parent = position != null ? position.getParent() : null;
            boolean smart = parameters.getCompletionType() == CompletionType.SMART;
            // In a trait rule the imported traits come first. On a first or smart invocation that
            // is all, with a hint on basic completion.
            if (parent instanceof PhpTraitUseRule) {
                addTraitUseRuleTraits(result, position, (PhpTraitUseRule)parent);
                if (parameters.getInvocationCount() <= 1 || smart) {
                    if (!smart) {
                        result.addLookupAdvertisement(
                            PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
                    }
                    return;
                }
            }
            // Only class, constant and doc type references, doc links and @method type slots can
            // name classes.
            if (!(position instanceof ClassReference) && !(position instanceof ConstantReference) && !(position instanceof PhpDocType) &&
                !(position instanceof PhpDocRef) && !isSuitableForPhpDocMethodType(position)) {
                return;
            }
            // list() targets, foreach variables, isset or unset arguments, closure use lists and
            // global statements name variables, not classes.
            if (isList(position) || isForeachKeyOrValue(position) || isIssetOrUnset(position) ||
                isClosureUse(position) || isGlobal(position)) {
                return;
            }
            // `use function` and `use const` imports are not class positions.
            if (parent instanceof PhpUse && (PhpUseImpl.isOfFunction((PhpUse)parent) || PhpUseImpl.isOfConst((PhpUse)parent))) {
                return;
            }

            // The usage context comes from the class reference, such as new or extends. For other
            // positions a fresh context is built from whether the position is a ConstantReference.
            ClassUsageContext context = position instanceof ClassReference ? ((ClassReference)position).getUsageContext() :
                                        new ClassUsageContext(position instanceof ConstantReference);
            // On a repeated basic invocation the context is replaced by one built with false, so
            // the context read from the reference no longer drives the filtering.
            if (parameters.getInvocationCount() > 1 && !smart) {
                context = new ClassUsageContext(false);
            }
            // Namespace-qualified: after a namespace qualifier, or inside a group use.
            boolean nsp = isNamespace(parameters.getPosition().getPrevSibling()) ||
                          getNamespaceNameForGroupUse(position) != null;
            // Restrict holds for smart completion, or for a first invocation that is
            // namespace-qualified or has an empty prefix. Pressing once after `new ` restricts,
            // while typing `new Fo` does not.
            boolean restrict = smart || parameters.getInvocationCount() <= 1 && (nsp || result.getPrefixMatcher().getPrefix().length() == 0);
            if (restrict && !smart) {
                result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants", getCompletionActionShortcut()));
            }
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, processingContext, result);
            if (!nsp) {
                // Type keywords go to parameter types, return types and type code fragments.
                boolean isCodeTypeFragment = parent.getContainingFile() instanceof PhpTypeCodeFragment;
                if (parent instanceof Parameter || parent.getParent() instanceof Function || isCodeTypeFragment) {
                    addTypeDeclarations(result, isCodeTypeFragment);
                }
                // Doc types go to doc type positions and to @method return types.
                if (position instanceof PhpDocType ||
                    (position instanceof ClassReference &&
                     (isOfType(parent, PhpDocElementTypes.phpDocMethodType) || isSuitableForPhpDocMethodType(position)))) {
                    addPhpDocTypes(result);
                }
                // Imports are added before the class list, filtered with the same context rules.
                filterAndAddElementsContextAware(position, context, wrappedResult, getUses(position));
            }
            addClassesContextAware(nsp, position, parameters, context, wrappedResult, restrict);

            Project project = position.getProject();
            // The nearest class, without leaving the namespace. The superclass comes from it, for
            // `parent`.
            PhpClass currentClass = (PhpClass) PhpPsiUtil.getParentByCondition(position, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
            PhpClass superClass = currentClass != null ? currentClass.getSuperClass() : null;
            // parent, self and static are offered after new, or in generic or static contexts that
            // are not imports, parameter or function declarations, doc types or @method types.
            if (!nsp &&
                (context.isInNew() ||
                 ((context.isGeneric() || context.isStatic()) &&
                  !(parent instanceof PhpUse) && !(parent instanceof Parameter) && !(parent instanceof Function) &&
                  !(position instanceof PhpDocType) && !(position instanceof PhpDocRef) &&
                  !isOfType(parent, PhpDocElementTypes.phpDocMethodType) && !isSuitableForPhpDocMethodType(position)))) {

                wrappedResult.addElement(getBindingKeyword("parent", context, project, superClass));
                wrappedResult.addElement(getBindingKeyword("self", context, project, currentClass));
                wrappedResult.addElement(getBindingKeyword("static", context, project, currentClass));
            }
        }

        /**
         * Picks the candidate set by context: classes and interfaces for instanceof and extends,
         * interfaces only for implements, classes for new, traits for a trait use, and all three
         * elsewhere. Only classes pass the prefix matcher here, while interfaces and traits are
         * loaded whole.
         */
        private static void addClassesContextAware(boolean nsp,
                                                   @NotNull PsiElement position,
                                                   @NotNull CompletionParameters parameters,
                                                   @NotNull ClassUsageContext context,
                                                   @NotNull CompletionResultSetWrapper result,
                                                   boolean restrict) {
            PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
            // A set, so that a class reached by two of the adds is kept once.
            Collection<PhpClass> elements = ContainerUtil.newTroveSet();
            if (context.isInInstanceof() || context.isInExtends()) {
                addAllClasses(result, phpIndex, elements);
                addAllInterfaces(phpIndex, elements);
            }
            else if (context.isInImplements()) {
                addAllInterfaces(phpIndex, elements);
            }
            else if (context.isInNew()) {
                addAllClasses(result, phpIndex, elements);
            }
            else if (context.isInClassUse()) {
                addAllTraits(phpIndex, elements);
            }
            else {
                addAllClasses(result, phpIndex, elements);
                addAllInterfaces(phpIndex, elements);
                addAllTraits(phpIndex, elements);
            }
            // When restricted, the candidates are filtered by namespace: the qualifier's namespace
            // when namespace-qualified, and otherwise the null that namespaceName then holds.
            if (restrict) {
                PsiElement prev = position instanceof PhpDocRef ? parameters.getPosition().getOriginalElement().getPrevSibling() : null;
                String namespaceName = nsp ? getNamespace(prev, position) : null;
                elements = phpIndex.filterByNamespace(elements, namespaceName);
            }
            filterAndAddElementsContextAware(position, context, result, elements);
        }

        /**
         * Resolves each element to a class, an import through its target, and adds it only where
         * the context allows. instanceof takes classes and interfaces. extends takes interfaces
         * inside an interface and non-final classes otherwise. implements takes interfaces, new
         * takes classes, a trait use takes traits, and any other context takes all three.
         */
        protected static void filterAndAddElementsContextAware(@NotNull PsiElement position,
                                                               @NotNull ClassUsageContext context,
                                                               @NotNull CompletionResultSetWrapper result,
                                                               @NotNull Collection<? extends PhpNamedElement> elements) {
            for (PhpNamedElement element : elements) {
                // Function and constant imports never name classes.
                if (element instanceof PhpUse && (PhpUseImpl.isOfFunction((PhpUse)element) || PhpUseImpl.isOfConst((PhpUse)element))) {
                    continue;
                }
                PhpClass aClass = getClass(element);
                if (aClass == null) {
                    // An import that resolves to no class is still offered, with a namespace or a
                    // class insert handler.
                    if (element instanceof PhpUse) {
                        PhpLookupElement namespaceLookupElement = createLookupElement(context, (PhpUse)element);
                        result.addElement(namespaceLookupElement);
                    }
                    continue;
                }
                // The enclosing class, used to skip itself and the classes it already extends.
                PhpClass current = (PhpClass)getParentByCondition(position, PhpClass.INSTANCEOF);
                if (context.isInInstanceof()) {
                    addIfClass(aClass, element, context, result, current);
                    addIfInterface(aClass, element, context, result, position);
                }
                else if (context.isInExtends()) {
                    if (current != null && current.isInterface()) {
                        addIfInterface(aClass, element, context, result, position);
                    }
                    else if (!aClass.isFinal()) {
                        addIfClass(aClass, element, context, result, current);
                    }
                }
                else if (context.isInImplements()) {
                    addIfInterface(aClass, element, context, result, position);
                }
                else if (context.isInNew()) {
                    addIfClass(aClass, element, context, result, current);
                }
                else if (context.isInClassUse()) {
                    addIfTrait(aClass, element, context, result);
                }
                else {
                    addIfClass(aClass, element, context, result, current);
                    addIfInterface(aClass, element, context, result, position);
                    addIfTrait(aClass, element, context, result);
                }
            }
        }

        @NotNull
        private static PhpLookupElement createLookupElement(@NotNull ClassUsageContext context, @NotNull PhpUse use) {
            // An import that resolves to a class inserts the way its context needs. Any other
            // import inserts as a namespace.
            PhpLookupElement lookupElement = new PhpLookupElement(use);
            if (resolvesToClass(use)) {
                lookupElement.handler = PhpVariantsUtil.getInsertHandlerForClassContext(context);
            }
            else {
                lookupElement.handler = PhpNamespaceInsertHandler.getInstance();
            }
            return lookupElement;
        }

        @Nullable
        private static PhpClass getClass(@NotNull PhpNamedElement element) {
            if (element instanceof PhpClass) {
                return (PhpClass)element;
            }
            else if (element instanceof PhpUse) {
                PhpReference reference = ((PhpUse)element).getTargetReference();
                // Any class among the target's global resolve results, or null when there is none.
                return (PhpClass)(reference != null ? reference.resolveGlobal(false)
                    .stream().filter(PhpClass.class::isInstance).findAny().orElse(null) : null);
            }
            return null;
        }

        private static void addIfTrait(@NotNull PhpClass aTrait, @NotNull PhpNamedElement namedElement, @NotNull ClassUsageContext context,
                                       @NotNull CompletionResultSetWrapper result) {
            if (aTrait.isTrait()) {
                addLookupElement(aTrait, namedElement, context, result);
            }
        }

        /**
         * Interfaces only. An interface already in the current class's implements list is skipped,
         * compared by short name ignoring case. \iterable is skipped in extends, static,
         * implements and import positions.
         */
        private static void addIfInterface(@NotNull PhpClass anInterface, @NotNull PhpNamedElement namedElement,
                                           @NotNull ClassUsageContext context, @NotNull CompletionResultSetWrapper result,
                                           @NotNull PsiElement position) {
            if (!anInterface.isInterface()) {
                return;
            }
            if (context.isInImplements()) {
                // In an implements context the position lies in the implements list, whose parent
                // is the class.
                PhpClass aClass = (PhpClass) position.getParent().getParent();
                for (ClassReference element : aClass.getImplementsList().getReferenceElements()) {
                    if (anInterface.getName().equalsIgnoreCase(element.getName())) {
                        return;
                    }
                }
            }
            if (!isNotIterable(anInterface) && (context.isInExtends() || context.isStatic() || context.isInImplements() ||
                                                position.getParent() instanceof PhpUse)) {
                return;
            }
            addLookupElement(anInterface, namedElement, context, result);
        }

        /**
         * Concrete classes only. In extends, the classes already listed and the current class
         * itself are skipped. Classes under \___PHPSTORM_HELPERS are always skipped.
         */
        private static void addIfClass(@NotNull PhpClass aClass, @NotNull PhpNamedElement namedElement, @NotNull ClassUsageContext context,
                                       @NotNull CompletionResultSetWrapper result, @Nullable PhpClass current) {
            if (aClass.isInterface() || aClass.isTrait()) {
                return;
            }
            if (context.isInExtends()) {
                for (ClassReference element : current.getExtendsList().getReferenceElements()) {
                    if (aClass.getName().equalsIgnoreCase(element.getName())) {
                        return;
                    }
                }
            }
            String currentFqn = current != null ? current.getFQN() : null;
            String itemFqn = aClass.getFQN();
            // Inside class \App\Foo with `extends`, \App\Foo is not offered. Outside extends, or
            // with no enclosing class, it is.
            if ((current == null || !context.isInExtends() || !PhpLangUtil.equalsClassNames(currentFqn, itemFqn)) &&
                !itemFqn.startsWith("\\___PHPSTORM_HELPERS")) {
                addLookupElement(aClass, namedElement, context, result);
            }
        }

        private static void addLookupElement(@NotNull PhpClass aClass, @NotNull PhpNamedElement namedElement,
                                             @NotNull ClassUsageContext context, @NotNull CompletionResultSetWrapper result) {
            // An import keeps its own name and handler. Otherwise the class item comes from the
            // context.
            PhpLookupElement lookupElement = namedElement instanceof PhpUse
                    ? createLookupElement(context, (PhpUse) namedElement)
                    : PhpVariantsUtil.getLookupItemForClass(aClass, context);
            if (lookupElement == null) {
                return;
            }
            result.addElement(lookupElement);
        }

        private static boolean isNotIterable(@NotNull PhpClass anInterface) {
            // Compares the FQN with \iterable by class-name equality, not by reference.
            return !PhpLangUtil.equalsClassNames(anInterface.getFQN(), "\\iterable");
        }

        private static LookupElement getBindingKeyword(@NotNull String keyword,
                                                       @NotNull ClassUsageContext context,
                                                       @NotNull Project project,
                                                       @Nullable PhpClass phpClass) {
            // The pseudo-class item is typed with the given class, and with no type outside a
            // class. After new it inserts as a constructor call, elsewhere with static-access
            // insertion.
            PhpType type = phpClass != null ? phpClass.getType() : null;
            InsertHandler handler = context.isInNew() ? PhpClassConstructorInsertHandler.getInstance() : PhpClassStaticInsertHandler.getInstance();
            PhpLookupElement element = new PhpLookupElement(keyword, PhpClassIndex.KEY, PhpIcons.STATIC_CLASS, type, project, handler);
            element.bold = true;
            return element;
        }
    }

    protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            // The reference around the caret leaf: a member reference, or a bare identifier's
            // ConstantReference.
            PsiElement position = parameters.getPosition().getOriginalElement().getParent();
            boolean smart = parameters.getCompletionType() == CompletionType.SMART;
            if (isNamespace(parameters.getPosition().getPrevSibling()) || isForeachKeyOrValue(position) || isClosureUse(position) ||
                isGlobal(position)) {
                return;
            }
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
            // A bare identifier in a class body gets the enclosing class's methods and fields as
            // dynamic members, with access filtered from that class. Outside a class it gets
            // nothing.
            if (position instanceof ConstantReference) {
                PhpClass phpClass = (PhpClass)getParentByCondition(position, PhpClass.INSTANCEOF);
                if (phpClass != null) {
                    UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
                    usageContext.setTargetObjectClass(phpClass);
                    usageContext.setClassForAccessFilter(phpClass);
                    // Magic members are also shown when the typed text starts with "__", so
                    // "__con" shows __construct on the first invocation.
                    boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");
                    if (!includeMagic) {
                        result.addLookupAdvertisement(
                            PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
                    }
                    // Methods are not offered inside isset or unset, since only properties go
                    // there.
                    if (!isIssetOrUnset(position)) {
                        //noinspection unchecked
                        wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
                    }
                    //noinspection unchecked
                    wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
                }
                return;
            }
            else if (!(position instanceof MemberReference)) {
                return;
            }
            PsiElement parent = position.getParent();
            // In a trait conflict rule, the trait's methods come first. A first or smart
            // invocation stops there.
            if (parent instanceof PhpTraitUseRule) {
                addTraitUseRuleMethods(result, position, (PhpTraitUseRule)parent);
                if (parameters.getInvocationCount() <= 1 || smart) {
                    if (!smart) {
                        result.addLookupAdvertisement(
                            PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
                    }
                    return;
                }
            }
            PhpExpression classReference = ((MemberReference)position).getClassReference();
            if (classReference == null) {
                return;
            }
            PhpType phpType = classReference.getType();
            // The object expression's type, resolved where it is written, so that names relative
            // to the file resolve.
            phpType = phpType.globalLocationAware(classReference);
            // When the type has unknown parts and the object expression resolves to nothing, the
            // extended resolve results of the member reference are added to the type.
            if (phpType.hasUnknown() && classReference instanceof PhpReference &&
                ((PhpReference)classReference).resolveGlobal(false).isEmpty()) {
                phpType = new PhpType().add(phpType);
                for (PhpNamedElement element : PhpReferenceImpl.extendedResolve((PhpReference)position)) {
                    phpType.add(element);
                }
            }
            String name = classReference.getName();
            if (StringUtil.isNotEmpty(name)) {
                // During a debug session, the runtime type the debugger reports for that name
                // joins the static type.
                PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(classReference.getProject());
                if (environment != null) {
                    phpType = new PhpType().add(phpType).add(environment.getType(name));
                }
            }
            // The access kind, static or instance, from the reference's operator.
            UsageContext usageContext = new UsageContext(((MemberReference)position).getReferenceType());
            Set<String> set = phpType.getTypes();
            boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");
            if (!includeMagic) {
                result.addLookupAdvertisement(
                    PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
            }
            for (String fqn : set) {
                Project project = position.getProject();
                // For `$this` or `static` on a chained member reference, walks left along the
                // chain, taking the first sorted type of each object expression until the type
                // changes or the chain reaches a non-member.
                while (classReference instanceof MemberReference && ("$this".equals(fqn) || "static".equals(fqn))) {
                    classReference = ((MemberReference)classReference).getClassReference();
                    assert classReference != null;
                    fqn = ContainerUtil.getFirstItem(classReference.getType().global(project).getTypesSorted());
                }
                // `$this` or `static` on a plain variable stands for the enclosing class. Outside
                // a class this type is skipped.
                if (classReference instanceof Variable && ("$this".equals(fqn) || "static".equals(fqn))) {
                    PhpClass aClass = (PhpClass)getParentByCondition(classReference, PhpClass.INSTANCEOF);
                    if (aClass == null) {
                        continue;
                    }
                    fqn = aClass.getFQN();
                }

                PhpIndex index = PhpIndex.getInstance(project);
                // A work queue: the nested users of a trait are appended, so `$this->` inside a
                // trait also offers the members of classes using it, and the usage context records
                // those users.
                Deque<PhpClass> classes = new ArrayDeque<>(index.getAnyByFQN(fqn));
                while (classes.size() > 0) {
                    PhpClass phpClass = classes.removeFirst();
                    if (phpClass.isTrait()) {
                        Collection<PhpClass> users = index.getNestedTraitUsages(phpClass, null);
                        classes.addAll(users);
                        usageContext.setTraitUsers(ContainerUtil.newHashSet(users));
                    }
                    addMembersForClass(position, wrappedResult, parent, name, usageContext, includeMagic, phpClass);
                }

                // An anonymous class's type is "__anonymous@" followed by an offset in the file.
                // "__anonymous@120" looks up the class declared at offset 120.
                if (fqn != null && fqn.startsWith("__anonymous@")) {
                    fqn = fqn.substring("__anonymous@".length());

                    PhpClass anonymousClass =
                            PsiTreeUtil.findElementOfClassAtOffset(position.getContainingFile(), Integer.parseInt(fqn), PhpClass.class, true);
                    if (anonymousClass != null) {
                        addMembersForClass(position, wrappedResult, parent, name, usageContext, includeMagic, anonymousClass);
                    }
                }
            }
            // `::class` is offered after static access on a receiver other than $this, when the
            // project's language level has class-name constants.
            if (usageContext.getState().isStatic() && !usageContext.isThis() &&
                PhpProjectConfigurationFacade.getInstance(position.getProject())
                    .getLanguageLevel().hasFeature(PhpLanguageFeature.CLASS_NAME_CONST)) {
                wrappedResult.addElement(LookupElementBuilder.create("class"));
            }
        }

        private static void addMembersForClass(final PsiElement position, final CompletionResultSetWrapper wrappedResult, final PsiElement parent, final String name, final UsageContext usageContext, boolean includeMagic, final PhpClass phpClass) {
            // usageContext is shared across calls and overwritten here for each target class.
            // Access is filtered from the enclosing class. Outside any class, with magic requested
            // and the receiver named this, the class that $this refers to is resolved instead.
            PhpClass currentClass = PsiTreeUtil.getParentOfType(position, PhpClass.class);
            boolean resolveThis = includeMagic && currentClass == null && "this".equals(name);
            usageContext.setClassForAccessFilter(resolveThis ? PhpAnnotatorVisitor.resolveThis(position) : currentClass);
            usageContext.setTargetObjectClass(phpClass);
            usageContext.setThis("this".equals(name));
            // Methods are left out when the reference sits in a multi-assignment, or in a
            // variable, unless the member follows `{`. Fields are always added.
            if (!(parent instanceof MultiassignmentExpression) && (!(parent instanceof Variable) || isOfType(position.getPrevSibling(), PhpTokenTypes.chLBRACE))) {
                //noinspection unchecked
                wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
            }
            //noinspection unchecked
            wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
            // an enum's cases are no fields: offered beside its constants
            if (usageContext.getState().isStatic()) {
                wrappedResult.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getEnumCases(), includeMagic, usageContext));
            }
        }

        private static void addTraitUseRuleMethods(@NotNull CompletionResultSet result,
                                                   @NotNull PsiElement position,
                                                   @NotNull PhpTraitUseRule traitUseRule) {
            // With a Trait:: qualifier only that trait's methods are offered. Without one, the
            // methods of every trait the rule names are found by FQN.
            ClassReference traitReference = getTraitReference(traitUseRule);
            PhpClass phpClass = PsiTreeUtil.getParentOfType(position, PhpClass.class);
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

        private static void addTraitMethods(@NotNull CompletionResultSet result,
                                            @Nullable PhpClass phpClass,
                                            @NotNull PhpClass trait) {
            // PARENT state, with access filtered from the class using the trait. No magic methods
            // are offered.
            UsageContext usageContext = new UsageContext(PhpModifier.State.PARENT);
            usageContext.setClassForAccessFilter(phpClass);
            usageContext.setTargetObjectClass(trait);
            //noinspection unchecked
            result.addAllElements(PhpVariantsUtil.getLookupItems(trait.getMethods(), false, usageContext));
        }
    }

    private static class PhpClassMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            // @depends offers only the enclosing class's own methods, not inherited ones.
            PhpClass containingClass = (PhpClass) getParentByCondition(position, PhpClass.INSTANCEOF);
            if (containingClass != null) {
                for (Method m : containingClass.getOwnMethods()) {
                    result.addElement(new PhpLookupElement(m));
                }
            }
        }

    }

    private static class PhpDataProviderTagCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PhpClass containingClass = (PhpClass) getParentByCondition(position, PhpClass.INSTANCEOF);
            if (containingClass != null) {
                // @dataProvider offers the class's own methods that are not tests.
                for (Method m : containingClass.getOwnMethods()) {
                    if (!PhpUnitUtil.isTestMethod(m)) {
                        result.addElement(new PhpLookupElement(m));
                    }
                }

                // A first invocation stops the later providers and shows a hint. A second one, or
                // a tag outside a class, falls through to classes and functions.
                if (parameters.getInvocationCount() <= 1) {
                    result.stopHere();
                    result.addLookupAdvertisement(
                        PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
                    return;
                }
            }
            addClassesAndFunctions(parameters, context, result);
        }
    }

    private static class PhpLangTagCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            // "text" comes first, then every registered language ID that is neither a template
            // language nor a dependent one.
            result.addElement(LookupElementBuilder.create("text"));
            Collection<Language> languages = Language.getRegisteredLanguages();
            for (Language language : languages) {
                if (!(language instanceof TemplateLanguage) && !(language instanceof DependentLanguage)) {
                    String id = language.getID();
                    if (StringUtil.isNotEmpty(id)) {
                        result.addElement(LookupElementBuilder.create(id));
                    }
                }
            }
        }

    }

    private static class PhpCoversTagCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition();
            Project project = position.getProject();
            PhpIndex phpIndex = PhpIndex.getInstance(project);
            // After `::` in a covers tag: the methods of the default covered class, or all
            // functions when there is none. Otherwise non-test classes.
            if (isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC)) {
                PsiElement parent = position.getParent();
                // Only `@covers ::method`, where the tag value itself starts with `::`. A form
                // such as `Foo::` returns with no items.
                if (!isOfType(parent, PhpDocElementTypes.phpDocTagValue) || !isOfType(parent.getFirstChild(), PhpTokenTypes.DOC_STATIC)) {
                    return;
                }
                // The class name that PhpUnitUtil derives from the enclosing test class. With no
                // class, null is passed and functions are offered.
                addCoveredFunctionVariants(parameters, context, result, phpIndex, project,
                                           PhpUnitUtil.getDefaultCoveredClassName(
                                             (PhpClass)PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF)));
            }
            else {
                addNonTestClasses(parameters, result, position, phpIndex);
            }
        }

        private static void addCoveredFunctionVariants(@NotNull CompletionParameters parameters, ProcessingContext context,
                                                       @NotNull CompletionResultSet result,
                                                       @NotNull PhpIndex phpIndex, @NotNull Project project,
                                                       @Nullable String coveredClassName) {
            if (coveredClassName != null) {
                boolean includeMagic = parameters.getInvocationCount() > 1;
                for (PhpClass phpClass : phpIndex.getClassesByFQN(PhpLangUtil.toFQN(coveredClassName))) {
                    //noinspection unchecked
                    for (LookupElement element : PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, null)) {
                        ((PhpLookupElement)element).handler = PhpFunctionInsertHandler.getInstance();
                        result.addElement(element);
                    }
                }
            }
            else {
                // With no default class, all functions are offered, with special references
                // skipped.
                addFunctionVariants(project, null, PhpCompletionSorting.wrapResult(parameters, context, result), false, true);
            }
        }

        private static void addNonTestClasses(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result,
                                              @NotNull PsiElement position, @NotNull PhpIndex phpIndex) {
            // Classes from the qualifier's namespace when one was typed, excluding test classes. A
            // first invocation stops the later providers.
            String namespace = getNamespace(position.getPrevSibling(), position);
            phpIndex.getAllClassNames(result.getPrefixMatcher())
                .stream().flatMap(name -> phpIndex.getClassesByName(name).stream())
                .filter(
                        clazz -> namespace == null || PhpLangUtil.equalsNamespaceNames(clazz.getNamespaceName(), namespace)
                )
                .filter(clazz -> !isTestClass(clazz, false))
                .forEach(
                        clazz -> {
                            PhpLookupElement item = PhpVariantsUtil.getLookupItem(clazz, null);
                            item.handler = PhpUnitCoversClassInsertHandler.INSTANCE;
                            result.addElement(item);
                        }
                );
            if (parameters.getInvocationCount() <= 1) {
                result.stopHere();
                result.addLookupAdvertisement(
                    PhpBundle.message("completion.press.again.to.see.more.variants", getCompletionActionShortcut()));
            }
        }
    }

    private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement parent = position.getParent();
            // After `new`, items insert a constructor call. Elsewhere they insert a plain
            // reference.
            boolean inNew = parent instanceof ClassReference && ((ClassReference)parent).getUsageContext().isInNew();
            PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
            //noinspection unchecked
            Collection<PhpClass> subclasses = new ArrayList<PhpClass>(index.getAllSubclasses("\\Throwable"));
            subclasses.addAll(index.getAnyByFQN("\\Throwable"));
            // After a namespace qualifier, only exceptions in that namespace are kept.
            if (parent instanceof PhpReference && isNamespace(position.getPrevSibling())) {
                subclasses = index.filterByNamespace(subclasses, ((PhpReference)parent).getNamespaceName());
            }
            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
            for (PhpClass aClass : subclasses) {
                PhpLookupElement item = PhpVariantsUtil.getLookupItem(aClass, null);
                item.handler = inNew ? PhpClassConstructorInsertHandler.getInstance() :
                               PhpReferenceInsertHandler.getInstance();
                wrappedResult.addElement(item);
            }
            boolean smart = parameters.getCompletionType() == CompletionType.SMART;
            // A first or smart invocation stops the later providers, so the general class list
            // appears only on a repeated basic invocation.
            if (parameters.getInvocationCount() <= 1 || smart) {
                result.stopHere();
                if (!smart) {
                    result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.all.classes", getCompletionActionShortcut()));
                }
            }
        }
    }

    private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement parent = position.getParent();
            PhpDocComment docComment = (PhpDocComment)getParentByCondition(position, PhpDocComment.INSTANCEOF);
            PhpDocTag docTag = (PhpDocTag)getParentByCondition(position, PhpDocTag.INSTANCEOF);
            if (docComment == null) {
                return;
            }
            // The documented element: the doc comment's next sibling, or that sibling's first
            // child when it is a group statement.
            PhpPsiElement next = docComment.getNextPsiSibling();
            if (next instanceof GroupStatement) {
                next = next.getFirstPsiChild();
            }

            // At a tag name the set depends on the documented element. Inside a tag the '@' is
            // already part of it, so the lookup strings drop their '@'.
            if (parent instanceof PhpDocComment || parent instanceof PhpDocTag) {
                boolean at = parent instanceof PhpDocTag;
                if (next instanceof PhpClass) {
                    for (String s : classtags) {
                        result.addElement(createDocTagLookup(at, s));
                    }
                    if (isTestClass((PhpClass) next, false)) {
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
                else if (PhpInjectionUtil.getLargestStringLiteral(next) != null) {
                    result.addElement(createDocTagLookup(at, "@lang"));
                }
                else {
                    for (String s : vartags) {
                        result.addElement(createDocTagLookup(at, s));
                    }
                }
                for (String s : everywheretags) {
                    result.addElement(createDocTagLookup(at, s));
                }

            }
            else if (parent instanceof PhpDocVariable || isSuitableForPhpDocVariable(position)) {
                result = patchResultIfNeeded(result);
                if (next instanceof Function) {
                    for (Parameter p : ((Function) next).getParameters()) {
                        result.addElement(PhpVariantsUtil.getLookupItem(p, null));
                    }
                }
                else if (next != null) {
                    Collection<LookupElement> elements = ContainerUtil.newSmartList();
                    next.accept(new PhpElementVisitor() {
                        // Bounded scan: it stops descending once 100 elements have reached
                        // visitElement or 10 variables are found, and never enters a group
                        // statement.
                        int visited;

                        @Override
                        public void visitElement(PsiElement element) {
                            visited++;
                            if (isOfType(element, PhpTokenTypes.VARIABLE)) {
                                final PsiElement variableParent = element.getParent();
                                if (variableParent instanceof PhpNamedElement) {
                                    final PhpLookupElement lookupElement = PhpVariantsUtil.getLookupItem((PhpNamedElement)variableParent, null);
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
            else if (parent instanceof PhpDocRef && isOfType(position.getPrevSibling(), PhpDocTokenTypes.DOC_STATIC)) {
                for (PhpDocLinkResolver.Result element : PhpDocLinkResolver.resolve(parent.getText(), position)) {
                    PhpClass phpClass = element.getPhpClass();
                    if (phpClass != null) {
                        boolean includeMagic = parameters.getInvocationCount() > 1;
                        result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, null));
                        result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, null));
                    }
                }
                // @covers on a second invocation also gets access filters, `<level>` and
                // `<!level>` for each access level.
                if (docTag instanceof PhpDocCoversTag && parameters.getInvocationCount() > 1) {
                    for (PhpModifier.Access access : PhpModifier.Access.values()) {
                        result.addElement(
                                LookupElementBuilder.create("<" + access.toString() + ">").withIcon(PhpIcons.METHOD));
                        result.addElement(LookupElementBuilder.create("<!" + access.toString() + ">").withIcon(PhpIcons.METHOD));
                    }
                }
            }
            else if (!isPhpUnitTag(docTag)) {
                addClassesAndFunctions(parameters, context, result);
            }
        }

        private static boolean isPhpUnitTag(@Nullable PhpDocTag docTag) {
            if (docTag == null) {
                return false;
            }

            return docTag instanceof PhpDocExpectedExceptionTag ||
                    docTag instanceof PhpDocDataProviderTag ||
                    docTag instanceof PhpDocCoversTag ||
                    StringUtil.equals(docTag.getName(), "@coversDefaultClass");
        }

        private static boolean isSuitableForPhpDocVariable(PsiElement position) {
            if (position.getPrevSibling() == null) {
                PsiElement parent = position.getParent();
                if (isOfType(parent, PhpDocElementTypes.phpDocTagValue)) {
                    PhpPsiElement prevPsiSibling = ((PhpPsiElement)parent).getPrevPsiSibling();
                    if (prevPsiSibling instanceof PhpDocType) {
                        final PsiElement grandParent = parent.getParent();
                        if (grandParent instanceof PhpDocParamTag && ((PhpDocParamTag)grandParent).getFirstPsiChild() == prevPsiSibling) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private static LookupElementBuilder createDocTagLookup(boolean at, String s) {
            // Drops the '@' when it is already typed. @inheritdoc gets no handler, while every
            // other tag inserts a space after it.
            String lookupString = at ? s.substring(1) : s;
            LookupElementBuilder builder = LookupElementBuilder.create(lookupString).withBoldness(true);
            if ("@inheritdoc".equals(s)) {
                return builder;
            }
            return builder.withInsertHandler(new PhpSymbolInsertHandler(' ', true));
        }
    }

    private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PhpIndex index = PhpIndex.getInstance(position.getProject());
            final PsiElement parent = position.getParent();
            // Member references, goto labels and trait uses never take namespace names.
            if (parent instanceof MemberReference) {
                return;
            }
            if (parent instanceof PhpGoto) {
                return;
            }
            if (parent instanceof ClassReference && ((ClassReference)parent).getUsageContext().isInClassUse()) {
                return;
            }
            if (isList(position) || isForeachKeyOrValue(position) || isIssetOrUnset(position) || isClosureUse(position) || isGlobal(position)) {
                return;
            }
            // Anything inside a trait use statement is skipped too.
            if (getParentByCondition(position, true, PhpTraitUseRule.INSTANCEOF, Statement.INSTANCEOF) != null) {
                return;
            }
            String namespaceName;
            // The namespace whose children are offered: the reference's namespace part, the parent
            // of a namespace being declared, or a doc reference's qualifier. A doc reference
            // without a qualifier returns.
            if (parent instanceof PhpReference) {
                namespaceName = ((PhpReference)parent).getNamespaceName();
            }
            else if (parent instanceof PhpNamespace) {
                namespaceName = ((PhpNamespace)parent).getParentNamespaceName();
            }
            else if (parent instanceof PhpDocRef) {
                namespaceName = getNamespace(position.getPrevSibling(), null);
                if(namespaceName == null) {
                    return;
                }
            }
            else {
                return;
            }
            PhpCompletionUtil.addSubNamespaces(namespaceName, result, index, PhpNamespaceInsertHandler.getInstance());
            // A bold `namespace` keyword item is offered too, showing the current namespace,
            // except in declarations, after a qualifier, in use lists and in doc comments.
            if (!(parent instanceof PhpNamespace) && !isNamespace(position.getPrevSibling()) && getUseList(position) == null &&
                getParentByCondition(position, true, PhpDocComment.INSTANCEOF, Statement.INSTANCEOF) == null) {
                LookupElementBuilder lookupElement =
                        LookupElementBuilder.create("namespace").withTailText("(" + namespaceName + ")", true).withIcon(PhpIcons.NAMESPACE)
                                .withBoldness(true).withInsertHandler(PhpNamespaceInsertHandler.getInstance());
                result.addElement(lookupElement);
            }
        }
    }

    private static class PhpCatchVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement variable = position.getParent();
            if (variable instanceof Variable) {
                // Suggested names get `$` added, so "e" becomes "$e".
                suggestNames(variable, position).stream()
                        .map(s -> "$" + s)
                        .map(LookupElementBuilder::create)
                        .forEach(result::addElement);
                // A first invocation stops the later providers so only names show.
                if (parameters.getInvocationCount() <= 1) result.stopHere();
            }
        }
    }

    private static class PhpOpeningTagCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement prevElement = findPrevElement(parameters, result);
            // Right after an opening tag token, offers PHP_OPENING_TAG alone and stops the later
            // providers.
            if (isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG)) {
                result.addElement(PHP_OPENING_TAG);
                result.stopHere();
            }
        }

    }

    private static class PhpSmartFunctionParametersCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            // Applies only to a bare identifier typed as the argument.
            if (!(position.getParent() instanceof ConstantReference)) {
                return;
            }
            // Nothing is offered while a live template is active in the editor.
            if (TemplateManager.getInstance(position.getProject()).getActiveTemplate(parameters.getEditor()) != null) {
                return;
            }
            ParameterList parameterList =
                    (ParameterList) PhpPsiUtil.getParentByCondition(position, true, ParameterList.INSTANCEOF, Statement.INSTANCEOF);
            if (parameterList != null) {
                PsiElement[] referenceParameters = parameterList.getParameters();
                // The argument list is empty, or its only argument is the one being typed, so an
                // item for the whole list fits.
                if (referenceParameters.length == 0 ||
                    referenceParameters.length == 1 && referenceParameters[0] == position.getParent()) {
                    // The item is built for the Function that holds the parameter
                    // PhpWorkaroundUtil finds for the position.
                    Parameter parameter = PhpWorkaroundUtil.getFunctionParameter(position);
                    Function function =
                            (Function) PhpPsiUtil.getParentByCondition(parameter, true, Function.INSTANCEOF, Statement.INSTANCEOF);
                    if (function != null) {
                        result.addElement(new PhpSmartFunctionParametersLookupElement(function));
                    }
                }
            }
        }
    }

    private static class PhpCastCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            addCastTypes(result);
        }
    }

    private static class PhpForeachKeyAndValueCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            if (isForeachKeyOrValue(position)) {
                // A typed `$` gets suggested variable names. Otherwise the list function is
                // offered.
                if (result.getPrefixMatcher().getPrefix().startsWith("$")) {
                    PsiElement parent = position.getParent();
                    Collection<String> names = suggestNames(parent, position);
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

    private static class PhpQualifiedFunctionAndConstantCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement parent = position.getParent();
            PsiElement grandParent = parent.getParent();
            if (isNamespace(position.getPrevSibling()) && parent instanceof PhpReference) {
                String namespaceName = ((PhpReference)parent).getNamespaceName();
                // Only a qualifier that is a non-global FQN counts. One that is just the global
                // namespace returns.
                if (!PhpLangUtil.isFqn(namespaceName) || PhpLangUtil.isGlobalNamespaceFQN(namespaceName)) {
                    return;
                }
                CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
                // In a use statement only the kind it imports is offered, constants or functions.
                // Elsewhere both are.
                if (!(grandParent instanceof PhpUse) || PhpUseImpl.isOfConst((PhpUse)grandParent)) {
                    addConstantVariants(position.getProject(), namespaceName, wrappedResult, false);
                }
                if (!(grandParent instanceof PhpUse) || PhpUseImpl.isOfFunction((PhpUse)grandParent)) {
                    addFunctionVariants(position.getProject(), namespaceName, wrappedResult, false, false);
                }
            }
        }

    }

    private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement parent = position.getParent();
            PsiElement grandParent = parent.getParent();
            boolean nsp = false;
            PsiElement prev = position.getPrevSibling();
            if (isNamespace(prev)) {
                String fqn = getNamespace(prev, parent);
                // The qualifier counts as a namespace for any namespace other than the global one,
                // and then this provider returns.
                if (fqn == null || !PhpLangUtil.isFqn(fqn) || !PhpLangUtil.isGlobalNamespaceFQN(fqn)) {
                    nsp = true;
                }
            }
            if (nsp || isList(position) || isForeachKeyOrValue(position) || isIssetOrUnset(position) || isClosureUse(position) ||
                isGlobal(position)) {
                return;
            }
            // Only leaves in plain expression positions qualify: not variables, class, member or
            // function references, goto labels, comments or doc comments.
            if (!(position instanceof LeafPsiElement) || parent instanceof Variable || parent instanceof ClassReference ||
                parent instanceof MemberReference || parent instanceof FunctionReference || parent instanceof PhpGoto ||
                position instanceof PsiCommentImpl || getParentByCondition(position, PhpDocComment.INSTANCEOF) != null) {
                return;
            }

            CompletionResultSetWrapper wrappedResult = PhpCompletionSorting.wrapResult(parameters, context, result);
            // Explicit invocation has a count above 0. The automatic popup, at 0, needs a
            // non-empty prefix.
            if (parameters.getInvocationCount() > 0 || wrappedResult.getPrefixMatcher().getPrefix().length() > 0) {
                boolean isUse = grandParent instanceof PhpUse;
                if (!isUse || PhpUseImpl.isOfConst((PhpUse)grandParent)) {
                    // A group use restricts results to its namespace. In a use statement special
                    // references are skipped.
                    addConstantVariants(position.getProject(), getNamespaceNameForGroupUse(position), wrappedResult, isUse);
                }
                if (!isUse || PhpUseImpl.isOfFunction((PhpUse)grandParent)) {
                    addFunctionVariants(position.getProject(), getNamespaceNameForGroupUse(position), wrappedResult, false, isUse);
                }
                // Imported constants and functions are offered with the matching insert handler.
                Collection<PhpUse> uses = getUses(position);
                for (PhpUse use : uses) {
                    if (PhpUseImpl.isOfConst(use)) {
                        PhpLookupElement element = new PhpLookupElement(use);
                        element.handler = PhpReferenceInsertHandler.getInstance();
                        wrappedResult.addElement(element);
                    }
                    else if (PhpUseImpl.isOfFunction(use)) {
                        PhpLookupElement element = new PhpLookupElement(use);
                        element.handler = PhpFunctionInsertHandler.getInstance();
                        wrappedResult.addElement(element);
                    }
                }
            }
        }
    }

    private static class PhpFuncRefCompletionProvider extends CompletionProvider<CompletionParameters> {
        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
            PsiElement position = parameters.getPosition().getOriginalElement();
            PsiElement parent = position.getParent();
            // Only function references that are not member references, or doc references.
            if ((!(parent instanceof FunctionReference) || parent instanceof MemberReference) &&
                !(parent instanceof PhpDocRef)) {
                return;
            }
            PsiElement prev = position.getPrevSibling();
            // After `->` a method, not a function, is expected.
            if (isOfType(prev, PhpTokenTypes.ARROW)) {
                return;
            }
            // The namespace comes from a group use first, otherwise from a qualifier before the
            // name.
            String namespaceName = getNamespaceNameForGroupUse(position);
            if (namespaceName == null && isNamespace(prev)) {
                String fqn = getNamespace(prev, parent);
                namespaceName = fqn != null ? PhpLangUtil.toFQN(fqn) : null;
            }
            addFunctionVariants(position.getProject(), namespaceName, PhpCompletionSorting.wrapResult(parameters, context, result), false,
                                parent.getParent() instanceof PhpUse);
        }
    }

    private static class TypeHintSuggestionsProvider extends CompletionProvider<CompletionParameters> {
        public static final char NAMESPACE_SEPARATOR = '\\';
        public static final char VARIABLE_PREFIX = '$';

        @Override
        protected void addCompletions(@NotNull CompletionParameters parameters,
                                      ProcessingContext processingContext,
                                      @NotNull CompletionResultSet resultSet) {
            final PsiElement position = parameters.getPosition();
            final Parameter parameter = (Parameter)PhpPsiUtil.getParentByCondition(position, Parameter.INSTANCEOF);
            if (parameter != null) {
                final Collection<String> names = suggestNames(parameter, position);
                final String positionText = position.getText();
                for (String name : names) {
                    // Names holding a namespace separator are skipped. The others get `$` added,
                    // and one equal to the text already typed is not offered.
                    if (!StringUtil.containsChar(name, NAMESPACE_SEPARATOR)) {
                        final String lookupName = VARIABLE_PREFIX + name;

                        if (!positionText.equals(lookupName)) {
                            resultSet.addElement(LookupElementBuilder.create(lookupName));
                        }
                    }
                }
            }
        }
    }

    /**
     * The anonymous class that the type name "__anonymous@" + offset stands for: the class declared at that offset of
     * the position's file, or null.
     */
    public static @Nullable PhpClass findAnonymousClass(@NotNull PsiElement position, @NotNull String fqn) {
        // "__anonymous@57" gives the offset 57. A rest that is not a number makes Integer.parseInt
        // throw NumberFormatException.
        String offset = fqn.substring("__anonymous@".length());
        return PsiTreeUtil.findElementOfClassAtOffset(position.getContainingFile(), Integer.parseInt(offset), PhpClass.class, true);
    }
}
