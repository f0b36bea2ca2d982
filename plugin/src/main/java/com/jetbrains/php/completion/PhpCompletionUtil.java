/*
 * Supplies PHP completion variants for namespaces, classes, interfaces and traits drawn from the
 * PHP index, and wires that completion into plain editor text fields. A text-field provider splits
 * the text before the caret into a parent namespace and a short-name prefix, then calls the add
 * methods. These query the index through a PhpClassKind strategy and pass each candidate through a
 * LimitedProcessor, which filters it, adds it to the result and stops once a budget taken from the
 * registry is spent. Insert handlers finish the text when a variant is chosen. A document listener
 * on each installed field reopens the popup when a backslash is typed at the end.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PsiNamePatternCondition;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.EditorTextField;
import com.intellij.util.Processor;
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.classAlias.PhpClassAliasIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributesFQNsIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassAliasFqnIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionUtil {
  /** No completion variants. */
  public static final Object[] EMPTY_ARRAY = new Object[0];

  /**
   * Drops the single namespace whose name equals this exact string; every namespace predicate
   * built in this class starts from it.
   */
  private static final Predicate<String> NOT_FROM_PHPSTORM_HELPERS_PREDICATE = s -> !"___PHPSTORM_HELPERS".equals(s);

  private PhpCompletionUtil() {
  }

  public static void showCompletion(@NotNull InsertionContext context) {
    showCompletion(context.getEditor());
  }

  /**
   * Only schedules the popup through AutoPopupController, so the popup appears asynchronously
   * rather than during this call.
   */
  public static void showCompletion(@NotNull Editor editor) {
    AutoPopupController.getInstance(editor.getProject()).scheduleAutoPopup(editor);
  }

  public static void addSubNamespaces(@NotNull String namespaceName,
                                      @NotNull CompletionResultSet result,
                                      PhpIndex index,
                                      @Nullable InsertHandler<LookupElement> insertHandler) {
    // Passes a null project; the given index is used as is, and the attribute filter is off, so
    // the project is never needed on this path.
    addSubNamespaces(null, namespaceName, result, insertHandler, false, index);
  }

  public static void addSubNamespaces(@Nullable Project project,
                                      @NotNull String namespaceName,
                                      @NotNull CompletionResultSet result,
                                      @Nullable InsertHandler<LookupElement> insertHandler,
                                      boolean onlyAttributes) {
    addSubNamespaces(project, namespaceName, result, insertHandler, onlyAttributes, null);
  }

  public static void addSubNamespaces(@Nullable Project project,
                                      @NotNull String namespaceName,
                                      @NotNull CompletionResultSet result,
                                      @Nullable InsertHandler<LookupElement> insertHandler,
                                      boolean onlyAttributes,
                                      @Nullable PhpIndex phpIndex) {
    // Lookup object is the namespace with the presentable parent name cut from its start, and the
    // lookup string is its last segment. PhpNamespaceWithoutEndSeparatorInsertHandler later reads
    // that object to insert the qualifier.
    Consumer<String> adder = namespace -> {
      String shortName = PhpLangUtil.toShortName(namespace);
      String partialNamespaceName = StringUtil.trimStart(namespace, PhpLangUtil.toPresentableFQN(namespaceName));
      LookupElementBuilder ele = LookupElementBuilder.create(partialNamespaceName, shortName).
        withPresentableText(shortName).
        withIcon(PhpIcons.NAMESPACE).
        withInsertHandler(insertHandler);
      // For a nested namespace the short name differs from the full one, so the full name is shown
      // greyed as tail text to tell apart equal last segments.
      if (!PhpLangUtil.equalsClassNames(shortName, namespace)) {
        ele = ele.withTailText("(" + namespace + ")", true);
      }
      result.addElement(ele);
    };

    Predicate<String> predicate = createNamespacePredicate(project, onlyAttributes);
    // A single processor is shared by all child namespaces below, so the variant budget covers the
    // whole call and not each child.
    LimitedProcessor<String> processor = new LimitedProcessor<>(predicate, adder);
    // Wraps the result's matcher so that child FQNs are filtered and ordered by what the user has
    // typed.
    PhpNamespacePrefixMatcher matcher = new PhpNamespacePrefixMatcher(result.getPrefixMatcher());

    if (phpIndex == null) {
      // The index is resolved from the project only when the caller did not supply one.
      phpIndex = PhpIndex.getInstance(project);
    }
    for (String childNamespaceFqn : matcher.sortMatching(phpIndex.getAllChildNamespacesFqns(PhpLangUtil.toFQN(namespaceName)))) {
      // Lets a cancelled completion abort between index lookups.
      ProgressIndicatorProvider.checkCanceled();
      // Skips child FQNs for which the index holds no namespace declaration.
      if (phpIndex.getNamespacesByName(childNamespaceFqn).isEmpty()) {
        continue;
      }
      // Each child also yields its intermediate levels below the parent; a false return means the
      // budget is spent, so no further children are read.
      if (!processNamespacesPrefixes(childNamespaceFqn, PhpLangUtil.toFQN(namespaceName).length(), processor)) {
        return;
      }
    }
  }

  private static Predicate<String> createNamespacePredicate(@Nullable Project project, boolean onlyAttributes) {
    if (onlyAttributes) {
      // The attribute FQN keys are read once here and captured, so the predicate does not query
      // the index for each namespace it tests.
      Collection<String> allKeys = FileBasedIndex.getInstance().getAllKeys(PhpAttributesFQNsIndex.KEY, project);

      // Keeps a namespace only if some attribute FQN starts with its FQN, i.e. the namespace
      // contains at least one attribute at some depth.
      return s -> NOT_FROM_PHPSTORM_HELPERS_PREDICATE.test(s) &&
                  ContainerUtil.exists(allKeys, attributeFqn -> StringUtil.startsWith(attributeFqn, PhpLangUtil.toFQN(s)));
    }
    else {
      return NOT_FROM_PHPSTORM_HELPERS_PREDICATE;
    }
  }

  /**
   * Feeds the processor each namespace level from the first separator at or after indexFrom, then
   * the full name. Example: for a parent FQN \Foo\ (length 5) and child \Foo\Bar\Baz, the first
   * separator at or after index 5 is at 8, giving \Foo\Bar, then the whole \Foo\Bar\Baz. A
   * separator found at index 0 ends the loop at once. Returns false as soon as the processor asks
   * to stop.
   */
  private static boolean processNamespacesPrefixes(@NotNull String namespaceFqn,
                                                   int indexFrom,
                                                   @NotNull Processor<? super String> processor) {
    for (int separatorIndex = namespaceFqn.indexOf("\\", indexFrom); separatorIndex > 0; separatorIndex = namespaceFqn.indexOf(
      "\\", separatorIndex + 1)) {
      if (!processor.process(PhpLangUtil.toPresentableFQN(namespaceFqn.substring(0, separatorIndex)))) {
        return false;
      }
    }
    return processor.process(PhpLangUtil.toPresentableFQN(namespaceFqn));
  }

  /**
   * Walks the namespace tree from parent downward and returns the presentable name of every
   * descendant. The parent should end with a separator, since each child is appended to it
   * directly.
   */
  @NotNull
  public static Collection<String> getAllChildNamespaceNames(@NotNull PhpIndex phpIndex, @NotNull String parent) {
    Collection<String> values = new ArrayList<>();
    // A PriorityQueue polls names in natural string order, so the returned names follow that order
    // rather than strict tree depth.
    Queue<String> toProcess = new PriorityQueue<>();

    toProcess.add(parent);
    while (!toProcess.isEmpty()) {
      String next = toProcess.poll();
      Collection<String> children = phpIndex.getChildNamespacesByParentName(next);

      for (String child : children) {
        String childQualifiedName = next + child;
        // The queued form ends with a separator so that the next level's children concatenate into
        // valid names, e.g. \Foo\ plus Bar gives \Foo\Bar.
        toProcess.add(childQualifiedName + "\\");
        values.add(PhpLangUtil.toPresentableFQN(childQualifiedName));
      }
    }
    return values;
  }

  /**
   * An empty or null namespaceName accepts every element. Otherwise the element's raw namespace is
   * compared ignoring case, so the caller must pass the same form getNamespaceName returns; with
   * allowGlobal, elements in the root namespace also pass.
   */
  public static <T extends PhpNamedElement> boolean hasNamespace(String namespaceName, boolean allowGlobal, T element) {
    if (StringUtil.isEmpty(namespaceName)) {
      return true;
    }
    final String ns = element.getNamespaceName();
    return (allowGlobal && ns.equals("\\")) || ns.equalsIgnoreCase(namespaceName);
  }


  public static boolean hasNamespace(@NotNull PhpNamedElement element, @NotNull String namespaceFQN) {
    String classNamespace = element.getNamespaceName();

    // Strips the trailing separator from the element's namespace before comparing, so an element
    // in \Foo\ matches a namespaceFQN of \Foo.
    return PhpLangUtil.equalsClassNames(namespaceFQN, StringUtil.trimEnd(classNamespace, "\\"));
  }

  public static void installAutoCompletionAfterNamespaceSeparator(@NotNull final EditorTextField editorTextField,
                                                                  final @NotNull Disposable disposable) {
    editorTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        // Fires only when the inserted fragment is exactly one backslash and lands at the very end
        // of the text. A backslash typed mid-text or pasted with other characters does not reopen
        // the popup.
        if ("\\".contentEquals(event.getNewFragment()) &&
            event.getDocument().getTextLength() == event.getOffset() + 1) {
          showCompletion(editorTextField.getEditor());
        }
      }
    }, disposable);
  }

  public static void installNamespaceCompletion(@NotNull EditorTextField field,
                                                @Nullable String initialVariant,
                                                @NotNull Disposable disposable) {
    final Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        // The parent name gets a trailing separator before the lookup. The chosen namespace is
        // inserted as a qualifier without an ending separator, because the value being edited is a
        // namespace itself.
        PhpCompletionUtil.addSubNamespaces(project, namespaceName + "\\", result,
                                           PhpNamespaceWithoutEndSeparatorInsertHandler.INSTANCE, false);
        // Stops other completion contributors, so this field offers only these namespace variants.
        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));

    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  public static void installClassCompletion(@NotNull EditorTextField field,
                                            @Nullable String initialVariant,
                                            @NotNull Disposable disposable,
                                            @Nullable Condition<? super PhpClass> condition,
                                            String... additionalElements) {
    final Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        // Offers classes and sub-namespaces through the shared helper, together with any literal
        // extra entries.
        addClassCompletionVariants(namespaceName, prefix, result, project, condition, additionalElements);

        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));

    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  public static void installClassInterfaceCompletion(@NotNull EditorTextField field,
                                                     @Nullable String initialVariant,
                                                     @NotNull Disposable disposable,
                                                     @Nullable Condition<? super PhpClass> condition,
                                                     String... additionalElements) {
    final Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        // Extra entries are withheld from the class helper and added below in the global branch
        // only, after the interfaces.
        addClassCompletionVariants(namespaceName, prefix, result, project, condition, new String[0]);

        final PhpIndex phpIndex = PhpIndex.getInstance(project);
        final CamelHumpMatcher matcher = new CamelHumpMatcher(prefix);
        // In the root namespace, interfaces from anywhere are offered, filtered by the caller's
        // condition and shown with their namespace. Below it, only interfaces declared directly in
        // the typed namespace pass, and the condition is not consulted.
        if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
          addInterfaces(
            phpIndex,
            createPredicate(condition),
            (Consumer<? super PhpClass>)clazz -> addClassLookupElement(result, clazz, true),
            matcher
          );

          for (String element : additionalElements) {
            result.addElement(LookupElementBuilder.create(element));
          }
        }
        else {
          final String namespaceFqn = PhpLangUtil.toFQN(namespaceName);
          addInterfaces(
            phpIndex,
            (Predicate<? super PhpClass>) clazz -> hasNamespace(clazz, namespaceFqn),
            (Consumer<? super PhpClass>)clazz -> addClassLookupElement(result, clazz, false),
            matcher
          );
        }

        // Traits are offered only when the project's language level supports constants in traits.
        // They use the condition filter and the namespace-showing element whatever namespace is
        // typed.
        if (PhpLanguageFeature.CONSTANTS_IN_TRAITS.isSupported(project)) {
          addTraits(phpIndex, matcher, createPredicate(condition), (Consumer<? super PhpClass>)clazz -> addClassLookupElement(result, clazz, true));
        }

        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));

    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  /**
   * Offers classes for the text-field providers. In the root namespace every class matching the
   * prefix and condition is listed with its namespace, followed by the literal extra entries.
   * Below it only classes declared directly in that namespace appear in short form. Sub-namespaces
   * follow in both cases.
   */
  private static void addClassCompletionVariants(@NotNull String namespaceName,
                                                 @NotNull String prefix,
                                                 @NotNull CompletionResultSet result,
                                                 Project project,
                                                 @Nullable Condition<? super PhpClass> condition,
                                                 String[] additionalElements) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    CamelHumpMatcher prefixMatcher = new CamelHumpMatcher(prefix);

    // Each addClasses call below builds its own LimitedProcessor, so classes and sub-namespaces
    // each have their own budget.
    if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
      addClasses(phpIndex, prefixMatcher,
                 createPredicate(condition),
                 (Consumer<? super PhpClass>)clazz -> addClassLookupElement(result, clazz, true));

      for (String element : additionalElements) {
        result.addElement(LookupElementBuilder.create(element));
      }
    }
    else {
      String namespaceFqn = PhpLangUtil.toFQN(namespaceName);
      addClasses(phpIndex, prefixMatcher,
                 (Predicate<? super PhpClass>) clazz -> hasNamespace(clazz, namespaceFqn),
                 (Consumer<? super PhpClass>)clazz -> addClassLookupElement(result, clazz, false));
    }

    addSubNamespaces(namespaceName, result, project);
  }

  /**
   * Appends the separator to the parent name and attaches a handler that types a backslash after
   * the chosen namespace, so the user can continue into the next level.
   */
  public static void addSubNamespaces(@NotNull String namespaceName, @NotNull CompletionResultSet result, Project project) {
    addSubNamespaces(project, namespaceName + "\\", result,
                     PhpNamespaceSeparatorAppenderInsertHandler.INSTANCE, false);
  }

  /**
   * Use phpIndex version of this method.
   *
   * @deprecated
   */
  @Deprecated
  public static void addClasses(@NotNull String namePrefix,
                                @NotNull CompletionResultSet result,
                                @NotNull PhpIndex phpIndex,
                                @Nullable Condition<? super PhpClass> condition) {
    // Applies the namespace-showing element to every class, whatever namespace the prefix refers
    // to.
    PhpCompletionUtil.addClasses(phpIndex,
                                 new CamelHumpMatcher(namePrefix),
                                 createPredicate(condition),
                                 (Consumer<? super PhpClass>)clazz -> addClassLookupElement(result, clazz, true));
  }

  private static @NotNull Predicate<PhpClass> createPredicate(@Nullable Condition<? super PhpClass> condition) {
    // A null condition accepts every class.
    return aClass -> condition == null || condition.value(aClass);
  }

  private static void addClassLookupElement(@NotNull CompletionResultSet result,
                                            @NotNull PhpClass clazz,
                                            boolean showNamespace) {
    // With showNamespace the namespace is prepended on insertion by PhpClassFullNameInsertHandler;
    // otherwise no handler is attached.
    result.addElement(new PhpClassLookupElement(clazz,
                                                showNamespace,
                                                showNamespace
                                                ? PhpClassFullNameInsertHandler.INSTANCE
                                                : null));
  }

  /**
   * Returns false when the variant budget ran out before all matching classes were offered.
   */
  public static boolean addClasses(@NotNull PhpIndex phpIndex,
                                   @NotNull PrefixMatcher prefixMatcher,
                                   @NotNull Predicate<? super PhpClass> predicate,
                                   @NotNull Consumer<? super PhpClass> adder) {
    return addClassEntries(phpIndex,
                           PhpClassKind.CLASS,
                           predicate,
                           adder,
                           prefixMatcher);
  }

  @NotNull
  public static ClassUsageContext getUsageContext(ClassReference reference) {
    ClassUsageContext context = new ClassUsageContext(false);

    PsiElement parent = reference.getParent();
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.INSTANCEOF_EXPRESSION)) {
      context.setInInstanceof(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.EXTENDS_LIST)) {
      context.setInExtends(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.IMPLEMENTS_LIST)) {
      context.setInImplements(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.NEW_EXPRESSION)) {
      context.setInNew(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.ATTRIBUTE)) {
      context.setInAttribute(true);
    }
    if (parent instanceof PhpParameterType) {
      context.setInParameterType(true);
    }
    if (parent instanceof PhpFieldType) {
      context.setInFieldType(true);
    }
    if (parent instanceof PhpReturnType) {
      context.setInReturnType(true);
    }
    // Marks a use statement whose grandparent is a class declaration, i.e. a use inside a class
    // body rather than a namespace import.
    if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.USE) &&
        PhpPsiUtil.isOfType(parent.getParent().getParent(), PhpStubElementTypes.CLASS)) {
      context.setInClassUse(true);
    }
    return context;
  }

  /**
   * Shifts the caret by columnShift characters from its current offset (negative moves left) and
   * then scrolls just far enough to keep it visible. The target offset is not clamped here.
   */
  public static void moveCaretRelativelyWithScroll(Editor editor, int columnShift) {
    editor.getCaretModel().moveToOffset(editor.getCaretModel().getOffset() + columnShift);
    editor.getScrollingModel().scrollToCaret(ScrollType.RELATIVE);
  }

  /**
   * Processor that feeds accepted values to a consumer and stops after a fixed number of accepted
   * ones. Rejected values never use up the budget.
   */
  static final class LimitedProcessor<T> implements Processor<T> {
    /**
     * Remaining number of values that may still be accepted, starting from getLimit().
     */
    private int myLimit;
    @NotNull
    private final Predicate<? super T> predicate;
    @NotNull
    private final Consumer<? super T> adder;

    public LimitedProcessor(@NotNull Predicate<? super T> predicate,
                            @NotNull Consumer<? super T> adder) {
      this.myLimit = getLimit();
      this.predicate = predicate;
      this.adder = adder;
    }

    @Override
    public boolean process(T value) {
      ProgressIndicatorProvider.checkCanceled();

      if (this.predicate.test(value)) {
        this.adder.accept(value);
        myLimit--;
      }
      // Example with a limit of 2: the first accepted value leaves 1 and returns true, the second
      // leaves 0 and returns false, so the caller stops. If the limit starts at 0, the first call
      // returns false whatever the value.
      return myLimit > 0;
    }
  }

  /**
   * Adds interfaces suitable for completion to the collection with the consumer.
   *
   * @return false if some interfaces cannot be collected because of some limitations
   */
  public static boolean addInterfaces(@NotNull PhpIndex phpIndex,
                                      @NotNull Predicate<? super PhpClass> predicate,
                                      @NotNull Consumer<? super PhpClass> adder,
                                      @NotNull PrefixMatcher prefixMatcher) {
    return addClassEntries(phpIndex,
                           PhpClassKind.INTERFACE,
                           predicate,
                           adder,
                           prefixMatcher);
  }

  /**
   * Wraps predicate and adder in a fresh LimitedProcessor, so each call has its own budget.
   */
  public static boolean addClassEntries(@NotNull PhpIndex phpIndex,
                                        @NotNull PhpClassKind classKind,
                                        @NotNull Predicate<? super PhpClass> predicate,
                                        @NotNull Consumer<? super PhpClass> adder,
                                        @NotNull PrefixMatcher prefixMatcher) {
    return PhpCompletionUtil.addClassEntries(phpIndex,
                                             classKind,
                                             prefixMatcher,
                                             new PhpCompletionUtil.LimitedProcessor<>(predicate, adder));
  }

  /**
   * Offers entries of one kind in two phases: declared names first, then aliases, both through the
   * same processor, so one budget covers both. Returns false as soon as the processor stops, and
   * true only when every candidate was offered.
   */
  public static boolean addClassEntries(@NotNull PhpIndex phpIndex,
                                        @NotNull PhpClassKind classKind,
                                        @NotNull PrefixMatcher prefixMatcher,
                                        PhpCompletionUtil.LimitedProcessor<PhpClass> processor) {
    // An FQN matcher lets the index filter by full name, so entries are looked up by their exact
    // FQN.
    if (prefixMatcher instanceof PhpFqnPrefixMatcher) {
      Collection<String> fqns = classKind.getAllFqns(phpIndex, prefixMatcher);
      for (String fqn : prefixMatcher.sortMatching(fqns)) {
        if (!ContainerUtil.process(classKind.getEntriesByFqn(phpIndex, fqn), processor)) {
          return false;
        }
      }
    }
    else {
      // Otherwise all FQNs are reduced to distinct short names and matched by name. For example,
      // \A\Foo and \B\Foo collapse to one Foo, and looking Foo up by name yields both classes.
      Collection<String> names =
        classKind.getAllFqns(phpIndex, null).stream().map(PhpLangUtil::toShortName).distinct().collect(Collectors.toList());
      for (String name : prefixMatcher.sortMatching(names)) {
        if (!ContainerUtil.process(classKind.getEntriesByName(phpIndex, name), processor)) {
          return false;
        }
      }
    }

    if (prefixMatcher instanceof PhpFqnPrefixMatcher) {
      // Collects alias FQN keys that the matcher accepts within the index's search scope, without
      // duplicates, before sorting them.
      PhpIndexImpl.CollectFilteredUniquesProcessor uniquesProcessor = new PhpIndexImpl.CollectFilteredUniquesProcessor(prefixMatcher);
      FileBasedIndex.getInstance().processAllKeys(PhpClassAliasFqnIndex.KEY, uniquesProcessor, phpIndex.getSearchScope(), null);
      for (String aliasFQN : prefixMatcher.sortMatching(uniquesProcessor.getResults())) {
        // collectAliasesByFQN returns true when the processor stopped, the reverse of the
        // Processor convention, so true here means the budget is spent.
        if (collectAliasesByFQN(phpIndex, classKind, processor, aliasFQN)) return false;
      }
    }
    else {
      // Alias names of the kind are taken in the order the index returns them and resolved by
      // name.
      for (String name : classKind.getAliasesNames(phpIndex)) {
        if (!ContainerUtil.process(classKind.getEntriesByName(phpIndex, name), processor)) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Finds aliases of the kind named by aliasFQN and passes them to the processor. Aliases are
   * found by short name and then narrowed to the FQN's namespace. Returns true when the processor
   * asked to stop and false when all were processed.
   */
  private static boolean collectAliasesByFQN(@NotNull PhpIndex phpIndex,
                                             @NotNull PhpClassKind classKind,
                                             LimitedProcessor<PhpClass> processor,
                                             String aliasFQN) {
    // Lower-cased before the short name and namespace are derived from it.
    String fqn = StringUtil.toLowerCase(aliasFQN);

    Project project = phpIndex.getSearchScope().getProject();
    Collection<PhpClassAlias> aliasesByName =
      project != null ? PhpClassAliasIndex.getInstance(project).getAllAliasesByName(PhpLangUtil.toShortName(fqn))
                      : Collections.emptyList();

    for (PhpClassAlias alias : phpIndex.filterByNamespace(aliasesByName, PhpIndexImpl.getNamespace(fqn))) {
      // Keeps only aliases whose kind matches, so a class search does not offer interface or trait
      // aliases.
      if (classKind.accepts(alias)) {
        if (!processor.process(alias)) {
          return true;
        }
      }
    }

    return false;
  }

  public static boolean addTraits(@NotNull PhpIndex phpIndex,
                                  @NotNull PrefixMatcher prefixMatcher,
                                  @NotNull Predicate<? super PhpClass> predicate,
                                  @NotNull Consumer<? super PhpClass> adder) {
    return PhpCompletionUtil.addClassEntries(phpIndex, PhpClassKind.TRAIT, predicate, adder, prefixMatcher);
  }

  /**
   * Binds each kind of class-like declaration to its own index queries and alias test. This lets
   * addClassEntries run one algorithm for classes, interfaces and traits.
   */
  public enum PhpClassKind {
    CLASS {
      @Override
      Collection<String> getAllFqns(@NotNull PhpIndex index, PrefixMatcher prefixMatcher) {
        return index.getAllClassFqns(prefixMatcher);
      }

      @Override
      Collection<String> getAliasesNames(@NotNull PhpIndex index) {
        return index.getClassAliasesNames();
      }

      @Override
      Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn) {
        return index.getClassesByFQN(fqn);
      }

      @Override
      Collection<PhpClass> getEntriesByName(PhpIndex index, String name) {
        return index.getClassesByName(name);
      }

      @Override
      boolean accepts(PhpClassAlias alias) {
        // A class alias is anything that is neither an interface nor a trait.
        return !alias.isInterface() && !alias.isTrait();
      }
    },
    INTERFACE {
      @Override
      Collection<String> getAllFqns(@NotNull PhpIndex index, PrefixMatcher prefixMatcher) {
        return index.getAllInterfacesFqns(prefixMatcher);
      }

      @Override
      Collection<String> getAliasesNames(@NotNull PhpIndex index) {
        return index.getInterfaceAliasesNames();
      }

      @Override
      Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn) {
        return index.getInterfacesByFQN(fqn);
      }

      @Override
      Collection<PhpClass> getEntriesByName(PhpIndex index, String name) {
        return index.getInterfacesByName(name);
      }

      @Override
      boolean accepts(PhpClassAlias alias) {
        return alias.isInterface();
      }
    },
    TRAIT {
      @Override
      Collection<String> getAllFqns(@NotNull PhpIndex index, @Nullable PrefixMatcher prefixMatcher) {
        // The trait queries exist only on PhpIndexImpl, so the index passed for TRAIT must be that
        // implementation or the cast fails.
        return ((PhpIndexImpl)index).getAllTraitsFqns(prefixMatcher);
      }

      @Override
      Collection<String> getAliasesNames(@NotNull PhpIndex index) {
        return ((PhpIndexImpl)index).getTraitsAliasesNames();
      }

      @Override
      Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn) {
        return index.getTraitsByFQN(fqn);
      }

      @Override
      Collection<PhpClass> getEntriesByName(PhpIndex index, String name) {
        return index.getTraitsByName(name);
      }

      @Override
      boolean accepts(PhpClassAlias alias) {
        return alias.isTrait();
      }
    };

    abstract Collection<String> getAllFqns(@NotNull PhpIndex index, @Nullable PrefixMatcher prefixMatcher);

    abstract Collection<String> getAliasesNames(@NotNull PhpIndex index);

    abstract Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn);

    abstract Collection<PhpClass> getEntriesByName(PhpIndex index, String name);

    abstract boolean accepts(PhpClassAlias alias);
  }

  /**
   * Prepends the class's namespace, without its leading separator, before the inserted short name.
   * Example: Bar in namespace \Foo\ becomes Foo\Bar, assuming the namespace ends with a separator.
   */
  private static class PhpClassFullNameInsertHandler implements InsertHandler<LookupElement> {

    private static final InsertHandler<LookupElement> INSTANCE = new PhpClassFullNameInsertHandler();

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      final Object object = item.getObject();
      if (object instanceof PhpClass) {
        try {
          final String namespaceFQN = ((PhpClass)object).getNamespaceName();
          final String namespaceName = StringUtil.trimStart(namespaceFQN, "\\");
          context.getDocument().insertString(context.getStartOffset(), namespaceName);
        }
        finally {
          // Commits in finally so the PSI matches the document even if the insertion throws.
          PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        }
      }
    }

  }

  private static class PhpNamespaceSeparatorAppenderInsertHandler implements InsertHandler<LookupElement> {

    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceSeparatorAppenderInsertHandler();

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      PhpInsertHandlerUtil.insertStringAtCaret(context, "\\");
    }
  }

  private static class PhpNamespaceWithoutEndSeparatorInsertHandler implements InsertHandler<LookupElement> {

    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceWithoutEndSeparatorInsertHandler();

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      // The object holds the namespace relative to the typed parent, as set when the lookup
      // element was built.
      final Object qualifier = item.getObject();
      if (qualifier instanceof String) {
        PhpInsertHandlerUtil.insertQualifier(context, (String)qualifier);
      }
    }
  }

  /**
   * DumbAware lets this provider run while indexes are being built. Subclasses receive the
   * namespace already split off the text before the caret.
   */
  public abstract static class PhpFullyQualifiedNameTextFieldCompletionProvider extends TextFieldCompletionProvider implements DumbAware {
    protected abstract void addCompletionVariants(@NotNull String namespaceFQN, @NotNull String prefix, @NotNull CompletionResultSet result);

    @Override
    protected final void addCompletionVariants(@NotNull String text,
                                               int offset,
                                               @NotNull String prefix,
                                               @NotNull CompletionResultSet result) {
      // Only the text before the caret counts. Its parent qualified name becomes the namespace,
      // while getPrefix below supplies the last segment, so for Foo\Ba the typed segment Ba is
      // matched inside the namespace derived from Foo.
      String namespaceName = PhpLangUtil.getParentQualifiedName(text.substring(0, offset));
      addCompletionVariants(namespaceName, prefix, result);
    }

    @NotNull
    @Override
    protected final String getPrefix(@NotNull String currentTextPrefix) {
      // Matching is against the last name segment only, not the whole qualified text.
      return PhpLangUtil.toShortName(currentTextPrefix);
    }
  }

  /**
   * Builds a name condition that reads names from PhpDocTag elements only and accepts any of the
   * given names; other elements yield a null name.
   */
  public static @NotNull PsiNamePatternCondition<PsiElement> getDocTagNamedPattern(String @NotNull ... names) {
    return new PsiNamePatternCondition<PsiElement>("withName", StandardPatterns.string().oneOf(names)) {
      @Override
      public String getPropertyValue(@NotNull Object o) {
        return o instanceof PhpDocTag ? ((PhpDocTag)o).getName() : null;
      }
    };
  }

  /**
   * @return the classes whose FQNs match the given matcher.
   */
  public static @NotNull Collection<PhpClass> getAllClasses(@Nullable PrefixMatcher matcher,
                                                            @NotNull PhpIndex phpIndex) {
    // Collected into a set, so a class reached through more than one FQN appears once. No variant
    // budget applies here.
    Collection<PhpClass> collect = phpIndex.getAllClassFqns(matcher)
      .stream()
      .flatMap(fqn -> phpIndex.getClassesByFQN(fqn).stream())
      .collect(Collectors.toSet());
    return collect;
  }

  /**
   * Half of the registry's completion variant limit, with integer division. Example: a registry
   * value of 500 gives 250, and a value of 1 gives 0.
   */
  public static int getLimit() {
    return Registry.intValue("ide.completion.variant.limit") / 2;
  }
}
