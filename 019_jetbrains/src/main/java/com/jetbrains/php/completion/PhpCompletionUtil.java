/*
 * Static helpers for PHP code completion: they add namespace, class, interface and trait lookup
 * elements from the PHP index to a CompletionResultSet, and they set up completion in plain editor
 * text fields. Index queries go through PhpClassKind, which picks the class or the interface
 * lookups. They then pass into a LimitedProcessor, which tests each item with a predicate, hands
 * accepted items to an adder and reports a stop once half the registry variant limit has been
 * added. The text-field installers build a provider that splits the typed text into a parent
 * namespace and a short-name prefix and then calls the add helpers. They also attach a listener
 * that reopens the popup after a trailing backslash. The insert handlers then change the inserted
 * text by appending a separator, prepending the namespace or inserting a qualifier.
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
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.util.PhpContractUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCompletionUtil {

  private PhpCompletionUtil() {
    // Utility
  }

  /**
   * Delegates to the Editor overload, using the editor of the insertion context.
   */
  public static void showCompletion(@NotNull InsertionContext context) {
    showCompletion(context.getEditor());
  }

  public static void showCompletion(@NotNull Editor editor) {
    // Passing a null condition means the member lookup popup is scheduled without any extra check,
    // for the project the editor belongs to.
    AutoPopupController.getInstance(editor.getProject()).autoPopupMemberLookup(editor, null);
  }

  public static void addSubNamespaces(@NotNull String namespaceName,
                                      @NotNull CompletionResultSet result,
                                      @NotNull PhpIndex phpIndex,
                                      final @Nullable InsertHandler<LookupElement> insertHandler) {
    // LookupElementBuilder.create(object, lookupString) makes the partial namespace (the text
    // after the presentable parent) the lookup object and the short name the typed lookup string.
    // PhpNamespaceWithoutEndSeparatorInsertHandler later reads that object back and inserts it.
    final Consumer<String> adder = namespace -> {
      String shortName = PhpLangUtil.toShortName(namespace);
      String partialNamespaceName = StringUtil.trimStart(namespace, PhpLangUtil.toPresentableFQN(namespaceName));
      LookupElementBuilder element = LookupElementBuilder.create(partialNamespaceName, shortName)
        .withPresentableText(shortName)
        .withIcon(PhpIcons.NAMESPACE)
        .withInsertHandler(insertHandler);
      // The full namespace is shown as grey tail text only when it differs from the short name.
      if (!PhpLangUtil.equalsClassNames(shortName, namespace)) {
        element = element.withTailText("(" + namespace + ")", true);
      }
      result.addElement(element);
    };

    // Names equal to this literal are rejected, and rejected names do not use up the limit.
    LimitedProcessor<String> processor = new LimitedProcessor<>(s -> !"___PHPSTORM_HELPERS".equals(s), adder);
    PhpNamespacePrefixMatcher matcher = new PhpNamespacePrefixMatcher(result.getPrefixMatcher());
    // sortMatching keeps only the child FQNs the wrapped matcher accepts, in the matcher's ranking
    // order, so the best matches are offered before the limit runs out.
    for (String childNamespaceFqn : matcher.sortMatching(phpIndex.getAllChildNamespacesFqns(PhpLangUtil.toFQN(namespaceName)))) {
      // Throws ProcessCanceledException when this completion has been cancelled, which ends the
      // loop early.
      ProgressIndicatorProvider.checkCanceled();
      // Children that have no namespace declaration in the index are skipped.
      if (!phpIndex.getNamespacesByName(childNamespaceFqn).isEmpty()) {
        // Starting the separator search at the parent FQN's length means the parent's own levels
        // are never offered again. A false result means the limit was reached, and the method
        // returns without looking at more children.
        if (!processNamespacesPrefixes(childNamespaceFqn, PhpLangUtil.toFQN(namespaceName).length(), processor)) {
          return;
        }
      }
    }
  }

  /**
   * Feeds the processor every prefix of namespaceFqn that ends at a backslash found at or after
   * indexFrom, and then the whole FQN, each converted with toPresentableFQN. It stops and returns
   * false as soon as the processor does. For example, "\A\B\C" with indexFrom 3 yields "\A\B" and
   * then "\A\B\C", both in presentable form.
   */
  private static boolean processNamespacesPrefixes(@NotNull String namespaceFqn, int indexFrom,
                                                   @NotNull Processor<? super String> processor) {
    int separatorIndex = namespaceFqn.indexOf("\\", indexFrom);
    while (separatorIndex > 0) {
      if (!processor.process(PhpLangUtil.toPresentableFQN(namespaceFqn.substring(0, separatorIndex)))) {
        return false;
      }
      separatorIndex = namespaceFqn.indexOf("\\", separatorIndex + 1);
    }
    return processor.process(PhpLangUtil.toPresentableFQN(namespaceFqn));
  }

  /**
   * Find all child namespaces of the given parent, recursively including all deeper levels.
   *
   * @param phpIndex {@link PhpIndex index}
   * @param parent Parent namespace FQN.
   * @return Presentable names of all nested child namespaces
   */
  @NotNull
  public static Collection<String> getAllChildNamespaceNames(@NotNull PhpIndex phpIndex, @NotNull String parent) {
    Collection<String> values = new ArrayList<>();
    // Because it is a PriorityQueue, pending parents are polled in natural string order, so the
    // result follows that order rather than the order of discovery.
    Queue<String> toProcess = new PriorityQueue<>();
    toProcess.add(parent);
    while (!toProcess.isEmpty()) {
      String next = toProcess.poll();
      Collection<String> children = phpIndex.getChildNamespacesByParentName(next);
      for (String child : children) {
        // Child names are joined to their parent by plain concatenation. The parent passed in must
        // therefore already end in the form the index expects, just as each queued entry gets a
        // trailing backslash.
        String childQualifiedName = next + child;
        toProcess.add(childQualifiedName + "\\");
        values.add(PhpLangUtil.toPresentableFQN(childQualifiedName));
      }
    }
    return values;
  }

  /**
   * Asserts that namespaceFQN is in FQN form, then keeps the classes whose namespace, with its
   * trailing backslash trimmed, equals it under class-name comparison. The result is a THashSet,
   * so duplicates collapse and the input order is lost.
   */
  @Deprecated
  @NotNull
  public static Collection<PhpClass> filterByNamespace(@NotNull Collection<PhpClass> classes,
                                                       @NotNull final String namespaceFQN) {
    PhpContractUtil.assertFqn(namespaceFQN);
    return StreamEx.of(classes).filter(it -> {
      String classNamespace = StringUtil.trimEnd(it.getNamespaceName(), "\\");
      return PhpLangUtil.equalsClassNames(namespaceFQN, classNamespace);
    }).toCollection(THashSet::new);
  }

  /**
   * An empty or null namespaceName matches any element. Otherwise the element's namespace must
   * equal namespaceName ignoring case, or be the root "\" when allowGlobal is true. The && binds
   * before the ||. No trimming is done, so namespaceName must have the same trailing form as
   * getNamespaceName.
   */
  public static <T extends PhpNamedElement> boolean hasNamespace(String namespaceName, boolean allowGlobal,T element) {
    if (StringUtil.isEmpty(namespaceName)) {
      return true;
    }
    String ns = element.getNamespaceName();
    return allowGlobal && ns.equals("\\") ||
       ns.equalsIgnoreCase(namespaceName);
  }

  /**
   * Only the element's namespace has its trailing backslash trimmed. An element namespace of "\A\"
   * therefore compares as "\A", and namespaceFQN should be passed without a trailing separator.
   */
  public static boolean hasNamespace(@NotNull PhpNamedElement element, @NotNull String namespaceFQN) {
    String classNamespace = element.getNamespaceName();
    return PhpLangUtil.equalsClassNames(namespaceFQN, StringUtil.trimEnd(classNamespace, "\\"));
  }

  /**
   * The listener is registered against the disposable, so it lives only as long as that
   * disposable.
   */
  public static void installAutoCompletionAfterNamespaceSeparator(@NotNull final EditorTextField editorTextField, @NotNull Disposable disposable) {
    editorTextField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        // Fires only when exactly one backslash was inserted and it is now the last character. For
        // example, typing "\" into "\A" at offset 2 gives a length of 3, which equals 2 + 1.
        // Typing in the middle of the text does not trigger it.
        if ("\\".contentEquals(event.getNewFragment()) && event.getDocument().getTextLength() == event.getOffset() + 1){
          showCompletion(editorTextField.getEditor());
        }
      }
    }, disposable);
  }

  /**
   * Offers namespaces only. The typed parent gets a backslash appended before the sub-namespace
   * lookup, and the chosen item is inserted as a qualifier rather than getting a separator
   * appended. A null initial variant becomes an empty string.
   */
  public static void installNamespaceCompletion(@NotNull EditorTextField field, @Nullable String initialVariant, @NotNull Disposable disposable) {
    Project project = field.getProject();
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
   * Installs completion only for classes.
   *
   * @deprecated use {@link #installClassCompletion(EditorTextField, String, Disposable, Condition, String...)} instead.
   */
  @Deprecated
  public static void installClassCompletion(@NotNull EditorTextField field, @Nullable String initialVariant, @NotNull Disposable disposable) {
    // A null condition makes createPredicate accept every class, and no extra elements are added.
    installClassCompletion(field, initialVariant, disposable, null);
  }

  public static void installClassCompletion(@NotNull EditorTextField field,
                                            @Nullable String initialVariant,
                                            @NotNull Disposable disposable,
                                            @Nullable final Condition<? super PhpClass> condition,
                                            String... additionalElements) {
    Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        // Adds classes and also the sub-namespaces of the typed parent, so the user can keep
        // descending into namespaces.
        addClassCompletionVariants(namespaceName, prefix, result, project, condition, additionalElements);
        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));
    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  /**
   * Like installClassCompletion, but it adds interfaces after the classes. Here the extra
   * plain-text elements come after the interfaces, because the class step gets an empty array.
   */
  public static void installClassInterfaceCompletion(@NotNull EditorTextField field,
                                                     @Nullable String initialVariant,
                                                     @NotNull Disposable disposable,
                                                     @Nullable final Condition<? super PhpClass> condition,
                                                     String... additionalElements) {
    Project project = field.getProject();
    new PhpFullyQualifiedNameTextFieldCompletionProvider() {
      @Override
      protected void addCompletionVariants(@NotNull String namespaceName,
                                           @NotNull String prefix,
                                           @NotNull CompletionResultSet result) {
        addClassCompletionVariants(namespaceName, prefix, result, project, condition, new String[0]);

        PhpIndex phpIndex = PhpIndex.getInstance(project);
        // A CamelHumpMatcher is not a PhpFqnPrefixMatcher, so addClassEntries takes its short-name
        // branch for these interfaces.
        CamelHumpMatcher matcher = new CamelHumpMatcher(prefix);

        // In the global namespace the condition filters interfaces from any namespace, and the
        // items show their namespace. Elsewhere the only filter is membership in the typed
        // namespace, and the condition is not applied.
        if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
          addInterfaces(phpIndex, createPredicate(condition), it -> addClassLookupElement(result, it, true), matcher);
          for (String element : additionalElements) {
            result.addElement(LookupElementBuilder.create(element));
          }
        }
        else {
          final String namespaceFqn = PhpLangUtil.toFQN(namespaceName);
          addInterfaces(phpIndex, it -> hasNamespace(it, namespaceFqn), it -> addClassLookupElement(result, it, false), matcher);
        }

        result.stopHere();
      }
    }.apply(field, StringUtil.notNullize(initialVariant));
    installAutoCompletionAfterNamespaceSeparator(field, disposable);
  }

  /**
   * At the global level, every class whose short name matches is offered whatever its namespace,
   * filtered by the condition. These items show the namespace and use an insert handler that
   * writes it in. Inside a namespace, only that namespace's classes are offered, as bare names,
   * and the condition is not applied. Sub-namespaces are appended in both cases.
   */
  private static void addClassCompletionVariants(@NotNull String namespaceName,
                                                 @NotNull String prefix,
                                                 @NotNull CompletionResultSet result,
                                                 Project project,
                                                 @Nullable Condition<? super PhpClass> condition,
                                                 String[] additionalElements) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    CamelHumpMatcher prefixMatcher = new CamelHumpMatcher(prefix);

    if (PhpLangUtil.isGlobalNamespaceName(namespaceName)) {
      addClasses(phpIndex, prefixMatcher, createPredicate(condition), clazz -> addClassLookupElement(result, clazz, true));
      for (String element : additionalElements) {
        result.addElement(LookupElementBuilder.create(element));
      }
    }
    else {
      final String namespaceFqn = PhpLangUtil.toFQN(namespaceName);
      addClasses(phpIndex, prefixMatcher, clazz -> hasNamespace(clazz, namespaceFqn), clazz -> addClassLookupElement(result, clazz, false));
    }
    addSubNamespaces(namespaceName, result, phpIndex);
  }

  public static void addSubNamespaces(@NotNull String namespaceName, @NotNull CompletionResultSet result, PhpIndex phpIndex) {
    // Appends a backslash to the parent, and uses the handler that types a separator after the
    // inserted namespace so the next level can follow.
    addSubNamespaces(namespaceName + "\\", result, phpIndex, PhpNamespaceSeparatorAppenderInsertHandler.INSTANCE);
  }

  /**
   * Builds a camel-hump matcher from namePrefix and adds matching classes from any namespace, with
   * the namespace shown and inserted.
   */
  @Deprecated
  public static void addClasses(@NotNull String namePrefix,
                                @NotNull final CompletionResultSet result,
                                @NotNull PhpIndex phpIndex,
                                @Nullable final Condition<? super PhpClass> condition) {
    PrefixMatcher prefixMatcher = new CamelHumpMatcher(namePrefix);
    addClasses(phpIndex,
               prefixMatcher,
               createPredicate(condition),
               clazz -> addClassLookupElement(result, clazz, true));
  }

  @NotNull
  private static Predicate<PhpClass> createPredicate(@Nullable Condition<? super PhpClass> condition) {
    // A null condition accepts every class.
    return aClass -> condition == null || condition.value(aClass);
  }

  private static void addClassLookupElement(@NotNull CompletionResultSet result, @NotNull PhpClass clazz, boolean showNamespace) {
    // The full-name insert handler is attached only when the namespace is shown. Otherwise the
    // bare short name is inserted.
    result.addElement(new PhpClassLookupElement(clazz,
                                                showNamespace,
                                                showNamespace? PhpClassFullNameInsertHandler.INSTANCE : null));
  }

  /**
   * Find class by partial name.
   *
   * @return false if the limit of variants was reached before all entries were processed
   */
  public static boolean addClasses(@NotNull PhpIndex phpIndex,
                                   @NotNull PrefixMatcher prefixMatcher,
                                   @NotNull Predicate<? super PhpClass> predicate,
                                   @NotNull Consumer<? super PhpClass> adder) {
    return addClassEntries(phpIndex, PhpClassKind.CLASS, predicate, adder, prefixMatcher);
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

    // Marks a use statement whose grandparent is a class declaration. This assumes that a USE
    // parent always has a parent of its own.
    if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.USE)
        && PhpPsiUtil.isOfType(parent.getParent().getParent(), PhpStubElementTypes.CLASS)) {
      context.setInClassUse(true);
    }

    return context;
  }

  /**
   * The same as addClasses, but it queries the interface index. It returns false when the limit
   * stopped it.
   */
  public static boolean addInterfaces(@NotNull PhpIndex phpIndex,
                                      @NotNull Predicate<? super PhpClass> predicate,
                                      @NotNull Consumer<? super PhpClass> adder,
                                      @NotNull PrefixMatcher prefixMatcher) {
    return addClassEntries(phpIndex, PhpClassKind.INTERFACE, predicate, adder, prefixMatcher);
  }

  /**
   * forEach discards the processor's result. Every alias entry is therefore tested and, if
   * accepted, added, whatever limit remains.
   */
  private static void processAliasesEntries(@NotNull PhpIndex phpIndex, @NotNull PhpClassKind classKind, Processor<? super PhpClass> processor) {
    for (String name : classKind.getAliasesNames(phpIndex)) {
      classKind.getEntriesByName(phpIndex, name).forEach(processor::process);
    }
  }


  /**
   * With a PhpFqnPrefixMatcher, the index itself filters FQNs by the matcher, and entries are
   * looked up by FQN. With any other matcher, all FQNs are loaded, reduced to distinct short names
   * and ranked, and each name brings back every entry that shares it across namespaces. Aliases
   * are processed only when the main loop finished without reaching the limit, and then true is
   * returned.
   */
  private static boolean addClassEntries(@NotNull PhpIndex phpIndex, @NotNull PhpClassKind classKind,
                                         @NotNull Predicate<? super PhpClass> predicate,
                                         @NotNull Consumer<? super PhpClass> adder,
                                         @NotNull PrefixMatcher prefixMatcher) {
    LimitedProcessor<PhpClass> processor = new LimitedProcessor<>(predicate, adder);
    if (prefixMatcher instanceof PhpFqnPrefixMatcher) {
      Collection<String> fqns = classKind.getAllFqns(phpIndex, prefixMatcher);
      for (String fqn : prefixMatcher.sortMatching(fqns)) {
        // ContainerUtil.process stops at the first false from the processor, which here means the
        // limit was used up.
        if (!ContainerUtil.process(classKind.getEntriesByFqn(phpIndex, fqn), processor)) {
          return false;
        }
      }
    } else {
      Collection<String> names = classKind.getAllFqns(phpIndex, null).stream().map(PhpLangUtil::toShortName).distinct().collect(Collectors.toList());
      for (String name : prefixMatcher.sortMatching(names)) {
        if (!ContainerUtil.process(classKind.getEntriesByName(phpIndex, name), processor)) {
          return false;
        }
      }
    }

    processAliasesEntries(phpIndex, classKind, processor);

    return true;
  }

  /**
   * This applies no prefix matcher and no limit, and it always returns true. distinct() drops a
   * trait that is reached through more than one name.
   */
  public static boolean addTraits(@NotNull PhpIndex phpIndex, @NotNull Predicate<? super PhpClass> predicate,
                                  @NotNull Consumer<? super PhpClass> adder) {
    phpIndex.getAllTraitNames()
      .stream()
      .flatMap(t -> phpIndex.getTraitsByName(t).stream())
      .distinct()
      .filter(predicate)
      .forEach(adder);
    return true;
  }

  /**
   * Matches a PhpDocTag whose name is one of the given names. For any other object the property
   * value is null.
   */
  public static @NotNull PsiNamePatternCondition<PsiElement> getDocTagNamedPattern(String @NotNull ... names) {
    return new PsiNamePatternCondition<>("withName", StandardPatterns.string().oneOf(names)) {
      @Override
      public String getPropertyValue(@NotNull Object o) {
        return o instanceof PhpDocTag ? ((PhpDocTag)o).getName() : null;
      }
    };
  }

  @NotNull
  public static Collection<PhpClass> getAllClasses(@Nullable PrefixMatcher matcher, @NotNull PhpIndex phpIndex) {
    // A null matcher lists every class FQN. Collecting into a set removes duplicates and does not
    // keep any order.
    return phpIndex.getAllClassFqns(matcher).stream()
      .flatMap(fqn -> phpIndex.getClassesByFQN(fqn).stream())
      .collect(Collectors.toSet());
  }

  /**
   * Lets addClassEntries and processAliasesEntries run one algorithm for both classes and
   * interfaces by choosing which index queries to call.
   */
  private enum PhpClassKind {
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
    };

    abstract Collection<String> getAllFqns(@NotNull PhpIndex index, @Nullable PrefixMatcher prefixMatcher);
    abstract Collection<String> getAliasesNames(@NotNull PhpIndex index);
    abstract Collection<PhpClass> getEntriesByFqn(PhpIndex index, String fqn);
    abstract Collection<PhpClass> getEntriesByName(PhpIndex index, String name);
  }

  /**
   * Counts down from getLimit, and only for elements the predicate accepts. Once the counter
   * reaches zero, process returns false so the caller stops. For example, with a limit of 1 the
   * first accepted element is added and false is returned. The counter is never reset, so one
   * instance serves a single pass.
   */
  private static final class LimitedProcessor <T> implements Processor<T> {
    private int myLimit;
    @NotNull
    private final Predicate<? super T> predicate;
    @NotNull
    private final Consumer<? super T> adder;

    private LimitedProcessor(@NotNull Predicate<? super T> predicate, @NotNull Consumer<? super T> adder) {
      myLimit = getLimit();
      this.predicate = predicate;
      this.adder = adder;
    }

    @Override
    public boolean process(T element) {
      ProgressIndicatorProvider.checkCanceled();

      boolean accept = predicate.test(element);

      if (accept) {
        adder.accept(element);
        myLimit--;
      }

      // If getLimit is zero or less, the first accepted element is still added before false is
      // returned.
      return myLimit > 0;
    }
  }

  public static int getLimit() {
    // This is half the registry completion limit, using integer division: 500 gives 250, and 501
    // also gives 250.
    return Registry.intValue("ide.completion.variant.limit") / 2;
  }

  /**
   * DumbAware lets this provider run while indexes are still being built. The final method passes
   * subclasses only the parent qualified name of the text before the caret, and the prefix becomes
   * the short name of that text.
   */
  public abstract static class PhpFullyQualifiedNameTextFieldCompletionProvider extends TextFieldCompletionProvider implements DumbAware {
    @Override
    protected final void addCompletionVariants(@NotNull String text, int offset, @NotNull String prefix, @NotNull CompletionResultSet result) {
      String namespaceName = PhpLangUtil.getParentQualifiedName(text.substring(0, offset));
      addCompletionVariants(namespaceName, prefix, result);
    }

    @Override
    @SuppressWarnings("UnstableApiUsage")
    protected final @NotNull String getPrefix(@NotNull String currentTextPrefix) {
      return PhpLangUtil.toShortName(currentTextPrefix);
    }

    protected abstract void addCompletionVariants(@NotNull String namespaceName,
                                                  @NotNull String prefix,
                                                  @NotNull CompletionResultSet result);
  }

  /**
   * Inserts the lookup object, which is the partial namespace string set in addSubNamespaces, as a
   * qualifier. Items whose object is not a String are left unchanged.
   */
  private static class PhpNamespaceWithoutEndSeparatorInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceWithoutEndSeparatorInsertHandler();

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      Object qualifier = item.getObject();
      if (qualifier instanceof String) {
        PhpInsertHandlerUtil.insertQualifier(context, (String) qualifier);
      }
    }
  }

  /**
   * Writes the class's namespace, without its leading backslash, in front of the inserted short
   * name. For a namespace of "\A\B\", "A\B\" goes before "Foo". The document is committed in
   * finally, so the PSI stays in step even if the insertion throws.
   */
  private static class PhpClassFullNameInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpClassFullNameInsertHandler();

    @Override
    public void handleInsert(@NotNull final InsertionContext context, @NotNull final LookupElement item) {
      Object object = item.getObject();
      if (object instanceof PhpClass) {
        try {
          String namespaceFQN = ((PhpClass)object).getNamespaceName();
          String namespaceName = StringUtil.trimStart(namespaceFQN, "\\");
          context.getDocument().insertString(context.getStartOffset(), namespaceName);
        }
        finally {
          PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        }
      }
    }
  }

  /**
   * Types a backslash at the caret after the namespace is inserted, so completion of the next
   * level can continue.
   */
  private static class PhpNamespaceSeparatorAppenderInsertHandler implements InsertHandler<LookupElement> {
    private static final InsertHandler<LookupElement> INSTANCE = new PhpNamespaceSeparatorAppenderInsertHandler();
    @SuppressWarnings("UnstableApiUsage")
    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
      PhpInsertHandlerUtil.insertStringAtCaret(context, "\\");
    }
  }
}
