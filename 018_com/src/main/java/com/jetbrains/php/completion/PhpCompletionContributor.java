/*
 * Supplies PHP code completion: static tables of keywords, class-level modifiers, doc tags and
 * predefined function names are built once when the class loads, and the constructor maps PSI
 * position patterns to nested providers. fillCompletionVariants first handles a few positions
 * itself: "catch" after a try that has no catch clauses, "extends"/"implements" after an
 * unfinished class header, and root-class methods at a method name. It then hands over to the base
 * class, which runs each registered provider whose pattern matches. Several providers call
 * stopHere so that later contributors add nothing. The invocation count (first press versus a
 * repeated press) often decides between local and global variants.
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
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.text.LineReader;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDataProviderTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocExpectedExceptionTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpGotoLabel;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpThrow;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.stubs.data.PhpStubDataMarker;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import gnu.trove.THashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpCompletionContributor extends CompletionContributor {
  /**
   * Inserts the string "php" but shows "<?php" in the list; the global expression provider offers
   * it when the token just before the typed prefix is the opening-tag token.
   */
  public static final LookupElement PHP_OPENING_TAG = LookupElementBuilder.create("php").withPresentableText("<?php");
  /**
   * Filled by the first static block with one entry per line of the functions.txt resource; if the
   * resource is absent it stays the empty array.
   */
  @NonNls public static String[] predefinedFunctions = ArrayUtil.EMPTY_STRING_ARRAY;
  /**
   * Built by the last static block: one bold entry per PHP keyword token type, plus two extra
   * slots for self and parent.
   */
  @NonNls private static final LookupElementBuilder[] keywords;
  /**
   * Built from classKeywordsStrings, so the block that assigns that array must run earlier; Java
   * runs static initializers in textual order, which makes the order of the static blocks matter.
   */
  private static final LookupElementBuilder[] classKeywords;
  private static final String[] classKeywordsStrings;

  static {
    // Each line's bytes become a String using the platform default charset. Any exception is
    // rethrown unchecked, which fails class initialization. The finally block closes the stream
    // and ignores a failure to close.
    InputStream predefined = null;
    try {
      predefined = PhpCompletionContributor.class.getResourceAsStream("functions.txt");
      if (predefined != null) {
        LineReader lineReader = new LineReader(predefined);
        List<byte[]> list = lineReader.readLines();
        predefinedFunctions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
          byte[] bytes = list.get(i);
          predefinedFunctions[i] = new String(bytes);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (predefined != null) {
        try {
          predefined.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  static {
    classKeywordsStrings = new String[]{
      "abstract",
      "const",
      "final",
      "function",
      "public",
      "private",
      "protected",
      "static",
      "var"
    };
  }

  /**
   * Used for class-level keywords: it always types a space after the keyword. When the user
   * finished the completion with a space, it turns off adding that character so only one space
   * appears. It then commits the document so the PSI reflects the new text before any later
   * completion step reads it.
   */
  private static class KeywordLookupElementBasicInsertHandler implements InsertHandler {
    public void handleInsert(InsertionContext context, LookupElement item) {
      if (context.getCompletionChar() == ' ') {
        context.setAddCompletionChar(false);
      }
      PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), " ");
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
    }
  }

  /**
   * Tags offered when the documented element is a function or method; the doc provider strips the
   * leading '@' if the user has already typed it.
   */
  private static final String[] functags = new String[]{
    "@deprecated",
    "@inheritdoc",
    "@link",
    "@param",
    "@return",
    "@see",
    "@throws"
  };
  /**
   * Tags offered when the documented element is a class, interface or trait.
   */
  private static final String[] classtags = new String[]{
    "@deprecated",
    "@inheritdoc",
    "@link",
    "@method",
    "@property",
    "@see"
  };
  /**
   * Fallback tags used when the element after the doc comment is neither a class nor a function.
   */
  private static final String[] vartags = new String[]{
    "@global",
    "@var"
  };
  /**
   * Added on top of the class or function tags only when PhpUnitUtil reports the documented class
   * as a test class or the method as a test method.
   */
  private static final String[] phpunittags = new String[]{
    "@depends",
    "@dataProvider",
    "@expectedException",
    "@covers",
    "@author",
    "@backupGlobals",
    "@backupStaticAttributes",
    "@codeCoverageIgnore",
    "@coversNothing",
    "@expectedExceptionCode",
    "@expectedExceptionMessage",
    "@group",
    "@outputBuffering",
    "@requires",
    "@runTestsInSeparateProcesses",
    "@runInSeparateProcess",
    "@test",
    "@testdox",
    "@ticket"
  };
  /**
   * One stateless instance shared by every entry in classKeywords.
   */
  private static final KeywordLookupElementBasicInsertHandler KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER = new KeywordLookupElementBasicInsertHandler();

  static {
    // The array has room for one entry per keyword token type plus two, so the loop and the two
    // explicit assignments fill every slot. A token name such as "while keyword" is cut to
    // "while"; names without the " keyword" suffix are used unchanged.
    IElementType[] iElementTypes = PhpTokenTypes.tsKEYWORDS.getTypes();
    int i = 0;
    keywords = new LookupElementBuilder[iElementTypes.length + 2];
    String keywordMarker = " keyword";
    for (IElementType type : iElementTypes) {
      String s = type.toString();
      if (s.endsWith(keywordMarker)) {
        s = s.substring(0, s.length() - keywordMarker.length());
      }
      keywords[i++] = LookupElementBuilder.create(s).withBoldness(true);
    }
    keywords[i++] = LookupElementBuilder.create("self").withBoldness(true);
    keywords[i++] = LookupElementBuilder.create("parent").withBoldness(true);
    classKeywords = new LookupElementBuilder[classKeywordsStrings.length];
    for (int j = 0; j < classKeywordsStrings.length; j++) {
      String classKeywordsString = classKeywordsStrings[j];
      LookupElementBuilder b = LookupElementBuilder.create(classKeywordsString).withBoldness(true);
      b = b.withInsertHandler(KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER);
      classKeywords[j] = b;
    }
  }

  public PhpCompletionContributor() {

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpClass.class),
           new PhpClassLevelCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpArrayIndexCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement().withLanguage(PhpLanguage.INSTANCE)),
           new PhpExpressionGlobalCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement().withLanguage(PhpLanguage.INSTANCE)),
           new PhpExpressionLocalCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class),
           new PhpVariableCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class),
           new PhpVariableCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(MemberReference.class),
           new PhpMemberRefCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(1, PhpDocPsiElement.class),
           new PhpDocCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDependsTag.class),
           new PhpClassMethodsCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDataProviderTag.class),
           new PhpDataProviderTagCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocExpectedExceptionTag.class),
           new PhpExceptionCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocCoversTag.class),
           new PhpCoversTagCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, Catch.class),
           new PhpExceptionCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(3, PhpThrow.class),
           new PhpExceptionCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ClassReference.class),
           new PhpClassRefCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpNamespace.class),
           new PhpNamespaceCompletionProvider()
    );

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpGoto.class),
           new PhpGotoLabelCompletionProvider()
    );
  }

  @Override
  public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
    ProcessingContext context = new ProcessingContext();
    PsiElement position = parameters.getPosition();

    // Matches a caret whose grandparent comes right after a Try sibling, i.e. the statement typed
    // just after a try block. The cast below relies on that grandparent being a Statement whose
    // previous PSI sibling is the Try.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        PlatformPatterns.psiElement().withSuperParent(2, PlatformPatterns.psiElement().afterSibling(PlatformPatterns.psiElement(Try.class))).accepts(position, context)
        ) {
      Try t = (Try)((Statement)position.getParent().getParent()).getPrevPsiSibling();
      // Only when the try has no catch clause does this offer "catch " alone, with a parentheses
      // insert handler, and stop all other providers. Otherwise normal completion goes ahead.
      if (t.getCatchClauses().length == 0) {
        result.addElement(LookupElementBuilder.create("catch ").withInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS));
        result.stopHere();
        return;
      }
    }

    // The same idea applied to a statement that follows a class: if the class's last child is not
    // a closing brace, the header is unfinished.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        PlatformPatterns.psiElement().withSuperParent(2, PlatformPatterns.psiElement().afterSibling(PlatformPatterns.psiElement(PhpClass.class))).accepts(position, context)
        ) {
      PsiElement parent = position.getParent().getParent();
      if (parent instanceof Statement) {
        PhpClass aClass = (PhpClass)((Statement)parent).getPrevPsiSibling();
        if (aClass.getLastChild().getNode().getElementType() != PhpTokenTypes.chRBRACE) {
          ExtendsList extendsList = aClass.getExtendsList();
          // Each keyword is offered only if its list exists and its text does not already contain
          // the keyword. "implements " is never offered for an interface. The early return with
          // stopHere happens only for an unfinished header; for a complete class, control falls
          // through to the normal providers.
          if (extendsList != null && !extendsList.getText().contains("extends ")) {
            result.addElement(LookupElementBuilder.create("extends "));
          }
          ImplementsList implementsList = aClass.getImplementsList();
          if (implementsList != null && !implementsList.getText().contains("implements ") && !aClass.isInterface()) {
            result.addElement(LookupElementBuilder.create("implements "));
          }
          result.stopHere();
          return;
        }
      }
    }

    // On an explicit (non auto-popup) call, while the caret is on an identifier directly under a
    // Method, this offers the methods of the root class from PhpClassHierarchyUtils.getObject. It
    // uses a PARENT usage context targeted at the enclosing class. The provider dispatch that
    // follows still runs.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        !parameters.isAutoPopup() &&
        position.getNode().getElementType() == PhpTokenTypes.IDENTIFIER &&
        PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement(Method.class)).accepts(position, context)) {
      PhpClass obj = PhpClassHierarchyUtils.getObject(position.getProject());
      if (obj != null) {
        UsageContext context1 = new UsageContext(PhpModifier.State.PARENT);
        PhpClass aClass = PhpPsiUtil.getParentByCondition(position, false, PhpClass.INSTANCEOF);
        context1.setClassForAccessFilter(aClass);
        assert aClass != null;
        context1.setTargetObjectClass(aClass);
        result.addAllElements(PhpVariantsUtil.getLookupItems(obj.getMethods(), context1));
      }
    }
    
    // Runs every provider registered in the constructor whose pattern accepts the position.
    super.fillCompletionVariants(parameters, result);
  }

  // completion of own class methods for @depends phpdoc tag in phpunit tests
  private static class PhpClassMethodsCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Walks up from the original element to the enclosing class and offers each method returned by
     * getOwnMethods. It adds nothing when the caret is not inside a class.
     */
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpClass containingClass = PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
      if (containingClass != null) {
        for (Method m : containingClass.getOwnMethods()) {
          result.addElement(LookupElementBuilder.create(m));
        }
      }
    }
  }

  // completion for @dataProvider phpdoc tag in phpunit tests
  private static class PhpDataProviderTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpClass containingClass = PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
      if (containingClass != null) {
        for (Method m : containingClass.getOwnMethods()) {
          if (!PhpUnitUtil.isTestMethod(m)) {
            result.addElement(LookupElementBuilder.create(m));
          }
        }
      }
    }
  }

  // completion for @covers phpdoc tag in phpunit tests
  private static class PhpCoversTagCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpClassMethodsCompletionProvider myCompletionProvider = new PhpClassMethodsCompletionProvider();

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      myCompletionProvider.addCompletions(parameters, context, result);
      PrefixMatcher prefixMatcher = result.getPrefixMatcher();
      PhpIndex phpIndex = PhpIndex.getInstance(parameters.getPosition().getOriginalElement().getProject());
      // Class names come pre-filtered by the result's prefix matcher. A name is skipped when
      // getClassByName returns null for it or when the class is a PHPUnit test class.
      Collection<String> classes = phpIndex.getAllClassNames(prefixMatcher);
      for (String name : classes) {
        PhpClass clazz = phpIndex.getClassByName(name);
        if (clazz == null || PhpUnitUtil.isTestClass(clazz, false)) {
          continue;
        }
        result.addElement(LookupElementBuilder.create(clazz));
      }
    }
  }

  private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * Offers project-wide constants, functions and classes that have static members, read from
     * PhpIndex rather than from the current file.
     */
    public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      PsiElement parent = position.getParent();
      // Looks at the character just before the typed prefix. For example, with the caret at offset
      // 10 after typing "ph", 10 - 1 - 2 = 7, the offset right before the 'p' at 8.
      PsiElement z = parameters.getOriginalFile().findElementAt(parameters.getOffset() - 1 - result.getPrefixMatcher().getPrefix().length());
      if (z != null && z.getNode().getElementType() == PhpTokenTypes.PHP_OPENING_TAG) {
        result.addElement(PHP_OPENING_TAG);
      }

      // These positions belong to more specific providers or are not code: variables, class,
      // member and namespace references, goto, strings, comments, a method's own name, and
      // anything inside a doc comment. The opening-tag variant above is added even when this
      // returns.
      if (!(position instanceof LeafPsiElement)
          ||
          parent instanceof Variable
          ||
          parent instanceof ClassReference
          ||
          parent instanceof MemberReference
          ||
          parent instanceof PhpGoto
          ||
          parent instanceof PhpNamespace
          ||
          parent instanceof PhpNamespaceReference
          ||
          parent instanceof StringLiteralExpression
          ||
          position instanceof PsiCommentImpl
          ||
          (position.getNode().getElementType() == PhpTokenTypes.IDENTIFIER &&
           position.getParent() instanceof Method &&
           (((Method)position.getParent()).getNameNode() == position.getNode()))
          ||
          PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF) != null) {
        return;
      }

      PrefixMatcher prefixMatcher = result.getPrefixMatcher();

      // On the first invocation with an empty prefix nothing is added, which avoids walking every
      // index key. A repeated invocation, or any typed prefix, continues.
      if (parameters.getInvocationCount() <= 1 &&
          prefixMatcher.getPrefix().length() == 0) {
        return;
      }

      // Constant and function lookups go through this set first, so equal elements are added once.
      // Class lookups below are added to the result directly, once per matching class or
      // interface.
      Collection<LookupElement> list = new THashSet<LookupElement>(20);
      PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
      Collection<String> constantNames = phpIndex.getAllConstantNames(prefixMatcher);
      for (String name : constantNames) {
        list.add(new PhpLookupElement(name, PhpConstantIndex.KEY, position.getProject(), null));
      }

      Collection<String> classNames = phpIndex.getAllClassNames(prefixMatcher);
      for (String name : classNames) {
        // Only names the matcher accepts go further before classes are loaded by name.
        if (!prefixMatcher.prefixMatches(name)) {
          continue;
        }

        Collection<PhpClass> classes = phpIndex.getClassesByName(name);
        for (PhpClass aClass : classes) {
          // A class or interface is offered only when it has static members, and then with the
          // static-access insert handler.
          if (aClass.hasStaticMembers()) {
            result.addElement(new PhpLookupElement(name, PhpClassIndex.KEY, position.getProject(), PhpClassStaticInsertHandler.getInstance()));
          }
        }

        Collection<PhpClass> interfaces = phpIndex.getInterfacesByName(name);
        for (PhpClass aClass : interfaces) {
          if (aClass.hasStaticMembers()) {
            result.addElement(new PhpLookupElement(name, PhpClassIndex.KEY, position.getProject(), PhpClassStaticInsertHandler.getInstance()));
          }
        }
      }

      Collection<String> functionNames = phpIndex.getAllFunctionNames(prefixMatcher);
      for (String name : functionNames) {
        // Functions use the function insert handler.
        list.add(new PhpLookupElement(name, PhpFunctionIndex.KEY, position.getProject(), PhpFunctionInsertHandler.getInstance()));
      }

      for (LookupElement v : list) {
        result.addElement(v);
      }
    }
  }

  private static class PhpExpressionLocalCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * Offers declarations from the current file plus every keyword, leaving project-wide names to
     * the global provider. It shares that provider's exclusion list except namespace references
     * and doc comments, which are checked later here.
     */
    public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull final CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      PsiElement parent = position.getParent();

      if (!(position instanceof LeafPsiElement)
          ||
          parent instanceof Variable
          ||
          parent instanceof ClassReference
          ||
          parent instanceof MemberReference
          ||
          parent instanceof PhpGoto
          ||
          parent instanceof PhpNamespace
          ||
          parent instanceof StringLiteralExpression
          ||
          position instanceof PsiCommentImpl
        ) {
        return;
      }

      // method signature completion
      if (position.getNode().getElementType() == PhpTokenTypes.IDENTIFIER &&
          position.getParent() instanceof Method &&
          ((Method)position.getParent()).getNameNode() == position.getNode()
        ) {
        PhpClass phpClass = PhpPsiUtil.getParentByCondition(position, PhpClass.INSTANCEOF);
        if (phpClass != null) {
          PhpClass superClass = phpClass.getSuperClass();
          if (superClass != null) {
            Collection<Method> base = superClass.getMethods();
            List<LookupElement> methods = PhpVariantsUtil.getLookupItems(base, null);
            for (LookupElement element : methods) {
              result.addElement(element);
            }
          }
        }
        return;
      }

      // Inside a doc comment the doc provider takes over.
      if (PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF) != null) {
        return;
      }

      // usual usage
      position.getContainingFile().getOriginalFile().accept(
        new PhpRecursiveElementVisitor() {
          public void visitPhpElement(PhpPsiElement element) {
            if (element instanceof Function && !(element instanceof Method) ||
                element instanceof Constant) {
              result.addElement(PhpVariantsUtil.getLookupItem((PhpNamedElement)element, null));
            }
            super.visitPhpElement(element);
          }
        }
      );
      // Only on the first invocation does it advertise that a second press brings global variants.
      if (parameters.getInvocationCount() <= 1) {
        result.addLookupAdvertisement("Press again to see global variants.");
      }
      for (LookupElementBuilder k : keywords) {
        result.addElement(k);
      }
    }
  }

  static private class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * Acts only on the first invocation, when the parent is a MemberReference and the typed text
     * does not start with "__". Otherwise it leaves the position to other providers.
     */
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      if (parameters.getInvocationCount() > 1 ||
          !(position instanceof MemberReference) ||
          parameters.getPosition().getText().startsWith("__")
        ) {
        return;
      }
      // Stops other providers, then adds the reference's variants except names starting with "__";
      // each skipped name adds the "press again" advertisement instead. For example, "$obj->"
      // lists "save" but hides "__construct" until completion is invoked again.
      result.stopHere();
      Object[] variants = ((MemberReference)position).getVariants();
      for (Object o : variants) {
        LookupElement e = (LookupElement)o;
        if (e.getLookupString().startsWith("__")) {
          result.addLookupAdvertisement("Press again to see more variants.");
        } else {
          result.addElement(e);
        }
      }
    }
  }

  static private class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * The parent is a ClassReference, or a PhpDocType when the doc provider delegates here. A doc
     * type gets a fresh ClassUsageContext(false), and its namespace name is used when the
     * reference gives none.
     */
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext processingContext,
                                  @NotNull final CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      if (!(position instanceof ClassReference) && !(position instanceof PhpDocType)) {
        return;
      }
      final ClassUsageContext context = position instanceof ClassReference ? ((ClassReference)position).getUsageContext() : new ClassUsageContext(false);
      PhpIndex phpIndex = PhpIndex.getInstance(parameters.getOriginalFile().getProject());

      String namespaceName =
        position instanceof ClassReference ?
        ((ClassReference)position).getNamespaceName() :
        null;
      namespaceName = namespaceName == null && position instanceof PhpDocType ? ((PhpDocType)position).getNamespaceName() : namespaceName;

      // nsp is true when a namespace reference sits right before the caret, i.e. a qualified name
      // is being typed.
      final boolean nsp = parameters.getPosition().getPrevSibling() instanceof PhpNamespaceReference;
      PhpCompletionUtil.addSubNamespaces(namespaceName, result, phpIndex);
      Collection<PhpClass> variants = new THashSet<PhpClass>();
      // On the first invocation, with a qualified name or an empty prefix, candidates are narrowed
      // to namespaceName. A second press lifts that filter.
      final boolean restrict = parameters.getInvocationCount() <= 1 && (nsp || result.getPrefixMatcher().getPrefix().length() == 0);
      if (restrict) {
        result.addLookupAdvertisement("Press again to see global variants.");
      }

      // Use-statement aliases come from the enclosing namespace, or from the whole file when there
      // is none. They are not offered inside a use statement itself or after a namespace
      // qualifier.
      if (PhpPsiUtil.getParentByCondition(position, false, PhpUse.INSTANCEOF) == null) {
        PsiElement scope = PhpPsiUtil.getParentByCondition(position, PhpNamespace.INSTANCEOF);
        if (scope == null) {
          scope = position.getContainingFile();
        }
        scope.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpUse(PhpUse use) {
            String name = use.getName();
            if (StringUtil.isEmpty(name) || nsp) {
              return;
            }
            result.addElement(LookupElementBuilder.create(name).withIcon(PhpIcons.ALIAS).withInsertHandler(PhpVariantsUtil
                                                                                                             .getInsertHandlerForClassContext(context)));
          }
        });
      }

      // Classes are skipped in an implements list. In an extends list the grandparent is taken as
      // the PhpClass being declared. Its own name is excluded by exact match; names already in its
      // extends list, and the reference being completed, are excluded ignoring case.
      if (!context.isInImplements()) {
        l1:
        for (String className : phpIndex.getAllClassNames(result.getPrefixMatcher())) {
          if (context.isInExtends()) {
            PhpClass aClass = (PhpClass)position.getParent().getParent();
            if (className.equals(aClass.getName())) {
              continue;
            }
            for (ClassReference element : aClass.getExtendsList().getReferenceElements()) {
              if (element == parameters.getPosition() || className.equalsIgnoreCase(element.getName())) {
                continue l1;
              }
            }
          }

          Collection<PhpClass> classesByName = phpIndex.getClassesByName(className);
          if (restrict) {
            classesByName = phpIndex.filterByNamespace(classesByName, namespaceName);
          }
          variants.addAll(classesByName);
        }
      }
      // Interfaces and traits are skipped after new. In an implements list, interfaces already
      // listed are excluded the same way. Interface and trait names are not prefix-filtered here,
      // so every one is loaded.
      if (!context.isInNew()) {
        l3:
        for (String interfaceName : phpIndex.getAllInterfaceNames()) {
          if (context.isInImplements()) {
            PhpClass aClass = (PhpClass)position.getParent().getParent();
            for (ClassReference element : aClass.getImplementsList().getReferenceElements()) {
              if (element == parameters.getPosition() || interfaceName.equalsIgnoreCase(element.getName())) {
                continue l3;
              }
            }
          }

          Collection<PhpClass> interfacesByName = phpIndex.getInterfacesByName(interfaceName);
          if (restrict) {
            interfacesByName = phpIndex.filterByNamespace(interfacesByName, namespaceName);
          }
          variants.addAll(interfacesByName);
        }

        Collection<String> traitNames = phpIndex.getAllTraitNames();
        for (String traitName : traitNames) {
          Collection<PhpClass> byName = phpIndex.getTraitsByName(traitName);
          if (restrict) {
            byName = phpIndex.filterByNamespace(byName, namespaceName);
          }
          variants.addAll(byName);
        }
      }

      // The set removes duplicate classes found under more than one name before lookups are built
      // for the usage context.
      List<LookupElement> list = PhpVariantsUtil.getLookupItemsForClasses(variants, context);
      result.addAllElements(list);
    }
  }

  private static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * The first invocation offers local variants plus superglobals with a "press again" hint. A
     * later invocation asks VariableImpl for global variants too and skips the superglobals.
     */
    protected void addCompletions(@NotNull CompletionParameters parameters,
                                  ProcessingContext context,
                                  @NotNull final CompletionResultSet result) {
      PsiElement position = parameters.getPosition();
      boolean allGlobals = parameters.getInvocationCount() > 1;
      Object[] vars = VariableImpl.getVariableVariants(parameters.getPosition(), allGlobals);
      for (Object v : vars) {
        result.addElement((LookupElement)v);
      }

      if (!allGlobals) {
        // The superglobals are the Variable elements of the _superglobals.php resource found next
        // to PhpStubDataMarker, read through the PSI manager.
        VirtualFile file = VfsUtil.findFileByURL(PhpStubDataMarker.class.getResource("_superglobals.php"));
        PsiFile include = position.getManager().findFile(file);
        if (include != null && include != this && include instanceof PhpFile) {
          include.accept(
            new PhpRecursiveElementVisitor() {
              public void visitPhpVariable(Variable variable) {
                result.addElement(PhpVariantsUtil.getLookupItem(variable, null));
              }
            });
        }
        result.addLookupAdvertisement("Press again to see global variants.");
      }
    }
  }

  private static class PhpClassLevelCompletionProvider extends CompletionProvider<CompletionParameters> {

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // The constructor's pattern already matches a PhpClass parent, and the parent of the
      // original element is checked again. Only then are the modifier keywords offered and other
      // providers stopped.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      if (parent instanceof PhpClass) {
        for (LookupElementBuilder k : classKeywords) {
          result.addElement(k);
        }
        result.stopHere();
      }
    }
  }

  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    static private PhpExceptionCompletionProvider myExceptionCompletionProvider = new PhpExceptionCompletionProvider();

    private LookupElementBuilder createDocTagLookup(boolean at, String s) {
      // When '@' is already typed, the first character is dropped so the lookup completes after
      // it: "@param" becomes "param".
      return LookupElementBuilder.create(at ? s.substring(1) : s).withBoldness(true);
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      PhpDocComment docComment = PhpPsiUtil.getParentByCondition(position, PhpDocComment.INSTANCEOF);
      PhpDocTag docTag = PhpPsiUtil.getParentByCondition(position, PhpDocTag.INSTANCEOF);
      boolean isExpectedExceptionTag = docTag instanceof PhpDocExpectedExceptionTag;

      if (docComment == null) {
        return;
      }

      // The element after the doc comment is what it documents. When that is a group statement,
      // its first PSI child is used instead.
      PhpPsiElement next = docComment.getNextPsiSibling();

      if (next instanceof GroupStatement) {
        next = next.getFirstPsiChild();
      }

      // A parent that is neither the comment nor a tag means the caret is in a tag's value rather
      // than on a tag name.
      if (!(parent instanceof PhpDocComment) && !(parent instanceof PhpDocTag)) {
        if (parent instanceof PhpDocVariable) {
          // A variable in a function's doc comment offers that function's parameters.
          if (next instanceof Function) {
            for (Parameter p : ((Function)next).getParameters()) {
              result.addElement(PhpVariantsUtil.getLookupItem(p, null));
            }
          } else {
            // Otherwise it scans the source line below the caret's line. Example: with "$total =
            // sum($a, $b);" on the next line, the tokens $total, sum, $a and $b come out and only
            // $total, $a and $b are offered. Nothing is offered when no newline follows the caret.
            Document document = PsiDocumentManager.getInstance(position.getProject()).getDocument(position.getContainingFile().getOriginalFile());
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
                if (item.charAt(0) == '$') {
                  result.addElement(LookupElementBuilder.create(item));
                }
              }
            }
          }
        } else if (isExpectedExceptionTag) {
          myExceptionCompletionProvider.addCompletions(parameters, context, result);
        } else {
          // Any other value position is completed as a class reference by a new class-reference
          // provider.
          new PhpClassRefCompletionProvider().addCompletions(parameters, context, result);
        }
      } else {
        // Already typed '@'
        boolean at = parent instanceof PhpDocTag;
        // With '@' already typed, only tag names make sense, so other providers are stopped. A
        // bare position in the comment lets them run as well.
        if (at) {
          result.stopHere();
        }
        // The tag set depends on what follows the comment: class tags, with PHPUnit tags for a
        // test class; function tags, with PHPUnit tags for a test method; otherwise variable tags.
        if (next instanceof PhpClass) {
          for (String s : classtags) {
            result.addElement(createDocTagLookup(at, s));
          }
          if (PhpUnitUtil.isTestClass((PhpClass)next, false)) {
            for (String s : phpunittags) {
              result.addElement(createDocTagLookup(at, s));
            }
          }
        } else if (next instanceof Function) {
          for (String s : functags) {
            result.addElement(createDocTagLookup(at, s));
          }
          if (next instanceof Method && PhpUnitUtil.isTestMethod((Method)next)) {
            for (String s : phpunittags) {
              result.addElement(createDocTagLookup(at, s));
            }
          }
        } else {
          for (String s : vartags) {
            result.addElement(createDocTagLookup(at, s));
          }
        }
      }

    }
  }

  private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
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
      result.stopHere();
    }
  }

  private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      // The cast relies on the pattern at registration, which requires a PhpNamespace parent.
      // Sub-namespaces of the parent namespace's name are offered and nothing else.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PhpIndex index = PhpIndex.getInstance(position.getProject());
      PhpNamespace parent = (PhpNamespace)position.getParent();

      String name = parent.getParentNamespaceName();
      PhpCompletionUtil.addSubNamespaces(name, result, index);

      result.stopHere();
    }
  }

  private static class PhpGotoLabelCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull final CompletionResultSet result) {
      // Offers each goto label that the base visitor reaches from the visibility scope computed
      // for the caret, then stops other providers.
      PsiElement position = parameters.getPosition();
      PsiElement scope = PhpGotoImpl.getVisibilityScope(position);
      scope.accept(new PhpGotoImpl.PhpGotoBaseVisitor(scope) {
        @Override
        public void visitPhpGotoLabel(PhpGotoLabel label) {
          result.addElement(LookupElementBuilder.create(label));
        }
      });
      result.stopHere();
    }
  }
}
