/*
 * Supplies PHP namespace, class and interface completion, both for editor lookups and for
 * single-line EditorTextField inputs. Each install method attaches an anonymous provider that
 * splits the text before the caret into a parent namespace and a short-name prefix. The provider
 * fills the result from PhpIndex through the add* helpers and then stops other contributors. A
 * document listener reopens the popup whenever a backslash is typed at the end of the field. Three
 * stateless insert handlers, each a single shared instance, decide what text an accepted item
 * adds.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PsiNamePatternCondition;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.EditorTextField;
import com.intellij.util.TextFieldCompletionProvider;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.util.PhpContractUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCompletionUtil {
  private PhpCompletionUtil() {
  }

  public static void showCompletion(@NotNull InsertionContext context) {
    AutoPopupController.getInstance(context.getProject()).autoPopupMemberLookup(context.getEditor(), null);
  }

  public static void showCompletion(@NotNull Editor editor) {
    AutoPopupController.getInstance(editor.getProject()).autoPopupMemberLookup(editor, null);
  }

  /**
   * Offers every descendant namespace below namespaceName, not only direct children; callers pass
   * a name ending in a backslash so that getAllChildNamespaceNames can append child segments
   * directly.
   */
  public static void addSubNamespaces(@NotNull String namespaceName, @NotNull CompletionResultSet result, @NotNull PhpIndex phpIndex,
                                      @Nullable final InsertHandler<LookupElement> insertHandler) {
    final Collection<String> phpNamespaces = getAllChildNamespaceNames(phpIndex, PhpLangUtil.toFQN(namespaceName));
    for (String namespace : phpNamespaces) {
      // This helper namespace name is never offered, whatever the prefix.
      if ("___PHPSTORM_HELPERS".equals(namespace)) {
        continue;
      }

      // Matching runs against the whole descendant name, not only its last segment.
      if (result.getPrefixMatcher().prefixMatches(namespace)) {
        String shortName = PhpLangUtil.toShortName(namespace);
        // The lookup string drops the parent's presentable form, so accepting an item adds only
        // the part below the parent; trimStart leaves the name unchanged if it does not start with
        // that form.
        String partialNamespaceName = StringUtil.trimStart(namespace, PhpLangUtil.toPresentableFQN(namespaceName));
        LookupElementBuilder element =
          LookupElementBuilder.create(partialNamespaceName, shortName).withPresentableText(shortName).withIcon(PhpIcons.NAMESPACE).
            withInsertHandler(insertHandler);

        // Tail text shows the full name only for nested namespaces, where the short name differs
        // from the full one.
        if (!PhpLangUtil.equalsClassNames(shortName, namespace)) {
          element = element.withTailText("(" + namespace + ")", true);
        }

        result.addElement(element);
      }
    }
  }

  @NotNull
  static Collection<String> getAllChildNamespaceNames(@NotNull PhpIndex phpIndex, @NotNull String parent) {
    Collection<String> values = new ArrayList<String>();
    Queue<String> toProcess = new PriorityQueue<String>();

    toProcess.add(parent);
    while (!toProcess.isEmpty()) {
      String next = toProcess.poll();
      Collection<String> children = phpIndex.getChildNamespacesByParentName(next);

      for (String child : children) {
        String childQualifiedName = next + child;
        toProcess.add(childQualifiedName + "\\");
        values.add(PhpLangUtil.toPresentableFQN(childQualifiedName));
      }
    }

    return values;
  }

  /**
   * Keeps only the classes whose namespace, minus a trailing backslash, equals namespaceFQN under
   * PhpLangUtil.equalsClassNames. namespaceFQN must pass PhpContractUtil.assertFqn.
   */
  @NotNull
  public static Collection<PhpClass> filterByNamespace(@NotNull Collection<PhpClass> classes, @NotNull String namespaceFQN) {
    PhpContractUtil.assertFqn(namespaceFQN);

    // An empty input is returned as is, not copied.
    if (classes.size() == 0) {
      return classes;
    }

    // A set drops duplicate classes but loses input order; when nothing matches, the shared empty
    // set is returned instead.
    Set<PhpClass> set = new THashSet<PhpClass>();
    for (PhpClass aClass : classes) {
      String classNamespace = aClass.getNamespaceName();

      if (PhpLangUtil.equalsClassNames(namespaceFQN, StringUtil.trimEnd(classNamespace, "\\"))) {
        set.add(aClass);
      }
    }

    if (set.isEmpty()) {
      return Collections.emptySet();
    }

    return set;
  }

  /**
   * The listener is registered against disposable, so its lifetime follows that Disposable.
   */
  public static void installAutoCompletionAfterNamespaceSeparator(@NotNull final EditorTextField editorTextField,
                                                                  @NotNull Disposable disposable) {
    Document document = editorTextField.getDocument();
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) {
        // Fires only when exactly one backslash was inserted and it ends at the end of the
        // document: typing "\" at offset 3 of "\Foo" gives length 4 == 3 + 1. Pasted text, or a
        // backslash typed mid-text, does not trigger it.
        if ("\\".contentEquals(event.getNewFragment()) && event.getDocument().getTextLength() == event.getOffset() + 1) {
          PhpCompletionUtil.showCompletion(editorTextField.getEditor());
        }
      }
    }, disposable);
  }

  /**
   * Field completion limited to sub-namespaces of the typed parent; the chosen namespace is
   * inserted as a qualifier with no trailing separator.
   */
  public static void installNamespaceCompletion(@NotNull final EditorTextField field,
                                                @Nullable String initialVariant,
                                                @NotNull final Disposable disposable) {
    final Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        PhpIndex phpIndex = PhpIndex.getInstance(project);

        addSubNamespaces(namespaceName + "\\", result, phpIndex, PhpNamespaceWithoutEndSeparatorInsertHandler.INSTANCE);
        // stopHere keeps other completion contributors from adding their variants to this field.
        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));

    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  /**
   * Same as the five-argument form with no class filter and no extra elements.
   */
  public static void installClassCompletion(@NotNull final EditorTextField field, @Nullable String initialVariant,
                                            @NotNull final Disposable disposable) {
    installClassCompletion(field, initialVariant, disposable, null);
  }

  /**
   * classCondition filters candidate classes when non-null; additionalElements are offered as
   * plain strings, but only while completing in the global namespace.
   */
  public static void installClassCompletion(@NotNull final EditorTextField field, @Nullable String initialVariant,
                                            @NotNull final Disposable disposable, @Nullable final Condition<PhpClass> classCondition,
                                            final String... additionalElements) {
    final Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        addClassCompletionVariants(namespaceName, prefix, result, project, classCondition, additionalElements);
        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));

    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  public static void installClassInterfaceCompletion(@NotNull final EditorTextField field, @Nullable String initialVariant,
                                                     @NotNull final Disposable disposable, @Nullable final Condition<PhpClass> classCondition,
                                                     final String... additionalElements) {
    final Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        // An empty array is passed here so the extra elements are added once, by the
        // global-namespace branch below, not twice.
        addClassCompletionVariants(namespaceName, prefix, result, project, classCondition, new String[0]);
        PhpIndex phpIndex = PhpIndex.getInstance(project);

        if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
          addInterfaces(prefix, result, phpIndex, classCondition);
          for (String element : additionalElements) {
            result.addElement(LookupElementBuilder.create(element));
          }
        }
        else {
          addInterfacesInNamespace(namespaceName, prefix, result, phpIndex, classCondition);
        }

        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));

    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  /**
   * In the global namespace, all matching classes are offered and inserted with their namespace
   * prepended. Inside a namespace, only that namespace's classes are offered, by short name and
   * with no insert handler. Sub-namespaces are always added, and picking one appends a backslash
   * so typing can continue.
   */
  private static void addClassCompletionVariants(@NotNull String namespaceName,
                                                 @NotNull String prefix,
                                                 @NotNull CompletionResultSet result,
                                                 Project project,
                                                 @Nullable Condition<PhpClass> classCondition, String[] additionalElements) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
      addClasses(prefix, result, phpIndex, classCondition);
      for (String element : additionalElements) {
        result.addElement(LookupElementBuilder.create(element));
      }
    }
    else {
      addClassesInNamespace(namespaceName, prefix, result, phpIndex, classCondition);
    }

    addSubNamespaces(namespaceName + "\\", result, phpIndex, PhpNamespaceSeparatorAppenderInsertHandler.INSTANCE);
  }

  public static void addClasses(@NotNull String namePrefix,
                                @NotNull CompletionResultSet result,
                                @NotNull PhpIndex phpIndex,
                                @Nullable Condition<PhpClass> condition) {
    // Candidate names come from the index through a camel-hump matcher on the prefix; one name can
    // map to several classes, and each passing class becomes its own element.
    Collection<String> names = phpIndex.getAllClassNames(new CamelHumpMatcher(namePrefix));
    for (String name : names) {
      Collection<PhpClass> classes = phpIndex.getClassesByName(name);
      for (PhpClass aClass : classes) {
        // A null condition accepts every class.
        if (condition != null && !condition.value(aClass)) {
          continue;
        }
        result.addElement(new PhpClassLookupElement(aClass, true, PhpClassFullNameInsertHandler.INSTANCE));
      }
    }
  }

  public static void addInterfaces(@NotNull String namePrefix,
                                   @NotNull CompletionResultSet result,
                                   @NotNull PhpIndex phpIndex,
                                   @Nullable Condition<PhpClass> condition) {
    // All interface names are fetched without a prefix matcher, so narrowing by prefix is left to
    // the result set's own matcher when elements are added.
    Collection<String> names = phpIndex.getAllInterfaceNames();
    for (String name : names) {
      Collection<PhpClass> classes = phpIndex.getInterfacesByName(name);
      for (PhpClass aClass : classes) {
        if (condition != null && !condition.value(aClass)) {
          continue;
        }
        result.addElement(new PhpClassLookupElement(aClass, true, PhpClassFullNameInsertHandler.INSTANCE));
      }
    }
  }

  public static void addClassesInNamespace(@NotNull String namespaceName,
                                           @NotNull String namePrefix,
                                           @NotNull CompletionResultSet result,
                                           @NotNull PhpIndex phpIndex,
                                           @Nullable Condition<PhpClass> condition) {
    Collection<String> names = phpIndex.getAllClassNames(new CamelHumpMatcher(namePrefix));
    // If the converted name is not a valid FQN, nothing is added.
    String namespaceFqn = PhpLangUtil.toFQN(namespaceName);


    if (PhpLangUtil.isFqn(namespaceFqn)) {
      for (String name : names) {
        Collection<PhpClass> classes = phpIndex.getClassesByName(name);
        Collection<PhpClass> filtered = filterByNamespace(classes, namespaceFqn);

        for (PhpClass phpClass : filtered) {
          if (condition != null && !condition.value(phpClass)) {
            continue;
          }
          // Classes found in a namespace use no insert handler, so only the lookup string is
          // inserted.
          result.addElement(new PhpClassLookupElement(phpClass, false, null));
        }
      }
    }
  }

  public static void addInterfacesInNamespace(@NotNull String namespaceName,
                                              @NotNull String namePrefix,
                                              @NotNull CompletionResultSet result,
                                              @NotNull PhpIndex phpIndex,
                                              @Nullable Condition<PhpClass> condition) {
    // As in addInterfaces, the name list is not narrowed by namePrefix.
    Collection<String> names = phpIndex.getAllInterfaceNames();
    String namespaceFqn = PhpLangUtil.toFQN(namespaceName);

    if (PhpLangUtil.isFqn(namespaceFqn)) {
      for (String name : names) {
        Collection<PhpClass> classes = phpIndex.getInterfacesByName(name);
        Collection<PhpClass> filtered = filterByNamespace(classes, namespaceFqn);

        for (PhpClass phpClass : filtered) {
          if (condition != null && !condition.value(phpClass)) {
            continue;
          }
          result.addElement(new PhpClassLookupElement(phpClass, false, null));
        }
      }
    }
  }

  @NotNull
  public static PsiNamePatternCondition<PsiElement> getDocTagNamedPattern(@NotNull String... names) {
    return new PsiNamePatternCondition<PsiElement>("withName", StandardPatterns.string().oneOf(names)) {
      @Nullable
      @Override
      public String getPropertyValue(@NotNull Object object) {
        // Only PhpDocTag objects yield a name; any other object gives null and so never matches.
        return object instanceof PhpDocTag ? ((PhpDocTag)object).getName() : null;
      }
    };
  }

  /**
   * Inserts the item's lookup object, the namespace part below the parent, as a qualifier through
   * PhpInsertHandlerUtil; items whose object is not a String insert nothing extra.
   */
  private static class PhpNamespaceWithoutEndSeparatorInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceWithoutEndSeparatorInsertHandler();

    @Override
    public void handleInsert(InsertionContext context, LookupElement item) {
      Object qualifier = item.getObject();

      if (qualifier instanceof String) {
        PhpInsertHandlerUtil.insertQualifier(context, (String)qualifier);
      }
    }
  }

  /**
   * Puts the class's namespace, minus its leading backslash, before the short name already
   * inserted at the start offset. For a class in "\A\B\" named Foo, the text becomes "A\B\Foo".
   */
  private static class PhpClassFullNameInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpClassFullNameInsertHandler();

    @Override
    public void handleInsert(InsertionContext context, LookupElement item) {
      Object object = item.getObject();

      if (object instanceof PhpClass) {
        try {
          String namespaceFQN = ((PhpClass)object).getNamespaceName();
          String namespaceName = StringUtil.trimStart(namespaceFQN, "\\");

          context.getDocument().insertString(context.getStartOffset(), namespaceName);
        }
        finally {
          // The commit is in finally so the PSI matches the document even if the insertion throws.
          PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        }
      }
    }
  }

  private static class PhpNamespaceSeparatorAppenderInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceSeparatorAppenderInsertHandler();

    @Override
    public void handleInsert(InsertionContext context, LookupElement item) {
      // Appends a separator after a chosen sub-namespace so the next segment can be typed at once.
      PhpInsertHandlerUtil.insertStringAtCaret(context, "\\");
    }
  }

  /**
   * Adapts TextFieldCompletionProvider so subclasses receive the parent namespace and the
   * short-name prefix instead of raw text and offset; both adapter methods are final, so every
   * subclass shares this split.
   */
  private abstract static class PhpFullyQualifiedNameTextFieldCompletionProvider extends TextFieldCompletionProvider {
    @Override
    protected final void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result) {
      // Only text before the caret counts, so anything after the caret never affects which
      // namespace is completed.
      String namespaceName = PhpLangUtil.getParentQualifiedName(text.substring(0, offset));
      addCompletionVariants(namespaceName, prefix, result);
    }

    @NotNull
    @Override
    protected final String getPrefix(@NotNull final String currentTextPrefix) {
      // The prefix is the short name of the text before the caret, i.e. the segment after its last
      // separator, which the add* helpers match against.
      return PhpLangUtil.toShortName(currentTextPrefix);
    }

    protected abstract void addCompletionVariants(@NotNull String namespaceName,
                                                  @NotNull String prefix,
                                                  @NotNull CompletionResultSet result);
  }
}
