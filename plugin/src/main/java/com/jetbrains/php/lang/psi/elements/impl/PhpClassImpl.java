/*
 * Implements the PSI element for a PHP class, interface, trait or enum declaration. It answers
 * most queries from its green stub when one exists and otherwise from the syntax tree. Own members
 * (declared fields, @property tags, promoted constructor parameters, methods and @method tags) are
 * gathered into name-keyed multimaps, cached through StubBuildCachedValuesManager providers.
 * Fields assigned via $this or self inside method bodies become synthetic
 * MyRenamableFakePsiElement fields, found by control-flow analysis. Inherited lookups walk the
 * hierarchy: methods check own members, traits, superclasses, interfaces, then mixins, while
 * fields go breadth-first over supers and mixins with PHPUnit setUp rules applied.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.LastComputedIconCache;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntheticElement;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.stubs.StubBuildCachedValuesManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PlatformIcons;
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
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpClassDeclarationInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsExtendedTypeProvider;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpClassStubImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Most boolean and name queries below follow one pattern: read the green stub if present, else
 * inspect the children of the AST node, so both paths must stay in agreement when either is
 * changed.
 */
public class PhpClassImpl extends PhpNamedElementImpl<PhpClassStub> implements PhpClass,
                                                                                     PhpDeprecationAttributeOwner {
  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;

  /**
   * Element types of the field and constant list containers; getOwnFieldsInternal reads their
   * Field children on both the stub path and the AST path.
   */
  private final static TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

  /**
   * Fully qualified names of the implicit enum interfaces: getImplicitEnumInterfaces chooses
   * between \BackedEnum and \UnitEnum, getEnumInterfaceFQN also distinguishes int and string
   * backing, and isImplicitEnumFQN recognises all four.
   */
  public static final String BACKED_ENUM_FQN = "\\BackedEnum";
  public static final String INT_BACKED_ENUM_FQN = "\\IntBackedEnum";
  public static final String STRING_BACKED_ENUM_FQN = "\\StringBackedEnum";
  public static final String UNIT_ENUM_FQN = "\\UnitEnum";
  /**
   * Keywords that can open a declaration; getNameNode finds the first of these among the node's
   * children and takes the next IDENTIFIER sibling as the class name.
   */
  private static final TokenSet tsDECLARATION_KEYWORDS = TokenSet.create(PhpTokenTypes.kwCLASS, PhpTokenTypes.kwINTERFACE,
                                                                         PhpTokenTypes.kwTRAIT, PhpTokenTypes.kwENUM);

  /**
   * Chooses the icon by fixed priority: trait, interface, enum, then test class, exception,
   * abstract, final, readonly, anonymous, plain class. For example a final class below a PHPUnit
   * root test class gets FINAL_TEST_CLASS, because the test branch is tested before the generic
   * final branch.
   */
  private final static Function<PhpClass, Icon> CLASS_ICON_EVALUATOR = psiElement -> {
    if (psiElement.isTrait()) {
      return PhpIcons.TRAIT;
    }
    if (psiElement.isInterface()) {
      return PhpIcons.INTERFACE;
    }
    if (psiElement.isEnum()) {
      return PlatformIcons.ENUM_ICON;
    }

    // Refs let the hierarchy callback report back, since locals captured by a lambda must be
    // effectively final.
    Ref<Boolean> isTestClassRef = new Ref<>(false);
    Ref<Boolean> isExceptionClassRef = new Ref<>(false);

    // In dumb mode the superclass walk and the @final doc tag lookup are both skipped, so only the
    // class's own modifiers decide the icon.
    boolean isDumb = DumbService.getInstance(psiElement.getProject()).isDumb();
    if (psiElement.isValid() && !isDumb) {
      // The callback returns false as soon as either marker is set, which stops the walk; within
      // one ancestor the test check wins over the exception check because of the if/else order.
      PhpClassHierarchyUtils.processSuperClasses(psiElement, true, true, aPhpClass -> {
        if (PhpUnitUtil.isRootTestClass(aPhpClass)) {
          isTestClassRef.set(true);
        }
        else if (PhpLangUtil.equalsClassNames("Exception", aPhpClass.getNameCS())) {
          isExceptionClassRef.set(true);
        }
        return !isTestClassRef.get() && !isExceptionClassRef.get();
      });
    }

    if (isTestClassRef.get()) {
      if (psiElement.isFinal()) {
        return PhpIcons.FINAL_TEST_CLASS;
      }
      if (psiElement.isAbstract()) {
        return PhpIcons.ABSTRACT_TEST_CLASS;
      }
      return PhpIcons.PHP_TEST_CLASS;
    }

    if (isExceptionClassRef.get()) {
      if (psiElement.isFinal()) {
        return PhpIcons.FINAL_EXCEPTION;
      }
      if (psiElement.isAbstract()) {
        return PhpIcons.ABSTRACT_EXCEPTION;
      }
      return PhpIcons.EXCEPTION;
    }
    if (psiElement.isAbstract()) {
      return IconManager.getInstance().getPlatformIcon(com.intellij.ui.PlatformIcons.AbstractClass);
    }
    // `&&` binds tighter than `||`, so the @final doc tag is consulted only outside dumb mode and
    // only when the class is not already final by keyword or stub.
    if (psiElement.isFinal() || !isDumb && PhpDocUtil.getFinalDocTag(psiElement) != null) {
      return PhpIcons.FINAL_CLASS;
    }
    if (psiElement.isReadonly()) {
      return PhpIcons.READONLY_CLASS;
    }
    if (psiElement.isAnonymous()) {
      return PlatformIcons.ANONYMOUS_CLASS_ICON;
    }
    return PhpIcons.CLASS;
  };

  /**
   * Icon evaluation section
   */
  @VisibleForTesting
  public final static Function<PhpClass, Icon> CLASS_ATTRIBUTE_ICON_EVALUATOR =
    phpClass -> PhpIcons.withAttribute(phpClass, CLASS_ICON_EVALUATOR.apply(phpClass));

  /**
   * Single-field element types, as opposed to the list container types in FIELDS_TS.
   */
  public static final TokenSet FIELDS = TokenSet.create(
    PhpStubElementTypes.CLASS_FIELD,
    PhpStubElementTypes.CLASS_CONST
  );

  private static final Predicate<Method> NOT_DOC_METHOD = t -> !(t instanceof PhpDocMethod);

  /**
   * Returns -1 when findSuper holds for (o2, o1), 1 when it holds for (o1, o2), and 0 for equal
   * FQNs or unrelated classes. Because unrelated pairs compare as 0, this is only a partial order;
   * findMethodInClasses relies on the first two sorted entries comparing non-zero to keep a single
   * class.
   */
  private static final Comparator<PhpClass> COMPARATOR = (o1, o2) -> {
    if (o1 == o2 || PhpLangUtil.equalsClassNames(o1.getFQN(), o2.getFQN())) {
      return 0;
    }

    PhpIndex index = PhpIndex.getInstance(o1.getProject());
    if (PhpType.findSuper(o2.getFQN(), o1.getFQN(), index)) {
      return -1;
    }
    else if (PhpType.findSuper(o1.getFQN(), o2.getFQN(), index)) {
      return 1;
    }
    else {
      return 0;
    }
  };

  /**
   * True when the element is excluded by its since tag or by its removed tag at the current
   * language level; findFieldsByName holds such fields back unless nothing else matches.
   */
  @NotNull
  public static final Condition<PhpNamedElement> NOT_AVAILABLE_BY_LANGUAGE_LEVEL = Conditions.or(
    element -> PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableBySinceTag(element),
    element -> PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableByRemovedTag(element)
  );

  /**
   * Method names treated as PHPUnit initialisers: fields assigned in them get their own init
   * place, and findFieldsByName can hide them when a subclass override does not call up to the
   * parent.
   */
  public static final String PHPUNIT_SETUP_METHOD = "setUp";
  public static final String PHPUNIT_SETUP_BEFORE_CLASS_METHOD = "setUpBeforeClass";
  /**
   * Merges declared and dynamic own fields into the map that getOwnFields, hasConstructorFields
   * and hasOwnStaticMembers read.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<CharSequence, Field>, PhpClassImpl>
    OWN_FIELD_MAP_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.class.ownFieldMap",
      element -> {
        PhpClassImpl cls = element;
        MultiMap<CharSequence, Field> res = MultiMap.create();
        res.putAllValues(cls.getOwnDeclaredFieldMap());
        // Declared names are snapshotted before any dynamic field is added, so a synthetic field
        // is dropped whenever a declared field, @property tag or promoted parameter has the same
        // name. Example: declared $a plus dynamic $a and $b give a → declared only, b → dynamic.
        HashSet<CharSequence> declaredFields = new HashSet<>(res.keySet());
        for (Map.Entry<CharSequence, Collection<Field>>
               entry: cls.getOwnDynamicFieldMap().entrySet()) {
          for (Field field: entry.getValue()) {
            // Do not add dynamic field if some declared field has the same name
            if (!declaredFields.contains(field.getName())) {
              res.putValue(field.getName(), field);
            }
          }
        }
        return CachedValueProvider.Result.create(res, cls);
      }
    );

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<CharSequence, Field>, PhpClassImpl>
    OWN_DECLARED_FIELD_MAP_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.class.ownDeclaredFieldMap",
      element -> {
        PhpClassImpl cls = element;
        return CachedValueProvider.Result.create(cls.getOwnFieldsInternal(), cls);
      }
    );

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<CharSequence, Field>, PhpClassImpl>
    OWN_DYNAMIC_FIELD_MAP_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.class.ownDynamicFieldMap",
      element -> {
        PhpClassImpl cls = element;
        return CachedValueProvider.Result.create(cls.collectDynamicFields(), cls);
      }
    );

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<CharSequence, Method>, PhpClassImpl>
    OWN_METHODS_MAP_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.class.ownMethodsMap",
      element -> {
        PhpClassImpl cls = element;
        // Also depends on the language-level tracker, because getOwnMethodsInternal(true) drops
        // methods that do not suit the configured language level, so changing the level must
        // rebuild this map.
        return CachedValueProvider.Result.create(cls.getOwnMethodsInternal(true), cls, PhpProjectConfigurationFacade.LANGUAGE_LEVEL_CHANGED_MODIFICATION_TRACKER);
      }
    );

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<Boolean, PhpClassImpl>
    HAS_TRAIT_USES_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.class.hasTraitUses",
      element -> {
        PhpClassImpl cls = element;
        // Computed from the AST use lists; hasTraitUses only reaches this provider when no green
        // stub exists.
        return CachedValueProvider.Result.create(cls.useListTargetReferencesFQNs().isNotEmpty(), cls);
      }
    );

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<Set<String>, PhpClassImpl>
    TRAIT_NAMES_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.traitNames",
      element -> {
        PhpClassImpl cls = element;
        Set<String> res = new HashSet<>();
        // Collecting into a set deduplicates trait FQNs, so a trait named in two use statements
        // appears once in getTraitNames.
        cls.useListTargetReferencesFQNs().forEach(res::add);
        return new CachedValueProvider.Result<>(res, cls);
      }
    );

  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<String[], PhpClass>
    MIXIN_NAMES_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.mixinNames",
      element -> {
        PhpClass cls = element;
        Set<String> names = new HashSet<>();
        PhpDocComment comment = cls.getDocComment();
        if (comment != null) {
          PhpDocTag[] mixinTags = comment.getTagElementsByName("@mixin");
          for (PhpDocTag tag: mixinTags) {
            PhpType type = tag.getType();
            names.addAll(type.getTypes());
          }
        }
        return new CachedValueProvider.Result<>(ArrayUtilRt.toStringArray(names), cls);
      }
    );

  /**
   * Maps field names to the last writes that reach the end of the own constructor; the analysis
   * itself lives in FieldsAssignmentsInMethodsCachedValueProvider.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<String, FieldReference>, PhpClass>
    CONSTRUCTOR_ASSIGNMENTS_PER_FIELD_PROVIDER =
    new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
      "php.constructorAssignmentsPerField",
      new ConstructorFieldsAssignmentsInMethodsCachedValueProvider()
    );

  /**
   * The same analysis, restricted to the own setUp and setUpBeforeClass methods.
   */
  private static final StubBuildCachedValuesManager.StubBuildCachedValueProvider<MultiMap<String, FieldReference>, PhpClass>
    PHPUNIT_ASSIGNMENTS_PER_FIELD_PROVIDER = new StubBuildCachedValuesManager.StubBuildCachedValueProvider<>(
    "php.phpUnitAssignmentsPerField",
    new PhpUnitFieldsAssignmentsInMethodsCachedValueProvider()
  );

  /**
   * AST-backed instance created from a parsed node; the stub-backed constructor below passes the
   * CLASS stub element type.
   */
  public PhpClassImpl(final ASTNode node) {
    super(node);
  }

  public PhpClassImpl(final PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }

  /**
   * Keeps one field per PhpFieldDescriptor across the whole hierarchy; the returned collection is
   * the map's values view.
   */
  @Override
  public Collection<Field> getFields() {
    Map<PhpFieldDescriptor, Field> allFields = new HashMap<>();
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
   * Hierarchy processor that decides which field wins for each descriptor key; fields with empty
   * names are ignored.
   */
  private static void getFieldsInternal(PhpClass phpClass, final Map<PhpFieldDescriptor, Field> allFields) {
    PhpClassHierarchyUtils.processFields(phpClass, phpClass, (element, subClass, baseClass) -> {
      Field field = element;
      @NonNls String name = field.getName();
      if (!StringUtil.isEmpty(name)) {
        // The case-sensitive name plus constant and doc-property flags form the key, so a constant, a
        // property and a doc property with the same name coexist, and so do "Foo" and "foo".
        PhpFieldDescriptor key = new PhpFieldDescriptor(name, field.isConstant(), field instanceof PhpDocProperty);

        Field current = allFields.get(key);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();

        // A field is stored when there is no current entry, or when it is a real (non-synthetic)
        // field, and in both cases only if the current owner is null, the object class, or a
        // trait; otherwise the first field seen stays. Example: if a trait's $x was recorded
        // first, a later real $x from a class replaces it, but a later synthetic $x does not.
        if ((current == null || !(field instanceof MyRenamableFakePsiElement)) &&
            // php = overrides interface fields
            // traits = override trait fields
            (currentContainingClass == null || PhpLangUtil.isObject(currentContainingClass) || currentContainingClass.isTrait())) {
          allFields.put(key, field);
        }
      }

      return true;
    }, false, true);
  }

  /**
   * True only for a PhpClassImpl whose stub says so, or, without a stub, when reaching-definitions
   * from the class declaration instruction finds its FQN possibly undefined and never defined
   * there; every other input yields false.
   */
  public static boolean isDeclaredIfNotExists(PhpClass c) {
    if (c instanceof PhpClassImpl phpClassImpl) {
      PhpClassStub stub = phpClassImpl.getGreenStub();

      if (stub instanceof PhpClassStubImpl) {
        return ((PhpClassStubImpl)stub).isDeclaredIfNotExists();
      }

      PhpClassDeclarationInstruction instruction = PhpControlFlowUtil.getInstruction(c, PhpClassDeclarationInstruction.class);

      if (instruction != null) {
        Ref<Boolean> canBeDefined = Ref.create(false);
        Ref<Boolean> canBeUndefined = Ref.create(false);

        PhpDFAUtil.performReachingDefinitions(instruction, canBeDefined, canBeUndefined, c.getFQN(),
                                              PhpUndefinedClassInspection.DF_ANALYZER);

        return !canBeDefined.get() && canBeUndefined.get();
      }
    }

    return false;
  }

  /**
   * Defaults to hiding synthetic fields that were not assigned in the constructor.
   */
  @Override
  public Field[] getOwnFields() {
    return getOwnFields(true);
  }

  @Override
  public Field[] getOwnFields(boolean dynamicFieldsOnlyFromConstructor) {
    Collection<? extends Field> values = getOwnFieldMap().values();
    // With the flag set, synthetic fields initialised in setUp or other methods are dropped;
    // declared fields always stay.
    if (dynamicFieldsOnlyFromConstructor) values = ContainerUtil.filter(values, f -> !isDynamicFieldNotFromConstructor(f));
    return values.toArray(Field.ARRAY_FACTORY.create(values.size()));
  }

  /**
   * Collects own declared as well as dynamic fields.
   */
  private MultiMap<CharSequence, Field> getOwnFieldMap() {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, OWN_FIELD_MAP_PROVIDER);
  }

  public MultiMap<CharSequence, Field> getOwnDeclaredFieldMap() {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, OWN_DECLARED_FIELD_MAP_PROVIDER);
  }

  /**
   * Synthetic fields assigned in method bodies, before any filtering against declared names.
   */
  MultiMap<CharSequence, Field> getOwnDynamicFieldMap() {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, OWN_DYNAMIC_FIELD_MAP_PROVIDER);
  }

  private @NotNull Stream<PhpDocProperty> docProperties() {
    final PhpDocComment docComment = getDocComment();
    if (docComment == null) return Stream.empty();
    return StreamEx.of(((PhpDocCommentImpl)docComment).getDocTagByClass(PhpDocTag.class))
      .map(tag -> PsiTreeUtil.getStubChildOfType(tag, PhpDocProperty.class)).nonNull();
  }

  private MultiMap<CharSequence, Field> getOwnFieldsInternal() {
    MultiMap<CharSequence, Field> fields = MultiMap.create();

    PhpClassStub stub = getGreenStub();
    // A stub that records no property tags lets the doc comment scan be skipped; with no stub the
    // comment is always scanned.
    if (stub == null || stub.hasPropertyTags()) {
      docProperties().forEach(phpDocProperty -> {
        String phpDocPropertyName = phpDocProperty.getName();
        // Unnamed @property tags are skipped so they never create an empty-key entry.
        if (!phpDocPropertyName.isEmpty()) {
          fields.putValue(phpDocPropertyName, phpDocProperty);
        }
      });
    }

    // With a stub, fields come from the stub children of each list, so the AST need not be loaded;
    // otherwise from the direct Field children of each list node.
    if (stub != null) {
      for (PhpClassFieldsList list : stub.getChildrenByType(FIELDS_TS, PhpClassFieldsList.ARRAY_FACTORY)) {
        for (Field field : list.getFields()) {
          fields.putValue(field.getName(), field);
        }
      }
    }
    else {
      for (PsiElement element : findChildrenByType(FIELDS_TS)) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Field) {
            fields.putValue(((Field)child).getName(), (Field)child);
          }
        }
      }
    }

    // Promoted constructor parameters are fields as well; getOwnConstructor reads the own methods
    // map, which does not depend on fields, so there is no cycle between the two caches.
    Method constructor = getOwnConstructor();
    if (constructor != null) {
      for (Parameter parameter : constructor.getParameters()) {
        if (parameter instanceof PhpPromotedFieldParameterImpl) {
          fields.putValue(parameter.getName(), (PhpPromotedFieldParameterImpl)parameter);
        }
      }
    }
    return fields;
  }

  private MultiMap<CharSequence, Field> collectDynamicFields() {
    MultiMap<CharSequence, Field> fields = MultiMap.create();

    PhpClassStub stub = getGreenStub();
    // With a stub, synthetic fields are rebuilt from the recorded constructor field data (range,
    // dynamic flag, type, init place) without any control-flow analysis; without a stub the method
    // bodies are analysed.
    if (stub == null || stub.hasConstructorFields()) {
      if (stub != null) {
        for (PhpClassStub.PhpConstructorFieldStubData data : stub.getConstructionFieldsStubData()) {
          String name = data.getName();
          fields.putValue(name, new MyRenamableFakePsiElement(data.getRange(), this, data.isDynamic(), data.getType(), data.getInitPlace(),
                                                              name));
        }
      }
      else {
        // fields is still empty here, so the analysis subtracts no names; same-named declared
        // fields are filtered later, when OWN_FIELD_MAP_PROVIDER merges the maps or
        // findOwnFieldsByName searches declared fields first.
        for (MyRenamableFakePsiElement field : getDynamicFields(fields)) {
          fields.putValue(field.getName(), field);
        }
      }
    }
    return fields;
  }

  /**
   * Runs the dynamic-field analysis directly, without its cache, and wraps every recorded write as
   * an AST-backed synthetic field; several writes to one name give several fields.
   */
  public @NotNull Collection<MyRenamableFakePsiElement> getDynamicFields(MultiMap<CharSequence, Field> fields) {
    Collection<MyRenamableFakePsiElement> fakeFields = new ArrayList<>();
    MultiMap<String, FieldReference> map = new DynamicFieldsAssignmentsInMethodsProvider(fields.keySet()).compute(this).getValue();
    for (@NonNls String name : map.keySet()) {
      for (FieldReference expression : map.get(name)) {
        fakeFields.add(new MyASTRenamableFakePsiElement(this, expression));
      }
    }

    return fakeFields;
  }

  /**
   * Builds a processor that keeps one method per lower-cased name, so Foo() and foo() collide as
   * PHP method names do.
   */
  public static PhpClassHierarchyUtils.HierarchyMethodProcessor getCollectingMethodProcessor(
    final Map<String, Method> allMethods) {
    return (element, subClass, baseClass) -> {
      Method method = element;
      @NonNls String methodName = method.getName();
      if (!StringUtil.isEmpty(methodName)) {
        methodName = StringUtil.toLowerCase(methodName);
        Method current = allMethods.get(methodName);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();

        // A candidate replaces the stored method only when the stored one has no containing class,
        // belongs to the object class, or is an abstract trait method while the candidate is
        // concrete; otherwise the first method seen stays. Example: abstract run() from a trait
        // seen first, then a concrete run(), and the concrete one replaces it.
        if (currentContainingClass == null ||
            // php = overrides interface methods
            // traits = override trait methods
            PhpLangUtil.isObject(currentContainingClass) ||
            // current=abstract && next=traitMethod && traitMethod != abstract
            // abstract > override
            // current != abstract && next=traitMethod && traitMethod != abstract
            // trait method > abstract
            // current=* && next=traitMethod && traitMethod=abstract
            // method: current =abstract, next=abstract, trait override = non abstract, take first
            current.isAbstract() && currentContainingClass.isTrait() && !method.isAbstract()
          ) {
          allMethods.put(methodName, method);
        }
      }

      return true;
    };
  }

  @Override
  public Collection<Method> getMethods() {
    final Map<String, Method> allMethods = new HashMap<>();
    PhpClassHierarchyUtils.processMethods(this, this, getCollectingMethodProcessor(allMethods), false, true);
    return allMethods.values();
  }

  @Override
  public Method[] getOwnMethods() {
    // Flattens the name multimap, so real methods and @method tags sharing a name all appear.
    return getOwnMethodsMap().values().toArray(Method.EMPTY);
  }

  private @NotNull MultiMap<CharSequence, Method> getOwnMethodsMap() {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, OWN_METHODS_MAP_PROVIDER);
  }

  /**
   * The result map uses a case-insensitive CharSequence key map (createCharSequenceMap(false)), so
   * findOwnMethodsByName("FOO") finds foo().
   */
  public @NotNull MultiMap<CharSequence, Method> getOwnMethodsInternal(boolean filterByLanguageLevelAvailability) {
    final MultiMap<CharSequence, Method> result = new MultiMap<>(CollectionFactory.createCharSequenceMap(false));

    Method[] normalMethods =
      getStubOrPsiChildren(TokenSet.create(PhpStubElementTypes.CLASS_METHOD), Method.ARRAY_FACTORY);

    PhpClassStub stub = getGreenStub();
    for (Method method : normalMethods) {
      // When filtering, methods the index reports as not suiting the project's language level are
      // dropped; methods that are not MethodImpl are never filtered.
      if (method instanceof MethodImpl &&
          filterByLanguageLevelAvailability &&
          !PhpIndexImpl.suitsPhpStormStubsLanguageLevel(getProject(), (MethodImpl)method)) {
        continue;
      }
      result.putValue(method.getName(), method);
    }

    // @method tags share the same key space as real methods, so a tag and a real method with one
    // name both end up under that name; the stub flag lets the doc scan be skipped.
    if (stub == null || stub.hasMethodTags()) {
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        PhpDocMethod[] methods = comment.getMethods();
        for (Method method : methods) {
          result.putValue(method.getName(), method);
        }
      }
    }

    return result;
  }

  @Override
  public boolean hasMethodTags() {
    // Reads the doc comment directly, even when a stub exists.
    final PhpDocComment comment = getDocComment();
    if (comment == null) return false;

    return comment.getMethods().length > 0;
  }

  @Override
  public boolean hasPropertyTags() {
    return docProperties().findAny().isPresent();
  }

  @Override
  public boolean hasConstructorFields() {
    // True when the merged own field map holds any synthetic field, whatever its init place, not
    // only constructor ones.
    for (Field field : getOwnFieldMap().values()) {
      if (field instanceof MyRenamableFakePsiElement) {
        return true;
      }
    }
    return false;
  }

  @Override
  @Nullable
  public String getSuperName() {
    // Keeps the part after the last backslash, e.g. \A\B gives B; an FQN without a backslash is
    // returned unchanged, and no superclass gives null.
    String superFQN = getSuperFQN();

    if (superFQN != null) {
      int i = superFQN.lastIndexOf('\\');
      return i >= 0 ? superFQN.substring(i + 1) : superFQN;
    }

    return null;
  }

  @Override
  public String getSuperFQN() {
    // An interface reports no superclass; its extends list names parent interfaces, which
    // getInterfaceNames returns instead.
    if (isInterface()) {
      return null;
    }

    PhpClassStub stub = getGreenStub();

    if (stub != null) {
      return stub.getSuperclass();
    }

    ClassReference superRef = getSuperRef();
    return superRef != null ? superRef.getFQN() : null;
  }

  @Nullable
  public ClassReference getSuperRef() {
    // Only the first reference of the extends list is used.
    final ExtendsList list = getExtendsList();
    return ContainerUtil.getFirstItem(list.getReferenceElements());
  }

  @Override
  @Nullable
  public PhpClass getSuperClass() {
    // When the superclass name resolves to several classes, the candidate nearest to this file by
    // selectBestClasses is chosen; an empty collection yields null.
    Collection<PhpClass> classes = getSuperClasses();
    return classes.size() == 1 ? classes.iterator().next() : ContainerUtil.getFirstItem(selectBestClasses(classes, this));
  }

  @Override
  public Collection<PhpClass> getSuperClasses() {
    return PhpClassHierarchyUtils.getSuperClasses(this);
  }

  @Override
  public boolean hasStaticMembers() {
    // Breadth-first over superclass levels, with the object class excluded and visited preventing
    // revisits. Example: C extends B extends A checks {C}, then {B}, then {A}, stopping at the
    // first class that has own static members.
    Set<PhpClass> visited = new HashSet<>();

    Collection<PhpClass> phpClass = Collections.singleton(this);

    do {
      if (ContainerUtil.exists(phpClass, PhpClass::hasOwnStaticMembers)) {
        return true;
      }
      visited.addAll(phpClass);

      phpClass = phpClass
        .stream()
        .flatMap(c -> c.getSuperClasses().stream())
        .filter(c -> !PhpLangUtil.isObject(c) && !visited.contains(c))
        .collect(Collectors.toSet());
    } while (!phpClass.isEmpty());

    return false;
  }

  /**
   * Groups candidates by proximity to origin and returns the highest-scoring group, keeping all
   * ties; an origin without a file path yields an empty list. Example: origin /p/src/a/X.php
   * scores /p/src/a/Y.php at 9 (common prefix /p/src/a/) and /p/vendor/Y.php at 3, so only the
   * first is returned.
   */
  @NotNull
  public static Collection<PhpClass> selectBestClasses(Collection<? extends PhpClass> classes, PhpPsiElement origin) {
    String my = getPath(origin);
    if (my == null) {
      return Collections.emptyList();
    }

    Map<Integer, Collection<PhpClass>> map = StreamEx
      .of(classes)
      .toMap(aClass -> getProximity(aClass, origin, my), aClass -> Collections.singleton(aClass), ContainerUtil::union);
    Optional<Integer> max = map.keySet().stream().max(Comparator.comparingInt(Integer::intValue));

    return max.isPresent() ? map.get(max.get()) : Collections.emptyList();
  }

  /**
   * A candidate in the same file as origin scores Integer.MAX_VALUE; the assert states the
   * precondition that every candidate has a file path.
   */
  private static int getProximity(PhpClass aClass, PhpPsiElement origin, @NotNull String my) {
    // same file = +inf, otherwise the length of the common path prefix

    if (aClass.getContainingFile() == origin.getContainingFile()) {
      return Integer.MAX_VALUE;
    }

    String path = getPath(aClass);
    assert path != null;

    return StringUtil.commonPrefixLength(my, path);
  }

  @Nullable
  static String getPath(PsiElement e) {
    PsiFile file = e.getContainingFile();
    if (file == null) return null;

    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;

    return virtualFile.getPath();
  }

  @Override
  @NotNull
  @NlsSafe
  public String getNamespaceName() {
    // The stub stores the namespace name, so the AST is not needed for it.
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getNamespaceName();
    }

    return super.getNamespaceName();
  }

  @Override
  public String @NotNull [] getInterfaceNames() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getInterfaces();
    }

    // For an interface the extends list holds its parent interfaces, so those are its interface
    // names; references whose FQN is null are dropped.
    List<ClassReference> referenceElements = !isInterface() ? getImplementsList().getReferenceElements() : getExtendsList().getReferenceElements();

    if (referenceElements.isEmpty()) {
      return ArrayUtilRt.EMPTY_STRING_ARRAY;
    }

    return StreamEx.of(referenceElements).map(PhpReference::getFQN).nonNull().toArray(String.class);
  }

  @Override
  public PhpClass[] getImplementedInterfaces() {
    // Appends the implicit enum interface to the directly implemented ones, which requires
    // getDirectImplementedInterfaces to return a mutable list.
    List<PhpClass> interfaceList = getDirectImplementedInterfaces();
    interfaceList.addAll(getImplicitEnumInterfaces());
    return interfaceList.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public @NotNull Collection<PhpClass> getImplicitEnumInterfaces() {
    if (!isEnum()) {
      return Collections.emptyList();
    }

    // Any non-empty backing type gives \BackedEnum, otherwise \UnitEnum;
    // getTypeAwareImplicitEnumInterfaces separates int and string backing instead.
    PhpType backedEnumType = getBackedEnumType();
    return PhpIndex.getInstance(getProject()).getInterfacesByFQN(
      !backedEnumType.isEmpty() ? BACKED_ENUM_FQN : UNIT_ENUM_FQN);
  }

  @Override
  public boolean hasTraitUses() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.hasTraitUses();
    }

    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, HAS_TRAIT_USES_PROVIDER);
  }

  /**
   * FQNs of the targets of every trait use declaration, with unresolved (null) FQNs skipped.
   */
  private @NotNull JBIterable<String> useListTargetReferencesFQNs() {
    return useListTargetReferences().map(reference -> reference.getFQN()).filter(Objects::nonNull);
  }

  @Override
  public String @NotNull [] getTraitNames() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getTraits();
    }

    Set<String> names = StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, TRAIT_NAMES_PROVIDER);
    return ArrayUtilRt.toStringArray(names);
  }

  /**
   * Flattens each use list in the class body into the target references of its declarations.
   */
  public JBIterable<PhpReference> useListTargetReferences() {
    return traitUseLists().flatMap(useList -> JBIterable.of(useList.getDeclarations()))
      .map(use -> use.getTargetReference())
      .filter(Objects::nonNull);
  }

  @Override
  public PhpClass[] getTraits() {
    List<PhpClass> traits = new ArrayList<>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    // One trait name may resolve to several traits in the index and all are returned; unknown
    // names add nothing.
    for (String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }

    return traits.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public String @NotNull [] getMixinNames() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getMixins();
    }

    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(this, MIXIN_NAMES_PROVIDER);
  }

  @Override
  public PhpClass[] getMixins() {
    List<PhpClass> mixins = new ArrayList<>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    for (String fqn : getMixinNames()) {
      // getAnyByFQN can return classes, interfaces or traits, so a @mixin may name any of them.
      mixins.addAll(phpIndex.getAnyByFQN(fqn));
    }

    return mixins.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public boolean hasGenericMixins() {
    // True when any mixin name carries the generics type-provider key signature; such names are
    // resolved through a template mapping by getMixinsIncludingGeneric.
    String[] mixinNames = getMixinNames();
    PhpCharBasedTypeKey key = PhpGenericsExtendedTypeProvider.KEY;
    return ContainerUtil.or(mixinNames, mixinName ->
      key.signed(mixinName)
    );
  }

  @Override
  public PhpClass[] getMixinsIncludingGeneric(String genericInstantiationType) {
    // Pairs the class's template parameters with the instantiation's type arguments by position
    // before resolving mixins.
    Map<String, String> genericParameterToRealTypeMapping = createGenericMappingFromInstantiation(this, genericInstantiationType);
    return getMixinsIncludingGeneric(genericParameterToRealTypeMapping);
  }

  @Override
  @Nullable
  public Method getConstructor() {
    // Searches own constructors, traits and then superclasses with a fresh visited set; getAny
    // picks one of the found overloads.
    final PhpOverloadedMethods methods = getConstructors(this, new HashSet<>());
    return methods.getAny();
  }

  @Override
  @Nullable
  public Method getOwnConstructor() {
    return getOwnConstructors(this).getAny();
  }

  @Nullable
  private Method findOwnMethodByName(@Nullable CharSequence name, @NotNull Predicate<? super Method> predicate) {
    return ContainerUtil.find(findOwnMethodsByName(name).getMethods(), predicate::test);
  }

  @Override
  public PhpOverloadedMethods findOwnMethodsByName(@Nullable CharSequence name) {
    // A null name gives EMPTY without touching the cached map.
    return name != null ? PhpOverloadedMethods.from(getOwnMethodsMap().get(name)) : PhpOverloadedMethods.EMPTY;
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    // Anonymous classes have no identifier after the keyword, so this yields null for them, which
    // isAnonymous relies on.
    return TreeUtil.findSibling(getNode().findChildByType(tsDECLARATION_KEYWORDS), PhpTokenTypes.IDENTIFIER);
  }

  /**
   * See {@link PsiElement#setName(String)}
   */
  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Builds a throwaway constant reference from the new name and reuses its name node as the new
    // identifier; nothing changes when the name is equal or there is no name node.
    ASTNode nameNode = getNameNode();
    if (nameNode != null && !name.equals(getName())) {
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      ASTNode newNameNode = constantReference.getNameNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpClass(this);
  }

  @NotNull
  @Override
  public Icon getIcon() {
    // Returns a deferred icon: the icon last computed in slot 0, or the plain class icon, is shown
    // at once, while the evaluator runs later and stores its result so the next call starts from
    // it; this keeps the hierarchy walk out of the synchronous call.
    Icon prevIcon = LastComputedIconCache.get(this, 0);
    Icon base = prevIcon != null ? prevIcon : PhpIcons.CLASS;
    return IconManager.getInstance()
      .createDeferredIcon(
        base,
        this,
        element -> {
          PhpClassImpl clazz = element;
          Icon evaluatedIcon = CLASS_ATTRIBUTE_ICON_EVALUATOR.apply(clazz);
          LastComputedIconCache.put(clazz, evaluatedIcon, 0);
          return evaluatedIcon;
        });
  }

  @Override
  public boolean isAbstract() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isAbstract();
    }

    // Interfaces count as abstract; otherwise the first child after attributes and readonly must
    // be the abstract keyword, as in `#[A] readonly abstract class X`.
    return isInterface() ||
           getFirstChildSkippingAttributesAndReadonlyKw(this) == PhpTokenTypes.kwABSTRACT;
  }

  @Override
  public boolean isFinal() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isFinal();
    }

    final IElementType firstChildType = getFirstChildSkippingAttributesAndReadonlyKw(this);
    // Enums count as final because the enum keyword itself is accepted as the first child.
    return firstChildType == PhpTokenTypes.kwFINAL || firstChildType == PhpTokenTypes.kwENUM;
  }

  @Override
  public boolean isAnonymous() {
    // A stub-backed element always reports false; an AST element is anonymous only under a new
    // expression with no name node.
    return getStub() == null && getParent() instanceof NewExpression && getNameNode() == null
           && findChildByClass(PsiErrorElement.class) == null; // parsing error cases without FqnReference
  }

  @Override
  public boolean isReadonly() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isReadonly();
    }

    PsiElement readonlyKeyword = FieldImpl.getReadonlyKeyword(this);
    // The readonly keyword found must not be the name identifier, so a class named readonly is not
    // itself reported readonly.
    return readonlyKeyword != null && readonlyKeyword != getNameIdentifier();
  }

  @Override
  public boolean isInterface() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isInterface();
    }

    // Without a stub the declaration keyword after any attributes decides; isTrait and isEnum use
    // the same test with their own keywords.
    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwINTERFACE;
  }

  @Override
  public boolean isTrait() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isTrait();
    }

    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwTRAIT;
  }

  @Override
  public boolean isEnum() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.isEnum();
    }

    return PhpClassFieldsListImpl.getFirstChildNodeSkippingAttributes(this).getElementType() == PhpTokenTypes.kwENUM;
  }

  @Override
  public @NotNull PhpType getBackedEnumType() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.getBackedEnumType();
    }

    // EMPTY for unit enums and for classes without a backing type declaration.
    PhpBackedEnumTypeImpl typeDeclaration = getTypeDeclaration();
    return typeDeclaration != null ? typeDeclaration.getType() : PhpType.EMPTY;
  }

  @Override
  public @Nullable PhpBackedEnumTypeImpl getTypeDeclaration() {
    return PsiTreeUtil.getChildOfType(this, PhpBackedEnumTypeImpl.class);
  }

  @Override
  public JBIterable<PhpTraitUseRule> traitUseRules() {
    PhpClassStub stub = getGreenStub();
    // A stub that records no trait uses short-circuits the tree walk.
    if (stub != null && !stub.hasTraitUses()) {
      return JBIterable.empty();
    }

    return traitUseLists()
      .flatMap(useList -> PsiTreeUtil.getStubChildrenOfTypeAsList(useList, PhpTraitUseRule.class));
  }

  private @NotNull JBIterable<PhpUseList> traitUseLists() {
    return JBIterable.from(PsiTreeUtil.getStubChildrenOfTypeAsList(this, PhpUseList.class));
  }

  @Override
  public PhpClass[] getSupers() {
    // Superclasses, then implemented interfaces including the implicit enum one, then traits, with
    // no deduplication between the three.
    List<PhpClass> superClasses = new ArrayList<>(getSuperClasses());
    Collections.addAll(superClasses, getImplementedInterfaces());
    Collections.addAll(superClasses, getTraits());

    return superClasses.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public boolean hasOwnStaticMembers() {
    PhpClassStub stub = getGreenStub();
    if (stub != null) {
      return stub.hasOwnStaticMembers();
    }

    // Without a stub checks own methods, then the merged own fields; synthetic fields count too,
    // and one written through self is not dynamic and therefore reports a static modifier.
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

  @Override
  public @NotNull PhpModifier getModifier() {
    // Abstract is tested first, so an interface (abstract per isAbstract) maps to
    // PUBLIC_ABSTRACT_DYNAMIC and an enum (final per isFinal) to PUBLIC_FINAL_DYNAMIC.
    if (isAbstract()) {
      return PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
    }
    else if (isFinal()) {
      return PhpModifier.PUBLIC_FINAL_DYNAMIC;
    }
    else {
      return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
    }
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }

  @Override
  public void processDocs(final Processor<PhpDocComment> processor) {
    // Hands each superclass doc comment to processor until it returns false; undocumented classes
    // pass null.
    PhpClassHierarchyUtils.processSuperClasses(this, true, false, aPhpClass -> {
      return processor.process(aPhpClass.getDocComment());
    });
  }

  @NotNull
  @Override
  public ExtendsList getExtendsList() {
    ExtendsList list = findChildByClass(ExtendsList.class);
    return list;
  }

  @NotNull
  @Override
  public ImplementsList getImplementsList() {
    ImplementsList list = findChildByClass(ImplementsList.class);
    return list;
  }

  @NotNull
  @Override
  public PhpType getType() {
    // An anonymous class gets a synthetic type name from its text offset, e.g. __anonymous@120 for
    // one starting at offset 120, plus its superclass, its interfaces, and callable when it
    // declares __invoke.
    if (isAnonymous()) {
      PhpType type = new PhpType().add("__anonymous@" + getTextOffset());
      type.add(getSuperFQN());
      for (String s: getInterfaceNames()) {
        type.add(s);
      }
      if (findOwnMethodByName("__invoke") != null) {
        type.add(PhpType.CALLABLE);
      }
      return type.createImmutableType();
    }

    String fqn = getFQN();
    return new PhpType().add(fqn).createImmutableType();
  }

  @Override
  public String toString() {
    return "PhpClass: " + getName();
  }

  /**
   * Only $this and parent qualifiers make a synthetic field dynamic; any other qualifier, such as
   * self, makes it report a static modifier.
   */
  private static boolean isDynamicReference(@NotNull final FieldReference ref) {
    PhpExpression classReference = ref.getClassReference();
    return classReference != null &&
           ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
  }

  /**
   * References outside a method are DYNAMIC; setUp and setUpBeforeClass are checked by name before
   * the own constructor, and writes in any other method are DYNAMIC as well.
   */
  private static PhpDynamicFieldInitPlace getInitPlace(@NotNull final FieldReference ref) {
    Method method = PhpPsiUtil.getParentOfClass(ref, Method.class);
    if (method == null) return PhpDynamicFieldInitPlace.DYNAMIC;
    if (PhpLangUtil.equalsMethodNames(method.getName(), PHPUNIT_SETUP_METHOD)) return PhpDynamicFieldInitPlace.PHPUNIT_SETUP;
    if (PhpLangUtil.equalsMethodNames(method.getName(), PHPUNIT_SETUP_BEFORE_CLASS_METHOD)) return PhpDynamicFieldInitPlace.PHPUNIT_SETUP_BEFORE_CLASS;
    PhpClass containingClass = method.getContainingClass();
    return containingClass != null && containingClass.getOwnConstructor() == method ? PhpDynamicFieldInitPlace.CONSTRUCTOR :
      PhpDynamicFieldInitPlace.DYNAMIC;
  }

  /**
   * Returns a new mutable set of the cases whose name equals referenceName exactly, or an
   * immutable empty set when none match.
   */
  public static @NotNull Set<PhpNamedElement> tryResolveEnumCases(@NotNull PhpClass klass, String referenceName) {
    Collection<PhpEnumCase> enumCase = findEnumCasesByName(klass, referenceName);
    return !enumCase.isEmpty() ? new HashSet<>(enumCase) : Collections.emptySet();
  }

  private static @NotNull @Unmodifiable Collection<PhpEnumCase> findEnumCasesByName(@NotNull PhpClass klass, String referenceName) {
    List<PhpEnumCase> list = ContainerUtil.filter(klass.getEnumCases(), enumCase -> enumCase.getName().equals(referenceName));
    return list;
  }

  @Override
  @Nullable
  public Method findOwnMethodByName(@Nullable CharSequence name) {
    return findOwnMethodByName(name, t -> true);
  }

  @Override
  @Nullable
  public Method findMethodByName(@Nullable CharSequence name) {
    // Each public lookup starts with a new visited set, which both prevents cycles and ensures a
    // class is searched at most once per lookup.
    return findMethodByName(name, new HashSet<>());
  }

  @Override
  @Nullable
  public Method findMethodByName(@Nullable CharSequence name, Collection<PhpClass> visited) {
    return findMethodsByName(this, name, visited, null).getAny();
  }

  @Override
  public @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name) {
    return findMethodsByName(name, new HashSet<>());
  }

  @Override
  public @NotNull Collection<Method> findMethodsByName(@Nullable CharSequence name, HashSet<PhpClass> visited) {
    return findMethodsByName(this, name, visited, null).getMethods();
  }

  @ApiStatus.Internal
  public static @NotNull PhpOverloadedMethods getConstructors(PhpClass aClass, Set<PhpClass> visited) {
    while (aClass != null && !PhpLangUtil.isObject(aClass)) {
      if (aClass.isInterface() || aClass.isEnum()) return PhpOverloadedMethods.EMPTY;

      if (!visited.add(aClass)) {
        return PhpOverloadedMethods.EMPTY;
      }

      PhpOverloadedMethods own = getOwnConstructors(aClass);
      if (!own.isEmpty()) return own;

      for (PhpClass trait : aClass.getTraits()) {
        PhpOverloadedMethods constructors = getConstructors(trait, visited);
        if (!constructors.isEmpty()) return constructors;
      }

      aClass = aClass.getSuperClass();
    }

    return PhpOverloadedMethods.EMPTY;
  }

  public static @NotNull PhpClass.PhpOverloadedMethods getOwnConstructors(PhpClass aClass) {
    // Falls back to a method named like the class only for classes in the global namespace
    // (namespace name \), following PHP's old-style constructors; @method tags are excluded in
    // both cases.
    if (aClass.isInterface() || aClass.isEnum()) return PhpOverloadedMethods.EMPTY;

    PhpOverloadedMethods c = aClass.findOwnMethodsByName("__construct").filter(NOT_DOC_METHOD);
    if (c.isEmpty() && "\\".equals(aClass.getNamespaceName())) {
      return aClass.findOwnMethodsByName(aClass.getName()).filter(NOT_DOC_METHOD);
    }

    return c;
  }

  /**
   * Resolution order: own methods, trait use rules and traits, superclasses, interfaces, then
   * mixins (generic ones when an instantiation type is given). visited is shared by all branches,
   * so a class reached a second time yields EMPTY on that later path.
   */
  @ApiStatus.Internal
  public static @NotNull PhpClass.PhpOverloadedMethods findMethodsByName(@Nullable PhpClass aClass, @Nullable CharSequence name,
                                                                         Collection<PhpClass> visited,
                                                                         @Nullable String genericInstantiationType) {
    // The add doubles as the visit mark, so null input and already visited classes both give
    // EMPTY.
    if (aClass == null || name == null || !visited.add(aClass)) {
      return PhpClass.PhpOverloadedMethods.EMPTY;
    }
    PhpClass.PhpOverloadedMethods ownMethods = aClass.findOwnMethodsByName(name);

    if (!ownMethods.isEmpty()) return ownMethods;

    PhpClass.PhpOverloadedMethods methodsFromTrait = findMethodInTraits(aClass, name, visited);
    if (!methodsFromTrait.isEmpty()) {
      // methods found through a mixin are combined with a real method of the superclass
      if (methodsFromTrait.isFromMixin()) {
        PhpClass.PhpOverloadedMethods methodFromSuperClass = findMethodInSuperClass(aClass, name, visited);
        if (!methodFromSuperClass.isEmpty() && !methodFromSuperClass.isFromMixin()) {
          return PhpOverloadedMethods.from(ContainerUtil.union(methodFromSuperClass.getMethods(), methodsFromTrait.getMethods()));
        }
      }
      return methodsFromTrait;
    }

    PhpClass.PhpOverloadedMethods methodFromSuperClass = findMethodInSuperClass(aClass, name, visited);
    if (!methodFromSuperClass.isEmpty()) return methodFromSuperClass;

    PhpClass.PhpOverloadedMethods methodFromInterface = findMethodInInterfaces(aClass, name, visited);
    if (!methodFromInterface.isEmpty()) return methodFromInterface;

    if (genericInstantiationType != null && aClass.hasGenericMixins()) {
      PhpClass[] mixins = aClass.getMixinsIncludingGeneric(genericInstantiationType);
      // Mixin results are flagged fromMixin so callers, such as the trait branch above, can tell
      // them from real members.
      return PhpOverloadedMethods.fromMethods(findMethodInClasses(Arrays.stream(mixins), name, visited).values()).fromMixin(true);
    }
    return PhpOverloadedMethods.fromMethods(findMethodInClasses(Arrays.stream(aClass.getMixins()), name, visited).values()).fromMixin(true);
  }

  /**
   * Find method in all classes by method name and returns map [SuperClass -> [[1,2]]]. If method1 can be overridden by method2, method2 will be returned
   */
  private static @NotNull Map<PhpClass, PhpOverloadedMethods> findMethodInClasses(Stream<PhpClass> classes, @NotNull CharSequence methodName,
                                                                                  Collection<PhpClass> visited) {
    // When the first two sorted classes compare non-zero, only the first class's methods are kept;
    // with one class, or an unrelated first pair, every entry is returned, e.g. two unrelated
    // interfaces both stay.
    Map<PhpClass, PhpOverloadedMethods> methodsInClasses = methodsInClasses(classes, methodName, visited);
    List<PhpClass> sortedClasses = methodsInClasses.keySet().stream().sorted(COMPARATOR).toList();
    return sortedClasses.size() > 1 && COMPARATOR.compare(sortedClasses.get(0), sortedClasses.get(1)) != 0
           ? Map.of(sortedClasses.get(0), methodsInClasses.get(sortedClasses.get(0)))
           : methodsInClasses;
  }

  //compare PhpClass -> [[1,2]]
  private static @NotNull Map<PhpClass, PhpOverloadedMethods> methodsInClasses(@NotNull Stream<PhpClass> classes,
                                                                               @NotNull CharSequence methodName,
                                                                               Collection<PhpClass> visited) {
    // Each found method is tagged with whether it came through a mixin, exact duplicates are
    // removed, and entries are grouped by containing class; two entries for one class are merged
    // into one PhpOverloadedMethods by fromMethods.
    return StreamEx.of(classes)
      .flatMap(
        c -> {
          PhpOverloadedMethods method = findMethodsByName(c, methodName, visited, null);
          return method.getMethods().stream().map(m -> Pair.create(method.isFromMixin(), m));
        }
      )
      .distinct()
      .mapToEntry(
        t -> t.getSecond().getContainingClass(),
        m -> PhpOverloadedMethods.from(Collections.singleton(m.getSecond())).fromMixin(m.getFirst())
      )
      .toMap((o1, o2) -> PhpOverloadedMethods.fromMethods(Set.of(o1, o2)));
  }

  private static @NotNull PhpClass.PhpOverloadedMethods findMethodInSuperClass(@NotNull PhpClass aClass, @NotNull CharSequence name,
                                                                              Collection<PhpClass> visited) {
    // getSuperClasses can return several same-named candidates; a single remaining class supplies
    // its methods directly, several are narrowed by file proximity, and an empty choice gives
    // EMPTY.
    Map<PhpClass, PhpOverloadedMethods> methodsFromSuperClass = findMethodInClasses(PhpClassHierarchyUtils.getSuperClasses(aClass).stream(),
                                                                                    name, visited);
    if (methodsFromSuperClass.size() == 1) {
      return ContainerUtil.getFirstItem(methodsFromSuperClass.values());
    }
    else if (methodsFromSuperClass.size() > 1) {
      PhpClass.PhpOverloadedMethods methodsFromBestClass = chooseMethodFromBestClass(aClass, methodsFromSuperClass);
      if (!methodsFromBestClass.isEmpty()) {
        return methodsFromBestClass;
      }
    }
    return PhpOverloadedMethods.EMPTY;
  }

  //methodsFromSuperClass PhpClass -> [[method1, method2]] (method1 overrides method2)
  private static @NotNull PhpOverloadedMethods chooseMethodFromBestClass(@NotNull PhpClass aClass,
                                                                         Map<PhpClass, PhpOverloadedMethods> methodsFromSuperClass) {
    // Merges the methods of every equally near class.
    Collection<PhpClass> bestClasses = selectBestClasses(methodsFromSuperClass.keySet(), aClass);
    return PhpOverloadedMethods.fromMethods(ContainerUtil.map(bestClasses, methodsFromSuperClass::get));
  }

  public static boolean isImplicitEnumFQN(@Nullable String classFQN) {
    // Compares through equalsClassNames, so, for example, \UnitEnum and \IntBackedEnum both match.
    return PhpLangUtil.equalsClassNames(classFQN, INT_BACKED_ENUM_FQN) ||
           PhpLangUtil.equalsClassNames(classFQN, STRING_BACKED_ENUM_FQN) ||
           PhpLangUtil.equalsClassNames(classFQN, UNIT_ENUM_FQN) ||
           PhpLangUtil.equalsClassNames(classFQN, BACKED_ENUM_FQN);
  }

  private static @NotNull PhpClass.PhpOverloadedMethods findMethodInInterfaces(@NotNull PhpClass aClass, @NotNull CharSequence name,
                                                                              Collection<PhpClass> visited) {
    StreamEx<PhpClass> interfaces = StreamEx.of(aClass.getDirectImplementedInterfaces());
    // Enums also search their type-aware implicit interface, e.g. a string-backed enum adds
    // \StringBackedEnum.
    if (aClass.isEnum()) {
      @NotNull Collection<PhpClass> fqn = aClass.getTypeAwareImplicitEnumInterfaces();
      interfaces = interfaces.append(fqn);
    }
    return PhpOverloadedMethods.fromMethods(findMethodInClasses(interfaces, name, visited).values());
  }

  @Override
  @NotNull
  public Collection<PhpClass> getTypeAwareImplicitEnumInterfaces() {
    if (!isEnum()) {
      return Collections.emptyList();
    }

    return PhpIndex.getInstance(getProject()).getInterfacesByFQN(getEnumInterfaceFQN());
  }

  private @NotNull String getEnumInterfaceFQN() {
    // String is tested before int, so a backing type intersecting both gives \StringBackedEnum; a
    // non-empty type matching neither gives \BackedEnum, and no backing type gives \UnitEnum.
    PhpType backedEnumType = getBackedEnumType();
    if (PhpType.intersects(backedEnumType, PhpType.STRING)) {
      return PhpClassImpl.STRING_BACKED_ENUM_FQN;
    }
    if (PhpType.intersects(backedEnumType, PhpType.INT)) {
      return PhpClassImpl.INT_BACKED_ENUM_FQN;
    }
    if (!backedEnumType.isEmpty()) {
      return PhpClassImpl.BACKED_ENUM_FQN;
    }
    return PhpClassImpl.UNIT_ENUM_FQN;
  }

  private static @NotNull PhpClass.PhpOverloadedMethods findMethodInTraits(PhpClass aClass, CharSequence methodName,
                                                                           Collection<PhpClass> visited) {
    // A use rule whose method matches the name wins before trait bodies are searched; rules whose
    // method is invalid are passed over.
    for (PhpTraitUseRule rule : aClass.traitUseRules()) {
      Method method = rule.getMethod();
      if (method != null && PhpLangUtil.equalsMethodNames(method.getName(), methodName) && method.isValid()) {
        return PhpOverloadedMethods.from(Collections.singleton(method));
      }
    }
    return PhpOverloadedMethods.fromMethods(findMethodInClasses(Arrays.stream(aClass.getTraits()), methodName, visited).values());
  }

  @Override
  @Nullable
  public Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant) {
    // Takes the first own match, hiding synthetic fields not assigned in the constructor.
    return ContainerUtil.getFirstItem(findOwnFieldsByName(name, findConstant, true));
  }

  public Collection<Field> findOwnFieldsByName(@Nullable CharSequence name,
                                               boolean findConstant,
                                               boolean dynamicFieldsOnlyFromConstructor) {
    // Declared fields shadow synthetic ones: the dynamic map is consulted only when the declared
    // lookup is empty after filtering.
    Collection<Field> fields = findOwnFieldsByName(name, findConstant, dynamicFieldsOnlyFromConstructor, getOwnDeclaredFieldMap());
    if (!fields.isEmpty()) {
      return fields;
    }
    return findOwnFieldsByName(name, findConstant, dynamicFieldsOnlyFromConstructor, getOwnDynamicFieldMap());
  }

  public static Collection<Field> findOwnFieldsByName(@Nullable CharSequence name,
                                                      boolean findConstant,
                                                      boolean dynamicFieldsOnlyFromConstructor,
                                                      MultiMap<CharSequence, Field> map) {
    // A missing name gives an empty list; findConstant keeps constants and properties apart.
    return map.get(name)
      .stream()
      .filter(f -> f.isConstant() == findConstant)
      .filter(f -> !dynamicFieldsOnlyFromConstructor || !isDynamicFieldNotFromConstructor(f))
      .collect(Collectors.toList());
  }

  private static boolean isDynamicFieldNotFromConstructor(Field field) {
    // Declared fields never match; synthetic ones match unless their init place is the
    // constructor.
    return field instanceof MyRenamableFakePsiElement &&
           ((MyRenamableFakePsiElement)field).getInitPlace() != PhpClass.PhpDynamicFieldInitPlace.CONSTRUCTOR;
  }

  @Override
  @Nullable
  public Field findFieldByName(@Nullable CharSequence name, boolean findConstant) {
    return ContainerUtil.getFirstItem(findFieldsByName(this, name, findConstant, null));
  }

  public static Collection<Field> findFieldsByName(PhpClass base,
                                                   @Nullable CharSequence name,
                                                   boolean findConstant,
                                                   @Nullable String genericInstantiationType) {
    return findFieldsByName(base, name, findConstant, false, genericInstantiationType);
  }

  /**
   * Breadth-first search from base over supers and mixins, collecting fields with this name. A
   * class that contributes a real field ends the search beyond it, while synthetic fields let it
   * continue. Real fields are preferred in the result, synthetic ones are returned only when no
   * real field exists, and fields held back by language level only when nothing else matched.
   */
  public static Collection<Field> findFieldsByName(PhpClass base,
                                                   @Nullable CharSequence name,
                                                   boolean findConstant,
                                                   boolean dfaReachable,
                                                   @Nullable String genericInstantiationType) {
    if (name == null) return Collections.emptyList();
    Collection<Field> res = new ArrayList<>();
    Collection<Field> firstNotAvailableElements = new ArrayList<>();
    Set<PhpClass> processed = new HashSet<>();
    Deque<PhpClass> processorPool = new ArrayDeque<>();
    processorPool.add(base);
    // classes whose setUp / setUpBeforeClass do not call the parent implementation
    Collection<PhpClass> classesToSkipSetUpMethod = new HashSet<>();
    Collection<PhpClass> classesToSkipSetUpBeforeClassMethod = new HashSet<>();

    while (!processorPool.isEmpty()) {
      PhpClass aClass = processorPool.pollFirst();
      if (!processed.add(aClass)) {
        continue;
      }

      // Keeps a field unless isPhpUnitDynamicFieldToSkip returns false, which drops synthetic
      // fields assigned in setUp or setUpBeforeClass of a class carrying the matching skip mark.
      Collection<Field> ownFields = ContainerUtil.filter(fetchOwnFields(name, findConstant, aClass),
                                                         f -> isPhpUnitDynamicFieldToSkip(classesToSkipSetUpMethod,
                                                                                          classesToSkipSetUpBeforeClassMethod, aClass, f));
      boolean appendNext = true;
      if (!ownFields.isEmpty()) {

        // A private superclass field is ignored once a synthetic field was already found lower
        // down, since a subclass's $this->x write cannot reach the parent's private x; traits are
        // exempt because their fields become part of the using class.
        boolean privateSuperFieldInPresenceOfDynamic =
          aClass != base &&
          ContainerUtil.exists(res, f -> f instanceof MyRenamableFakePsiElement) &&
          ContainerUtil.exists(ownFields, ownField -> ownField.getModifier().isPrivate()) &&
          !aClass.isTrait();

        // Fields unavailable at the language level are kept only when dfaReachable is set;
        // otherwise the first such batch is remembered as a last resort.
        if (!privateSuperFieldInPresenceOfDynamic && (dfaReachable || !notAvailableByLanguageLevel(ownFields))) {
          res.addAll(ownFields);
          // Only a real field ends the upward walk; synthetic ones leave appendNext true. Example:
          // C sets $this->x in its constructor and parent P declares public $x, so both are
          // collected and the final filter returns only P's.
          if (ContainerUtil.exists(ownFields, f -> !(f instanceof MyRenamableFakePsiElement))) {
            appendNext = false;
          }
        }
        else if (notAvailableByLanguageLevel(ownFields) && firstNotAvailableElements.isEmpty()) {
          firstNotAvailableElements.addAll(ownFields);
        }
      }

      // A class with its own setUp that never calls through a special class name or passes $this
      // on is marked; a class without its own setUp is never marked. The mark is set after this
      // class's own fields were fetched, so it only affects classes queued from here.
      if (!canCallSuperMethod(aClass.findOwnMethodByName(PHPUNIT_SETUP_METHOD))) {
        classesToSkipSetUpMethod.add(aClass);
      }

      if (!canCallSuperMethod(aClass.findOwnMethodByName(PHPUNIT_SETUP_BEFORE_CLASS_METHOD))) {
        classesToSkipSetUpBeforeClassMethod.add(aClass);
      }

      if (appendNext) {
        // Next classes go into a temporary deque first so each inherits the current class's skip
        // marks before being queued.
        Deque<PhpClass> tmp = new ArrayDeque<>();
        PhpClassHierarchyUtils.SUPER_APPENDER_AMBIGUITY_WITH_MIXINS.appendNextElements(aClass, tmp);
        if (genericInstantiationType != null && aClass.hasGenericMixins()) {
          PhpClass[] mixins = aClass.getMixinsIncludingGeneric(genericInstantiationType);
          ContainerUtil.addAll(tmp, mixins);
        }
        for (PhpClass nextClass : tmp) {
          if (classesToSkipSetUpMethod.contains(aClass)) {
            classesToSkipSetUpMethod.add(nextClass);
          }

          if (classesToSkipSetUpBeforeClassMethod.contains(aClass)) {
            classesToSkipSetUpBeforeClassMethod.add(nextClass);
          }

          processorPool.add(nextClass);
        }
      }
    }
    // Final preference: real fields; if nothing was collected at all, the
    // language-level-unavailable batch; otherwise the synthetic fields.
    List<Field> withoutDynamic = ContainerUtil.filter(res, f -> !(f instanceof MyRenamableFakePsiElement));
    if (!withoutDynamic.isEmpty()) return withoutDynamic;
    if (res.isEmpty()) return firstNotAvailableElements;
    return res;
  }

  /**
   * Scans the control flow for a method call qualified by a special class name per
   * isClassNameSpecial, such as parent::setUp(), or a function call taking $this as an argument;
   * the first hit stops the scan. A missing method counts as calling up.
   */
  private static boolean canCallSuperMethod(@Nullable Method method) {
    if (method == null) {
      return true;
    }

    Ref<Boolean> res = new Ref<>(false);

    PhpControlFlowUtil.processFlow(method.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        FunctionReference functionReference = instruction.getFunctionReference();
        if (functionReference instanceof MethodReference) {
          PhpExpression classReference = ((MethodReference)functionReference).getClassReference();
          if (classReference != null && PhpLangUtil.isClassNameSpecial(classReference.getName())) {
            res.set(true);
            return false;
          }
        }
        else {
          if (
            ContainerUtil.exists(
              functionReference.getParameters(),
              given -> PhpLangUtil.isThisReference(given)
            )
          ) {
            res.set(true);
            return false;
          }
        }

        return super.processPhpCallInstruction(instruction);
      }
    });

    return res.get();
  }

  /**
   * Returns false, meaning drop, for a synthetic field initialised in setUp or setUpBeforeClass of
   * a class marked to skip that method; every other field returns true.
   */
  private static boolean isPhpUnitDynamicFieldToSkip(Collection<PhpClass> classesToSkipSetUpMethod,
                                                     Collection<PhpClass> classesToSkipSetUpBeforeClassMethod, PhpClass containingClass, Field field) {
    if (field instanceof MyRenamableFakePsiElement &&
        (((MyRenamableFakePsiElement)field).getInitPlace() == PhpDynamicFieldInitPlace.PHPUNIT_SETUP &&
         classesToSkipSetUpMethod.contains(containingClass) ||
         ((MyRenamableFakePsiElement)field).getInitPlace() == PhpDynamicFieldInitPlace.PHPUNIT_SETUP_BEFORE_CLASS &&
         classesToSkipSetUpBeforeClassMethod.contains(containingClass))
    ) {
      return false;
    }

    return true;
  }

  private static Collection<Field> fetchOwnFields(@NotNull CharSequence name, boolean findConstants, PhpClass aClass) {
    // PhpClassImpl instances return every own match, including non-constructor synthetic fields,
    // so the setUp filter can act on them; other PhpClass implementations give at most one field
    // through findOwnFieldByName.
    return aClass instanceof PhpClassImpl ? (((PhpClassImpl)aClass).findOwnFieldsByName(name, findConstants, false))
                                          : findOwnFields(name, findConstants, aClass);
  }

  private static boolean notAvailableByLanguageLevel(Collection<Field> fields) {
    // True when any field of the batch is unavailable at the current language level.
    return ContainerUtil.exists(fields, NOT_AVAILABLE_BY_LANGUAGE_LEVEL);
  }

  private static @NotNull List<Field> findOwnFields(@NotNull CharSequence name,
                                                    boolean findConstant,
                                                    PhpClass aClass) {
    Field field = aClass.findOwnFieldByName(name, findConstant);
    return ContainerUtil.createMaybeSingletonList(field);
  }

  @Nullable
  public static PhpClass getContainingClass(@NotNull PsiElement point) {
    if (point instanceof PhpClass) {
      return (PhpClass)point;
    }

    // workaround for PhpDoc file
    final PhpDocComment docComment = PhpPsiUtil.getParentOfClass(point, PhpDocComment.class);
    final PsiElement owner = docComment != null ? docComment.getOwner() : null;
    if (owner instanceof PhpClass) {
      return (PhpClass)owner;
    }

    PhpClass outerClass = getOuterClass(point);
    // anonymous class might be placed inside arguments list in other class for example.
    if (outerClass != null && outerClass.isAnonymous()) {
      // Arguments of `new class(...)` belong to the surrounding scope, so for points in the
      // anonymous class's argument list the class around it is returned.
      return PsiTreeUtil.isAncestor(PhpPsiUtil.getChildByCondition(outerClass, ParameterList.INSTANCEOF), point, false)
             ? getOuterClass(outerClass) : outerClass;
    }

    Method method = (Method)PhpPsiUtil.getParentByCondition(point, Method.INSTANCEOF, PhpNamespace.INSTANCEOF);
    if (method != null) {
      return method.getContainingClass();
    }

    return outerClass;
  }

  @Nullable
  private static PhpClass getOuterClass(@NotNull PsiElement point) {
    // Nearest enclosing PhpClass without crossing a namespace element, or null.
    return (PhpClass)PhpPsiUtil.getParentByCondition(point, PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
  }

  @Override
  public @NotNull String getPresentableFQN() {
    return PhpLangUtil.toPresentableFQN(getFQN());
  }

  @Override
  public Collection<PhpEnumCase> getEnumCases() {
    // Reads ENUM_CASE children from the stub or the AST; classes without cases give an empty list.
    return Arrays.asList(getStubOrPsiChildren(TokenSet.create(PhpStubElementTypes.ENUM_CASE), PhpEnumCaseImpl.EMPTY_ENUM_ARRAY));
  }

  /**
   * Cached per class: field name to the last writes through $this or self in the own constructor.
   */
  public static @NotNull MultiMap<String, FieldReference> getConstructorAssignmentsPerField(@NotNull PhpClass phpClass) {
    return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(phpClass, CONSTRUCTOR_ASSIGNMENTS_PER_FIELD_PROVIDER);
  }

  public static @NotNull MultiMap<String, AssignmentExpression> getPhpUnitSetUpAssignmentsPerField(@NotNull PhpClass phpClass) {
    // Maps each write reference to its enclosing assignment; the access processor only reports
    // writes that have an assignment parent, so each reference has one.
    MultiMap<String, FieldReference> fields =
      StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(phpClass, PHPUNIT_ASSIGNMENTS_PER_FIELD_PROVIDER);
    MultiMap<String, AssignmentExpression> res = new MultiMap<>();
    for (Map.Entry<String, Collection<FieldReference>> e: fields.entrySet()) {
      res.put(e.getKey(), ContainerUtil.map(e.getValue(), v -> PhpPsiUtil.getParentOfClass(v, AssignmentExpression.class)));
    }
    return res;
  }

  /**
   * Skips attribute lists and readonly keywords so that abstract or final is still found after
   * `#[...] readonly`.
   */
  private static @NotNull IElementType getFirstChildSkippingAttributesAndReadonlyKw(@NotNull PsiElement classImpl) {
    return PhpClassFieldsListImpl.getFirstNonWhitespaceChildSkippingCondition(classImpl, (node -> {
      IElementType type = node.getElementType();
      return type == PhpElementTypes.ATTRIBUTES_LIST || FieldImpl.isReadonlyKeyword(node);
    })).getElementType();
  }

  /**
   * Maps each lower-cased alias in the trait use rules to the lower-cased aliased method names,
   * e.g. `use T { foo as Bar; }` gives bar → {foo}. Rules without an alias or without a named
   * method reference are dropped, and repeated aliases union their sets.
   */
  public Map<@NotNull String, @NotNull Set<@NotNull String>> getAliasedTraitMethods() {
    return StreamEx.of(traitUseRules().toStream())
      .mapToEntry(
        e -> StringUtil.toLowerCase(e.getAlias()),
        e -> {
          var firstChild = e.getFirstPsiChild();
          if (firstChild instanceof MethodReference methodReference) {
            var name = methodReference.getName();
            if (name != null) {
              return Collections.singleton(StringUtil.toLowerCase(name));
            }
          }
          return Collections.<String>emptySet();
        }
      )
      .nonNullKeys()
      .filterValues(e -> !e.isEmpty())
      .toMap(ContainerUtil::union);
  }

  /**
   * Positional pairing: templates [T, U] with instantiation parts [\A] give {T → \A}; surplus
   * templates or parts are ignored.
   */
  public static @NotNull Map<String, String> createGenericMappingFromInstantiation(PhpNamedElement element,
                                                                                   String genericInstantiationType) {
    List<String> genericParts = PhpType.getParametrizedParts(genericInstantiationType);
    List<String> templates = PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplates(element).stream().toList();
    Map<String, String> mapping = new HashMap<>();
    for (int i = 0; i < Math.min(templates.size(), genericParts.size()); i++) {
      mapping.put(templates.get(i), genericParts.get(i));

    }
    return mapping;
  }

  /**
   * A mixin name found in the index is used directly; otherwise, if it carries the generics
   * signature, it is unsigned, a trailing dot is trimmed, and its mapped real type is resolved.
   * Template names without a mapping contribute nothing.
   */
  public PhpClass[] getMixinsIncludingGeneric(Map<String, String> genericParameterToRealTypeMapping) {
    List<PhpClass> mixins = new ArrayList<>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getMixinNames()) {
      Collection<PhpClass> found = phpIndex.getAnyByFQN(fqn);
      if (!found.isEmpty()) {
        mixins.addAll(found);
      }
      else if (PhpGenericsExtendedTypeProvider.KEY.signed(fqn)) {
        String name = StringUtil.trimEnd(PhpGenericsExtendedTypeProvider.unsign(fqn), ".");
        @Nullable String actualClass = genericParameterToRealTypeMapping.getOrDefault(name, null);
        if (actualClass != null) {
          found = phpIndex.getAnyByFQN(actualClass);
          mixins.addAll(found);
        }
      }
    }
    return mixins.toArray(PhpClass.EMPTY_ARRAY);
  }

  /**
   * Value key for getFieldsInternal; equality needs all three parts to match, with names compared
   * case-sensitively.
   */
  private static final class PhpFieldDescriptor {
    private final @NotNull String myName;
    private final boolean myIsConstant;
    private final boolean myIsDocProperty;

    private PhpFieldDescriptor(@NotNull final String name, final boolean isConstant, final boolean isDocProperty) {
      myName = name;
      myIsConstant = isConstant;
      myIsDocProperty = isDocProperty;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PhpFieldDescriptor that = (PhpFieldDescriptor)o;

      if (myIsConstant != that.myIsConstant) return false;
      if (myIsDocProperty != that.myIsDocProperty) return false;
      if (!myName.equals(that.myName)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Matches equals by combining the same three components in the usual 31-multiplier pattern.
      int result = myName.hashCode();
      result = 31 * result + (myIsConstant ? 1 : 0);
      result = 31 * result + (myIsDocProperty ? 1 : 0);
      return result;
    }
  }

  /**
   * Synthetic field for a property created by assignment in a method body. It stores a text range
   * and re-finds its FieldReference by climbing from the range start, so it stays usable only
   * while the range still matches that reference. The class passed to the superclass constructor
   * is the real PSI parent, whereas getParent returns the reference.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field, SyntheticElement {
    private final TextRange myRange;
    private final PhpType myType;
    protected final boolean myDynamic;
    protected final PhpDynamicFieldInitPlace myInitPlace;
    protected final String myName;

    protected MyRenamableFakePsiElement(final TextRange range,
                                        final PhpClass containingClass,
                                        final boolean dynamic,
                                        @NotNull final PhpType type,
                                        final PhpDynamicFieldInitPlace initPlace,
                                        final String name) {
      super(containingClass);
      myRange = range;
      myType = type;
      myDynamic = dynamic;
      myInitPlace = initPlace;
      myName = name;
    }

    /**
     * Rebuilds the element against the matching class in a file copy; the range is reused
     * unchanged, so it only points at the same reference while the copy's text matches.
     */
    public @NotNull PsiElement findSameElementInCopy(@NotNull PsiFile copy) {
      PhpClass copyClass = PsiTreeUtil.findSameElementInCopy(getContainingClass(), copy);
      return new MyRenamableFakePsiElement(myRange, copyClass, myDynamic, myType, myInitPlace, myName);
    }

    @Override
    public boolean isValid() {
      // Checks the containing class through super.getParent(), because this class's getParent()
      // returns the field reference, which can be null.
      return super.getParent().isValid() && super.isValid();
    }

    @Nullable
    private FieldReference findFieldReference() {
      // Climbs from the leaf at the range start until an element has exactly the stored range;
      // null results if none does or if that element is not a FieldReference. Example: for
      // $this->foo spanning 40..50, the $this leaf at 40 is climbed until the whole reference
      // matches.
      PsiElement elementAt = getContainingFile().findElementAt(myRange.getStartOffset());
      while (elementAt != null) {
        if (myRange.equals(elementAt.getTextRange())) {
          break;
        }

        elementAt = elementAt.getParent();
      }

      return ObjectUtils.tryCast(elementAt, FieldReference.class);
    }

    public String getTypeName() {
      return PhpBundle.message("constructor.field");
    }

    @Override
    public Icon getIcon() {
      return PhpIcons.FIELD;
    }

    @Override
    @NotNull
    public String getFQN() {
      // Shaped like the class FQN, an arrow and the field name, e.g. \App\User->id.
      return getContainingClass().getFQN() + "->" + getName();
    }

    @Override
    @NotNull
    public String getNamespaceName() {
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

    @Override
    public @Nullable PsiElement getParent() {
      return findFieldReference();
    }

    @Override
    public @Nullable ASTNode getNameNode() {
      FieldReference reference = findFieldReference();
      return reference != null ? reference.getNameNode() : null;
    }

    @Override
    public @NotNull String getName() {
      return myName;
    }

    @Nullable
    @Override
    public TextRange getTextRange() {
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

    @Override
    public void processDocs(final Processor<PhpDocComment> processor) {
      PhpClassHierarchyUtils.processSuperMembers(this, (method, subClass, baseClass) -> processor.process(method.getDocComment()));
    }

    @Override
    public @NotNull PhpModifier getModifier() {
      // Fields written through $this or parent are instance members; all others report static.
      return myDynamic ? PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC : PhpModifier.PUBLIC_IMPLEMENTED_STATIC;
    }

    @Override
    public boolean isReadonly() {
      return false;
    }

    @Override
    public @NotNull PhpClass getContainingClass() {
      // Relies on the constructor having received the containing class as the fake element's
      // parent.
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

    public boolean isWriteAccess() {
      // Synthetic fields always originate from assignments, so they report write access.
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
      ASTNode node = getNameNode();
      return node != null ? node.getPsi() : null;
    }

    @Override
    public String toString() {
      return "FakeConstructorField " + getName();
    }

    @Override
    @Nullable
    public PhpFieldType getTypeDeclaration() {
      return null;
    }

    @Override
    public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
      return Collections.emptyList();
    }

    @Override
    public @NotNull PsiElement getNavigationElement() {
      FieldReference reference = findFieldReference();
      return reference;
    }

    public boolean isDynamic() {
      return myDynamic;
    }

    public PhpDynamicFieldInitPlace getInitPlace() {
      return myInitPlace;
    }
  }

  /**
   * AST-backed variant built directly from a FieldReference during analysis; unlike the stub-data
   * variant it keeps the reference and derives its type from it on every call.
   */
  public static class MyASTRenamableFakePsiElement extends MyRenamableFakePsiElement {
    private final @NotNull FieldReference myOriginalRef;

    public MyASTRenamableFakePsiElement(PhpClass containingClass, final @NotNull FieldReference ref) {
      // EMPTY fills the stored type slot because getType is overridden to compute from the
      // reference.
      super(ref.getTextRange(), containingClass, isDynamicReference(ref), PhpType.EMPTY, PhpClassImpl.getInitPlace(ref),
            ref.getName());
      myOriginalRef = ref;
    }

    @Override
    public @NotNull PhpType getType() {
      // $data = ...;
      // $this->foo = $data;
      // -> type of $data
      return getType(myOriginalRef);
    }

    private static @NotNull PhpType getType(final @NotNull FieldReference ref) {
      // Types the reference from its assigned value through the analyser visitor rather than a
      // stored declaration.
      final PhpTypeAnalyserVisitor visitor = new PhpTypeAnalyserVisitor();
      visitor.addTypeFromExpression(ref);
      // parametrised parts like <String> are dropped
      return visitor.getType().removeParametrisedParts();
    }
  }

  /**
   * Analyses only the own setUp and setUpBeforeClass methods, skipping whichever is missing.
   */
  private static class PhpUnitFieldsAssignmentsInMethodsCachedValueProvider extends FieldsAssignmentsInMethodsCachedValueProvider {

    @Override
    protected Collection<Method> getMethods(PhpClass cls) {
      Collection<Method> res = new SmartList<>();
      ContainerUtil.addIfNotNull(res, cls.findOwnMethodByName(PHPUNIT_SETUP_METHOD));
      ContainerUtil.addIfNotNull(res, cls.findOwnMethodByName(PHPUNIT_SETUP_BEFORE_CLASS_METHOD));
      return res;
    }
  }

  /**
   * Shared analysis: for each method from getMethods it collects the names of fields written via
   * $this or self, then records, for each name, the last write on each path back from the method's
   * exit. Names recorded from constructors are not recorded again from later methods.
   */
  private static class FieldsAssignmentsInMethodsCachedValueProvider implements ParameterizedCachedValueProvider<MultiMap<String, FieldReference>, PhpClass> {

    @Override
    public CachedValueProvider.Result<MultiMap<String, FieldReference>> compute(PhpClass cls) {
      MultiMap<String,  FieldReference> accessMap = new MultiMap<>();
      MultiMap<String, PhpAccessInstruction> instructionsMap = new MultiMap<>();

      Collection<String> fieldNamesSetInConstructor = new HashSet<>();

      for (Method method : getMethods(cls)) {
        if (method != null) {
          PhpControlFlow flow = method.getControlFlow();
          for (CharSequence name : collectAssignedFieldsNames(cls, flow)) {
            // A name already set by a constructor analysed earlier is skipped, so a field assigned
            // in both __construct and init() maps only to the constructor writes.
            if (!fieldNamesSetInConstructor.contains(name.toString())) {
              putLastWrittenInstructions(cls, accessMap, instructionsMap, flow, name);
            }
          }
          // The base getMethods sorts constructors first, so at this point accessMap holds only
          // names from constructors analysed so far.
          if (method.getMethodType(false) == Method.MethodType.CONSTRUCTOR) {
            fieldNamesSetInConstructor.addAll(accessMap.keySet());
          }
        }
      }
      return new CachedValueProvider.Result<>(accessMap, cls);
    }

    /**
     * Names of every field written in the flow, deduplicated; empty names are ignored.
     */
    protected @NotNull Collection<CharSequence> collectAssignedFieldsNames(PhpClass myClass, PhpControlFlow flow) {
      Collection<CharSequence> res = new HashSet<>();
      PhpControlFlowUtil.processFlow(flow, new PhpFieldAccessProcessor(myClass) {
        @Override
        protected boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference) {
          String name = reference.getName();
          if (StringUtil.isNotEmpty(name)) {
            res.add(name);
          }
          return true;
        }
      });

      return res;
    }

    private void putLastWrittenInstructions(PhpClass myClass, MultiMap<String, FieldReference> accessMap,
                                            MultiMap<String, PhpAccessInstruction> instructionsMap,
                                            PhpControlFlow flow,
                                            CharSequence dynamicFieldName) {
      // Walks backwards from the exit point; on each path the first matching write met, which is
      // the last executed, is recorded and that path stops there. Example: `$this->a = 1; if ($c)
      // $this->a = 2;` records both writes, because the path skipping the branch reaches the first
      // one.
      PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(flow.getExitPoint(), false,
                                                                   new PhpFieldAccessProcessor(myClass) {
                                                                     @Override
                                                                     protected boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference) {
                                                                       String name = reference.getName();
                                                                       if (StringUtil.isNotEmpty(name) && PhpLangUtil.equalsFieldNames(dynamicFieldName, name)) {
                                                                         accessMap.putValue(name, reference);
                                                                         instructionsMap.putValue(name, instruction);
                                                                         return false;
                                                                       }
                                                                       return true;
                                                                     }
                                                                   });
    }

    /**
     * Constructors sort with key -1 and every other method with 1, so constructors are analysed
     * first.
     */
    protected Collection<Method> getMethods(PhpClass cls) {
      return ContainerUtil.sorted(
        Arrays.asList(cls.getOwnMethods()),
        Comparator.comparingInt(value -> value.getMethodType(false) == Method.MethodType.CONSTRUCTOR ? -1 : 1)
      );
    }
  }

  /**
   * Adapts three control-flow instruction kinds into one callback for field writes. It reports
   * only a FieldReference that is written, sits inside an assignment, has a name node, and is
   * qualified by $this, or by self when self cannot be resolved in subclasses.
   */
  abstract static class PhpFieldAccessProcessor extends PhpInstructionProcessor {
    private final PhpClass myClass;

    protected PhpFieldAccessProcessor(PhpClass aClass) {
      myClass = aClass;
    }

    @Override
    public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
      return processFieldAccessInstruction(instruction, (PsiElement) instruction.getAnchor());
    }

    @Override
    public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
      return processFieldAccessInstruction(instruction, (PsiElement) instruction.getAnchor());
    }

    @Override
    public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
      // For `$this->a['k'][0] = v` the anchor is the outer array access; unwrapping values reaches
      // $this->a, so writes to elements count as writes to the field.
      PsiElement value = instruction.getAnchor();
      while (value instanceof ArrayAccessExpression arr) {
        value = arr.getValue();
      }
      return processFieldAccessInstruction(instruction, value);
    }

    private boolean processFieldAccessInstruction(PhpAccessInstruction instruction, @Nullable PsiElement anchor) {
      FieldReference reference = ObjectUtils.tryCast(anchor, FieldReference.class);

      if (reference == null) {
        return true;
      }

      if (!instruction.getAccess().isWrite()) {
        return true;
      }

      AssignmentExpression expr = PhpPsiUtil.getParentOfClass(reference, AssignmentExpression.class);
      if (expr == null) {
        return true;
      }

      try {
        PhpExpression classReference = reference.getClassReference();
        if (classReference == null) {
          return true;
        }

        // Rejects every qualifier except $this and a self that cannot be resolved in subclasses.
        if (!"$this".equals(classReference.getText()) && (!"self".equals(classReference.getText()) || PhpLangUtil
          .canBeResolvedInSubclasses(classReference))) {
          return true;
        }

        if (reference.getNameNode() == null) {
          return true;
        }

        // Overload resolution picks the abstract FieldReference version here, not this method
        // again.
        return processFieldAccessInstruction(instruction, reference);
      }
      catch (ProcessCanceledException e) {
        throw e;
      }
      catch (Exception e) {
        throw new RuntimeException("expr = " + expr.getText() + " for " + myClass.getText(), e);
      }
    }

    protected abstract boolean processFieldAccessInstruction(PhpAccessInstruction instruction, FieldReference reference);
  }

  /**
   * Restricts the analysis to the own constructor, if there is one.
   */
  private static class ConstructorFieldsAssignmentsInMethodsCachedValueProvider extends FieldsAssignmentsInMethodsCachedValueProvider {

    @Override
    protected Collection<Method> getMethods(PhpClass cls) {
      Method constructor = cls.getOwnConstructor();
      return constructor != null ? Collections.singleton(constructor) : Collections.emptyList();
    }
  }

  /**
   * Removes the names in myRealFields from the analysed names; getDynamicFields passes the key set
   * of its field map.
   */
  private static class DynamicFieldsAssignmentsInMethodsProvider extends FieldsAssignmentsInMethodsCachedValueProvider {
    private final Set<CharSequence> myRealFields;

    private DynamicFieldsAssignmentsInMethodsProvider(Set<CharSequence> realFields) {
      myRealFields = realFields;
    }

    @Override
    protected @NotNull Collection<CharSequence> collectAssignedFieldsNames(PhpClass cls, PhpControlFlow flow) {
      return ContainerUtil.subtract(super.collectAssignedFieldsNames(cls, flow), myRealFields);
    }
  }

  /**
   * Presents an existing class under another short name while sharing its AST node, so members and
   * structure come from the original. getFQN joins the namespace name with the original name via
   * super.getName(), so only getName reports the alias. Example: \A\Foo aliased as Bar gives
   * getName() Bar and getFQN() \A\Foo.
   */
  public static class PhpAliasedClassWrapper extends PhpClassImpl {

    private final String aliasedName;
    private final PhpClass originalClazz;

    public PhpAliasedClassWrapper(@NotNull PhpClass originalClazz, @NotNull String aliasedName) {
      super(originalClazz.getNode());
      this.aliasedName = aliasedName;
      this.originalClazz = originalClazz;
    }

    @NotNull
    public String getName() {
      assert aliasedName != null;
      return aliasedName;
    }

    @NotNull
    @Override
    public String getFQN() {
      String fqn = super.getNamespaceName() + super.getName();
      assert fqn != null;
      return fqn;
    }

    public PhpClass getOriginalClass() {
      return originalClazz;
    }
  }
}
