/*
 * Provides PHP code completion by registering completion providers against PSI patterns around the
 * caret, each adding lookup items for one kind of position: class bodies, array keys, expressions,
 * variables, member references, doc comments, exception types, class references and namespace
 * names. Keyword tables and a list of predefined function names are built once in static
 * initializers and shared by every instance. fillCompletionVariants first handles a few positions
 * that need one fixed answer, such as `catch` after a `try` or `extends`/`implements` after an
 * unfinished class header. Otherwise it defers to the base class, which runs the matching
 * providers. Several providers call stopHere, which ends completion for that call, and most of
 * them show more variants on repeated invocation (invocation count above one) than on the first.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionService;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.text.LineReader;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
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
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.data.PhpStubDataMarker;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The constructor registers every provider; the static tables below are filled when the class
 * loads, before any instance exists.
 */
public class PhpCompletionContributor extends CompletionContributor {
  /**
   * Starts as an empty array and is replaced by the static block below when functions.txt is
   * found; if the resource is absent it stays empty. The field is public and not final, so other
   * code can reassign it.
   */
  @NonNls
  public static String[] predefinedFunctions = ArrayUtil.EMPTY_STRING_ARRAY;

  static {
    // Loads functions.txt from the same package as this class, one name per line, into
    // predefinedFunctions.
    InputStream predefined = null;
    try {
      // getResourceAsStream returns null for a missing resource, so that case skips loading
      // instead of failing.
      predefined = PhpCompletionContributor.class.getResourceAsStream("functions.txt");
      if (predefined != null) {
        // LineReader yields each line as raw bytes; new String(bytes) decodes them with the
        // platform default charset.
        LineReader lineReader = new LineReader(predefined);
        List<byte[]> list = lineReader.readLines();
        predefinedFunctions = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
          byte[] bytes = list.get(i);
          predefinedFunctions[i] = new String(bytes);
        }
      }
    }
    catch (Exception e) {
      // Rethrowing from a static initializer makes class initialization fail with
      // ExceptionInInitializerError, so a broken resource stops the whole contributor from
      // loading.
      throw new RuntimeException(e);
    }
    finally {
      // The stream is closed whether or not reading succeeded; a failure on close is ignored
      // because the lines are already in memory by then.
      if (predefined != null) {
        try {
          predefined.close();
        }
        catch (IOException e) {
          //ignore
        }
      }
    }
  }

  /**
   * One lookup builder per PHP keyword token type, built in the second static block and offered by
   * the local expression provider.
   */
  @NonNls private static final LookupElementBuilder[] keywords;
  /**
   * Builders for classKeywordsStrings, index for index, each with the shared keyword insert
   * handler so a space follows the inserted word.
   */
  private static final LookupElementBuilder[] classKeywords;
  private static final String[] classKeywordsStrings = {
    "abstract", "const", "final", "function", "extends", "implements", "public", "private", "protected", "static", "var"
  };

  /**
   * Tag names offered when the doc comment precedes a function; the doc provider picks one of
   * these three lists by what follows the comment.
   */
  private static final String[] functags = new String[]{"@param", "@return"};
  /**
   * Tag names offered when the doc comment precedes a class.
   */
  private static final String[] classtags = new String[]{"@method", "@property"};
  /**
   * Tag names offered for any other following element, including when nothing follows.
   */
  private static final String[] vartags = new String[]{"@global", "@var"};
  /**
   * The handler keeps no state, so one instance is shared by all class keyword items.
   */
  private static final KeywordLookupElementBasicInsertHandler KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER =
    new KeywordLookupElementBasicInsertHandler();

  static {
    // Token type names may carry a " keyword" suffix, which is cut off to get the word the user
    // types.
    IElementType[] iElementTypes = PhpTokenTypes.tsKEYWORDS.getTypes();
    // The array is sized to the token count and the loop fills one slot per type, so it holds no
    // null entries.
    keywords = new LookupElementBuilder[iElementTypes.length];
    int i = 0;
    String keywordMarker = " keyword";
    for (IElementType type : iElementTypes) {
      String s = type.toString();
      if (s.endsWith(keywordMarker)) {
        // Example: a type whose toString is "while keyword" (13 chars) becomes substring(0, 13 -
        // 8), i.e. "while"; names without the suffix are used unchanged.
        s = s.substring(0, s.length() - keywordMarker.length());
      }
      keywords[i++] = LookupElementBuilder.create(s);
    }

    // Same length as classKeywordsStrings, so index j matches the source word.
    classKeywords = new LookupElementBuilder[classKeywordsStrings.length];
    for (int j = 0; j < classKeywordsStrings.length; j++) {
      String classKeywordsString = classKeywordsStrings[j];
      LookupElementBuilder b = LookupElementBuilder.create(classKeywordsString);
      // setInsertHandler returns a new builder, so the result must be reassigned to b.
      b = b.setInsertHandler(KEYWORD_LOOKUP_ELEMENT_BASIC_INSERT_HANDLER);

      classKeywords[j] = b;
    }
  }

  /**
   * Providers whose patterns match the same position all run in registration order unless one
   * calls stopHere first.
   */
  public PhpCompletionContributor() {
    // Matches a leaf whose direct parent is a class, i.e. the caret between members of a class
    // body.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpClass.class), new PhpClassLevelCompletionProvider());

    // Grandparent is an ArrayIndex, i.e. the caret inside the key of an array access such as
    // $a['x'].
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withSuperParent(2, ArrayIndex.class),
           new PhpArrayIndexCompletionProvider());

    // The global and local expression providers share the same broad pattern (any parent in the
    // PHP language), so both run at most positions and rely on their own early returns to skip
    // positions owned by other providers.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(
      PlatformPatterns.psiElement().withLanguage(PhpLanguage.INSTANCE)
    ), new PhpExpressionGlobalCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(
      PlatformPatterns.psiElement().withLanguage(PhpLanguage.INSTANCE)
    ), new PhpExpressionLocalCompletionProvider());

    // A bare identifier parsed as a constant reference also gets variable variants, as does a real
    // variable on the next line.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ConstantReference.class), new PhpVariableCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(Variable.class), new PhpVariableCompletionProvider());

    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(MemberReference.class), new PhpMemberRefCompletionProvider());

    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().withParent(PhpDocPsiElement.class),
           new PhpDocCompletionProvider());

    // Grandparent is a catch clause: the caret is in the caught type; the next line covers a
    // throw, three levels up.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, Catch.class), new PhpExceptionCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(3, PhpThrow.class), new PhpExceptionCompletionProvider());
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(ClassReference.class), new PhpClassRefCompletionProvider());

    // Caret inside a namespace name; offers child namespaces of the enclosing parent namespace.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withParent(PhpNamespace.class), new PhpNamespaceCompletionProvider());
  }

  /**
   * Checks three fixed cases before the registered providers: a missing catch, an unfinished class
   * header, and a method name being typed.
   */
  @Override
  public void fillCompletionVariants(final CompletionParameters parameters, final CompletionResultSet result) {
    // Shared by the pattern checks below, which record their match data in it.
    final ProcessingContext context = new ProcessingContext();
    final PsiElement position = parameters.getPosition();
    // Matches when the caret's grandparent statement directly follows a try statement; the cast to
    // Try relies on that match, which && evaluates first, and the case applies only if the try has
    // no catch clause yet.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        PlatformPatterns.psiElement().withSuperParent(
          2,
          PlatformPatterns.psiElement().afterSibling(PlatformPatterns.psiElement(Try.class))
        ).accepts(position, context) &&
        ((Try)((Statement)position.getParent().getParent()).getPrevPsiSibling()).getCatchClauses().length == 0) {
        // ParenthesesInsertHandler.WITH_PARAMETERS adds parentheses after the inserted "catch " so
        // the exception type can be typed between them.
        result.addElement(
          LookupElementBuilder.create("catch ").setInsertHandler(ParenthesesInsertHandler.WITH_PARAMETERS)
        );
        // stopHere plus return: no provider runs, so "catch " is the only variant offered here.
        result.stopHere();
        return;
    }
    // Same shape as above, for a statement that directly follows a class declaration.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        PlatformPatterns.psiElement().withSuperParent(
          2,
          PlatformPatterns.psiElement().afterSibling(PlatformPatterns.psiElement(PhpClass.class))
        ).accepts(position, context)) {
      PsiElement parent = position.getParent().getParent();
      // The pattern only checks the sibling, so the grandparent is tested before the Statement
      // cast.
      if (parent instanceof Statement) {
        PhpClass aClass = (PhpClass)((Statement)parent).getPrevPsiSibling();
        // A class whose last child is not a closing brace has no finished body, so the caret is
        // still treated as part of its header.
        if (aClass.getLastChild().getNode().getElementType() != PhpTokenTypes.chRBRACE) {
          // Offers a clause only if its list text does not contain it yet; interfaces are not
          // offered "implements ".
          if (!aClass.getExtendsList().getText().contains("extends ")) {
            result.addElement(LookupElementBuilder.create("extends "));
          }

          if (!aClass.getImplementsList().getText().contains("implements ") && !aClass.isInterface()) {
            result.addElement(LookupElementBuilder.create("implements "));
          }
          // Stops only in the unfinished-header case; for a closed class, control falls through to
          // the normal providers.
          result.stopHere();
          return;
        }
      }
    }

    // Explicit (not auto-popup) completion of the identifier that names a method declaration.
    if (parameters.getCompletionType() == CompletionType.BASIC &&
        !parameters.isAutoPopup() &&
        position.getNode().getElementType() == PhpTokenTypes.IDENTIFIER &&
        PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement(Method.class)).accepts(position, context)) {

      // Takes the first class indexed under this fully qualified helper name and offers its
      // methods as names to declare; the index must hold that class, since next() on an empty
      // iterator throws NoSuchElementException.
      PhpClass obj = PhpIndex.getInstance(position.getProject()).getClassesByFQN("\\___PHPSTORM_HELPERS\\object").iterator().next();
      // The usage context filters and types the helper methods as seen from the class being
      // edited, which is the method's parent.
      UsageContext usageContext = new UsageContext(PhpModifier.State.PARENT);
      usageContext.setClassForAccessFilter((PhpClass)position.getParent().getParent());
      usageContext.setTargetObjectClass((PhpClass)position.getParent().getParent());

      result.addAllElements(PhpVariantsUtil.getLookupItems(obj.getMethods(), usageContext));

    }
    // No stopHere in the method-name case, so the helper methods are merged with what the
    // providers add.
    super.fillCompletionVariants(parameters, result);
  }

  /**
   * Offers the class-level keywords and ends completion so that expression variants do not appear
   * between class members.
   */
  private static class PhpClassLevelCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpClassLevelCompletionProvider() {
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // getOriginalElement maps the caret leaf in the completion copy back to the real file where
      // one exists.
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // The pattern already requires a class parent; this recheck applies to the original element,
      // which may differ from the copy.
      if (parent instanceof PhpClass) {
        for (LookupElementBuilder k : classKeywords) {
          result.addElement(k);
        }

        result.stopHere();
      }
    }
  }

  /**
   * Offers index-wide constants, classes with static members and functions, but only once the user
   * has typed a prefix or invoked completion again.
   */
  private static class PhpExpressionGlobalCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpExpressionGlobalCompletionProvider() {
    }

    public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      PsiElement parent = position.getParent();

      // Finds the element just before the typed prefix. Example: offset 12 with prefix "ph" (2
      // chars) looks at offset 12 - 1 - 2 = 9, the character right before the prefix; if that is
      // an opening tag, "php" is offered, shown as "<?php".
      PsiElement z = parameters.getOriginalFile().findElementAt(
        parameters.getOffset() - 1 - result.getPrefixMatcher().getPrefix().length());
      if (z != null && z.getNode().getElementType() == PhpTokenTypes.PHP_OPENING_TAG) {
        result.addElement(LookupElementBuilder.create("php").setPresentableText("<?php"));
      }

      // Skips positions handled by other providers (variables, class and member references,
      // namespaces), string literals and comments.
      if (!(position instanceof LeafPsiElement) || parent instanceof Variable || parent instanceof ClassReference || parent instanceof MemberReference || parent instanceof PhpNamespace || parent instanceof PhpNamespaceReference || parent instanceof StringLiteralExpression || position instanceof PsiCommentImpl) {
        return;
      }
      // The name of a method being declared is not an expression, so nothing is added here.
      if (position.getNode().getElementType() == PhpTokenTypes.IDENTIFIER &&
          position.getParent() instanceof Method &&
          ((Method)position.getParent()).getNameNode() == position.getNode()) {
        return;
      }
      if (PsiTreeUtil.getParentOfType(position, PhpDocComment.class) != null) return;

      final PrefixMatcher prefixMatcher = result.getPrefixMatcher();
      // On a first invocation with an empty prefix this adds nothing, which keeps the index-wide
      // lookups off the most frequent case.
      if (parameters.getInvocationCount() > 1 || prefixMatcher.getPrefix().length() > 0) {
        // A hash set, so items that compare equal are added once.
        Collection<LookupElement> list = new THashSet<LookupElement>(20);

        PhpIndex phpIndex = PhpIndex.getInstance(position.getProject());
        Collection<String> constantNames = phpIndex.getAllConstantNames(prefixMatcher);
        for (String name : constantNames) {
          list.add(new PhpLookupElement(name, PhpConstantIndex.KEY, position.getProject(), null));
        }

        Collection<String> classNames = phpIndex.getAllClassNames(prefixMatcher);
        for (String name : classNames) {
          // Drops names that the prefix matcher rejects before the per-name index lookups.
          if (!prefixMatcher.prefixMatches(name)) continue;

          Collection<PhpClass> classes = phpIndex.getClassesByName(name);
          for (PhpClass aClass : classes) {
            // Class items go straight to the result, one per matching class with static members,
            // so a name shared by two such classes yields two items; the static insert handler is
            // used for them.
            if (aClass.hasStaticMembers()) {
              result.addElement(
                new PhpLookupElement(name, PhpClassIndex.KEY, position.getProject(), PhpClassStaticInsertHandler.getInstance()));
            }
          }
          // Interfaces are treated the same way as classes: only those with static members are
          // offered.
          Collection<PhpClass> interfaces = phpIndex.getInterfacesByName(name);
          for (PhpClass aClass : interfaces) {
            if (aClass.hasStaticMembers()) {
              result.addElement(
                new PhpLookupElement(name, PhpClassIndex.KEY, position.getProject(), PhpClassStaticInsertHandler.getInstance()));
            }
          }
        }

        Collection<String> functionNames = phpIndex.getAllFunctionNames(prefixMatcher);
        for (String name : functionNames) {
          // Functions get the function insert handler, which differs from the class and constant
          // items.
          list.add(new PhpLookupElement(name, PhpFunctionIndex.KEY, position.getProject(), PhpFunctionInsertHandler.getInstance()));
        }

        for (LookupElement v : list)  {
          result.addElement(v);
        }
      }
    }
  }

  /**
   * Offers file-local functions and constants plus all keywords, or, when a method name is being
   * declared, the methods of the superclass.
   */
  private static class PhpExpressionLocalCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpExpressionLocalCompletionProvider() {
    }

    public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      PsiElement parent = position.getParent();

      // Same exclusions as the global provider except PhpNamespaceReference parents, which this
      // provider does not skip.
      if (!(position instanceof LeafPsiElement) || parent instanceof Variable || parent instanceof ClassReference || parent instanceof MemberReference || parent instanceof PhpNamespace || parent instanceof StringLiteralExpression || position instanceof PsiCommentImpl) {
        return;
      }
      if (position.getNode().getElementType() == PhpTokenTypes.IDENTIFIER &&
          position.getParent() instanceof Method &&
                 ((Method)position.getParent()).getNameNode() == position.getNode()) {
        // The strict lookup starts above the leaf and finds the class that encloses the method.
        PhpClass phpClass = (PhpClass)PsiTreeUtil.getParentOfType(position, PhpClass.class, true);
        if (phpClass != null) {
          PhpClass superClass = phpClass.getSuperClass();
          if (superClass != null) {
            Collection<Method> base = superClass.getMethods();

            // A null usage context: the superclass methods are offered without access filtering.
            List<LookupElement> methods = PhpVariantsUtil.getLookupItems(base, null);
            for (LookupElement element : methods) {
              result.addElement(element);
            }
          }
        }
        // Returns whether or not a superclass exists, so method-name positions never get keywords
        // or file-local items.
        return;
      }
      if (PsiTreeUtil.getParentOfType(position, PhpDocComment.class) != null) return;

      // Walks the original file, not the completion copy, and descends into every element because
      // super.visitPhpElement is called for each.
      position.getContainingFile().getOriginalFile().accept(new PhpRecursiveElementVisitor() {
        public void visitPhpElement(PhpPsiElement element) {
          // Parsed as (Function and not Method) or Constant: free functions and constants, not
          // class methods.
          if (element instanceof Function && !(element instanceof Method) || element instanceof Constant) {
            result.addElement(PhpVariantsUtil.getLookupItem((PhpNamedElement)element, null));
          }
          super.visitPhpElement(element);
        }
      });

      // The advertisement is set on the first invocation, when the global provider adds nothing
      // unless a prefix was typed.
      if (parameters.getInvocationCount() <= 1) {
        CompletionService.getCompletionService().setAdvertisementText("Press again to see global variants.");
      }

      // Every keyword is added; the result's prefix matcher filters out those that do not match
      // what was typed.
      for (LookupElementBuilder k : keywords) {
        result.addElement(k);
      }
    }
  }

  /**
   * On the first invocation it offers a member reference's variants, hiding names that start with
   * "__" unless the typed text starts with "__".
   */
  private static class PhpMemberRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpMemberRefCompletionProvider() {
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      // The parent of the caret leaf; the pattern makes it a MemberReference in the normal case,
      // and it is rechecked before the cast.
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      if (parameters.getInvocationCount() <= 1 &&
          (position instanceof MemberReference) && !parameters.getPosition().getText().startsWith("__")) {
        // Called before adding, so completion ends with the filtered list. On a second invocation,
        // or with "__" typed, this provider adds nothing and leaves the position to the other
        // providers.
        result.stopHere();
        Object[] variants = ((MemberReference) position).getVariants();
        for (Object o : variants) {
          LookupElement e = (LookupElement) o;
          if (!e.getLookupString().startsWith("__")) {
            result.addElement(e);
          }
          else {
            // Set once for each hidden item, always with the same text.
            CompletionService.getCompletionService().setAdvertisementText("Press again to see more variants.");
          }
        }
      }
    }
  }

  /**
   * Offers child namespaces, use aliases, classes, interfaces and traits, chosen by where the
   * reference sits (new, extends, implements, other).
   */
  private static class PhpClassRefCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpClassRefCompletionProvider() {
    }


    protected void addCompletions(@NotNull final CompletionParameters parameters, final ProcessingContext processingContext,
                                  @NotNull final CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement().getParent();
      // PhpDocType arrives when the doc provider delegates here for types inside tags.
      if (!(position instanceof ClassReference || position instanceof PhpDocType)) return;

      // Doc types have no usage context of their own, so a default context built with false is
      // used.
      final ClassUsageContext context = position instanceof ClassReference ? ((ClassReference)position).getUsageContext() :
                                        new ClassUsageContext(false);

      PhpIndex phpIndex = PhpIndex.getInstance(parameters.getOriginalFile().getProject());
      String namespaceName = (position instanceof ClassReference) ? ((ClassReference)position).getNamespaceName() : null;
      // True when the caret leaf follows a namespace qualifier, i.e. a qualified name such as
      // \Foo\Bar is being typed.
      final boolean nsp = parameters.getPosition().getPrevSibling() instanceof PhpNamespaceReference;
      addNamespaces(namespaceName, result, phpIndex);

      Collection<PhpNamedElement> variants = new THashSet<PhpNamedElement>();

      // Restricts results to the current namespace on a first invocation when the name is
      // qualified or nothing is typed yet. Example: first invocation, prefix "" gives restrict =
      // true; a second invocation never restricts.
      final boolean restrict = parameters.getInvocationCount() <= 1 && (nsp || (result.getPrefixMatcher().getPrefix().length() == 0));
      if (restrict) {
        CompletionService.getCompletionService().setAdvertisementText("Press again to see global variants.");
      }
      // Use statements are collected from the enclosing namespace block, or from the whole file
      // when there is none.
      PsiElement scope = PsiTreeUtil.getParentOfType(position, PhpNamespace.class);
      if (scope == null) {
        scope = position.getContainingFile();
      }
      scope.accept(new PhpRecursiveElementVisitor() {
        public void visitPhpUse(PhpUse use) {
          String name = use.getName();
          // Aliases are skipped for qualified names and for empty alias names.
          if (!StringUtil.isEmpty(name) && !nsp) {
            result.addElement(LookupElementBuilder.create(name).setIcon(PhpIcons.ALIAS).setInsertHandler(PhpVariantsUtil.getInsertHandlerForClassContext(context)));
          }
        }
      });

      // An implements list takes only interfaces, so classes are skipped there.
      if (!context.isInImplements()) {
        classes:
        for (String className : phpIndex.getAllClassNames(result.getPrefixMatcher())) {
          if (context.isInExtends()) {
            // In an extends clause the grandparent of the reference is the class; its own name and
            // names already in its extends list are skipped, the list check ignoring case.
            PhpClass aClass = (PhpClass)position.getParent().getParent();
            if (className.equals(aClass.getName())) continue;
            for (ClassReference element : aClass.getExtendsList().getReferenceElements()) {
              if (element == parameters.getPosition() || className.equalsIgnoreCase(element.getName())) {
                continue classes;
              }
            }
          }
          Collection<PhpClass> classesByName = phpIndex.getClassesByName(className);
          // filterByNamespace keeps only elements in namespaceName.
          if (restrict) {
            classesByName = PhpIndex.filterByNamespace(classesByName, namespaceName);
          }
          variants.addAll(classesByName);
        }
      }

      // After `new` only classes can be instantiated, so interfaces and traits are skipped.
      if (!context.isInNew()) {
        interfaces:
        for (String interfaceName : phpIndex.getAllInterfaceNames()) {
          if (context.isInImplements()) {
            // In an implements clause, interfaces already listed there are skipped, again ignoring
            // case.
            PhpClass aClass = (PhpClass)position.getParent().getParent();
            for (ClassReference element : aClass.getImplementsList().getReferenceElements()) {
              if (element == parameters.getPosition() || interfaceName.equalsIgnoreCase(element.getName())) {
                continue interfaces;
              }
            }
          }
          Collection<PhpClass> interfacesByName = phpIndex.getInterfacesByName(interfaceName);
          if (restrict) {
            interfacesByName = PhpIndex.filterByNamespace(interfacesByName, namespaceName);
          }
          variants.addAll(interfacesByName);
        }

        // Traits are fetched the same way, with the same namespace restriction.
        Collection<String> traitNames = phpIndex.getAllTraitNames();
        for (String traitName : traitNames) {
          Collection<PhpClass> byName = phpIndex.getTraitsByName(traitName);
          if (restrict) {
            byName = PhpIndex.filterByNamespace(byName, namespaceName);
          }
          variants.addAll(byName);
        }
      }

      // variants is a set, so a class reached through more than one name becomes one lookup item.
      List<LookupElement> list = PhpVariantsUtil.getLookupItemsForClasses(variants, context);
      result.addAllElements(list);
    }
  }

  /**
   * Adds the namespaces directly under parentNamespaceName that match the prefix, each with the
   * namespace insert handler.
   */
  private static void addNamespaces(String parentNamespaceName, CompletionResultSet result,
                                    PhpIndex phpIndex) {
    // Null means the root: "\". A name without a leading backslash gets one, e.g. "Foo" becomes
    // "\Foo".
    if (parentNamespaceName == null) {
      parentNamespaceName = "\\";
    }
    if (!parentNamespaceName.startsWith("\\")) {
      parentNamespaceName = "\\" + parentNamespaceName;
    }
    Collection<String> phpNamespaces = phpIndex.getChildNamespacesByParentName(parentNamespaceName);
    for (String namespace : phpNamespaces) {
      // The internal helper namespace is never offered.
      if ("___PHPSTORM_HELPERS".equals(namespace)) continue;
      if (!result.getPrefixMatcher().prefixMatches(namespace)) continue;
      result.addElement(LookupElementBuilder.create(namespace).setInsertHandler(PhpNamespaceInsertHandler.getInstance()));
    }
  }

  /**
   * Completes doc comments: tag names, variable names after a tag, or types handed to the class
   * reference provider.
   */
  private static class PhpDocCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpDocCompletionProvider() {
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();

      // Outside any doc comment this provider adds nothing.
      PhpDocComment docComment = (PhpDocComment)PsiTreeUtil.getParentOfType(position, PhpDocComment.class);
      if (docComment == null) return;

      // The element documented by the comment; for a group statement its first child is used
      // instead.
      PhpPsiElement next = docComment.getNextPsiSibling();
      if (next instanceof GroupStatement) {
        next = next.getFirstPsiChild();
      }
      // Caret directly in the comment text or in a tag name: tag names are offered.
      if (parent instanceof PhpDocComment || parent instanceof PhpDocTag) {

        // Inside a tag the "@" is already typed, so it is cut off: "@param" becomes "param".
        boolean at = parent instanceof PhpDocTag;

        // tags here:
        if (next instanceof PhpClass) {
          for (String s : classtags) {
            result.addElement(LookupElementBuilder.create(at ? s.substring(1) : s));
          }
        }
        else if (next instanceof Function) {
          for (String s : functags) {
            result.addElement(LookupElementBuilder.create(at ? s.substring(1) : s));
          }
        }
        else {
          for (String s : vartags) {
            result.addElement(LookupElementBuilder.create(at ? s.substring(1) : s));
          }
        }
      }
      else if (parent instanceof PhpDocVariable) {   // children of func/var tags
        if (next instanceof Function) {
          for (Parameter p : ((Function)next).getParameters()) {
            result.addElement(PhpVariantsUtil.getLookupItem(p, null));
          }
        }
        else {
          // Reads the document of the original file; the assert expects one to exist.
          Document document = PsiDocumentManager.getInstance(position.getProject()).getDocument(position.getContainingFile().getOriginalFile());
          assert document != null;
          CharSequence charSequence = document.getCharsSequence();
          CharSequence text = charSequence.subSequence(position.getTextOffset(), document.getCharsSequence().length());
          int n = StringUtil.indexOf(text, '\n');
          // If no newline follows the caret, no variable is offered.
          if (n >= 0) {
            text = text.subSequence(n + 1, text.length());
            n = StringUtil.indexOf(text, '\n');
            if (n >= 0) {
              text = text.subSequence(0, n);
            }
            for (String item : StringUtil.tokenize(text.toString(),",;:([])= \t")) {
              // Tokens exclude the delimiters and are never empty, so charAt(0) is in range.
              if (item.charAt(0) == '$') {
                result.addElement(LookupElementBuilder.create(item));
              }
            }
          }
        }
      }
      else {
        // Other positions, such as types in tags, go to the class reference provider, which
        // returns early unless the parent is a ClassReference or PhpDocType.
        new PhpClassRefCompletionProvider().addCompletions(parameters, context, result);
      }
    }
  }

  /**
   * Offers every indexed subclass of \Exception and \Exception itself, then ends completion so
   * that no other variants appear in catch or throw positions.
   */
  private static class PhpExceptionCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpExceptionCompletionProvider() {
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PhpIndex index = PhpIndex.getInstance(parameters.getPosition().getProject());
      Collection<PhpClass> subclasses = index.getAllSubclasses("\\Exception");
      for (PhpClass aClass : subclasses) {
        PhpLookupElement item = PhpVariantsUtil.getLookupItem(aClass, null);
        // The handler field is replaced after creation so that choosing an item inserts a
        // reference.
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

  /**
   * Offers namespaces directly under the parent of the namespace being named, then ends
   * completion.
   */
  private static class PhpNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpNamespaceCompletionProvider() {
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      PhpIndex index = PhpIndex.getInstance(position.getProject());
      // The cast relies on the registered pattern, which requires a namespace parent.
      PhpNamespace parent = (PhpNamespace)position.getParent();
      String name = parent.getParentNamespaceName();
      addNamespaces(name, result, index);
      result.stopHere();
    }
  }

  /**
   * Suggests array keys for $var[...]: field names when the variable's type converts to
   * ArrayObject, plus index texts used with the same variable elsewhere.
   */
  private static class PhpArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {

    /**
     * Built once; used only for the convertibility test.
     */
    private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");

    private PhpArrayIndexCompletionProvider() {
    }

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      ArrayAccessExpression array = (ArrayAccessExpression) PsiTreeUtil.getParentOfType(position, ArrayAccessExpression.class);
      // Only array accesses on a plain variable are handled; other expressions get nothing.
      if (array != null && array.getValue() instanceof Variable) {
        Variable value = (Variable) array.getValue();
        assert value != null;
        // Key suggestions need the variable's declaration; other resolve results give nothing.
        PsiElement decl = value.resolve();
        if (decl instanceof Variable) {
          Project project = decl.getProject();
          // global(project) resolves the type through the project before it is compared and its
          // class names are read.
          PhpType type = ((Variable) decl).getType().global(project);
          PhpIndex phpIndex = PhpIndex.getInstance(project);
          if (ARRAY_OBJECT.isConvertibleFrom(type, phpIndex)) {
            // For each type name, the own fields of each indexed class become key suggestions.
            for (String fqn : type.getTypes()) {
              Collection<PhpClass> classes = phpIndex.getClassesByFQN(fqn);
              for (PhpClass it : classes) {
                if (it != null) {
                  for (Field field : it.getOwnFields()) {
                    String name = field.getName();
                    result.addElement(LookupElementBuilder.create(name));
                  }
                }
              }
            }
          }
          // Every reference to the declaration in the index scope is examined, and the index text
          // of each enclosing array access is collected.
          GlobalSearchScope scope = phpIndex.getSearchScope();
          PsiReference[] psiReferences = ReferencesSearch.search(decl, scope, true).toArray(new PsiReference[0]);
          for (PsiReference reference : psiReferences) {
            ArrayAccessExpression arr = (ArrayAccessExpression) PsiTreeUtil.getParentOfType((PsiElement) reference, ArrayAccessExpression.class);
            if (arr != null) {
              PsiElement index = arr.getIndex();
              if (index != null) {
                String text = index.getText();
                // When both the caret and that index are string literals, the quotes are removed
                // ("'id'" becomes "id") and completion ends with these keys.
                if (position.getParent() instanceof StringLiteralExpression && ((PhpPsiElement)index).getFirstPsiChild() instanceof StringLiteralExpression) {
                  text = text.substring(1, text.length() - 1);
                  result.stopHere();
                }

                // Skips empty texts and the index of the access being completed, so the partly
                // typed key is not offered back.
                if (text.length() > 0 && !PsiTreeUtil.isAncestor(array, index, false)) {
                  result.addElement(LookupElementBuilder.create(text));
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Offers variables visible at the caret; on the first invocation also the superglobals from a
   * bundled stub file.
   */
  private static class PhpVariableCompletionProvider extends CompletionProvider<CompletionParameters> {
    private PhpVariableCompletionProvider() {
    }

    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();

      // A repeated invocation asks for all global variables.
      boolean allGlobals = parameters.getInvocationCount() > 1;
      // The nearest PHP element around the caret; the assert expects one to exist.
      PhpPsiElement point = (PhpPsiElement)PsiTreeUtil.getParentOfType(position, PhpPsiElement.class);
      assert point != null;

      Object[] vars = VariableImpl.getVariableVariants(point, allGlobals);
      for (Object v : vars) {
        result.addElement((LookupElement)v);
      }

      if (!allGlobals) {
        // The superglobals stub is a resource next to PhpStubDataMarker; each variable found in it
        // becomes an item.
        VirtualFile file = VfsUtil.findFileByURL(PhpStubDataMarker.class.getResource("_superglobals.php"));
        PsiFile include = position.getManager().findFile(file);
        // Nothing is added unless the stub resolves to a PHP file.
        if (include != null && include != this && include instanceof PhpFile) {
          include.accept(new PhpRecursiveElementVisitor() {
            public void visitPhpVariable(Variable variable) {
              result.addElement(PhpVariantsUtil.getLookupItem(variable, null));
            }
          });
        }
        CompletionService.getCompletionService().setAdvertisementText("Press again to see global variants.");
      }
    }
  }

  /**
   * Inserts a space after the chosen keyword; when the completion was confirmed with a space, that
   * character is suppressed so only one space ends up in the text.
   */
  private static class KeywordLookupElementBasicInsertHandler implements InsertHandler {
    public void handleInsert(InsertionContext context, LookupElement item) {
      if (context.getCompletionChar() == ' ') {
        context.setAddCompletionChar(false);
      }
      PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), " ");
      // Commits the document so the PSI matches the text after the space is inserted.
      PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
    }
  }
}
