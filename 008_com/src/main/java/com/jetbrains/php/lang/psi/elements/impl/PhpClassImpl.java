/*
 * Implements the syntax-tree element for a PHP class, interface or trait declaration. Most queries
 * read from the stub when one is attached and otherwise parse the tree. Own fields combine doc
 * @property tags, declared fields and constants, and fake fields for properties assigned in the
 * constructor. Own methods combine declared methods and doc @method tags, and both lists are
 * cached per element. Superclass, interfaces, traits and mixins are stored as FQN strings and
 * resolved through PhpIndex, and the inherited views walk that resolved hierarchy with visited
 * sets against cycles. Two nested classes supply the fake constructor field and an alias wrapper
 * around an existing class node.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.IconDeferrer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocPropertyTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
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
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassImpl extends PhpNamedElementImpl implements PhpClass {

  /**
   * Gates the constructor-field step of getOwnFieldsInternal; while it is true, properties
   * assigned through $this or self in the own constructor are added to the own fields.
   */
  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;

  /**
   * Container node types whose direct Field children are collected on the tree path, so class
   * constants are returned as own fields alongside properties.
   */
  private static final TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

  // static instance eliminates creation of an inner class
  // every time a class psi is being created
  private static final Function<PhpClass, Icon> CLASS_ICON_EVALUATOR = new Function<PhpClass, Icon>() {
    private static final String EXCEPTION = "Exception";

    @Override
    public Icon fun(final PhpClass clazz) {
      // Kind checks come before the hierarchy walk, so an abstract or final subclass of Exception
      // gets the abstract or final icon rather than the exception icon.
      if (clazz.isTrait()) {
        return PhpIcons.TRAIT;
      } else if (clazz.isInterface()) {
        return PhpIcons.INTERFACE;
      } else if (clazz.isAbstract()) {
        return PhpIcons.ABSTRACT_CLASS;
      } else if (clazz.isFinal()) {
        return PhpIcons.FINAL_CLASS;
      } else {
        // Ref holders let the anonymous processor below report back, since it can only capture
        // final locals.
        final Ref<Boolean> isTestClassRef = new Ref<Boolean>(false);
        final Ref<Boolean> isExceptionClassRef = new Ref<Boolean>(false);
        // The hierarchy is walked only for a valid element; otherwise both flags stay false and
        // the plain class icon is returned.
        if (clazz.isValid()) {
          PhpClassHierarchyUtils.processSuperClasses(clazz, true, true, new Processor<PhpClass>() {
            @Override
            public boolean process(PhpClass aClass) {
              if (PhpUnitUtil.isRootTestClass(aClass)) {
                isTestClassRef.set(true);
              } else if (PhpLangUtil.equalsClassNames(EXCEPTION, aClass.getNameCS())) {
                isExceptionClassRef.set(true);
              }
              // Returning false stops the walk as soon as either flag is set, so the first
              // matching ancestor in processing order decides the icon.
              return !(isTestClassRef.get() || isExceptionClassRef.get());
            }
          });
        }

        // The test-class flag is checked first, though the early stop means at most one flag is
        // normally set.
        if (isTestClassRef.get()) {
          return PhpIcons.PHP_TEST_CLASS;
        } else if (isExceptionClassRef.get()) {
          return PhpIcons.EXCEPTION;
        } else {
          return PhpIcons.CLASS;
        }
      }
    }
  };

  /**
   * Both caches are created on first use and depend on this element, so their arrays are
   * recomputed after it changes.
   */
  private CachedValue<Field[]> ownFieldsCache;
  private CachedValue<Method[]> ownMethodsCache;

  /**
   * Tree-backed instance; getStub() is null for it, so the methods below take their parsing
   * branches.
   */
  public PhpClassImpl(final ASTNode node) {
    super(node);
  }


  /**
   * Stub-backed instance; the methods below answer from PhpClassStub data where they can, without
   * loading the tree.
   */
  public PhpClassImpl(final PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }


  @Override
  public Collection<Field> getFields() {
    // Keyed by the name returned from getNameCS; getFieldsInternal decides which declaration
    // survives for each key.
    final Map<CharSequence, Field> allFields = new HashMap<CharSequence, Field>();
    getFieldsInternal(this, new THashSet<PhpClass>(), allFields);
    return allFields.values();
  }

  /**
   * Depth-first: superclass, then interfaces, then traits, then this class's own fields, so a
   * subclass's declarations are applied after its ancestors' and can replace them. The visited set
   * stops inheritance cycles and skips an interface reached twice through different paths.
   */
  private static void getFieldsInternal(final PhpClass phpClass, final THashSet<PhpClass> visited, final Map<CharSequence, Field> allFields) {
    if (phpClass == null || visited.contains(phpClass)) {
      return;
    }
    visited.add(phpClass);
    getFieldsInternal(phpClass.getSuperClass(), visited, allFields);
    for (final PhpClass phpInterface : phpClass.getImplementedInterfaces()) {
      getFieldsInternal(phpInterface, visited, allFields);
    }
    for (final PhpClass trait : phpClass.getTraits()) {
      getFieldsInternal(trait, visited, allFields);
    }
    for (final Field field : phpClass.getOwnFields()) {
      final Field current = allFields.get(field.getNameCS());
      // A later field replaces an earlier one if the name is new, if it is a doc @property, or if
      // the earlier one is a real FieldImpl and the later one is not a constructor fake. For
      // example, if a parent declares $a and a child constructor assigns $this->a, the parent's
      // real declaration is kept.
      if (
        current == null // No processed fields with the same name
          || field instanceof PhpDocProperty // A PhpDocProperty always replaces the field processed before
          || ((current instanceof FieldImpl) && !(field instanceof MyRenamableFakePsiElement))
        ) {
        allFields.put(field.getNameCS(), field);
      }
    }
  }

  @Override
  public Field[] getOwnFields() {
    // The cached value is built lazily on the first call; later calls reuse it until its
    // dependency on this element invalidates it.
    if (ownFieldsCache == null) {
      final CachedValueProvider<Field[]> provider = new CachedValueProvider<Field[]>() {
        @Override
        public Result<Field[]> compute() {
          return new Result<Field[]>(getOwnFieldsInternal(), PhpClassImpl.this);
        }
      };
      ownFieldsCache = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }
    return ownFieldsCache.getValue();
  }

  private Field[] getOwnFieldsInternal() {
    final Set<String> names = new THashSet<String>();
    final List<Field> children = new ArrayList<Field>();
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    // The stub flag lets a stub-backed class skip loading its doc comment when it has no @property
    // tags; without a stub, the comment is always read.
    if (stub == null || ((PhpClassStub)stub).hasPropertyTags()) {
      final PhpDocComment comment = getDocComment();
      if (comment != null) {
        final List<PhpDocPropertyTag> tags = comment.getPropertyTags();
        for (final PhpDocPropertyTag tag : tags) {
          final PhpDocProperty phpDocProperty = tag.getProperty();
          // Tags whose property has no name node are skipped, so incomplete tags never become
          // fields.
          if (phpDocProperty != null && phpDocProperty.getNameNode() != null) {
            children.add(phpDocProperty);
            names.add(StringUtil.toLowerCase(phpDocProperty.getName()));
          }
        }
      }
    }
    if (stub != null) {
      // On the stub path, fields come from the CLASS_FIELD child stubs; on the tree path, they
      // come from the direct children of the FIELDS_TS containers.
      for (PsiElement field : stub.getChildrenByType(PhpStubElementTypes.CLASS_FIELD, Field.ARRAY_FACTORY)) {
        children.add(((Field) field));
        names.add(StringUtil.toLowerCase(((Field)field).getName()));
      }
    } else {
      for (PsiElement element : findChildrenByType(FIELDS_TS)) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Field) {
            children.add(((Field) child));
            names.add(StringUtil.toLowerCase(((Field)child).getName()));
          }
        }
      }
    }

    // add fields assigned in the constructor if any
    if (FIELDS_FROM_CONSTRUCTORS) {
      // The same stub short-cut as above: the constructor is visited only when there is no stub or
      // the stub records constructor fields.
      if (stub == null || ((PhpClassStub)stub).hasConstructorFields()) {
        final List<Field> fields = findConstructorFields();
        for (final Field field : fields) {
          String name = field.getName();
          // Lower-cased to match the names set, so $this->Foo in the constructor is dropped when
          // $foo is already declared.
          name = name.toLowerCase();
          if (!names.contains(name)) {
            children.add(field);
            names.add(name);
          }
        }
      }
    }
    return children.toArray(new Field[children.size()]);
  }

  /**
   * Walks the body of the method chosen by getOwnConstructor and returns one fake field per
   * qualifying assignment target, possibly several for one name; getOwnFieldsInternal removes the
   * repeats.
   */
  private List<Field> findConstructorFields() {
    final List<Field> constructorFields = new ArrayList<Field>();
    final Method constructor = getOwnConstructor();
    if (constructor != null) {
      constructor.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpAssignmentExpression(final AssignmentExpression expr) {
          PsiElement variable = expr.getVariable();
          // Peels array-access layers through getValue_2, so $this->items['k'] = 1 still registers
          // the field items.
          while (variable instanceof ArrayAccessExpression) {
            variable = ((ArrayAccessExpression) variable).getValue_2();
          }

          if (variable instanceof FieldReference) {
            final FieldReference ref = (FieldReference) variable;
            final PhpExpression classReference = ref.getClassReference();
            final String name = ref.getName();
            // Only targets with a non-empty name, reached through $this or self, qualify. The
            // qualifier is compared by its exact text, so $obj->x = 1 is ignored.
            if (!StringUtil.isEmpty(name) &&
                classReference != null && ("$this".equals(classReference.getText()) || "self".equals(classReference.getText()))) {

              // The fake is anchored at the nearest enclosing PhpClass and takes the assignment
              // expression's type as its field type.
              final MyRenamableFakePsiElement field = new MyRenamableFakePsiElement(
                  PhpPsiUtil.getParentByCondition(expr, PhpClass.INSTANCEOF),
                  expr.getType(), ref
              );
              constructorFields.add(field);
            }
          }
        }

        @Override
        public void visitPhpSelfAssignmentExpression(final SelfAssignmentExpression expression) {
          // Compound assignments such as += are passed to the same handler, so their targets also
          // count as constructor fields.
          visitPhpAssignmentExpression(expression);
        }

        @Override
        public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
          // List-style multi-assignments are handled the same way, through the variable reported
          // by getVariable.
          visitPhpAssignmentExpression(multiassignmentExpression);
        }
      });
    }
    return constructorFields;
  }

  /**
   * Gathers methods across the hierarchy, one per lower-cased name. The first method seen for a
   * name is kept unless the stored one has no containing class, belongs to the root object class,
   * or is an abstract trait method while the new one is concrete. The result therefore depends on
   * the order processMethods visits classes.
   */
  public Collection<Method> getMethods() {
    final Map<String, Method> allMethods = new HashMap<String, Method>();
    PhpClassHierarchyUtils.processMethods(this, this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      @Override
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        String methodName = method.getName();
        if (!StringUtil.isEmpty(methodName)) {
          methodName = methodName.toLowerCase();
          final Method current = allMethods.get(methodName);
          final PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
          // For example, if trait T declares abstract foo() and a concrete foo() arrives later,
          // the concrete method replaces T's entry. An entry from the root object class is
          // replaced by any later method of the same name.
          if (currentContainingClass == null ||
              PhpLangUtil.isObject(currentContainingClass) ||
              (current.isAbstract() && currentContainingClass.isTrait() && !method.isAbstract())) {
            allMethods.put(methodName, method);
          }
        }
        // Always continues, so every method in the hierarchy is offered to the map.
        return true;
      }
    }, false);

    return allMethods.values();
  }

  /**
   * Same lazy caching pattern as getOwnFields, holding the result of getOwnMethodsInternal.
   */
  public Method[] getOwnMethods() {
    if (ownMethodsCache == null) {
      final CachedValueProvider<Method[]> provider = new CachedValueProvider<Method[]>() {
        @Override
        public Result<Method[]> compute() {
          return new Result<Method[]>(getOwnMethodsInternal(), PhpClassImpl.this);
        }
      };
      ownMethodsCache = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }
    return ownMethodsCache.getValue();
  }

  public Method[] getOwnMethodsInternal() {
    final Method[] normalMethods = getStubOrPsiChildren(PhpStubElementTypes.CLASS_METHOD, Method.ARRAY_FACTORY);
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    // The stub's hasMethodTags flag lets stub-backed classes skip the doc comment when it has no
    // @method tags.
    if (stub == null || ((PhpClassStub)stub).hasMethodTags()) {
      final PhpDocComment comment = getDocComment();
      if (comment != null) {
        final PhpDocMethod[] tags = comment.getMethods();
        if (tags.length > 0) {
          final Method[] children = new Method[normalMethods.length + tags.length];
          int i = 0;
          for (final Method method : normalMethods) {
            children[i++] = method;
          }
          for (final PhpDocMethod tag : tags) {
            children[i++] = tag;
          }
          return children;
        }
      }
    }
    return normalMethods;
  }

  /**
   * Reads the doc comment directly whether or not a stub exists; false when there is no comment.
   */
  public boolean hasMethodTags() {
    final PhpDocComment comment = getDocComment();
    if (comment == null) {
      return false;
    }
    return comment.getMethods().length > 0;
  }

  public boolean hasPropertyTags() {
    final PhpDocComment comment = getDocComment();
    if (comment == null) {
      return false;
    }
    return comment.getPropertyTags().size() > 0;
  }

  /**
   * Forces the own-field computation and reports whether any entry is a constructor-assigned fake.
   */
  @Override
  public boolean hasConstructorFields() {
    for (final Field ownField : getOwnFields()) {
      if (ownField instanceof MyRenamableFakePsiElement) {
        return true;
      }
    }
    return false;
  }

  /**
   * Strips the namespace from the superclass FQN at the last backslash, so "\A\B\Base" gives
   * "Base", and a name without a backslash is returned whole. The result is null when there is no
   * superclass FQN.
   */
  @Nullable
  public String getSuperName() {
    final String superFQN = getSuperFQN();
    if (superFQN != null) {
      final int i = superFQN.lastIndexOf('\\');
      return i >= 0 ? superFQN.substring(i + 1) : superFQN;
    }
    return null;
  }

  /**
   * Interfaces report no superclass FQN; the types they extend are read as interface names by
   * getInterfaceNames.
   */
  public String getSuperFQN() {
    if (isInterface()) {
      return null;
    } else {
      final PhpTypedStub stub = (PhpTypedStub) getStub();
      if (stub != null) {
        return ((PhpClassStub) stub).getSuperclass();
      }
      final ClassReference superRef = getSuperRef();
      return superRef != null ? superRef.getFQN() : null;
    }
  }


  @Nullable
  private ClassReference getSuperRef() {
    final ExtendsList list = getExtendsList();
    return list.getReferenceElement();
  }

  /**
   * Resolves the superclass FQN through PhpIndex, looking in interfaces or classes by this
   * element's kind. A unique hit is returned directly; zero or several go to selectBestClass.
   */
  @Nullable
  public PhpClass getSuperClass() {
    final String superName = getSuperFQN();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    Collection<PhpClass> classes = isInterface() ? phpIndex.getInterfacesByFQN(superName) : phpIndex.getClassesByFQN(superName);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }
    return selectBestClass(classes, this);
  }

  /**
   * Picks among same-named classes: a candidate in the origin's own file wins at once. Otherwise
   * the candidate whose file path shares the longest prefix with the origin's path wins. From
   * /p/src/A.php, /p/src/lib/B.php (prefix 7) beats /p/vendor/B.php (prefix 3). Ties keep the
   * earlier candidate, and null is returned when the origin has no path or no candidate shares a
   * character.
   */
  @Nullable
  public static PhpClass selectBestClass(Collection<PhpClass> classes, PhpPsiElement origin) {
    final String originPath = getPath(origin);
    if (originPath == null) {
      return null;
    }
    int best = 0;
    PhpClass bestClass = null;
    if (classes.size() > 0) {
      for (PhpClass aClass : classes) {
        if (aClass.getContainingFile() == origin.getContainingFile()) {
          return aClass;
        }
        String path = getPath(aClass);
        // Every candidate is expected to have a file path; the prefix comparison needs one.
        assert path != null;
        int i = StringUtil.commonPrefixLength(originPath, path);
        if (i > best) {
          best = i;
          bestClass = aClass;
        }
      }
    }
    return bestClass;
  }

  /**
   * Returns the virtual file path, or null for elements with no containing file or whose file is
   * not backed by a virtual file.
   */
  @Nullable
  static String getPath(PsiElement e) {
    final PsiFile file = e.getContainingFile();
    if (file == null) {
      return null;
    }
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return null;
    }
    return virtualFile.getPath();
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    // Uses the namespace stored in the stub when a stub exists; otherwise the inherited tree-based
    // lookup runs.
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      final String namespaceName = ((PhpClassStub) stub).getNamespaceName();
      if (namespaceName == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getNamespaceName"));
      }
      return namespaceName;
    } else {
      final String namespaceName = super.getNamespaceName();
      if (namespaceName == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getNamespaceName"));
      }
      return namespaceName;
    }
  }

  /**
   * Returns interface FQNs in declaration order. For an interface, these are the types in its
   * extends list, since interfaces extend other interfaces; for a class, they come from its
   * implements list.
   */
  @NotNull
  public String[] getInterfaceNames() {
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      final String[] interfaces = ((PhpClassStub) stub).getInterfaces();
      if (interfaces == null) {
        throw new IllegalStateException(String
                .format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getInterfaceNames"));
      }
      return interfaces;
    } else {
      // getExtendsList and getImplementsList throw when the list node is missing, so this branch
      // needs both nodes to be present in the tree.
      final List<ClassReference> referenceElements = isInterface() ? getExtendsList().getReferenceElements() : getImplementsList()
              .getReferenceElements();
      if (referenceElements == null) {
        final String[] empty = ArrayUtil.EMPTY_STRING_ARRAY;
        if (empty == null) {
          throw new IllegalStateException(String
                  .format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                          "getInterfaceNames"));
        }
        return empty;
      }
      final String[] names = new String[referenceElements.size()];
      for (int i = 0, referenceElementsLength = referenceElements.size(); i < referenceElementsLength; i++) {
        final String fqn = referenceElements.get(i).getFQN();
        names[i] = fqn;
      }
      if (names == null) {
        throw new IllegalStateException(String
                .format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getInterfaceNames"));
      }
      return names;
    }
  }

  /**
   * Each name may match several interfaces in the index, and every match is added, so the array
   * can be longer than getInterfaceNames. Unresolved names add nothing.
   */
  public PhpClass[] getImplementedInterfaces() {
    final List<PhpClass> interfaceList = new ArrayList<PhpClass>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (final String fqn : getInterfaceNames()) {
      interfaceList.addAll(phpIndex.getInterfacesByFQN(fqn));
    }
    return interfaceList.toArray(new PhpClass[interfaceList.size()]);
  }

  @Override
  public boolean hasTraitUses() {
    // The stub answers directly; without one, this relies on the cached trait-name scan.
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      return ((PhpClassStub) stub).hasTraitUses();
    } else {
      return getTraitNames().length > 0;
    }
  }

  /**
   * Returns trait FQNs from the stub, or scans the tree and caches the result against this
   * element.
   */
  @NotNull
  public String[] getTraitNames() {
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      final String[] traits = ((PhpClassStub) stub).getTraits();
      if (traits == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl", "getTraitNames"));
      }
      return traits;
    } else {
      final String[] cachedValue = CachedValuesManager.getCachedValue(this, new CachedValueProvider<String[]>() {
        @Nullable
        @Override
        public CachedValueProvider.Result<String[]> compute() {

          // A hash set removes duplicate trait names but does not keep declaration order.
          final THashSet<String> names = new THashSet<String>();
          // Scans only direct children and stops at the first class member, so only use lists
          // placed before the first field or method are counted.
          for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof PhpUseList) {
              final PhpUse[] declarations = ((PhpUseList) child).getDeclarations();
              if (declarations != null) {
                for (PhpUse use : declarations) {
                  final PhpReference reference = use.getTargetReference();
                  if (reference != null) {
                    names.add(reference.getFQN());
                  }
                }
              }
            }
            if (child instanceof PhpClassMember) {
              break;
            }
          }

          return new Result<String[]>(ArrayUtil.toStringArray(names), PhpClassImpl.this);
        }
      });

      if (cachedValue == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl", "getTraitNames"));
      }
      return cachedValue;
    }
  }

  /**
   * Same resolution pattern as getImplementedInterfaces, but through the trait index; one name can
   * yield several traits.
   */
  public PhpClass[] getTraits() {
    final List<PhpClass> traits = new ArrayList<PhpClass>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (final String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }
    return traits.toArray(new PhpClass[traits.size()]);
  }

  @NotNull
  @Override
  public String[] getMixinNames() {
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      final String[] mixins = ((PhpClassStub) stub).getMixins();
      if (mixins == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl", "getMixinNames"));
      }
      return mixins;
    } else {
      final String[] cachedValue = CachedValuesManager.getCachedValue(this, new CachedValueProvider<String[]>() {
        @Nullable
        @Override
        public CachedValueProvider.Result<String[]> compute() {

          final THashSet<String> names = new THashSet<String>();
          final PhpDocComment comment = getDocComment();
          if (comment != null) {
            final PhpDocTag[] mixinTags = comment.getTagElementsByName("@mixin");
            for (PhpDocTag tag : mixinTags) {
              final PhpType type = tag.getType();
              // One tag can carry several types, and each becomes a mixin name; a union such as
              // A|B adds both names.
              for (String value : type.getTypes()) {
                names.add(value);
              }
            }
          }
          return new Result<String[]>(ArrayUtil.toStringArray(names), PhpClassImpl.this);
        }
      });

      if (cachedValue == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl", "getMixinNames"));
      }
      return cachedValue;
    }
  }

  /**
   * Mixin names resolve through getAnyByFQN, so any indexed kind of class matching the name is
   * added.
   */
  @Override
  public PhpClass[] getMixins() {
    final List<PhpClass> mixins = new ArrayList<PhpClass>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (final String fqn : getMixinNames()) {
      mixins.addAll(phpIndex.getAnyByFQN(fqn));
    }
    return mixins.toArray(new PhpClass[mixins.size()]);
  }

  /**
   * Walks up the superclass chain: at each class, its own constructor wins, then the first trait
   * with an own constructor, before moving to the superclass. For C extends B, with C using trait
   * T and both B and T defining a constructor, T's is returned. The walk ends at null, the root
   * object class, an interface, or a class already visited.
   */
  @Nullable
  public Method getConstructor() {
    PhpClass aClass = this;
    final Set<PhpClass> visited = new THashSet<PhpClass>();
    while (aClass != null && !PhpLangUtil.isObject(aClass)) {
      visited.add(aClass);
      if (aClass.isInterface()) break;
      final Method own = aClass.getOwnConstructor();
      if (own != null) return own;

      final PhpClass[] traits = aClass.getTraits();
      for (final PhpClass trait : traits) {
        final Method constructor = trait.getOwnConstructor();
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

  /**
   * Looks only at this class's own methods, where processMethods is passed true for own-only. A
   * method typed CONSTRUCTOR stops the scan and is returned. Otherwise, the last method typed
   * UNDEFINED is returned, or null. Interfaces never have one.
   */
  @Nullable
  public Method getOwnConstructor() {
    if (isInterface()) {
      return null;
    }
    final Method[] newOne = {null};
    final Method[] oldOne = {null};
    PhpClassHierarchyUtils.processMethods(this, this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      @Override
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        final Method.MethodType methodType = method.getMethodType(true);
        if (methodType == Method.MethodType.CONSTRUCTOR) {
          newOne[0] = method;
          return false;
        }
        if (methodType == Method.MethodType.UNDEFINED) {
          oldOne[0] = method;
        }
        return true;
      }
    }, true);

    if (newOne[0] != null) {
      return newOne[0];
    } else {
      return oldOne[0];
    }
  }


  /**
   * Renames by parsing a throwaway constant reference built from the new name and swapping its
   * name node into this tree. Nothing changes when there is no name node or the name is already
   * equal, and this element is returned either way.
   */
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!name.equals(getName())) {
        final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
        final ASTNode newNameNode = constantReference.getNameNode();
        assert newNameNode != null;
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor psiElementVisitor) {
    // PHP visitors get the typed visitPhpClass callback; other visitors use the generic dispatch.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) psiElementVisitor).visitPhpClass(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }


  @Override
  @NotNull
  public Icon getIcon() {
    // The deferrer shows PhpIcons.CLASS at first and computes the final icon later with
    // CLASS_ICON_EVALUATOR. The shared static evaluator avoids creating a new function object per
    // class.
    final Icon icon = IconDeferrer.getInstance().defer(PhpIcons.CLASS, this, CLASS_ICON_EVALUATOR);
    if (icon == null) {
      throw new IllegalStateException(
              String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                      "getIcon"));
    }
    return icon;
  }

  public boolean isAbstract() {
    final PhpClassStub stub = (PhpClassStub) getStub();
    if (stub != null) {
      return stub.isAbstract();
    } else {
      // Without a stub, interfaces count as abstract, and a class is abstract only when its first
      // child token is the abstract keyword. This check relies on modifiers preceding the rest of
      // the declaration.
      return isInterface() || getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwABSTACT;
    }
  }

  public boolean isFinal() {
    final PhpClassStub stub = (PhpClassStub) getStub();
    if (stub != null) {
      return stub.isFinal();
    } else {
      // True only when the declaration's first token is the final keyword.
      return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwFINAL;
    }
  }

  public boolean isAnonymous() {
    // A class with an empty or missing name is treated as anonymous.
    return StringUtil.isEmpty(getNameCS());
  }

  public boolean isInterface() {
    final PhpClassStub stub = (PhpClassStub) getStub();
    if (stub != null) {
      return stub.isInterface();
    } else {
      // Like the other kind checks, this reads the first token of the declaration node when no
      // stub is attached.
      return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwINTERFACE;
    }
  }

  public boolean isTrait() {
    final PhpClassStub stub = (PhpClassStub) getStub();
    if (stub != null) {
      return stub.isTrait();
    } else {
      return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwTRAIT;
    }
  }

  @Override
  public List<PhpTraitUseRule> getTraitUseRules() {
    // With a stub, rules come from TRAIT_USE_RULE children; without one, they are gathered from
    // every use list directly under the class, in tree order.
    if (getStub() != null) {
      final PhpTraitUseRule[] stubRules = getStubOrPsiChildren(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRule.ARRAY_FACTORY);
      if (stubRules != null) {
        return Arrays.asList(stubRules);
      } else {
        return Collections.emptyList();
      }
    }

    final ArrayList<PhpTraitUseRule> rules = new ArrayList<PhpTraitUseRule>();
    for (final PhpUseList useList : PsiTreeUtil.getChildrenOfTypeAsList(this, PhpUseList.class)) {
      for (final PhpTraitUseRule rule : PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class)) {
        rules.add(rule);
      }
    }

    return rules;
  }

  /**
   * Checks this class, then each superclass, for its own static members. It stops at the first
   * hit, at a missing superclass, at the root object class, or when a class repeats in a cycle.
   */
  @Override
  public boolean hasStaticMembers() {
    final Set<PhpClass> visited = new THashSet<PhpClass>();
    PhpClass phpClass = this;
    do {
      if (phpClass.hasOwnStaticMembers()) {
        return true;
      }
      visited.add(phpClass);
      phpClass = phpClass.getSuperClass();
      if (phpClass == null || PhpLangUtil.isObject(phpClass)) {
        break;
      }
    } while (!visited.contains(phpClass));
    return false;
  }

  @Override
  public boolean hasOwnStaticMembers() {
    // The stub stores the answer; without one, any static own method or static own field,
    // including constructor fakes, counts.
    final PhpTypedStub stub = (PhpTypedStub) getStub();
    if (stub != null) {
      return ((PhpClassStub) stub).hasOwnStaticMembers();
    }

    for (final Method method : getOwnMethods()) {
      if (method.isStatic()) {
        return true;
      }
    }
    for (final Field field : getOwnFields()) {
      if (field.getModifier().isStatic()) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public PhpModifier getModifier() {
    // Abstract is tested first and includes interfaces, so an interface maps to
    // PUBLIC_ABSTRACT_DYNAMIC. Every branch yields a public, dynamic modifier.
    if (isAbstract()) {
      final PhpModifier modifier = PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
      if (modifier == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getModifier"));
      }
      return modifier;
    } else if (isFinal()) {
      final PhpModifier modifier = PhpModifier.PUBLIC_FINAL_DYNAMIC;
      if (modifier == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getModifier"));
      }
      return modifier;
    } else {
      final PhpModifier modifier = PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
      if (modifier == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                        "getModifier"));
      }
      return modifier;
    }
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }


  @Override
  public void processDocs(final Processor<PhpDocComment> processor) {
    // The processor's answer is inverted: it returns true once it has what it needs, which stops
    // the walk. It may receive null for ancestors without a doc comment.
    PhpClassHierarchyUtils.processSuperClasses(this, true, false, new Processor<PhpClass>() {
      @Override
      public boolean process(PhpClass aClass) {
        return !processor.process(aClass.getDocComment());
      }
    });
  }


  @NotNull
  public ExtendsList getExtendsList() {
    // Throws IllegalStateException when the node has no ExtendsList child; getSuperRef and
    // getInterfaceNames use the result without a null check.
    final ExtendsList list = (ExtendsList) findChildByClass(ExtendsList.class);
    if (list == null) {
      throw new IllegalStateException(String
              .format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                      "getExtendsList"));
    }
    return list;
  }

  @NotNull
  public ImplementsList getImplementsList() {
    final ImplementsList list = (ImplementsList) findChildByClass(ImplementsList.class);
    if (list == null) {
      throw new IllegalStateException(String
              .format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                      "getImplementsList"));
    }
    return list;
  }

  @Override
  public PhpClass[] getSupers() {
    // Order is superclass first, then interfaces, then traits, with each group expanded to all
    // index matches.
    final List<PhpClass> superClasses = new ArrayList<PhpClass>();
    final PhpClass superClass = getSuperClass();
    if (superClass != null) {
      superClasses.add(superClass);
    }
    Collections.addAll(superClasses, getImplementedInterfaces());
    Collections.addAll(superClasses, getTraits());
    return superClasses.toArray(new PhpClass[superClasses.size()]);
  }


  @NotNull
  public PhpType getType() {
    final String fqn = getFQN();
    // The type is this class's own FQN as a single-entry PhpType.
    final PhpType type = new PhpType().add(fqn);
    if (type == null) {
      throw new IllegalStateException(
              String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
                      "getType"));
    }
    return type;
  }

  @Override
  public String toString() {
    return "PhpClass: " + getName();
  }

  /**
   * Fake Field for a property assigned in the constructor. It is anchored at the class, while its
   * name, name node, parent and navigation target all come from the assignment's FieldReference,
   * so rename and go-to act on that reference. Its type is fixed when it is created.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field {

    private final FieldReference myRef;
    PhpType myType;

    public MyRenamableFakePsiElement(PsiElement anchor, @NotNull final PhpType type, @NotNull final FieldReference ref) {
      super(anchor);
      myType = type;
      myRef = ref;
    }

    public String getTypeName() {
      return "Constructor field";
    }

    @Override
    public Icon getIcon() {
      return null;
    }


    @NotNull
    @Override
    public String getFQN() {
      // Built as the class FQN, then "->", then the field name, so field bar in class \A\Foo gives
      // "\A\Foo->bar".
      final String fqn = getContainingClass().getFQN() + "->" + getName();
      if (fqn == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement",
                        "getFQN"));
      }
      return fqn;
    }

    @NotNull
    @Override
    public String getNamespaceName() {
      final String namespaceName = getContainingClass().getNamespaceName();
      if (namespaceName == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement",
                        "getNamespaceName"));
      }
      return namespaceName;
    }

    public boolean isDeprecated() {
      return false;
    }

    @Override
    public boolean isInternal() {
      return false;
    }


    @NotNull
    public PsiElement getNavigationElement() {
      final FieldReference myRef = this.myRef;
      if (myRef == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement", "getNavigationElement"));
      }
      return myRef;
    }

    @Override
    public PsiElement getParent() {
      // Reporting the reference as parent places the fake inside the constructor body for tree
      // walks upward.
      return myRef;
    }

    @Override
    public ASTNode getNameNode() {
      return myRef.getNameNode();
    }

    @Override
    @NotNull
    public String getName() {
      final String name = myRef.getName();
      if (name == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement", "getName"));
      }
      return name;
    }

    @Override
    @NotNull
    public CharSequence getNameCS() {
      final String name = getName();
      if (name == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement", "getNameCS"));
      }
      return name;
    }

    @Override
    public PhpDocComment getDocComment() {
      // A fake has no doc comment; processDocs below looks at overridden members instead.
      return null;
    }

    @Override
    public void processDocs(final Processor<PhpDocComment> processor) {
      // Walks the members this fake overrides up the hierarchy and stops once the processor
      // returns true. The processor may see null comments.
      PhpClassHierarchyUtils.processSuperMembers(this, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(PhpClassMember method, PhpClass subClass, PhpClass baseClass) {
          return !processor.process(method.getDocComment());
        }
      });
    }

    @NotNull
    @Override
    public PhpModifier getModifier() {
      final PhpExpression classReference = myRef.getClassReference();
      // Static only when the qualifier is neither $this nor parent. Because constructor fields are
      // also created for self, a self::$x = 1 assignment yields a public, implemented, static
      // field.
      final boolean dynamic = classReference != null &&
          ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
      final PhpModifier modifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, PhpModifier.Abstractness.IMPLEMENTED, dynamic? PhpModifier.State.DYNAMIC : PhpModifier.State.STATIC);
      if (modifier == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement", "getModifier"));
      }
      return modifier;
    }

    @NotNull
    @Override
    public PhpClass getContainingClass() {
      // Searches upward from the reference itself for the enclosing class and throws when none
      // exists.
      final PhpClass parentOfType = PsiTreeUtil.getParentOfType(myRef, PhpClass.class, false);
      if (parentOfType == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement", "getContainingClass"));
      }
      return parentOfType;
    }

    public boolean isConstant() {
      return false;
    }

    public PsiElement getDefaultValue() {
      return null;
    }

    /**
     * Always true, because every fake is created from an assignment target.
     */
    public boolean isWriteAccess() {
      return true;
    }

    public PhpPsiElement getFirstPsiChild() {
      return null;
    }

    public PhpPsiElement getNextPsiSibling() {
      return null;
    }

    public PhpPsiElement getPrevPsiSibling() {
      return null;
    }

    @NotNull
    public PhpType getType() {
      final PhpType myType = this.myType;
      if (myType == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$MyRenamableFakePsiElement", "getType"));
      }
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
  }

  /**
   * Wraps an existing class node under another name: getName returns the alias, while the tree,
   * members and kind checks are the original declaration's.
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
    @Override
    public String getName() {
      final String aliasedName = this.aliasedName;
      if (aliasedName == null) {
        throw new IllegalStateException(String
                .format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$PhpAliasedClassWrapper", "getName"));
      }
      return aliasedName;
    }

    @NotNull
    @Override
    public String getFQN() {
      // super.getName() resolves past this wrapper's override, so the FQN is built from the
      // declaration's own name, not the alias.
      final String fqn = super.getNamespaceName() + super.getName();
      if (fqn == null) {
        throw new IllegalStateException(
                String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl$PhpAliasedClassWrapper", "getFQN"));
      }
      return fqn;
    }

    public PhpClass getOriginalClass() {
      return originalClazz;
    }
  }

  @Override
  @Nullable
  public Method findOwnMethodByName(@Nullable final CharSequence name) {
    return findMethodByNameInternal(name, true);
  }

  @Override
  @Nullable
  public Method findMethodByName(@Nullable final CharSequence name) {
    return findMethodByNameInternal(name, false);
  }

  /**
   * Returns the first method whose name matches under equalsMethodNames in processMethods order,
   * searching either own methods only or the whole hierarchy. A null name returns null without
   * searching.
   */
  @Nullable
  private Method findMethodByNameInternal(@Nullable final CharSequence name, boolean findOwnMethodOnly) {
    if (name == null) {
      return null;
    }
    final Ref<Method> result = new Ref<Method>();
    final PhpClassHierarchyUtils.HierarchyMethodProcessor myMethodProcessor = new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      @Override
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        if (PhpLangUtil.equalsMethodNames(name, method.getNameCS())) {
          result.set(method);
          return false;
        }
        return true;
      }
    };

    PhpClassHierarchyUtils.processMethods(this, this, myMethodProcessor, findOwnMethodOnly);

    return result.get();
  }

  @Override
  @Nullable
  public Field findOwnFieldByName(@Nullable final CharSequence name, final boolean findConstant) {
    return findFieldByNameInternal(name, findConstant, true);
  }

  @Override
  @Nullable
  public Field findFieldByName(@Nullable CharSequence name, boolean findConstant) {
    return findFieldByNameInternal(name, findConstant, false);
  }

  /**
   * Only fields whose constant flag equals findConstant are considered. A real field match stops
   * the search, but a constructor fake is only recorded and the search continues. So a real field
   * with that name wins whenever one is visited, and otherwise the last fake seen is returned.
   */
  @Nullable
  private Field findFieldByNameInternal(@Nullable final CharSequence name, final boolean findConstant, boolean findOwnFieldOnly) {
    if (name == null) {
      return null;
    }
    final Ref<Field> result = new Ref<Field>();
    final PhpClassHierarchyUtils.HierarchyFieldProcessor myFieldProcessor = new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        if (field.isConstant() == findConstant) {
          if (PhpLangUtil.equalsFieldNames(name, field.getNameCS())) {
            result.set(field);
            if (!(field instanceof MyRenamableFakePsiElement)) {
              return false;
            }
          }
        }
        return true;
      }
    };

    PhpClassHierarchyUtils.processFields(this, this, myFieldProcessor, findOwnFieldOnly);

    return result.get();
  }

  /**
   * Returns the element itself when it is a class. Otherwise it finds the nearest ancestor that is
   * a PhpClass or a Function: a plain function gives null, and a method gives its containing
   * class.
   */
  @Nullable
  public static PhpClass getContainingClass(@NotNull PhpPsiElement point) {
    PsiElement parent;
    if (point instanceof PhpClass) {
      parent = point;
    } else {
      parent = PsiTreeUtil.getParentOfType(point, PhpClass.class, com.jetbrains.php.lang.psi.elements.Function.class);
      if (parent == null || PhpRefactoringUtil.isFunction(parent)) {
        return null;
      }
      if (parent instanceof Method) {
        parent = ((Method) parent).getContainingClass();
      }
    }
    return (PhpClass) parent;
  }

  @Override
  @NotNull
  public String getPresentableFQN() {
    // Converts this class's FQN with PhpLangUtil.toPresentableFQN and throws if that conversion
    // returns null.
    final String fqn = getFQN();
    final String presentable = PhpLangUtil.toPresentableFQN(fqn);
    if (presentable == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                      "com/jetbrains/php/lang/psi/elements/impl/PhpClassImpl",
              "getPresentableFQN"));
    }
    return presentable;
  }
}
