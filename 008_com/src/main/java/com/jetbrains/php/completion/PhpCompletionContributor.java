/*
 * Supplies PHP code completion by registering one completion provider per PSI context, each keyed
 * by the type of the parent or an ancestor of the leaf at the caret. A single position can match
 * several patterns, for example a leaf under a PhpReference, and then every matching provider adds
 * its variants to the same result. Static initializers load a list of function names from a
 * bundled resource and build three keyword arrays before any provider runs. fillCompletionVariants
 * first handles two cases itself, code after a try block and an unfinished class header, and
 * otherwise hands over to the registered providers. The providers share the static helpers isList,
 * isForeachKeyOrValue, patchResultIfNeeded and addUsedClasses to decide when to stay silent and
 * how to match prefixes.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.DependentLanguage;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.SuggestedNameInfo;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.NameSuggestionProvider;
import com.intellij.refactoring.rename.PreferrableNameSuggestionProvider;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.LineReader;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugRuntimeEnvironment;
import com.jetbrains.php.debug.common.PhpRuntimeVariable;
import com.jetbrains.php.injection.PhpInjectionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLangTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.ResolveExtended;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.data.PhpStubDataMarker;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;

import gnu.trove.THashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCompletionContributor extends CompletionContributor {
  /**
   * The lookup string is "php" but the list shows "<?php". The expression provider offers it when
   * the element just before the typed prefix is a PHP opening tag.
   */
  public static final LookupElement PHP_OPENING_TAG = LookupElementBuilder.create("php").withPresentableText("<?php");
  /**
   * Starts as an empty array and is replaced by the first static block with one entry per line of
   * functions.txt. It stays empty when that resource cannot be found.
   */
  @NonNls public static String[] predefinedFunctions = ArrayUtil.EMPTY_STRING_ARRAY;

  /**
   * True for an element whose direct parent is a ForeachStatement. isForeachKeyOrValue uses it to
   * stop its parent walk at the foreach's direct child.
   */
  private static final Condition<PsiElement> CHILD_OF_FOREACH = new Condition<PsiElement>() {
    public boolean value(PsiElement element) {
      return element.getParent() instanceof ForeachStatement;
    }
  };

  /**
   * Holds every keyword from the keyword token set except the class-only ones, followed by self
   * and parent. All entries are bold and have no insert handler, unlike the two arrays below.
   */
  @NonNls private static final LookupElementBuilder[] keywords;
  /**
   * Offered only inside non-interface class bodies. Each entry carries the shared space-inserting
   * handler.
   */
  private static final LookupElementBuilder[] classOnlyKeywords;
  /**
   * Offered inside both classes and interfaces. Each entry carries the shared space-inserting
   * handler.
   */
  private static final LookupElementBuilder[] interfaceKeywords;

  static {
    // Declared outside the try so that the finally block can close it.
    InputStream predefined = null;
    try {
      // A relative name, so the resource is looked up next to this class in its package.
      predefined = PhpCompletionContributor.class.getResourceAsStream("functions.txt");
      // A missing resource is not an error here and leaves predefinedFunctions empty.
      if (predefined != null) {
        LineReader lineReader = new LineReader(predefined);
        final List<byte[]> list = lineReader.readLines();
        predefinedFunctions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
          byte[] bytes = list.get(i);
          // Decodes each line with the platform default charset.
          predefinedFunctions[i] = new String(bytes);
        }
      }
    }
    catch (Exception e) {
      // Any read failure becomes an unchecked exception, and inside a static initializer that
      // makes loading of this class fail.
      throw new RuntimeException(e);
    }
    finally {
      // A failure while closing is ignored, because the lines have already been read.
      if (predefined != null) {
        try {
          predefined.close();
        }
        catch (IOException e) {
          // well, we tried
        }
      }
    }

  }

  /**
   * These words are filtered out of the general keywords array and offered only by the class-level
   * provider for non-interface classes.
   */
  private static final String[] classOnlyKeywordsStrings = {"abstract", "final", "private", "protected", "use", "var"};
  /**
   * The class-level provider offers these in every class or interface body.
   */
  private static final String[] interfaceKeywordsStrings = {"const", "function", "public", "static"};
  /**
   * Tag names offered in a doc comment that precedes a function or method.
   */
  private static final String[] functags = {"@deprecated", "@inheritdoc", "@internal", "@link", "@param", "@return", "@see", "@throws"};
  /**
   * Tag names offered in a doc comment that precedes a class.
   */
  private static final String[] classtags = {"@deprecated", "@inheritdoc", "@link", "@method", "@property", "@see"};
  /**
   * Tag names offered in a doc comment that precedes anything other than a class, a function or a
   * string literal.
   */
  private static final String[] vartags = {"@global", "@var"};
  /**
   * Offered in addition to the class or function tags when the documented class is a PHPUnit test
   * class or the documented method is a test method.
   */
  private static final String[] phpunittags = {
    "@author", "@after", "@afterClass", "@backupGlobals", "@backupStaticAttributes", "@before", "@beforeClass", "@codeCoverageIgnore",
    "@covers", "@coversDefaultClass", "@coversNothing", "@dataProvider", "@depends", "@expectedException", "@expectedExceptionCode",
    "@expectedExceptionMessage", "@expectedExceptionMessageRegExp", "@group", "@large", "@medium", "@outputBuffering", "@preserveGlobalState",
    "@requires", "@runTestsInSeparateProcesses", "@runInSeparateProcess", "@small", "@test", "@testdox", "@ticket",
    "@uses"
  };

  /**
   * A single stateless instance shared by every class-level keyword. It must be declared before
   * the static block that calls createKeywords, because static fields initialize in textual order.
   */
  private static final PhpKeywordBasicInsertHandler KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER = new PhpKeywordBasicInsertHandler();

  /**
   * Makes sure an accepted keyword is followed by one space without doubling an existing one.
   */
  private static class PhpKeywordBasicInsertHandler implements InsertHandler {
    public void handleInsert(InsertionContext context, LookupElement item) {

      // When the user accepted with a space, the typed space is dropped, and the check below
      // decides whether a space is needed at all. Example: accepting "final" with a space before
      // an existing " function" adds nothing, because the caret sits on whitespace with no
      // newline.
      if (context.getCompletionChar() == ' ') {
        context.setAddCompletionChar(false);
      }

      final PsiFile file = context.getFile();
      // Looks at the element right after the inserted keyword.
      final PsiElement element = file.findElementAt(context.getEditor().getCaretModel().getOffset());
      // A space is inserted unless the caret is already on whitespace within the same line.
      // Whitespace that contains a newline, or any non-whitespace token, gets one, so "fin" at the
      // end of a line becomes "final ".
      if (!(element instanceof PsiWhiteSpace) || element.textContains('\n')) {
        PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), " ");
        // Commits the document so that the PSI matches the text with the new space for anything
        // that runs after this handler.
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
      }
    }

    /**
     * Shows the handler as its simple class name, for example in debug output.
     */
    public String toString() {
      return getClass().getSimpleName();
    }
  }

  static {
    // The keyword token types, whose names give the keyword texts.
    final IElementType[] iElementTypes = PhpTokenTypes.tsKEYWORDS.getTypes();
    final ArrayList<LookupElementBuilder> kw = new ArrayList<LookupElementBuilder>(iElementTypes.length);

    // Token names may carry this suffix. Stripping it turns a name such as "abstract keyword" into
    // the literal "abstract".
    final String keywordMarker = " keyword";
    for (final IElementType type : iElementTypes) {
      String s = type.toString();
      // Names without the suffix are used as they are.
      if (s.endsWith(keywordMarker)) {
        s = s.substring(0, s.length() - keywordMarker.length());
      }
      // Keeps a keyword whose binary search result is negative, that is, one absent from the
      // list. The search is only valid because
      // classOnlyKeywordsStrings is sorted, so new entries must keep alphabetical order.
      if (Arrays.binarySearch(classOnlyKeywordsStrings, s) < 0) {
        final LookupElementBuilder lookupString = LookupElementBuilder.create(s).withBoldness(true);
        kw.add(lookupString);
      }
    }

    // self and parent are appended unconditionally after the token-derived keywords.
    kw.add(LookupElementBuilder.create("self").withBoldness(true));
    kw.add(LookupElementBuilder.create("parent").withBoldness(true));
    keywords = kw.toArray(new LookupElementBuilder[kw.size()]);

    // Runs after KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER has been assigned, so every
    // class-level keyword gets a non-null handler.
    classOnlyKeywords = createKeywords(classOnlyKeywordsStrings);
    interfaceKeywords = createKeywords(interfaceKeywordsStrings);
  }

  /**
   * Builds one bold lookup per string, in the same order, each carrying the shared space-inserting
   * handler.
   */
  private static LookupElementBuilder[] createKeywords(final String[] keywordsStrings) {
    final LookupElementBuilder[] elementBuilders = new LookupElementBuilder[keywordsStrings.length];
    for (int i = 0; i < keywordsStrings.length; i++) {
      String classKeywordsString = keywordsStrings[i];
      LookupElementBuilder b = LookupElementBuilder.create(classKeywordsString).withBoldness(true);
      // The with-methods return a builder, so the result is reassigned to keep the handler.
      b = b.withInsertHandler(KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER);
      elementBuilders[i] = b;
    }
    return elementBuilders;
  }

  /**
   * Each extend call ties a pattern on the caret leaf to a provider. withParent tests the leaf's
   * parent, and withSuperParent(n, ...) tests the ancestor n levels up. Several registrations can
   * match the same leaf, so the providers have to filter for themselves.
   */
  public PhpCompletionContributor() {
    // catch (\Exc<caret>) completion
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, Catch.class),
           new PhpExceptionCompletionProvider());

    // throw new \Ex<caret> completion
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(3, PhpThrow.class),
           new PhpExceptionCompletionProvider());

    // @expectedException \Ex<caret> completion
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider());


    // class level (class members) context completion
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(PhpClass.class),
           new PhpClassLevelCompletionProvider());

    // Matches a leaf whose grandparent is an array index.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpArrayIndexCompletionProvider());

    // function, variable etc context completion
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(PhpReference.class),
           new PhpExpressionGlobalCompletionProvider());
    // Uses the same pattern as the global expression provider, so namespace names are offered
    // alongside functions, constants and keywords.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(PhpReference.class),
           new PhpNamespaceCompletionProvider());
    // Also on PhpReference parents, adding class, interface and trait names to the same list.
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(PhpReference.class),
           new PhpClassRefCompletionProvider());
    // A leaf under a ConstantReference also gets variable names, as well as member names (289) and
    // namespace-qualified functions and constants (290).
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
           new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class),
           new PhpVariableCompletionProvider());

    // member reference context completion
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(MemberReference.class),
           new PhpMemberRefCompletionProvider());
    // For a ConstantReference this provider offers the members of the enclosing class.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class), new PhpMemberRefCompletionProvider());
    // Adds variants only when a namespace qualifier precedes the leaf.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
           new PhpQualifiedFunctionAndConstantCompletionProvider());

    // phpdoc completion
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(1, PhpDocPsiElement.class),
           new PhpDocCompletionProvider());
    // @depends offers the methods declared in the enclosing class.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDependsTag.class),
           new PhpClassMethodsCompletionProvider());
    // @dataProvider offers the enclosing class's own methods that are not test methods.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDataProviderTag.class),
           new PhpDataProviderTagCompletionProvider());
    // @covers offers the class's own methods plus all non-test class names.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocCoversTag.class),
           new PhpCoversTagCompletionProvider());
    // @lang offers language IDs.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocLangTag.class),
           new PhpLangTagCompletionProvider());

    // function reference completion
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(FunctionReference.class),
           new PhpFuncRefCompletionProvider());

    // Completes the name in a namespace declaration, starting from its parent namespace.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpNamespace.class),
           new PhpNamespaceCompletionProvider());

    // goto label
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpGoto.class),
           new PhpGotoLabelCompletionProvider());

    // A leaf inside a parameter gets variable names suggested from the parameter.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Parameter.class),
           new TypeHintSuggestionsProvider());

    // A leaf inside a method declaration gets name suggestions, including methods that can be
    // overridden.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Method.class),
           new PhpOverriddenMethodsCompletionProvider());

    // A leaf inside a field declaration gets field name suggestions.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Field.class), new PhpOverriddenFieldsCompletionProvider());

    // A leaf two levels under a foreach gets key and value name suggestions, but only inside the
    // foreach parentheses.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, ForeachStatement.class),
           new PhpForeachKeyAndValueCompletionProvider());
  }

  /**
   * Handles two header situations before the registered providers run. When either applies it adds
   * its own variants and returns, so no provider contributes. The ProcessingContext is used only
   * for the pattern matches here.
   */
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    ProcessingContext context = new ProcessingContext();
    final PsiElement position = parameters.getPosition();
    // Matches when the leaf's grandparent comes right after a Try sibling, which is code typed
    // directly after a try block.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        PlatformPatterns.psiElement().withSuperParent(2,
                                                      PlatformPatterns.psiElement().afterSibling(PlatformPatterns.psiElement(Try.class)))
          .accepts(position, context)) {
      // The pattern has just matched, so the grandparent's previous PSI sibling is taken as that
      // Try.
      Try aTry = (Try)((PhpPsiElement)position.getParent().getParent()).getPrevPsiSibling();
      // Only a try without any catch clause gets the lone "catch " variant, and the parentheses
      // handler adds the argument parentheses. A try that already has catches falls through to
      // normal completion.
      if (aTry.getCatchClauses().length == 0) {
        result.addElement(LookupElementBuilder.create("catch ").withInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS));
        return;
      }
    }
    // Matches when the leaf's grandparent follows a PhpClass sibling.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        PlatformPatterns.psiElement().withSuperParent(2,
                                                      PlatformPatterns.psiElement().afterSibling(PlatformPatterns.psiElement(PhpClass.class)))
          .accepts(position, context)) {
      final PsiElement parent = position.getParent().getParent();
      // Only a grandparent that is a Statement is handled. Otherwise normal completion runs.
      if (parent instanceof Statement) {
        final PhpClass aClass = (PhpClass)((Statement)parent).getPrevPsiSibling();
        // A class without a closing brace has an unfinished header, for example "class A ex". A
        // class that is already closed falls through to normal completion.
        if (!PhpPsiUtil.isOfType(aClass.getLastChild(), PhpTokenTypes.chRBRACE)) {
          final ExtendsList extendsList = aClass.getExtendsList();
          // The text test includes the trailing space, so "extends " is offered only while the
          // header does not already contain it.
          if (!extendsList.getText().contains("extends ")) {
            result.addElement(LookupElementBuilder.create("extends "));
          }
          final ImplementsList implementsList = aClass.getImplementsList();
          // Interfaces never get "implements", and neither does a class that already contains it.
          if (!implementsList.getText().contains("implements ") && !aClass.isInterface()) {
            result.addElement(LookupElementBuilder.create("implements "));
          }
          // Returns even when both checks add nothing, so an open header never gets ordinary
          // expression variants.
          return;
        }
      }
    }

    // Every other position goes to the providers registered in the constructor.
    super.fillCompletionVariants(parameters, result);
  }

  /**
   * Inside a class body it offers interface keywords always and class-only keywords unless the
   * class is an interface. Inside an interface, for example, the offers are const, function,
   * public and static.
   */
  private static class PhpClassLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, final ProcessingContext context, @NotNull CompletionResultSet result) {
      // Uses the element from the original file rather than from the completion copy.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      if (parent instanceof PhpClass) {
        for(LookupElementBuilder keyword : interfaceKeywords) {
          result.addElement(keyword);
        }

        if (!((PhpClass)parent).isInterface()) {
          for (LookupElementBuilder keyword : classOnlyKeywords) {
            result.addElement(keyword);
          }
        }
      }
    }
  }

  /**
   * Offers global constants, functions and keywords where a plain expression name can appear.
   */
  private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {
    public void addCompletions(@NotNull CompletionParameters parameters, final ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      // Looks at the character just before the typed prefix. Example: caret at offset 10 with
      // prefix "ph" gives 10 - 1 - 2 = 7, the position right before "ph" at 8 and 9.
      final PsiElement z = parameters.getOriginalFile().findElementAt(parameters.getOffset()-1-result.getPrefixMatcher().getPrefix().length());
      // After an opening tag only "<?php" is meaningful. stopHere keeps later contributors out,
      // but this method still goes on with the steps below.
      if (PhpPsiUtil.isOfType(z, PhpTokenTypes.PHP_OPENING_TAG)) {
        result.addElement(PHP_OPENING_TAG);
        result.stopHere();
      }

      // nsp becomes true when a namespace qualifier precedes the leaf and that qualifier is not
      // the global namespace. Such a leaf gets no global constants, functions or keywords here.
      boolean nsp = false;
      if (position.getPrevSibling() instanceof PhpNamespaceReference) {
        String fqn = ((PhpNamespaceReference)position.getPrevSibling()).getFullName();
        // A null name, a name that is not fully qualified, or a fully qualified name other than
        // the global one all count as a real namespace.
        if (fqn == null || !PhpLangUtil.isFqn(fqn) || ! PhpLangUtil.isGlobalNamespaceFQN(fqn)) {
          nsp = true;
        }
      }
      // Skips list() targets, foreach keys and values, non-leaf positions, comments, and positions
      // whose parent is one of the listed kinds. Those positions belong to other providers.
      if (!nsp &&
        !isList(position) &&
        !isForeachKeyOrValue(position) &&
        position instanceof LeafPsiElement &&
          !(parent instanceof Variable ||
            parent instanceof ClassReference ||
            parent instanceof MemberReference ||
            parent instanceof PhpGoto ||
            parent instanceof PhpUse ||
            parent instanceof PhpNamespace ||
            parent instanceof PhpNamespaceReference ||
            parent instanceof StringLiteralExpression ||
            position instanceof PsiCommentImpl)) {
        // Inside a doc comment, or when the leaf is the name of a method declaration, constants
        // and functions are skipped. Keywords are still added at 437.
        if (!(PhpPsiUtil.isOfType(position, PhpTokenTypes.IDENTIFIER) &&
              parent instanceof Method &&
              ((Method)parent).getNameNode() == position.getNode() ||
              PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF) != null)) {
          final PrefixMatcher prefixMatcher = result.getPrefixMatcher();
          // An invocation count of 0 means auto-popup. The index is queried then only if something
          // has been typed, so an empty auto-popup does not list every symbol.
          if (parameters.getInvocationCount() > 0 || prefixMatcher.getPrefix().length() > 0) {
            // Collects into a hash set, starting at capacity 20, before adding anything to the
            // result.
            Collection<LookupElement> list = new THashSet<LookupElement>(20);
            PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
            final Collection<String> constantNames = phpIndex.getAllConstantNames(prefixMatcher);
            for (String name : constantNames) {
              // Constants insert through the reference handler, while functions below use the
              // function handler.
              list.add(new PhpLookupElement(name, PhpConstantIndex.KEY, position.getProject(), PhpReferenceInsertHandler.getInstance()));
            }

            final Collection<String> functionNames = phpIndex.getAllFunctionNames(prefixMatcher);
            for (String name : functionNames) {
              list.add(new PhpLookupElement(name, PhpFunctionIndex.KEY, position.getProject(), PhpFunctionInsertHandler.getInstance()));
            }

            for (LookupElement v : list) {
              result.addElement(v);
            }
          }
        }
        // Added whenever the outer condition holds, whatever the two inner checks decided.
        for (LookupElementBuilder keyword : keywords) {
          result.addElement(keyword);
        }
      }
    }
  }


  /**
   * Offers class members. A ConstantReference inside a class gets the enclosing class's members in
   * the dynamic state. A MemberReference gets the members of every class that the qualifier's type
   * names, plus whatever ResolveExtended resolves.
   */
  protected static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {

    protected void addCompletions(@NotNull CompletionParameters parameters, final ProcessingContext context, @NotNull CompletionResultSet result) {
      // Here position is the parent of the caret leaf, not the leaf itself.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      if (isForeachKeyOrValue(position)) {
        return;
      }
      if (position instanceof ConstantReference) {
        final PhpClass phpClass = (PhpClass)PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
        if (phpClass != null) {
          // For an unqualified name inside a class, the same class is both the object whose
          // members are listed and the class used to filter by access.
          UsageContext usageContext = new UsageContext(PhpModifier.State.DYNAMIC);
          usageContext.setTargetObjectClass(phpClass);
          usageContext.setClassForAccessFilter(phpClass);

          // Magic members are included on a second invocation, or when the leaf text starts with
          // "__", as in "__con".
          boolean includeMagic = parameters.getInvocationCount() > 1 ||
                                    parameters.getPosition().getText().startsWith("__");
          if (!includeMagic) result.addLookupAdvertisement("Invoke completion again to see more variants.");

          result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
          result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));

        }
      }
      else if (position instanceof MemberReference) {
        PhpExpression classReference = ((MemberReference)position).getClassReference();
        // Without a qualifier there is no type to resolve, so nothing is added.
        if (classReference == null) return;
        PhpType phpType = classReference.getType();
        phpType = phpType.globalLocationAware(classReference);

        final String name = classReference.getName();
        if (StringUtil.isNotEmpty(name)) {
          // During a debug session the runtime type recorded under the qualifier's name is added
          // to the static type.
          PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(classReference.getProject());
          if (environment != null) {
            phpType.add(environment.getType(name));
          }
        }

        final UsageContext usageContext = new UsageContext(((MemberReference)position).getReferenceType());
        Set<String> set = phpType.getTypes();
        // Uses the same rule for magic members as the ConstantReference branch above.
        final boolean includeMagic = parameters.getInvocationCount() > 1 ||
                                     parameters.getPosition().getText().startsWith("__");
        if (!includeMagic) result.addLookupAdvertisement("Invoke completion again to see more variants.");

        // Handles each type name of the qualifier separately, and each can add members of several
        // classes.
        for (String clatt : set) {
          Project project = position.getProject();
          // Walks a chain leftwards while the type is $this or static and the qualifier is itself
          // a member reference. Each step replaces clatt with the first global type of the next
          // qualifier inward.
          while (classReference instanceof MemberReference && ("$this".equals(clatt) || "static".equals(clatt))) {
            classReference = ((MemberReference)classReference).getClassReference();
            // Asserts that each inner member reference has a qualifier, which is checked only when
            // assertions are enabled.
            assert classReference != null;
            //noinspection AssignmentToForLoopParameter
            clatt = ContainerUtil.getFirstItem(classReference.getType().global(project).getTypes());
          }

          // A $this or static that remains on a variable resolves to the FQN of the class around
          // that variable. Outside any class this type is skipped.
          if (classReference instanceof Variable && ("$this".equals(clatt) || "static".equals(clatt))) {
            PhpClass aClass = (PhpClass)PhpPsiUtil.getParentByCondition(classReference, PhpClass.INSTANCEOF);
            if (aClass == null) continue;
            clatt = aClass.getFQN();
          }
          final PhpIndex index = PhpIndex.getInstance(project);

          // One FQN can match several class definitions, and each one contributes members.
          final Collection<PhpClass> classes = index.getAnyByFQN(clatt);

          for (PhpClass phpClass : classes) {
            // Access is filtered against the class around the caret, which is null outside a
            // class, while members come from the candidate class.
            usageContext.setClassForAccessFilter((PhpClass)PsiTreeUtil.getParentOfType(position, PhpClass.class));
            usageContext.setTargetObjectClass(phpClass);
            // When the reference sits directly in a list() assignment, methods are left out and
            // only fields are offered.
            if (!(position.getOriginalElement().getParent() instanceof MultiassignmentExpression)) {
              result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), includeMagic, usageContext));
            }
            result.addAllElements(PhpVariantsUtil.getLookupItems(phpClass.getFields(), includeMagic, usageContext));
          }
        }
        // Adds members that ResolveExtended finds for the reference, after the type-based loop.
        result.addAllElements(PhpVariantsUtil.getLookupItems(ResolveExtended.resolveMembers((MemberReference)position), includeMagic,
                                                             usageContext));
        // Static access also gets "class", for the ClassName::class form.
        if (usageContext.getState().isStatic()) {
          result.addElement(LookupElementBuilder.create("class")); // ClassName::class
        }
      }
    }
  }

  /**
   * Offers class, interface and trait names for class references, constant references and PHPDoc
   * types.
   */
  private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext processingContext, @NotNull CompletionResultSet result) {
      // Works on the parent of the caret leaf.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      if (!(position instanceof ClassReference || position instanceof ConstantReference ||
          position instanceof PhpDocType)) return;

      if (isList(position) || isForeachKeyOrValue(position)) return;
      // A ClassReference supplies its own usage context. Other positions get a fresh one, with the
      // flag set for constant references. A second invocation replaces either with a context built
      // with false.
      ClassUsageContext context = position instanceof ClassReference ? ((ClassReference)position).getUsageContext() :
          new ClassUsageContext(position instanceof ConstantReference);
      if (parameters.getInvocationCount() >= 2) {
        context = new ClassUsageContext(false);
      }
      final PhpIndex phpIndex = PhpIndex.getInstance(parameters.getOriginalFile().getProject());
      final boolean nsp = parameters.getPosition().getPrevSibling() instanceof  PhpNamespaceReference;
      // The namespace name is taken only when a qualifier precedes the leaf and the parent is a
      // reference. Otherwise it stays null.
      String namespaceName = nsp && position instanceof PhpReference ? ((PhpReference)position).getNamespaceName() : null;
      final Collection<PhpClass> variants = new THashSet<PhpClass>();

      // On the first invocation, a qualified or still empty prefix restricts every name list to
      // the namespace. A second invocation lifts the restriction.
      boolean restrict = parameters.getInvocationCount() <= 1 && (nsp || result.getPrefixMatcher().getPrefix().length() == 0);
      if (restrict) {
        result.addLookupAdvertisement("Press again to see global variants.");
      }

      // A type hint in a parameter also gets the bold "array".
      if (position.getParent() instanceof Parameter) {
        result.addElement(LookupElementBuilder.create("array").withBoldness(true));
      }
      // Aliases from use statements come first, through the shared helper.
      addUsedClasses(result, position, context, nsp);

      // Inside an implements list, classes are skipped and only interfaces and traits are
      // gathered.
      if (!context.isInImplements()) {
        classes: for(String className: phpIndex.getAllClassNames(result.getPrefixMatcher())) {
          // Finds the class around the position. The value is the same on every iteration.
          PhpClass current = (PhpClass)PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
          if (context.isInExtends()) {
            // In an extends context, a name already present in the extends list is skipped,
            // comparing without case. So is the element being completed.
            for(ClassReference element: current.getExtendsList().getReferenceElements()) {
              if (element == parameters.getPosition() || className.equalsIgnoreCase(element.getName())) continue classes;
            }
          }
          Collection<PhpClass> classesByName = phpIndex.getClassesByName(className);
          if (restrict) classesByName = phpIndex.filterByNamespace(classesByName, namespaceName);
          for (PhpClass aClass : classesByName) {
            String currentFqn = current != null ? current.getFQN() : null;
            String itemFqn = aClass.getFQN();
            // A class never suggests itself in its own extends list, and FQNs under the helper
            // prefix are never suggested.
            if (current != null && context.isInExtends() && PhpLangUtil.equalsClassNames(currentFqn, itemFqn) ||
                itemFqn.startsWith("\\___PHPSTORM_HELPERS")) continue;
            variants.add(aClass);
          }
        }
      }

      // After new, interfaces and traits are left out and only classes remain.
      if (!context.isInNew()) {
        interfaces: for (String interfaceName: phpIndex.getAllInterfaceNames()) {
          if (context.isInImplements()) {
            // In an implements context the position's grandparent is taken as the class being
            // declared, and names already implemented are skipped.
            PhpClass aClass = (PhpClass)position.getParent().getParent();
            for(ClassReference element: aClass.getImplementsList().getReferenceElements()) {
              if (element == parameters.getPosition() || interfaceName.equalsIgnoreCase(element.getName())) continue interfaces;
            }
          }
          Collection<PhpClass> interfacesByName = phpIndex.getInterfacesByName(interfaceName);
          if (restrict) interfacesByName = phpIndex.filterByNamespace(interfacesByName, namespaceName);
          variants.addAll(interfacesByName);
        }

        final Collection<String> traitNames = phpIndex.getAllTraitNames();
        for (String traitName: traitNames) {
          Collection<PhpClass> byName = phpIndex.getTraitsByName(traitName);
          if (restrict) byName = phpIndex.filterByNamespace(byName, namespaceName);
          variants.addAll(byName);
        }
      }

      // All gathered classes, interfaces and traits become lookups that are shaped by the usage
      // context.
      List<LookupElement> list = PhpVariantsUtil.getLookupItemsForClasses(variants, context);
      result.addAllElements(list);
    }
  }

  /**
   * Offers each use-statement alias in the enclosing namespace, or in the whole file when there is
   * no namespace. Nothing is offered while the caret is inside a use statement itself.
   */
  private static void addUsedClasses(final CompletionResultSet result, PsiElement position, final ClassUsageContext context, final boolean nsp) {
    if (PhpPsiUtil.getParentByCondition(position, false, PhpUse.INSTANCEOF) == null) {
      PsiElement scope = PhpPsiUtil.getParentByCondition(position, PhpNamespace.INSTANCEOF);
      // Code outside any namespace block searches the whole file.
      if (scope == null) scope = position.getContainingFile();
      scope.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpUse(PhpUse use) {
          final String name = use.getName();
          // Skips uses without a name. A namespace-qualified position gets no aliases at all, even
          // though the visitor still runs.
          if (StringUtil.isEmpty(name)) return;
          if (nsp) return;
          final PhpLookupElement element = new PhpLookupElement(use);
          // The insert handler is chosen from the class usage context.
          element.handler = PhpVariantsUtil.getInsertHandlerForClassContext(context);
          result.addElement(element);
        }
      });
    }
  }

  /**
   * Strips the variable markers from the prefix so that names stored without "$" still match.
   * Example: "${fo", "{$fo" and "$fo" all become "fo". The two-character forms are checked before
   * "$" so that both characters are removed. Any other prefix returns the same result set.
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


  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    private static PhpExceptionCompletionProvider myExceptionCompletionProvider = new PhpExceptionCompletionProvider();

    protected void addCompletions(@NotNull CompletionParameters parameters, final ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement parent = position.getParent();
      final PhpDocComment docComment = (PhpDocComment)PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF);
      final PhpDocTag docTag = (PhpDocTag)PhpPsiUtil.getParentByCondition(position, PhpDocTag.INSTANCEOF);
      final boolean isExpectedExceptionTag = docTag instanceof PhpDocExpectedExceptionTag;

      // Outside a doc comment nothing is added.
      if (docComment == null) return;
      // The comment's next sibling is the documented element. When it is a group statement, its
      // first child is used instead.
      PhpPsiElement next = docComment.getNextPsiSibling();
      if (next instanceof GroupStatement) {
        next = next.getFirstPsiChild();
      }

      // Tag names are offered when the leaf sits directly in the comment or in a tag.
      if (parent instanceof PhpDocComment || parent instanceof PhpDocTag) {
        // Inside a tag the "@" has already been typed, so the lookups drop it.
        final boolean at = parent instanceof PhpDocTag;
        if (next instanceof PhpClass) {
          for (String s : classtags) result.addElement(createDocTagLookup(at, s));
          if (PhpUnitUtil.isTestClass((PhpClass) next, false)) {
            for (String s : phpunittags) result.addElement(createDocTagLookup(at, s));
          }
        }
        else if (next instanceof Function) {
          for (String s : functags) result.addElement(createDocTagLookup(at, s));
          if (next instanceof Method && PhpUnitUtil.isTestMethod((Method) next)) {
            for (String s : phpunittags) result.addElement(createDocTagLookup(at, s));
          }
        }
        else if (PhpInjectionUtil.getLargestStringLiteral(next) != null) {
          result.addElement(createDocTagLookup(at, "@lang"));
        }
        else {
          // Anything else, such as a variable assignment, gets the variable tags.
          for (String s : vartags) result.addElement(createDocTagLookup(at, s));
        }
      }
      else if (parent instanceof PhpDocVariable) {
        result = patchResultIfNeeded(result);
        // Before a function, the variants are its parameters.
        if (next instanceof Function) {
          for (Parameter p : ((Function)next).getParameters()) {
            result.addElement(PhpVariantsUtil.getLookupItem(p, null));
          }
        }
        else {
          // Otherwise the names come from the line after the doc line. The text runs from the
          // position to the first newline, is cut at the next newline, and is split on punctuation
          // and whitespace. Example: "list($a, $b) = f();" splits into list, $a, $b and f, so a
          // and b are offered. With no newline after the position nothing is offered, and with
          // only one the text runs to the end of the document.
          final Document document =
            PsiDocumentManager.getInstance(position.getProject()).getDocument(position.getContainingFile().getOriginalFile());
          assert document != null;
          CharSequence charSequence = document.getCharsSequence();
          CharSequence text = charSequence.subSequence(position.getTextOffset(), document.getCharsSequence().length());
          int n = StringUtil.indexOf(text, '\n');
          if (n >= 0) {
            text = text.subSequence(n + 1, text.length());
            n = StringUtil.indexOf(text, '\n');
            if (n >= 0) {
              text = text.subSequence(0, n);
            }

            for (String item : StringUtil.tokenize(text.toString(), ",;:([])= \t")) {
              // Only tokens that start with "$" are offered, without the "$", and the variable
              // insert handler puts the prefix back.
              if (item.charAt(0) == '$') {
                result.addElement(
                  LookupElementBuilder.create(item.substring(1)).withIcon(PhpIcons.VARIABLE).withInsertHandler(PhpVariableInsertHandler.getInstance()));
              }
            }
          }
        }
      }
      else if (isExpectedExceptionTag) {
        // Falls back to the exception provider for @expectedException.
        myExceptionCompletionProvider.addCompletions(parameters, context, result);
      }
      else {
        // Any other doc position, such as a type, gets class names from a fresh class reference
        // provider.
        new PhpClassRefCompletionProvider().addCompletions(parameters, context, result);
      }
    }

    private static LookupElementBuilder createDocTagLookup(boolean at, String s) {
      return LookupElementBuilder.create(at ? s.substring(1) : s).withBoldness(true);
    }
  }


  /**
   * Offers every subclass of \Exception and then \Exception itself. Both insert through the
   * reference handler.
   */
  private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
      Collection<PhpClass> subclasses = index.getAllSubclasses("\\Exception");
      for (PhpClass aClass : subclasses) {
        PhpLookupElement item = PhpVariantsUtil.getLookupItem(aClass, null);
        item.handler = PhpReferenceInsertHandler.getInstance();
        result.addElement(item);
      }
      Collection<PhpClass> exceptions = index.getClassesByFQN("\\Exception");
      for (PhpClass exception : exceptions) {
        PhpLookupElement item = PhpVariantsUtil.getLookupItem(exception, null);
        item.handler = PhpReferenceInsertHandler.getInstance();
        result.addElement(item);
      }
      // On auto-popup or the first invocation, stopHere keeps other providers out, so only
      // exception classes appear until completion is invoked again.
      if (parameters.getInvocationCount() <= 1) {
        result.stopHere();
        result.addLookupAdvertisement("Press again to see all classes.");
      }
    }
  }

  /**
   * Offers sub-namespaces of the namespace that qualifies the reference, or of a namespace
   * declaration's parent.
   */
  private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      final PhpIndex index = PhpIndex.getInstance(position.getProject());
      final PsiElement parent = position.getParent();
      // Member and goto references never get namespaces, and neither do list() or foreach key and
      // value positions.
      if (parent instanceof MemberReference) {
        return;
      }
      if (parent instanceof PhpGoto) {
        return;
      }
      if (isList(position) || isForeachKeyOrValue(position)) return;

      final String namespaceName;
      if (parent instanceof PhpReference) {
        namespaceName = ((PhpReference)parent).getNamespaceName();
      }
      else if (parent instanceof PhpNamespace) {
        namespaceName = ((PhpNamespace)parent).getParentNamespaceName();
      }
      else {
        return;
      }
      // A null namespace name falls back to the empty string, which is passed to addSubNamespaces.
      PhpCompletionUtil.addSubNamespaces(namespaceName == null ? "" :namespaceName, result, index, PhpNamespaceInsertHandler.getInstance());
    }
  }

  /**
   * Offers every goto label that the visitor finds in the goto's visibility scope.
   */
  private static class PhpGotoLabelCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull final CompletionResultSet result) {
      final PsiElement scope = PhpGotoImpl.getVisibilityScope(parameters.getPosition());

      scope.accept(new PhpGotoImpl.PhpGotoBaseVisitor(scope) {
        public void visitPhpGotoLabel(PhpGotoLabel label) {
          // Each label becomes a lookup from the label element itself.
          result.addElement(LookupElementBuilder.create(label));
        }
      });

    }
  }

  /**
   * Offers variables in scope, then runtime or context variables in expression fragments, then
   * superglobals.
   */
  protected static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      result = patchResultIfNeeded(result);
      PsiElement position = parameters.getPosition();
      // A second invocation also asks for global variables.
      boolean allGlobals = parameters.getInvocationCount() > 1;
      final PhpUseList useList = (PhpUseList) PhpPsiUtil.getParentByCondition(position, PhpUseList.INSTANCEOF);
      // Inside a closure's use list, variables come from the enclosing scope. The position moves
      // to the use list's grandparent, and globals are turned off.
      if (useList != null) {
        allGlobals = false;
        position = useList.getParent().getParent();
      }
      else if (!allGlobals) {
        result.addLookupAdvertisement("Press again to see global variants.");
      }

      boolean nsp = position.getPrevSibling() instanceof  PhpNamespaceReference;
      // A namespace-qualified name or a foreach key or value gets nothing from this provider.
      if (nsp || isForeachKeyOrValue(position)) return;

      addVariableVariants(result, position, allGlobals);
      PsiFile containingFile = position.getContainingFile();
      // An expression code fragment gets the live variables when a debug session is active, and
      // otherwise the variables visible at the fragment's context element.
      if (containingFile instanceof PhpExpressionCodeFragment) {
        PhpDebugRuntimeEnvironment environment = PhpDebugUtil.getCurrentRuntimeEnvironment(position.getProject());
        if (environment != null) {
          Collection<PhpRuntimeVariable> runtimeVariables = environment.getDefinedVariables();
          for (PhpRuntimeVariable variable : runtimeVariables) {
            LookupElementBuilder lookupElement = LookupElementBuilder.create(variable.getPresentableName())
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
      // Superglobals are read from a bundled stub file. They are skipped inside a use list, and
      // inside list() they appear only on a second invocation.
      if (useList == null && (!isList(position) || allGlobals)) {
        VirtualFile file = VfsUtil.findFileByURL(PhpStubDataMarker.class.getResource("_superglobals.php"));
        final PsiFile include = position.getManager().findFile(file);
        // Not offered when the file being completed is that stub itself.
        if (include != null && include != containingFile && include instanceof PhpFile) {
          final CompletionResultSet finalResult = result;
          include.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpVariable(final Variable variable) {
              // The prefix is tested here for each visited variable before it is added.
              if (finalResult.getPrefixMatcher().prefixMatches(variable.getName()))
                finalResult.addElement(PhpVariantsUtil.getLookupItem(variable, null));
            }
          });
        }
      }
    }

    /**
     * Adds every variant that VariableImpl returns, cast to a lookup element.
     */
    private static void addVariableVariants(@NotNull CompletionResultSet result, @NotNull PsiElement position, boolean allGlobals) {
      Object[] vars = VariableImpl.getVariableVariants(position, allGlobals);
      for (Object v : vars) {
        result.addElement((LookupElement)v);
      }
    }
  }

  /**
   * True when any ancestor is a multi-assignment (list) expression.
   */
  private static boolean isList(final PsiElement position) {
    return PhpPsiUtil.getParentByCondition(position, MultiassignmentExpression.INSTANCEOF) != null;
  }

  /**
   * Finds the ancestor that is a direct child of a foreach, then checks that it lies inside the
   * header parentheses and that the foreach's array is not the position's parent. Example: in
   * "foreach ($arr as $k => $v)" the $k and $v positions give true and $arr gives false.
   */
  private static boolean isForeachKeyOrValue(@NotNull final PsiElement position) {
    final PsiElement parent = PhpPsiUtil.getParentByCondition(position, true, CHILD_OF_FOREACH, ForeachStatement.INSTANCEOF);
    if (parent != null && isInsideParentheses(parent)) {
      final ForeachStatement foreach = (ForeachStatement)parent.getParent();
      return foreach.getArray() != position.getParent();
    }
    return false;
  }

  /**
   * The nearest earlier sibling that is a parenthesis decides. "(" means the element is inside the
   * header, while ")" or no parenthesis means the body.
   */
  private static boolean isInsideParentheses(final PsiElement parent) {
    final PsiElement sibling = PhpPsiUtil
      .findPrevSiblingOfAnyType(parent, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
    return PhpPsiUtil.isOfType(sibling, PhpTokenTypes.chLPAREN);
  }

  /**
   * Combines the enclosing class's own methods with every non-test class whose name matches the
   * prefix.
   */
  private static class PhpCoversTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpClassMethodsCompletionProvider myCompletionProvider = new PhpClassMethodsCompletionProvider();

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      myCompletionProvider.addCompletions(parameters, context, result);
      final PrefixMatcher prefixMatcher = result.getPrefixMatcher();
      final PhpIndex phpIndex = PhpIndex.getInstance(parameters.getPosition().getOriginalElement().getProject());
      final Collection<String> classes = phpIndex.getAllClassNames(prefixMatcher);
      for (String name : classes) {
        // Each name is resolved through getClassByName, and null results and test classes are
        // skipped.
        PhpClass clazz = phpIndex.getClassByName(name);
        if (clazz != null && !PhpUnitUtil.isTestClass(clazz, false)) {
          result.addElement(LookupElementBuilder.create(clazz));
        }
      }
    }
  }

  /**
   * Offers the class's own methods that are not tests, such as data provider candidates.
   */
  private static class PhpDataProviderTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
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
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {

      result.addElement(LookupElementBuilder.create("text"));
      Collection<Language> languages = Language.getRegisteredLanguages();
      for (Language language : languages) {
        if (language instanceof TemplateLanguage) continue;
        if (language instanceof DependentLanguage) continue;
        String id = language.getID();
        if (StringUtil.isNotEmpty(id)) {
          result.addElement(LookupElementBuilder.create(id));
        }
      }
    }
  }

  /**
   * Lists the methods declared in the class around the caret. Outside a class it adds nothing.
   */
  private static class PhpClassMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PhpClass containingClass = (PhpClass)PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
      if (containingClass != null) {
        for (Method m : containingClass.getOwnMethods()) {
          result.addElement(new PhpLookupElement(m));
        }
      }
    }
  }

  /**
   * Suggests parameter names as "$name". Names that contain a backslash are dropped, and so is a
   * name equal to the text already at the caret.
   */
  private static class TypeHintSuggestionsProvider extends CompletionProvider<CompletionParameters> {
    public static final char NAMESPACE_SEPARATOR = '\\';
    public static final char VARIABLE_PREFIX = '$';

    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext processingContext,
                                  @NotNull CompletionResultSet resultSet) {
      final PsiElement position = parameters.getPosition();
      Parameter parameter = (Parameter)PhpPsiUtil.getParentByCondition(position, Parameter.INSTANCEOF);
      if (parameter != null) {
        Collection<String> names = suggestNamesByType(parameter, position);
        final String positionText = position.getText();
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

    private static Collection<String> suggestNamesByType(@NotNull final Parameter parameter, @Nullable final PsiElement context) {
      final Set<String> result = ContainerUtil.newHashSet();

      // Every name suggestion extension adds into one shared set. The loop stops early after a
      // preferrable provider that returned suggestions and does not ask for other providers to be
      // checked.
      for (NameSuggestionProvider provider : Extensions.getExtensions(NameSuggestionProvider.EP_NAME)) {
        final SuggestedNameInfo suggestedNameInfo = provider.getSuggestedNames(parameter, context, result);

        if (suggestedNameInfo != null && provider instanceof PreferrableNameSuggestionProvider && !((PreferrableNameSuggestionProvider)provider).shouldCheckOthers()) {
          break;
        }
      }

      return result;
    }
  }

  /**
   * Offers every indexed function with magic entries included and no usage context. A leaf after
   * "->" gets nothing.
   */
  private static class PhpFuncRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement prev = parameters.getPosition().getPrevSibling();
      if (PhpPsiUtil.isOfType(prev, PhpTokenTypes.ARROW)) return;
      List<Function> variants = new ArrayList<Function>();
      PhpIndex phpIndex = PhpIndex.getInstance(parameters.getPosition().getProject());
      // A null matcher asks for all function names, not only those that match the prefix.
      for (String functionName : phpIndex.getAllFunctionNames(null)) {
        variants.addAll(phpIndex.getFunctionsByName(functionName));
      }
      List<LookupElement> lookupItems = PhpVariantsUtil.getLookupItems(variants, true, null);
      result.addAllElements(lookupItems);
    }
  }

  /**
   * Suggests names for a method declaration. On a second invocation, or when the leaf starts with
   * "__", it adds the methods of the class that getObject returns, marked for overriding in the
   * parent state.
   */
  private static class PhpOverriddenMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      Method method = (Method)PhpPsiUtil.getParentByCondition(position, false, Method.INSTANCEOF);
      if (method == null) return;
      // Methods declared by a PHPDoc @method tag get nothing.
      if (method instanceof PhpDocMethod) return;

      result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(method));

      boolean includeMagic = parameters.getInvocationCount() > 1 || parameters.getPosition().getText().startsWith("__");
      if (!includeMagic) result.addLookupAdvertisement("Invoke completion again to see more variants.");
      else {
        final PhpClass obj = PhpClassHierarchyUtils.getObject(position.getProject());
        if (obj != null) {
          UsageContext usageContext = new UsageContext(PhpModifier.State.PARENT);
          PhpClass aClass = method.getContainingClass();
          // Without a containing class there is no target for overriding, so only the plain name
          // suggestions remain.
          if (aClass != null) {
            usageContext.setClassForAccessFilter(aClass);
            usageContext.setTargetObjectClass(aClass);
            usageContext.setToOverride(true);
            result.addAllElements(PhpVariantsUtil.getLookupItems(obj.getMethods(), true, usageContext));
          }
        }
      }
    }
  }

  /**
   * Suggests names for a field declaration. Outside a field it adds nothing.
   */
  private static class PhpOverriddenFieldsCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      Field field = (Field)PhpPsiUtil.getParentByCondition(position, false, Field.INSTANCEOF);
      if (field == null) return;
      result.addAllElements(PhpVariantsUtil.getLookupItemsToSuggestName(field));
    }
  }

  /**
   * Only when a namespace qualifier precedes the leaf, it offers the functions and constants that
   * match the prefix and are declared in that namespace.
   */
  private static class PhpQualifiedFunctionAndConstantCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      final PsiElement position = parameters.getPosition().getOriginalElement();
      final PsiElement prev = position.getPrevSibling();
      if (prev instanceof PhpNamespaceReference) {
        List<PhpNamedElement> variants = ContainerUtil.newArrayList();
        final String namespaceName = ((PhpNamespaceReference)prev).getFullName();
        final PhpIndex index = PhpIndex.getInstance(position.getProject());

        final PrefixMatcher prefixMatcher = result.getPrefixMatcher();
        final Collection<String> functionNames = index.getAllFunctionNames(prefixMatcher);
        for (String name : functionNames) {
          final Collection<Function> functions = index.getFunctionsByName(name);
          // Each name can have definitions in many namespaces, and only those in the qualifier's
          // namespace are kept.
          variants.addAll(index.filterByNamespace(functions, namespaceName));
        }
        final Collection<String> constantNames = index.getAllConstantNames(prefixMatcher);
        for (String name : constantNames) {
          final Collection<Constant> constants = index.getConstantsByName(name);
          variants.addAll(index.filterByNamespace(constants, namespaceName));
        }
        for (PhpNamedElement variant : variants) {
          result.addElement(PhpVariantsUtil.getLookupItem(variant, null));
        }
      }
    }
  }

  /**
   * Inside a foreach header's key or value slot, it offers "$" plus names derived from the slot's
   * place and, for typed elements, from its type.
   */
  private static class PhpForeachKeyAndValueCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      if (isForeachKeyOrValue(position)) {
        PsiElement parent = position.getParent();
        final List<String> names = ContainerUtil.newSmartList();
        names.addAll(PhpNameSuggestionUtil.variableNameByPlace(parent));
        if (parent instanceof PhpTypedElement) {
          names.addAll(PhpNameSuggestionUtil.variableNameByType((PhpTypedElement)parent, position.getProject(), true));
        }
        for (String name : names) {
          result.addElement(LookupElementBuilder.create("$" + name));
        }
      }
    }
  }
}
