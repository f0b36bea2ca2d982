/*
 * Provides the PSI element for a PHP class, interface, trait or anonymous class, answering member,
 * hierarchy, type and icon queries from either a stub or the parsed tree. Most flag and name
 * queries read the green stub when one exists and otherwise inspect the AST, so both paths must
 * agree. Own fields and methods are built once per element and cached, combining declared members,
 * phpDoc @property and @method tags, promoted constructor parameters and fields inferred from
 * writes in the constructor. Inherited views walk the hierarchy through PhpClassHierarchyUtils and
 * keep one entry per lowercased name. Name lookups search own members, then traits, superclasses,
 * interfaces and mixins, sharing one visited set.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.google.common.base.Predicates;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public final class PhpClassImpl extends PhpNamedElementImpl<PhpClassStub> implements PhpClass, PhpDeprecationAttributeOwner {

  /**
   * Gates the AST-only path of getOwnFieldsInternal that infers fields from constructor
   * assignments through getDynamicFields; the stub path uses stored constructor-field data
   * instead.
   */
  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;

  /**
   * Container element types whose children are Field elements, both property lists and constant
   * lists; used by the stub scan and the AST scan of own fields.
   */
  private static final TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

  /**
   * Picks a class icon: traits and interfaces are decided from their kind alone; other classes are
   * checked for a PHPUnit test root or an Exception ancestor before the final or abstract variant
   * is chosen.
   */
  private static final Function<PhpClass, Icon> CLASS_ICON_EVALUATOR = clazz -> {
    if (clazz.isTrait()) {
      return PhpIcons.TRAIT;
    }
    if (clazz.isInterface()) {
      return PhpIcons.INTERFACE;
    }

    // Ref holders let the hierarchy callback report results, since a lambda cannot assign the
    // enclosing locals.
    final Ref<Boolean> isTestClassRef = new Ref<>(false);
    final Ref<Boolean> isExceptionClassRef = new Ref<>(false);

    // The ancestor walk needs indices, so it is skipped in dumb mode or for an invalid element;
    // both flags then stay false and a plain class icon results.
    if (clazz.isValid() && !DumbService.getInstance(clazz.getProject()).isDumb()) {
      // The callback returns false once either flag is set, which stops the walk at the first test
      // root or Exception class found.
      PhpClassHierarchyUtils.processSuperClasses(clazz, true, true, (PhpClass cls) -> {
        if (PhpUnitUtil.isRootTestClass(cls)) {
          isTestClassRef.set(true);
        }
        else if (PhpLangUtil.equalsClassNames("Exception", cls.getNameCS())) {
          isExceptionClassRef.set(true);
        }
        return !isTestClassRef.get() && !isExceptionClassRef.get();
      });
    }

    // For test and exception classes final is tested before abstract, while for plain classes
    // abstract is tested first.
    final Icon icon;
    if (isTestClassRef.get()) {
      if (clazz.isFinal()) {
        icon = PhpIcons.FINAL_TEST_CLASS;
      }
      else if (clazz.isAbstract()) {
        icon = PhpIcons.ABSTRACT_TEST_CLASS;
      }
      else {
        icon = PhpIcons.PHP_TEST_CLASS;
      }
    }
    else if (isExceptionClassRef.get()) {
      if (clazz.isFinal()) {
        icon = PhpIcons.FINAL_EXCEPTION;
      }
      else if (clazz.isAbstract()) {
        icon = PhpIcons.ABSTRACT_EXCEPTION;
      }
      else {
        icon = PhpIcons.EXCEPTION;
      }
    }
    else {
      if (clazz.isAbstract()) {
        icon = PhpIcons.ABSTRACT_CLASS;
      }
      else if (clazz.isFinal()) {
        icon = PhpIcons.FINAL_CLASS;
      }
      else {
        icon = PhpIcons.CLASS;
      }
    }

    return icon;
  };

  /**
   * Public for tests; getIcon passes it as the deferred evaluator, so the attribute decoration is
   * applied on top of the base icon chosen above.
   */
  @VisibleForTesting
  public static final Function<PhpClass, Icon> CLASS_ATTRIBUTE_ICON_EVALUATOR = (phpClass) -> {
    Icon icon = CLASS_ICON_EVALUATOR.apply(phpClass);
    return PhpIcons.withAttribute(phpClass, icon);
  };

  /**
   * Stub element types for a single field and a single class constant; unlike FIELDS_TS these name
   * the members, not their containing lists.
   */
  public static final TokenSet FIELDS = TokenSet.create(PhpStubElementTypes.CLASS_FIELD, PhpStubElementTypes.CLASS_CONST);

  private static final Predicate<Method> NOT_DOC_METHOD = t -> !(t instanceof PhpDocMethod);

  /**
   * Builds the element over a parsed AST node.
   */
  public PhpClassImpl(ASTNode node) {
    super(node);
  }

  /**
   * Builds the element over a stub, so the stub-first branches below can answer without loading
   * the AST.
   */
  public PhpClassImpl(PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }

  /**
   * Returns own and inherited fields, one per key; the key pairs the lowercased name with the
   * constant flag, so a property and a constant named alike both survive. The map is rebuilt on
   * every call, not cached.
   */
  @Override
  public Collection<Field> getFields() {
    Map<Pair<String, Boolean>, Field> allFields = new HashMap<>();
    getFieldsInternal(this, allFields);
    return allFields.values();
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    return getAttributesStubAware(this);
  }

  @Override
  public @Nullable PhpDeprecationInfo getDeprecationInfo() {
    return FunctionImpl.getDeprecationInfoFromAttribute(this);
  }

  /**
   * Keeps the first field seen for a key, but lets a later one replace it when the stored field
   * has no containing class or comes from the root Object class or a trait, and the newcomer is
   * not an inferred field. Example: a trait's $foo is stored first; a class field $foo then
   * replaces it; an inferred constructor $foo arriving afterwards is dropped.
   */
  private static void getFieldsInternal(PhpClass phpClass, final Map<Pair<String, Boolean>, Field> allFields) {
    PhpClassHierarchyUtils.processFields(phpClass, phpClass, (member, subClass, baseClass) -> {
      final Field field = (Field)member;
      @NonNls String name = field.getName();
      // Unnamed fields are skipped so they cannot collide under an empty key.
      if (!StringUtil.isEmpty(name)) {
        name = StringUtil.toLowerCase(name);
        final Pair<String, Boolean> key = Pair.create(name, field.isConstant());
        final Field current = allFields.get(key);
        final PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
        if ((current == null || !(field instanceof MyRenamableFakePsiElement)) && // real field overrides the fake one
            (currentContainingClass == null || PhpLangUtil.isObject(currentContainingClass) || currentContainingClass.isTrait())) {
          allFields.put(key, field);
        }
      }
      return true;
    }, false);
  }

  @Override
  public Field[] getOwnFields() {
    final Collection<? extends Field> values = getOwnFieldMap().values();
    return values.toArray(Field.ARRAY_FACTORY.create(values.size()));
  }

  /**
   * Computed once and cached on this element, with the element itself as the dependency of the
   * cached result.
   */
  private MultiMap<CharSequence, Field> getOwnFieldMap() {
    return CachedValuesManager.getCachedValue(this,
        () -> new CachedValueProvider.Result<>(getOwnFieldsInternal(), this));
  }

  /**
   * Yields the PhpDocProperty stub child of each doc tag in the class comment; tags without one
   * are dropped, and no comment gives an empty stream.
   */
  private @NotNull Stream<PhpDocProperty> docProperties() {
    PhpDocComment docComment = getDocComment();
    if (docComment == null) {
      return Stream.empty();
    }
    return StreamEx.of(((PhpDocCommentImpl)docComment).getDocTagByClass(PhpDocTag.class))
      .map(tag -> (PhpDocProperty)PsiTreeUtil.getStubChildOfType(tag, PhpDocProperty.class))
      .nonNull();
  }

  private MultiMap<CharSequence, Field> getOwnFieldsInternal() {
    final MultiMap<CharSequence, Field> fields = MultiMap.create();
    PhpClassStub stub = getGreenStub();
    // With a stub, the doc comment is read only when the stub records property tags; without a
    // stub it is always scanned.
    if (stub == null || stub.hasPropertyTags()) {
      docProperties().forEach(phpDocProperty -> {
        String phpDocPropertyName = phpDocProperty.getName();
        // Doc properties with an empty name are not registered.
        if (!phpDocPropertyName.isEmpty()) {
          fields.putValue(phpDocPropertyName, phpDocProperty);
        }
      });
    }

    // The stub path reads field lists from stub children so the AST need not load; the AST path
    // walks each list's children and keeps only Field elements.
    if (stub != null) {
      for (PhpClassFieldsList list : stub.getChildrenByType(FIELDS_TS, PhpClassFieldsList.ARRAY_FACTORY)) {
        for (Field field : list.getFields()) {
          fields.putValue(field.getName(), field);
        }
      }
    } else {
      for (PsiElement element : findChildrenByType(FIELDS_TS)) {
        PsiElement child = element.getFirstChild();
        while (child != null) {
          if (child instanceof Field) {
            fields.putValue(((Field)child).getName(), (Field)child);
          }
          child = child.getNextSibling();
        }
      }
    }

    // Promoted constructor parameters count as fields of this class.
    Method constructor = getOwnConstructor();
    if (constructor != null) {
      for (Parameter parameter : constructor.getParameters()) {
        if (parameter instanceof PhpPromotedFieldParameterImpl) {
          fields.putValue(parameter.getName(), (PhpPromotedFieldParameterImpl)parameter);
        }
      }
    }

    // With a stub, inferred fields are rebuilt from stored range, dynamic flag, type and name;
    // without one they come from constructor control flow via getDynamicFields.
    if (stub == null || stub.hasConstructorFields()) {
      if (stub != null) {
        PhpClassStub.PhpConstructorFieldStubData[] constructorFieldsStubData = stub.getConstructionFieldsStubData();
        for (PhpClassStub.PhpConstructorFieldStubData stubData : constructorFieldsStubData) {
          String name = stubData.getName();
          if (!fields.containsKey(name)) {
            fields.putValue(name, new MyRenamableFakePsiElement(stubData.getRange(), this, stubData.isDynamic(), stubData.getType(), name));
          }
        }
      }
      else if (FIELDS_FROM_CONSTRUCTORS) {
        Collection<MyRenamableFakePsiElement> dynamicFields = getDynamicFields(fields);
        for (MyRenamableFakePsiElement field: dynamicFields) {
          if (!fields.containsKey(field.getName())) {
            fields.putValue(field.getName(), field);
          }
        }
      }
    }

    return fields;
  }

  /**
   * Turns constructor writes into inferred fields for names not already in the given map, which is
   * read but not modified. Only the first recorded assignment of a name is used, and only when its
   * target is a FieldReference; the fake field takes that reference's range and name and the
   * assignment's type.
   */
  public @NotNull Collection<MyRenamableFakePsiElement> getDynamicFields(MultiMap<CharSequence, Field> fields) {
    final Collection<MyRenamableFakePsiElement> fakeFields = new ArrayList<>();
    final MultiMap<String, AssignmentExpression> map = PhpClassImpl.getConstructorAssignmentsPerField(this);
    for (@NonNls String name : map.keySet()) {
      if (!fields.containsKey(name)) {
        final AssignmentExpression expression = ContainerUtil.getFirstItem(map.get(name));
        if (expression != null) {
          final PhpPsiElement variable = expression.getVariable();
          if (variable instanceof FieldReference) {
            final MyRenamableFakePsiElement field = new MyASTRenamableFakePsiElement(this, (FieldReference)variable, expression);
            fakeFields.add(field);
          }
        }
      }
    }
    return fakeFields;
  }

  /**
   * Returns own and inherited methods keyed by lowercased name. A later method replaces the stored
   * one only when the stored one has no containing class, belongs to the root Object class, or is
   * abstract in a trait while the newcomer is concrete. Example: an abstract trait foo() stored
   * first is replaced by a concrete foo() met later.
   */
  @Override
  public Collection<Method> getMethods() {
    Map<String, Method> allMethods = new HashMap<>();
    PhpClassHierarchyUtils.processMethods(this, this, (item, subClass, baseClass) -> {
      final Method method = (Method) item;
      @NonNls String methodName = method.getName();
      if (!StringUtil.isEmpty(methodName)) {
        methodName = StringUtil.toLowerCase(methodName);
        final Method current = allMethods.get(methodName);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
        if (currentContainingClass == null || PhpLangUtil.isObject(currentContainingClass) ||
            current.isAbstract() && currentContainingClass.isTrait() && !method.isAbstract()) {
          allMethods.put(methodName, method);
        }
      }
      return true;
    }, false);
    return allMethods.values();
  }

  @Override
  public Method[] getOwnMethods() {
    return getOwnMethodsMap().values().toArray(Method.EMPTY);
  }

  private @NotNull MultiMap<CharSequence, Method> getOwnMethodsMap() {
    return CachedValuesManager.getCachedValue(this, () ->
        new CachedValueProvider.Result<>(getOwnMethodsInternal(), this));
  }

  private @NotNull MultiMap<CharSequence, Method> getOwnMethodsInternal() {
    MultiMap<CharSequence, Method> result = new MultiMap<>(CollectionFactory.createCharSequenceMap(false));
    final Method[] methods = getStubOrPsiChildren(PhpStubElementTypes.CLASS_METHOD, Method.ARRAY_FACTORY);
    PhpClassStub stub = getGreenStub();
    for (Method m: methods) { // getOwnMethods
      result.putValue(m.getName(), m);
    }
    // With a stub, the doc comment is parsed only when the stub records method tags.
    if (stub == null || stub.hasMethodTags()) { // doc methods
      final PhpDocComment comment = getDocComment();
      if (comment != null) {
        final PhpDocMethod[] methodTags = comment.getMethods();
        if (methodTags.length > 0) {
          for (Method m: methodTags) {
            result.putValue(m.getName(), m);
          }
        }
      }
    }
    return result;
  }

  /**
   * Reads the doc comment directly, without the stub, so it reflects the current tree.
   */
  @Override
  public boolean hasMethodTags() {
    final PhpDocComment comment = getDocComment();
    if (comment == null)
      return false;
    final PhpDocMethod[] methodTags = comment.getMethods();
    return methodTags.length > 0;
  }

  /**
   * True when at least one doc tag carries a PhpDocProperty child.
   */
  @Override
  public boolean hasPropertyTags() {
    return docProperties().findAny().isPresent();
  }

  /**
   * Looks for an inferred constructor field in the cached own-field map, which computes that map
   * if needed.
   */
  @Override
  public boolean hasConstructorFields() {
    for (Field f: getOwnFieldMap().values()) {
      if (f instanceof PhpClassImpl.MyRenamableFakePsiElement) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the text after the last backslash of the superclass FQN, so "\App\Base" gives "Base"; a
   * name with no backslash is returned whole.
   */
  @Override
  public @Nullable String getSuperName() {
    String fqn = getSuperFQN();
    if (null != fqn) {
      int i = fqn.lastIndexOf('\\');
      return i >= 0 ? fqn.substring(i + 1) : fqn;
    }
    return null;
  }

  /**
   * Interfaces report no superclass, since their extends list names other interfaces; otherwise
   * the stub value is used when available.
   */
  @Override
  public String getSuperFQN() {
    if (isInterface()) {
      return null;
    }

    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getSuperclass();
    }

    ClassReference clsRef = getSuperRef();
    return clsRef != null ? clsRef.getFQN() : null;
  }

  /**
   * Uses the first reference of the extends list; getExtendsList asserts the list exists.
   */
  private @Nullable ClassReference getSuperRef() {
    final ExtendsList list = getExtendsList();
    return ContainerUtil.getFirstItem(list.getReferenceElements());
  }

  /**
   * The hierarchy may resolve the superclass name to several classes; exactly one is returned
   * directly, otherwise selectBestClass chooses, which gives null for an empty collection.
   */
  @Override
  public @Nullable PhpClass getSuperClass() {
    Collection<PhpClass> classes = PhpClassHierarchyUtils.getSuperClasses(this);
    return classes.size() == 1 ? classes.iterator().next() : selectBestClass(classes, this);
  }

  /**
   * Prefers a candidate in the origin's own file, returned at once; otherwise picks the one
   * sharing the longest path prefix with the origin's file, keeping the earlier one on ties.
   * Example: origin /p/src/App/Foo.php, candidates /p/vendor/x/Base.php (prefix 3) and
   * /p/src/Lib/Base.php (prefix 7) give the second. A zero prefix for all candidates, or an origin
   * without a path, yields null.
   */
  public static @Nullable PhpClass selectBestClass(Collection<? extends PhpClass> classes, PhpPsiElement origin) {
    String my = getPath(origin);
    if (my == null) return null;

    int best = 0;
    PhpClass bestClass = null;

    if (classes.size() > 0) {
      for (PhpClass aClass : classes) {
        if (aClass.getContainingFile() == origin.getContainingFile()) return aClass;
        String path = getPath(aClass);
        assert path != null;
        int i = StringUtil.commonPrefixLength(my, path);
        if (i > best) {
          best = i;
          bestClass = aClass;
        }
      }
    }

    return bestClass;
  }

  /**
   * Null when the element has no containing file or the file has no virtual file.
   */
  static @Nullable String getPath(PsiElement e) {
    PsiFile file = e.getContainingFile();
    if (file == null) return null;

    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;

    return virtualFile.getPath();
  }

  /**
   * Stub-first: the namespace stored in the stub, otherwise the namespace computed by the
   * superclass implementation.
   */
  @Override
  public @NotNull
  @NlsSafe
  String getNamespaceName() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      String namespaceName = stub.getNamespaceName();
      return namespaceName;
    }

    String namespaceName = super.getNamespaceName();
    return namespaceName;
  }

  /**
   * Classes list what they implement, while interfaces list what they extend, since interfaces
   * inherit through their extends list. References without a resolvable FQN are dropped.
   */
  @Override
  public String @NotNull [] getInterfaceNames() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      String[] interfaces = stub.getInterfaces();
      return interfaces;
    }

    List<ClassReference> referenceElements;
    if (!isInterface()) {
      ImplementsList implementsList = getImplementsList();
      referenceElements = implementsList.getReferenceElements();
    }
    else {
      referenceElements = getExtendsList().getReferenceElements();
    }

    if (referenceElements.isEmpty()) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }

    return StreamEx.of(referenceElements).map(PhpReference::getFQN).nonNull().toArray(String.class);
  }

  /**
   * Each name may match several interfaces in the index; all matches are included.
   */
  @Override
  public PhpClass[] getImplementedInterfaces() {
    List<PhpClass> interfaceList = new ArrayList<>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getInterfaceNames()) {
      interfaceList.addAll(phpIndex.getInterfacesByFQN(fqn));
    }
    return interfaceList.toArray(PhpClass.EMPTY_ARRAY);
  }

  /**
   * Stub flag when available; otherwise a cached check that some trait use inside the class body
   * names a target.
   */
  @Override
  public boolean hasTraitUses() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) return stub.hasTraitUses();

    return CachedValuesManager.getCachedValue(this, () -> {
      boolean hasUse = useListTargetReferencesFQNs().isNotEmpty();
      return new CachedValueProvider.Result<>(hasUse, PhpClassImpl.this);
    });
  }

  /**
   * FQNs of all trait use targets; targets without an FQN are dropped.
   */
  private @NotNull JBIterable<String> useListTargetReferencesFQNs() {
    return useListTargetReferences().map(reference -> reference.getFQN()).filter(Objects::nonNull);
  }

  /**
   * The set removes repeated trait names, so the AST path returns each FQN once in no particular
   * order.
   */
  @Override
  public String @NotNull [] getTraitNames() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      final String[] traits = stub.getTraits();
      return traits;
    }

    Set<String> names = CachedValuesManager.getCachedValue(this, () -> {
      Set<String> res = new THashSet<>();
      useListTargetReferencesFQNs().forEach(res::add);
      return new CachedValueProvider.Result<>(res, this);
    });
    return ArrayUtilRt.toStringArray(names);
  }

  /**
   * Flattens the declarations of every trait use list in the body into their target references,
   * skipping declarations without a target.
   */
  public JBIterable<PhpReference> useListTargetReferences() {
    return traitUseLists()
      .flatMap(useList -> JBIterable.of(useList.getDeclarations()))
      .map(use -> use.getTargetReference())
      .filter(Objects::nonNull);
  }

  /**
   * Each trait name may match several traits in the index; all are returned.
   */
  @Override
  public PhpClass[] getTraits() {
    List<PhpClass> traits = new ArrayList<>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }
    return traits.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public String @NotNull [] getMixinNames() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      String[] mixins = stub.getMixins();
      return mixins;
    }

    String[] cachedValue = CachedValuesManager.getCachedValue(this, () -> {
      Set<String> names = new THashSet<>();
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        PhpDocTag[] mixinTags = comment.getTagElementsByName("@mixin");
        for (PhpDocTag tag : mixinTags) {
          PhpType type = tag.getType();
          names.addAll(type.getTypes());
        }
      }
      return new CachedValueProvider.Result<>(ArrayUtilRt.toStringArray(names), this);
    });
    return cachedValue;
  }

  /**
   * Mixin names are resolved with getAnyByFQN, so the match is not restricted by kind.
   */
  @Override
  public PhpClass[] getMixins() {
    List<PhpClass> mixins = new ArrayList<>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getMixinNames()) {
      mixins.addAll(phpIndex.getAnyByFQN(fqn));
    }
    return mixins.toArray(PhpClass.EMPTY_ARRAY);
  }

  /**
   * Walks up the superclass chain, stopping at the root Object class or an interface. At each
   * level the class's own constructor wins, then a constructor found through its traits, then the
   * next superclass; the visited set ends the loop if the chain ever returns to a class already
   * seen.
   */
  @Override
  public @Nullable Method getConstructor() {
    PhpClass aClass = this;
    Set<PhpClass> visited = new THashSet<>();

    while (aClass != null) {
      if (PhpLangUtil.isObject(aClass)) break;
      visited.add(aClass);

      if (aClass.isInterface()) break;

      Method own = aClass.getOwnConstructor();
      if (own != null) {
        return own;
      }

      for (PhpClass trait : aClass.getTraits()) {
        Method constructor = trait.getConstructor();
        if (constructor != null) {
          return constructor;
        }
      }

      aClass = aClass.getSuperClass();
      if (visited.contains(aClass)) {
        break;
      }
    }

    return null;
  }

  @Override
  public @Nullable Method getOwnConstructor() {
    if (isInterface()) return null;

    Method c = findOwnMethodByName("__construct", NOT_DOC_METHOD);
    if (c == null && "\\".equals(getNamespaceName())) {
      c = findOwnMethodByName(getName(), NOT_DOC_METHOD);           // old-school php4 constructor
    }
    return c;
  }

  /**
   * Does nothing when there is no name node or the name is unchanged; otherwise parses the new
   * name as a constant reference and transplants that reference's name node in place of the
   * current one.
   */
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode == null || name.equals(getName()))
      return this;

    ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
    ASTNode newNameNode = constantReference.getNameNode();
    assert newNameNode != null;

    nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpClass(this);
  }

  /**
   * Shows the plain class icon at once and lets the platform compute the real icon later through
   * the evaluator, which may walk the hierarchy.
   */
  @Override
  public @NotNull Icon getIcon() {
    return IconManager.getInstance().createDeferredIcon(PhpIcons.CLASS, this, CLASS_ATTRIBUTE_ICON_EVALUATOR);
  }

  /**
   * The AST path treats every interface as abstract, and otherwise checks whether the first node
   * after attributes is the abstract keyword.
   */
  @Override
  public boolean isAbstract() {
    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isAbstract();
    }

    return isInterface() || PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwABSTRACT;
  }

  /**
   * The AST path checks whether the first node after attributes is the final keyword.
   */
  @Override
  public boolean isFinal() {
    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isFinal();
    }

    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwFINAL;
  }

  /**
   * Stub-backed elements are never reported anonymous, because the check needs the parsed tree.
   */
  @Override
  public boolean isAnonymous() {
    return getStub() == null && getParent() instanceof NewExpression    // if new expr contains class using anonymous php syntax
        && getNameNode() == null && findChildByClass(PsiErrorElement.class) == null; // there is no error element ('new class() extends' case)
  }

  /**
   * The AST path checks whether the first node after attributes is the interface keyword.
   */
  @Override
  public boolean isInterface() {
    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isInterface();
    }

    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwINTERFACE;
  }

  /**
   * The AST path checks whether the first node after attributes is the trait keyword.
   */
  @Override
  public boolean isTrait() {
    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isTrait();
    }

    final IElementType t = PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType();
    return t == PhpTokenTypes.kwTRAIT;
  }

  /**
   * The stub path returns no rules unless the stub records trait uses, then reads rule stubs
   * directly; the AST path collects rules from inside each use list.
   */
  @Override
  public JBIterable<PhpTraitUseRule> traitUseRules() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      if (!stub.hasTraitUses()) return JBIterable.empty();
      return JBIterable.of(getStubOrPsiChildren(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRule.ARRAY_FACTORY));
    } else {
      return traitUseLists().flatMap(useList -> PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class));
    }
  }

  /**
   * Direct children of the class that are use lists, in source order; nested elements are not
   * searched.
   */
  public @NotNull JBIterable<PhpUseList> traitUseLists() {
    PsiElement child = getFirstChild();
    return JBIterable.generate(child, PsiElement::getNextSibling).filter(PhpUseList.class);
  }

  /**
   * Checks this class and then each superclass for static members, stopping at the root Object
   * class, a missing superclass or a class already visited.
   */
  @Override
  public boolean hasStaticMembers() {
    PhpClass phpClass = this;

    Set<PhpClass> visited = new THashSet<>();
    do {
      if (phpClass.hasOwnStaticMembers()) {
        return true;
      }
      visited.add(phpClass);

      phpClass = phpClass.getSuperClass();
      if (phpClass != null) {
        if (PhpLangUtil.isObject(phpClass)) {
          break;
        }

        if (visited.contains(phpClass)){
          break;
        }
      }
    }
    while (phpClass != null);

    return false;
  }

  /**
   * The AST path checks all own methods, doc tags included, and all own fields, including doc
   * properties, promoted parameters and inferred fields, each by its own modifier.
   */
  @Override
  public boolean hasOwnStaticMembers() {
    final PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.hasOwnStaticMembers();
    }

    for (Method method : getOwnMethods()) {
      if (method.isStatic()) {
        return true;
      }
    }
    for (Field field : getOwnFieldMap().values()) {
      if (field.getModifier().isStatic()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Abstract takes precedence over final; interfaces, abstract on the AST path, report the
   * abstract modifier.
   */
  @Override
  public @NotNull PhpModifier getModifier() {
    if (isAbstract()) {
      return PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
    }
    else if (isFinal()) {
      return PhpModifier.PUBLIC_FINAL_DYNAMIC;
    }

    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }

  /**
   * Passes each class's doc comment, possibly null, to the processor; the walk stops as soon as
   * the processor returns true.
   */
  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    PhpClassHierarchyUtils.processSuperClasses(this, true, false, (item) -> {
      PhpClass aClass = (PhpClass) item;
      return !processor.process(aClass.getDocComment());
    });
  }

  /**
   * Asserts the child exists instead of returning null; getSuperRef and getInterfaceNames rely on
   * this.
   */
  @Override
  public @NotNull ExtendsList getExtendsList() {
    final ExtendsList list = (ExtendsList)findChildByClass(ExtendsList.class);
    assert list != null;
    return list;
  }

  /**
   * Asserts the child exists instead of returning null; getInterfaceNames relies on this for
   * non-interfaces.
   */
  @Override
  public @NotNull ImplementsList getImplementsList() {
    final ImplementsList list = (ImplementsList)findChildByClass(ImplementsList.class);
    assert list != null;
    return list;
  }

  /**
   * Orders the result as superclass first, then implemented interfaces, then traits; an unresolved
   * superclass is simply left out.
   */
  @Override
  public PhpClass[] getSupers() {
    List<PhpClass> superClasses = new ArrayList<>();

    PhpClass superClass = getSuperClass();
    if (superClass != null) {
      superClasses.add(superClass);
    }
    Collections.addAll(superClasses, getImplementedInterfaces());
    Collections.addAll(superClasses, getTraits());

    return superClasses.toArray(PhpClass.EMPTY_ARRAY);
  }

  /**
   * An anonymous class gets a synthetic name built from its text offset, so offset 120 gives
   * "__anonymous@120", plus its superclass, interfaces, and callable when it declares __invoke. A
   * named class gets its FQN as the only type.
   */
  @Override
  public @NotNull PhpType getType() {
    if (isAnonymous()) {
      PhpType type = new PhpType().add("__anonymous@" + getTextOffset());
      type.add(getSuperFQN());
      for (String s : getInterfaceNames()) {
        type.add(s);
      }
      if (findOwnMethodByName("__invoke") != null) {
        type.add(PhpType.CALLABLE);
      }
      PhpType type2 = type.createImmutableType();
      assert type2 != null;
      return type2;
    } else {
      String fqn = getFQN();
      PhpType type = new PhpType().add(fqn).createImmutableType();
      assert type != null;
      return type;
    }
  }

  @Override
  public String toString() {
    return "PhpClass: " + getName();
  }

  /**
   * Compares the receiver text exactly: "$this->x" and "parent::x" are dynamic, while "self::$x"
   * is not; the flag later selects a dynamic or static modifier.
   */
  private static boolean isDynamicReference(final @NotNull FieldReference ref) {
    PhpExpression classReference = ref.getClassReference();
    return classReference != null && ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
  }

  /**
   * Returns the first own entry for the name, which is a declared method ahead of a doc tag; a
   * null name gives null.
   */
  @Override
  public @Nullable Method findOwnMethodByName(@Nullable CharSequence name) {
    return findOwnMethodByName(name, Predicates.alwaysTrue());
  }

  /**
   * Applies the predicate to the cached entries for the name in insertion order and returns the
   * first that passes.
   */
  private @Nullable Method findOwnMethodByName(@Nullable CharSequence name, @NotNull Predicate<? super Method> predicate) {
    return name != null ? getOwnMethodsMap().get(name).stream().filter(predicate).findFirst().orElse(null)
                        : null;
  }

  /**
   * The visited set is shared by the whole recursive search, so each class is searched at most
   * once and cyclic hierarchies end.
   */
  @Override
  public @Nullable Method findMethodByName(@Nullable CharSequence name) {
    Collection<PhpClass> visited = new HashSet<>();
    return findMethodByName(this, name, visited);
  }

  /**
   * Search order is own methods, traits, superclasses, interfaces, then mixins; the first hit at
   * any stage wins. A class already in the visited set yields null.
   */
  private static @Nullable Method findMethodByName(@Nullable PhpClass aClass, @Nullable CharSequence name, Collection<PhpClass> visited) {
    if (aClass == null || name == null || !visited.add(aClass)) {
      return null;
    }

    Method ownMethod = aClass.findOwnMethodByName(name);
    if (ownMethod != null) {
      return ownMethod;
    }

    Method methodFromTrait = findMethodInTraits(aClass, name, visited);
    if (methodFromTrait != null) {
      return methodFromTrait;
    }

    Method methodFromSuperClass = findMethodInSuperClass(aClass, name, visited);
    if (methodFromSuperClass != null) {
      return methodFromSuperClass;
    }

    Method methodFromInterface = findMethodInInterfaces(aClass, name, visited);
    if (methodFromInterface != null) {
      return methodFromInterface;
    }

    return findMethodInClasses(Arrays.stream(aClass.getMixins()), name, visited);
  }

  /**
   * Streams are lazy, so classes after the first one that yields a method are not searched.
   */
  private static @Nullable Method findMethodInClasses(Stream<PhpClass> classes,
                                                      @NotNull CharSequence methodName, Collection<PhpClass> visited) {
    return methodsInClasses(classes, methodName, visited).findFirst().orElse(null);
  }

  /**
   * Runs the recursive search on each class with the shared visited set and drops the misses.
   */
  private static @NotNull Stream<@NotNull Method> methodsInClasses(@NotNull Stream<PhpClass> classes,
                                                                   @NotNull CharSequence methodName, Collection<PhpClass> visited) {
    return classes
      .map(c -> findMethodByName(c, methodName, visited))
      .filter(Objects::nonNull);
  }

  /**
   * Unlike the other stages, every candidate superclass is searched before deciding: one hit is
   * returned, several go through chooseMethodFromBestClass, and none gives null.
   */
  private static @Nullable Method findMethodInSuperClass(@NotNull PhpClass aClass, @NotNull CharSequence name, Collection<PhpClass> visited) {
    List<Method> methodsFromSuperClass = methodsInClasses(PhpClassHierarchyUtils.getSuperClasses(aClass).stream(), name, visited)
        .collect(Collectors.toList());

    if (methodsFromSuperClass.size() == 1) {
      return methodsFromSuperClass.get(0);
    }

    if (methodsFromSuperClass.size() > 1) {
      Method methodFromBestClass = chooseMethodFromBestClass(aClass, methodsFromSuperClass);
      if (methodFromBestClass != null) {
        return methodFromBestClass;
      }
    }

    return null;
  }

  /**
   * Picks the containing class nearest to aClass by file location and returns the first method
   * declared in it.
   */
  private static @Nullable Method chooseMethodFromBestClass(@NotNull PhpClass aClass, List<Method> methodsFromSuperClass) {
    Collection<PhpClass> containingClasses = methodsFromSuperClass
        .stream()
        .map(PhpClassMember::getContainingClass)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
    PhpClass bestClass = selectBestClass(containingClasses, aClass);
    return bestClass != null ? ContainerUtil.find(methodsFromSuperClass, m -> m.getContainingClass() == bestClass) : null;
  }

  /**
   * Each interface name may match several interfaces in the index; they are searched in that
   * order.
   */
  private static @NotNull @Nullable Method findMethodInInterfaces(@NotNull PhpClass aClass, @NotNull CharSequence name,
                                                                  Collection<PhpClass> visited) {
    PhpIndex index = PhpIndex.getInstance(aClass.getProject());
    Stream<PhpClass> interfaces = Arrays
      .stream(aClass.getInterfaceNames())
      .flatMap(interfaceName -> index.getInterfacesByFQN(interfaceName).stream());
    return findMethodInClasses(interfaces, name, visited);
  }

  /**
   * Methods named by the class's trait use rules are checked first, skipping invalid ones, before
   * each used trait is searched recursively.
   */
  private static @Nullable Method findMethodInTraits(PhpClass aClass, CharSequence methodName, Collection<PhpClass> visited) {
    for (PhpTraitUseRule rule : aClass.traitUseRules()) {
      for (Method m : rule.getMethods()) {
        if (m.isValid() && PhpLangUtil.equalsMethodNames(m.getName(), methodName)) {
          return m;
        }
      }
    }

    for (PhpClass aTrait : aClass.getTraits()) {
      Method method = findMethodByName(aTrait, methodName, visited);
      if (method != null) return method;
    }

    return null;
  }

  /**
   * Returns the first own field with this name whose constant flag matches, so a property and a
   * constant of the same name stay distinct.
   */
  @Override
  public @Nullable Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant) {
    Collection<Field> fields = getOwnFieldMap().get(name);
    for (Field field : fields) {
      if (field.isConstant() == findConstant) {
        return field;
      }
    }

    return null;
  }

  /**
   * Walks this class and its supers, stopping at the first class whose own lookup yields a real
   * field rather than an inferred one, so a declared field in an ancestor outranks a field
   * inferred in a subclass.
   */
  @Override
  public @Nullable Field findFieldByName(@Nullable CharSequence name, final boolean findConstant) {
    if (name == null) {
      return null;
    }
    final Ref<Field> result = new Ref<>();
    PhpClassHierarchyUtils.processSupers(this, true, true, (item) -> {
      final PhpClass aClass = (PhpClass) item;
      result.set(aClass.findOwnFieldByName(name, findConstant));
      return result.isNull() || result.get() instanceof MyRenamableFakePsiElement; // continue processing only if the result is not found or it is a fake element
    });
    return result.get();
  }

  /**
   * Resolves the class a PSI element belongs to; a class is its own container.
   */
  public static @Nullable PhpClass getContainingClass(@NotNull PhpPsiElement point) {
    if (point instanceof PhpClass) return (PhpClass) point;

    PhpClass outerClass = getOuterClass(point);
    if (outerClass != null && outerClass.isAnonymous()) {
      // Inside an anonymous class, an element within its constructor argument list belongs to the
      // enclosing class, as in "new class($this->x) {}"; any other element belongs to the
      // anonymous class.
      return PsiTreeUtil.isAncestor(PhpPsiUtil.getChildByCondition(outerClass, ParameterList.INSTANCEOF), point, false) ? getOuterClass(outerClass)
                                                                                                                        : outerClass;
    }

    // The search for an enclosing method does not cross a namespace boundary.
    Method method = PhpPsiUtil.getParentByCondition(point, true, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    if (method != null) {
      // $this is unbound inside a static method, so no class is returned for it.
      if (point instanceof Variable && "this".equalsIgnoreCase(point.getName()) && method.isStatic()) {
        // like in php
        return null;
      }
      return method.getContainingClass();
    }

    return outerClass;
  }

  /**
   * Nearest enclosing class of the element itself, not crossing a namespace.
   */
  private static @Nullable PhpClass getOuterClass(@NotNull PhpPsiElement point) {
    return PhpPsiUtil.getParentByCondition(point, true, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
  }

  @Override
  public @NotNull String getPresentableFQN() {
    final String fqn = getFQN();
    return PhpLangUtil.toPresentableFQN(fqn);
  }

  /**
   * returns a map of field names mapped to a collections of assignment expression where they are assigned to.
   */
  public static @NotNull MultiMap<String, AssignmentExpression> getConstructorAssignmentsPerField(@NotNull PhpClass phpClass) {
    // Uses the provider that records writes in the class's own constructor.
    return getAssignmentsPerField(phpClass, new FieldsAssignmentsInMethodsCachedValueProvider(phpClass));
  }

  /**
   * Caches the provider's result on the class element.
   */
  private static MultiMap<String, AssignmentExpression> getAssignmentsPerField(@NotNull PhpClass phpClass,
                                                                               FieldsAssignmentsInMethodsCachedValueProvider provider) {
    return CachedValuesManager.getCachedValue(phpClass, provider);
  }

  /**
   * returns a map of field names mapped to a collections of assignment expression where they are assigned to.
   * this algorithm covers setUp & setUpBeforeClass methods.
   */
  public static @NotNull MultiMap<String, AssignmentExpression> getPhpUnitSetUpAssignmentsPerField(@NotNull PhpClass phpClass) {
    // Uses the provider that records writes in setUp and setUpBeforeClass instead of the
    // constructor.
    return getAssignmentsPerField(phpClass, new PhpUnitFieldsAssignmentsInMethodsCachedValueProvider(phpClass));
  }

  /**
   * Inferred field built from a live field reference: its range and name come from the reference,
   * its dynamic flag from the receiver, and its type from the assignment.
   */
  public static class MyASTRenamableFakePsiElement extends MyRenamableFakePsiElement {
    public MyASTRenamableFakePsiElement(final PhpClass containingClass, final @NotNull FieldReference ref, final AssignmentExpression expr) {
      super(ref.getTextRange(), containingClass, isDynamicReference(ref), expr.getType(), ref.getName());
    }
  }

  /**
   * Records, per field name, the assignments that write to it through "$this" or "self" in the
   * selected methods, walking each method's control flow backwards from its exit point.
   */
  private static class FieldsAssignmentsInMethodsCachedValueProvider
    implements CachedValueProvider<MultiMap<String, AssignmentExpression>> {

    protected final PhpClass myClass;

    FieldsAssignmentsInMethodsCachedValueProvider(PhpClass aClass) {
      myClass = aClass;
    }

    @Override
    public @NotNull Result<MultiMap<String, AssignmentExpression>> compute() {
      final MultiMap<String, AssignmentExpression> accessMap = new MultiMap<>();
      final MultiMap<String, PhpAccessInstruction> instructionsMap = new MultiMap<>();
      for (Method method : getMethods()) {
        if (method != null) {
          PhpControlFlow flow = method.getControlFlow();
          final int numberOfInstructions = flow.getInstructions().length;
          // A method without instructions has no writes to record.
          if (numberOfInstructions == 0) continue;
          PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(
            flow.getExitPoint(), false, new PhpInstructionProcessor() {
            @Override
            public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
              return processFieldAccessInstruction(instruction);
            }

            @Override
            public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
              return processFieldAccessInstruction(instruction);
            }

            private boolean processFieldAccessInstruction(PhpAccessInstruction instruction) {
              final FieldReference reference = ObjectUtils.tryCast(instruction.getAnchor(), FieldReference.class);
              if (reference == null) return true;
              final AssignmentExpression expr = PhpPsiUtil.getParentByCondition(reference, AssignmentExpression.INSTANCEOF);
              // Only writes located inside an assignment are recorded; read accesses pass through.
              if (expr != null && instruction.getAccess().isWrite()) {
                try {
                  PhpExpression classReference = reference.getClassReference();
                  // Other receivers, such as "$other->x", and references without a name node are
                  // ignored.
                  if (classReference == null || (!"$this".equals(classReference.getText()) && !"self".equals(classReference.getText())) ||
                      reference.getNameNode() == null) {
                    return true;
                  }

                  String name = reference.getName();
                  // For methods under 1000 instructions, a write is skipped when
                  // PhpControlFlowUtil.isPredecessor relates a recorded write of the same name to
                  // it; larger methods skip this check and record every write.
                  if (numberOfInstructions < 1000) {
                    for (PhpAccessInstruction alreadyProcessedSuccessor : instructionsMap.get(name)) {
                      if (PhpControlFlowUtil.isPredecessor(alreadyProcessedSuccessor, instruction)) {
                        return true;
                      }
                    }
                  }
                  if (StringUtil.isNotEmpty(name)) {
                    accessMap.putValue(name, expr);
                    instructionsMap.putValue(name, instruction);
                  }
                }
                catch (ProcessCanceledException e) {
                  throw e;
                }
                catch (Exception e) {
                  // Other failures are wrapped with the assignment and class text to identify the
                  // failing input.
                  throw new RuntimeException("expr = " + expr.getText() + " for " + myClass.getText(), e);
                }
              }

              return true;
            }
          }
          );
        }
      }
      // The result depends on the class element, so it is dropped together with the cache on that
      // element.
      return new Result<>(accessMap, myClass);
    }

    /**
     * Only the class's own constructor is examined; a class without one, or an interface, yields
     * an empty map.
     */
    protected Collection<Method> getMethods() {
      final Method constructor = myClass.getOwnConstructor();
      return constructor != null ? Collections.singleton(constructor) : Collections.emptyList();
    }
  }

  private static class PhpUnitFieldsAssignmentsInMethodsCachedValueProvider extends FieldsAssignmentsInMethodsCachedValueProvider {

    PhpUnitFieldsAssignmentsInMethodsCachedValueProvider(PhpClass aClass) {
      super(aClass);
    }

    /**
     * Examines only the class's own setUp and setUpBeforeClass methods; either may be absent and
     * is then skipped.
     */
    @Override
    protected Collection<Method> getMethods() {
      Collection<Method> res = new SmartList<>();
      ContainerUtil.addIfNotNull(res, myClass.findOwnMethodByName("setUp"));
      ContainerUtil.addIfNotNull(res, myClass.findOwnMethodByName("setUpBeforeClass"));
      return res;
    }
  }

  /**
   * Field placeholder anchored to a text range in the containing class's file instead of a
   * declaration. Its superclass parent is the class, but getParent is overridden to return the
   * field reference found at the range, so getContainingClass reads the superclass parent.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field {
    /**
     * Exact range of the field reference this placeholder stands for, also used to find that
     * reference again.
     */
    private final TextRange myRange;
    protected final PhpType myType;
    /**
     * True for "$this"/"parent" writes; selects the dynamic or static modifier.
     */
    protected final boolean myDynamic;
    protected final String myName;

    protected MyRenamableFakePsiElement(TextRange range, PhpClass containingClass, boolean dynamic, @NotNull PhpType type, String name) {
      super(containingClass);
      myRange = range;
      myType = type;
      myDynamic = dynamic;
      myName = name;
    }

    /**
     * Starts at the leaf at the range start and climbs parents until one covers exactly the stored
     * range. Example: for "$this->foo" the leaf "$this" climbs to the FieldReference spanning the
     * whole text; if the text changed so nothing matches, null results.
     */
    private @Nullable FieldReference findFieldReference() {
      PsiFile file = getContainingFile();
      PsiElement elementAt = file.findElementAt(myRange.getStartOffset());
      while (elementAt != null && !elementAt.getTextRange().equals(myRange)) {
        elementAt = elementAt.getParent();
      }

      return elementAt instanceof FieldReference ? (FieldReference)elementAt : null;
    }

    /**
     * Display label read from PhpBundle.
     */
    public String getTypeName() {
      return PhpBundle.message("constructor.field");
    }

    @Override
    public Icon getIcon() {
      return null;
    }

    /**
     * Joins the class FQN and field name with "->", for example "\App\User->name".
     */
    @Override
    public @NotNull String getFQN() {
      return getContainingClass().getFQN() + "->" + getName();
    }

    @Override
    public @NotNull String getNamespaceName() {
      return getContainingClass().getNamespaceName();
    }

    @Override
    public boolean isDeprecated() {
      return false;
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    /**
     * Returns the located field reference, which may be null, rather than the class passed to the
     * constructor.
     */
    @Override
    public PsiElement getParent() {
      return findFieldReference();
    }

    /**
     * The name node comes from the located reference, so it is null when that reference cannot be
     * found.
     */
    @Override
    public ASTNode getNameNode() {
      FieldReference reference = findFieldReference();
      return reference != null ? reference.getNameNode() : null;
    }

    @Override
    public @NotNull String getName() {
      return myName;
    }

    @Override
    public @Nullable TextRange getTextRange() {
      return myRange;
    }

    @Override
    public @NotNull CharSequence getNameCS() {
      return getName();
    }

    @Override
    public PhpDocComment getDocComment() {
      return null;
    }

    /**
     * Passes doc comments of same-named members in supers to the processor and stops once it
     * returns true.
     */
    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
      PhpClassHierarchyUtils.processSuperMembers(this, (method, subClass, baseClass) -> !processor.process(method.getDocComment()));
    }

    @Override
    public @NotNull PhpModifier getModifier() {
      // Dynamic placeholders report an instance modifier; others report a static one.
      return myDynamic ? PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC : PhpModifier.PUBLIC_IMPLEMENTED_STATIC;
    }

    @Override
    public @NotNull PhpClass getContainingClass() {
      // The class passed to the constructor is held as the superclass parent, so this cast reads
      // it back.
      return (PhpClass)super.getParent();
    }

    @Override
    public boolean isConstant() {
      return false;
    }

    @Override
    public PsiElement getDefaultValue() {
      return null;
    }

    @Override
    public String getDefaultValuePresentation() {
      return null;
    }

    @Override
    @Nullable
    public PhpClassFieldsList getParentList() {
      return null;
    }

    /**
     * Placeholders arise only from writes, so they always report write access.
     */
    public boolean isWriteAccess() {
      return true;
    }

    @Override
    public PhpPsiElement getFirstPsiChild() {
      return null;
    }

    @Override
    public PhpPsiElement getNextPsiSibling() {
      return null;
    }

    @Override
    public PhpPsiElement getPrevPsiSibling() {
      return null;
    }

    @Override
    public @NotNull PhpType getType() {
      return myType;
    }

    @Override
    public PsiElement getNameIdentifier() {
      return null;
    }

    @Override
    public String toString() {
      return "FakeConstructorField " + getName();
    }

    @Override
    public @Nullable PhpFieldType getTypeDeclaration() {
      return null;
    }

    @Override
    public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
      return ContainerUtil.emptyList();
    }

    /**
     * Navigation goes to the field reference located by findFieldReference rather than to the
     * class.
     */
    @Override
    public @NotNull PsiElement getNavigationElement() {
      FieldReference reference = findFieldReference();
      return reference;
    }

    /**
     * Exposes the dynamic flag that also drives getModifier.
     */
    public boolean isDynamic() {
      return myDynamic;
    }
  }
}
