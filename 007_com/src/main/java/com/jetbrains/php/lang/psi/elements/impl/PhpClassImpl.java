/*
 * Represents a PHP class, interface or trait and answers questions about its members and its
 * hierarchy, reading from the stub when one is present and from the syntax tree otherwise. Own
 * fields and own methods are kept in cached values tied to this element. Inherited views walk the
 * superclass, the interfaces and the traits, found by fully qualified name through PhpIndex or
 * through PhpClassHierarchyUtils. Fields come from three places: declarations in the class body,
 * @property doc tags, and synthetic MyRenamableFakePsiElement fields for properties assigned in
 * the class's own constructor. A nested wrapper shows the same node under an alias name.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProcessCanceledException;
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.MultiMap;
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
   * Gates the constructor-field scan at the end of getOwnFieldsInternal; while it is true, that
   * scan runs whenever the stub allows it.
   */
  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;
  /**
   * Matches the group nodes of the tree (field lists and constant lists), not single fields; the
   * Field elements are their children, as the tree path of getOwnFieldsInternal expects.
   */
  private static final TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  /**
   * Checks kind first, in the order trait, interface, abstract, final, so an abstract exception
   * class gets the abstract icon. Only the remaining plain classes walk their hierarchy to look
   * for a test or exception root.
   */
  private static final Function<PhpClass, Icon> CLASS_ICON_EVALUATOR = new Function<PhpClass, Icon>() {
    private static final String EXCEPTION = "Exception";

    @Override
    public Icon fun(PhpClass clazz) {
      if (clazz.isTrait()) {
        return PhpIcons.TRAIT;
      }
      if (clazz.isInterface()) {
        return PhpIcons.INTERFACE;
      }
      if (clazz.isAbstract()) {
        return PhpIcons.ABSTRACT_CLASS;
      }
      if (clazz.isFinal()) {
        return PhpIcons.FINAL_CLASS;
      }
      // Ref holders let the anonymous processor report its findings back to the enclosing method.
      final Ref<Boolean> isTestClassRef = new Ref<Boolean>(false);
      final Ref<Boolean> isExceptionClassRef = new Ref<Boolean>(false);
      // IconDeferrer may run this evaluator after the element has become invalid; the hierarchy
      // walk is then skipped and the plain class icon is returned.
      if (clazz.isValid()) {
        PhpClassHierarchyUtils.processSuperClasses(clazz, true, true, new Processor<PhpClass>() {
          @Override
          public boolean process(PhpClass aClass) {
            if (PhpUnitUtil.isRootTestClass(aClass)) {
              isTestClassRef.set(true);
            }
            else if (PhpLangUtil.equalsClassNames(EXCEPTION, aClass.getNameCS())) {
              isExceptionClassRef.set(true);
            }
            // Returns false to stop the walk at the first class that sets either flag. Because of
            // the else-if, at most one flag is ever set, so the test icon and the exception icon
            // never compete.
            return !isTestClassRef.get() && !isExceptionClassRef.get();
          }
        });
      }
      if (isTestClassRef.get()) {
        return PhpIcons.PHP_TEST_CLASS;
      }
      if (isExceptionClassRef.get()) {
        return PhpIcons.EXCEPTION;
      }

      return PhpIcons.CLASS;
    }
  };
  /**
   * Stub element types for single fields and constants, used on the stub path of
   * getOwnFieldsInternal.
   */
  public static final TokenSet FIELDS = TokenSet.create(PhpStubElementTypes.CLASS_FIELD, PhpStubElementTypes.CLASS_CONST);
  /**
   * Created lazily by getOwnFieldMap; its value depends on this element, so an edit to the class
   * recomputes it.
   */
  private CachedValue<MultiMap<CharSequence, Field>> ownFieldsCache;
  private CachedValue<Method[]> ownMethodsCache;

  public PhpClassImpl(ASTNode node) {
    super(node);
  }

  public PhpClassImpl(final PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }

  @Override
  public Collection<Field> getFields() {
    Map<CharSequence, Field> allFields = new HashMap<CharSequence, Field>();
    // The visited set stops endless recursion on cyclic hierarchies and avoids reprocessing an
    // interface that is reached twice.
    getFieldsInternal(this, new THashSet<PhpClass>(), allFields);
    return allFields.values();
  }

  /**
   * Fills the map depth-first: first the superclass, then the interfaces, then the traits, then
   * the class's own fields. Later writes win, subject to the replacement rule below, so subclasses
   * normally override their supers by name.
   */
  private static void getFieldsInternal(PhpClass phpClass, THashSet<PhpClass> visited, Map<CharSequence, Field> allFields) {
    if (phpClass == null || visited.contains(phpClass)) {
      return;
    }
    visited.add(phpClass);

    getFieldsInternal(phpClass.getSuperClass(), visited, allFields);
    for (PhpClass phpInterface : phpClass.getImplementedInterfaces()) {
      getFieldsInternal(phpInterface, visited, allFields);
    }
    for (PhpClass trait : phpClass.getTraits()) {
      getFieldsInternal(trait, visited, allFields);
    }

    for (Field field : phpClass.getOwnFieldMap().values()) {
      final Field current = allFields.get(field.getNameCS());
      // A field replaces the current entry in three cases: there is no entry yet, the new field is
      // a @property doc field, or the current entry is a declared FieldImpl and the new one is not
      // a constructor fake. So if a parent declares $x and a child only assigns $this->x in its
      // constructor, the parent's declared $x stays in the map.
      if (current == null || field instanceof PhpDocProperty || (current instanceof FieldImpl && !(field instanceof MyRenamableFakePsiElement))) {
        allFields.put(field.getNameCS(), field);
      }
    }
  }

  @Override
  public Field[] getOwnFields() {
    // Flattens the multimap, so every field sharing a name is returned, for example a doc property
    // and a declared property with the same name.
    Collection<? extends Field> values = getOwnFieldMap().values();
    return values.toArray(Field.ARRAY_FACTORY.create(values.size()));
  }

  @Override
  public MultiMap<CharSequence, Field> getOwnFieldMap() {
    // The provider is built once, on first call; the CachedValue recomputes getOwnFieldsInternal
    // whenever this element changes.
    if (ownFieldsCache == null) {
      CachedValueProvider<MultiMap<CharSequence, Field>> provider = new CachedValueProvider<MultiMap<CharSequence, Field>>() {
        public Result<MultiMap<CharSequence, Field>> compute() {
          return new Result<MultiMap<CharSequence, Field>>(getOwnFieldsInternal(), PhpClassImpl.this);
        }
      };
      ownFieldsCache = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }
    return ownFieldsCache.getValue();
  }

  private MultiMap<CharSequence, Field> getOwnFieldsInternal() {
    MultiMap<CharSequence, Field> fields = MultiMap.create();
    PhpTypedStub stub = getStub();
    if (stub == null || ((PhpClassStub)stub).hasPropertyTags()) {
      final PhpDocComment comment = getDocComment();
      if (comment != null) {
        final List<PhpDocPropertyTag> tags = comment.getPropertyTags();
        for (final PhpDocPropertyTag tag : tags) {
          final PhpDocProperty phpDocProperty = tag.getProperty();
          // Tags without a name node are dropped, since their name could not key the map.
          if (phpDocProperty != null && phpDocProperty.getNameNode() != null) {
            fields.putValue(phpDocProperty.getName(), phpDocProperty);
          }
        }
      }
    }

    if (stub != null) {
      // Stub path: reads field and constant stubs directly under the class stub.
      final PsiElement[] classFields = stub.getChildrenByType(FIELDS, Field.ARRAY_FACTORY);
      for (PsiElement field : classFields) {
        fields.putValue(((Field)field).getName(), (Field) field);
      }
    }
    else {
      final List<PsiElement> fieldsChildren = findChildrenByType(FIELDS_TS);
      for (PsiElement element : fieldsChildren) {
        // Tree path: fields sit one level below the group nodes that FIELDS_TS matches.
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Field) {
            fields.putValue(((Field)child).getName(), (Field)child);
          }
        }
      }
    }

    // Example: a constructor containing $this->cache = [] with no declared $cache adds a fake
    // field named "cache". Names already present from the earlier steps never get a fake entry.
    if (FIELDS_FROM_CONSTRUCTORS && (stub == null || ((PhpClassStub)stub).hasConstructorFields())) {
      Map<String, AssignmentExpression> map = getAssignmentsPerField(this);
      for (String name : map.keySet()) {
        if (!fields.containsKey(name)) {
          AssignmentExpression expression = map.get(name);
          PhpPsiElement variable = expression.getVariable();
          // Entries are only recorded for FieldReference targets; this check guards the cast
          // before the fake field is built.
          if (variable instanceof FieldReference) {
            MyRenamableFakePsiElement field = new MyRenamableFakePsiElement(this, expression, (FieldReference)variable);
            fields.putValue(name, field);
          }
        }
      }
    }
    return fields;
  }

  @Override
  public Collection<Method> getMethods() {
    // Keys are lowercased, so foo and FOO share one slot.
    final Map<String, Method> allMethods = new HashMap<String, Method>();

    // The final false is the own-only flag, as findMethodByNameInternal shows, so inherited
    // methods are delivered too.
    PhpClassHierarchyUtils.processMethods(this, this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
          @Override
          public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
            String methodName = method.getName();
            if (!StringUtil.isEmpty(methodName)) {
              methodName = methodName.toLowerCase();
              final Method current = allMethods.get(methodName);
              final PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
              // The first method delivered for a name is kept, with two exceptions. It is replaced
              // when it comes from the Object root class, or when it is an abstract trait method
              // and the new one is concrete. For example, an abstract foo() from a trait gives way
              // to a concrete foo() delivered later.
              if (currentContainingClass == null || // take this method if there is no current one,
                  PhpLangUtil.isObject(currentContainingClass) || // OR the current one is defined in Object
                                 (current.isAbstract() && currentContainingClass.isTrait() && !method.isAbstract()) // OR abstract method from trait is overridden by concrete
                                 ) {
                allMethods.put(methodName, method);
              }
            }
            // Always continues, so the whole hierarchy is visited.
            return true;
          }
        },
        false);

    return allMethods.values();
  }

  @Override
  public Method[] getOwnMethods() {
    // Same lazy, self-dependent caching as ownFieldsCache.
    if (ownMethodsCache == null) {
      CachedValueProvider<Method[]> provider = new CachedValueProvider<Method[]>() {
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
    PhpTypedStub stub = getStub();
    if (stub == null || ((PhpClassStub)stub).hasMethodTags()) {
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        PhpDocMethod[] tags = comment.getMethods();
        if (tags.length > 0) {
          // Example: 3 declared methods and 2 @method tags give an array of length 5, with the tag
          // methods at indexes 3 and 4.
          Method[] children = new Method[normalMethods.length + tags.length];
          int i = 0;
          for (Method method : normalMethods) {
            children[i++] = method;
          }
          // doc-comment methods are stored through an Object[] view of the array
          for (PhpDocMethod tag : tags) {
            ((Object[]) children)[i++] = tag;
          }
          return children;
        }
      }
    }
    return normalMethods;
  }

  @Override
  public boolean hasMethodTags() {
    PhpDocComment comment = getDocComment();
    if (comment == null) {
      return false;
    }
    return comment.getMethods().length > 0;
  }

  @Override
  public boolean hasPropertyTags() {
    PhpDocComment comment = getDocComment();
    if (comment == null) {
      return false;
    }
    return comment.getPropertyTags().size() > 0;
  }

  @Override
  public boolean hasConstructorFields() {
    // Computes the whole own-field map and reports whether any constructor-derived fake field is
    // in it.
    for (Field ownField : getOwnFieldMap().values()) {
      if (ownField instanceof MyRenamableFakePsiElement) {
        return true;
      }
    }
    return false;
  }

  @Override
  @Nullable
  public String getSuperName() {
    final String superFQN = getSuperFQN();
    if (superFQN != null) {
      // Strips the namespace: "\A\Base" gives "Base", and a name with no backslash is returned
      // unchanged.
      final int i = superFQN.lastIndexOf('\\');
      return (i >= 0) ? superFQN.substring( i + 1 ) : superFQN;
    }
    return null;
  }

  @Override
  public String getSuperFQN() {
    // Interfaces have no superclass; their extended interfaces are reported by getInterfaceNames
    // instead.
    if (isInterface()) {
      return null;
    }

    PhpTypedStub stub = getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).getSuperclass();
    }

    final ClassReference superRef = getSuperRef();
    return superRef != null ? superRef.getFQN() : null;
  }

  @Nullable
  private ClassReference getSuperRef() {
    // getExtendsList asserts that the list exists; only its reference element may be null.
    final ExtendsList list = getExtendsList();
    return list.getReferenceElement();
  }

  @Override
  @Nullable
  public PhpClass getSuperClass() {
    String superName = getSuperFQN();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    // Interfaces look up interfaces and classes look up classes. A single match is returned
    // directly; otherwise selectBestClass chooses.
    final Collection<PhpClass> classes = (isInterface()) ? phpIndex.getInterfacesByFQN(superName) : phpIndex.getClassesByFQN(superName);
    if (classes.size() == 1) {
      return classes.iterator().next();
    }
    return selectBestClass(classes, this);
  }

  @Nullable
  public static PhpClass selectBestClass(Collection<PhpClass> classes, PhpPsiElement origin) {
    final String my = getPath(origin);

    if (my == null) {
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
        assert path != null;
        // Example: origin "/p/src/a/X.php" against "/p/src/a/B.php" shares 9 characters
        // ("/p/src/a/"), while "/p/vendor/B.php" shares 3 ("/p/"), so the first candidate wins.
        int i = StringUtil.commonPrefixLength(my, path);
        if (i > best) {
          best = i;
          bestClass = aClass;
        }
      }
    }
    return bestClass;
  }

  @Nullable
  static String getPath(PsiElement e) {
    final PsiFile file = e.getContainingFile();
    if (file == null) return null;
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    return virtualFile.getPath();
  }

  @NotNull
  public String getNamespaceName() {
    final PhpTypedStub stub = getStub();
    return stub != null ? ((PhpClassStub)stub).getNamespaceName() : super.getNamespaceName();
  }

  @NotNull
  @Override
  public String[] getInterfaceNames() {
    final PhpTypedStub stub = getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).getInterfaces();
    }
    // A class lists its implements clause, while an interface lists its extends clause, since
    // interfaces extend other interfaces. The values are fully qualified names.
    final List<ClassReference> referenceElements = !isInterface() ? getImplementsList().getReferenceElements() : getExtendsList().getReferenceElements();
    if (referenceElements.isEmpty()) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    String[] names = new String[referenceElements.size()];
    int i = 0;
    for(int j = 0, referenceElementsLength = referenceElements.size(); j < referenceElementsLength; j++) {
        ClassReference classReference = referenceElements.get(j);
        names[i++] = classReference.getFQN();
    }
    return names;
  }

  @Override
  public PhpClass[] getImplementedInterfaces() {
    List<PhpClass> interfaceList = new ArrayList<PhpClass>();

    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    // Every definition found for a name is added, so duplicate definitions all appear and
    // unresolved names add nothing.
    for (String fqn : getInterfaceNames()) {
        interfaceList.addAll(phpIndex.getInterfacesByFQN(fqn));
    }
    return interfaceList.toArray(new PhpClass[interfaceList.size()]);
  }

  @Override
  public boolean hasTraitUses() {
    PhpTypedStub stub = getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).hasTraitUses();
    }
    return getTraitNames().length > 0;
  }

  @NotNull
  public String[] getTraitNames() {
    PhpTypedStub stub = getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).getTraits();
    }
    return CachedValuesManager.getCachedValue(this, new CachedValueProvider<String[]>() {
      @Nullable
      public Result<String[]> compute() {
        final Set<String> names = new THashSet<String>();

        for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof PhpUseList) {
            final PhpUse[] declarations = ((PhpUseList)child).getDeclarations();
            for (PhpUse use : declarations) {
              final PhpReference reference = use.getTargetReference();
              if (reference != null){
                names.add(reference.getFQN());
              }
            }
          }
        }
        return new Result<String[]>(ArrayUtil.toStringArray(names), PhpClassImpl.this);
      }
    });
  }

  @Override
  public PhpClass[] getTraits() {
    List<PhpClass> traits = new ArrayList<PhpClass>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }
    return traits.toArray(new PhpClass[traits.size()]);
  }

  @Override
  public @NotNull String[] getMixinNames() {
    PhpTypedStub stub = getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).getMixins();
    }
    // Collects every type named in @mixin tags; one tag can name several types, and each of them
    // is added.
    return CachedValuesManager.getCachedValue(this, new CachedValueProvider<String[]>() {
      @Nullable
      public Result<String[]> compute() {
        final Set<String> names = new THashSet<String>();

        final PhpDocComment comment = getDocComment();
        if (comment == null) {
          return new Result<String[]>(ArrayUtil.EMPTY_STRING_ARRAY, PhpClassImpl.this);
        }

        PhpDocTag[] mixinTags = comment.getTagElementsByName("@mixin");
        for (PhpDocTag tag : mixinTags) {
          PhpType type = tag.getType();
          for (String value : type.getTypes()) {
            names.add(value);
          }
        }

        return new Result<String[]>(ArrayUtil.toStringArray(names), PhpClassImpl.this);
      }
    });
  }

  @Override
  public @NotNull PhpClass[] getMixins() {
    List<PhpClass> mixins = new ArrayList<PhpClass>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getMixinNames()) {
      // Mixins can resolve to any kind of class-like element, not only classes.
      mixins.addAll(phpIndex.getAnyByFQN(fqn));
    }
    return mixins.toArray(new PhpClass[mixins.size()]);
  }

  @Nullable
  public Method getConstructor() {
    PhpClass aClass = this;
    Set<PhpClass> visited = new THashSet<PhpClass>();

    while( aClass != null && !PhpLangUtil.isObject(aClass) ) {
      visited.add(aClass);

      if (aClass.isInterface()) {
        return null;
      }

      Method own = aClass.getOwnConstructor();
      if (own != null) return own;
      PhpClass[] traits = aClass.getTraits();
      for (PhpClass trait : traits) {
        Method constructor = trait.getOwnConstructor();
        if (constructor != null) return constructor;
      }
      aClass = aClass.getSuperClass();
      if( visited.contains( aClass ) ) { break; }
    }
    return null;
  }

  @Nullable
  public Method getOwnConstructor() {
    if (isInterface()) {
      return null;
    }
    // __construct
    final Method[] newOne = {null};
    final Method[] oldOne = {null};
    // Own methods only (final true). A CONSTRUCTOR-typed method ends the scan at once. The last
    // UNDEFINED-typed method seen is kept as a fallback and returned only when no CONSTRUCTOR
    // method exists.
    PhpClassHierarchyUtils.processMethods(this, this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
          public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
            Method.MethodType methodType = method.getMethodType(true);
            if (methodType == Method.MethodType.CONSTRUCTOR) {
              newOne[0] = method;
              return false;
            }
            else if (methodType == Method.MethodType.UNDEFINED) {
              oldOne[0] = method;
              return true;
            }
            return true;
          }
        },
        true);
    if (newOne[0] != null) {
      return newOne[0];
    }

    return oldOne[0];
  }

  /**
   * Parses the new name as a constant reference and moves its name node into this tree. Nothing
   * changes when the name is the same or this class has no name node; this element is returned
   * either way.
   */
  public PsiElement setName(@NotNull @NonNls String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null) {
      if (!name.equals(getName())) {
        final ConstantReference constantReference =
            PhpPsiElementFactory.createConstantReference(getProject(), name);
        final ASTNode newNameNode = constantReference.getNameNode();
        assert newNameNode != null;
        nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
      }
    }
    return this;
  }

  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpClass(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  @NotNull
  public Icon getIcon() {
    // Shows the plain class icon straight away; IconDeferrer later replaces it with the result of
    // CLASS_ICON_EVALUATOR.
    final Icon icon = IconDeferrer.getInstance().defer(PhpIcons.CLASS, this, CLASS_ICON_EVALUATOR);
    assert icon != null;
    return icon;
  }

  public boolean isAbstract() {
    final PhpClassStub stub = getStub();
    if (stub != null) {
      return stub.isAbstract();
    }
    // On the tree path, kind is read from the first child token; interfaces also count as abstract
    // here.
    return isInterface() || getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwABSTACT;
  }

  public boolean isFinal() {
    final PhpClassStub stub = getStub();
    if (stub != null) {
      return stub.isFinal();
    }
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwFINAL;
  }

  public boolean isAnonymous() {
    return StringUtil.isEmpty(getNameCS());
  }

  public boolean isInterface() {
    final PhpClassStub stub = getStub();
    if (stub != null) {
      return stub.isInterface();
    }
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwINTERFACE;
  }

  public boolean isTrait() {
    final PhpClassStub stub = getStub();
    if (stub != null) {
      return stub.isTrait();
    }
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwTRAIT;
  }

  /**
   * The stub path reads rule stubs directly, while the tree path gathers the rules nested in each
   * use list of the class.
   */
  public List<PhpTraitUseRule> getTraitUseRules() {
    if (getStub() != null) {
      PhpTraitUseRule[] stubRules = getStubOrPsiChildren(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRule.ARRAY_FACTORY);
      return stubRules != null ? Arrays.asList(stubRules) : Collections.<PhpTraitUseRule>emptyList();
    }
    final ArrayList<PhpTraitUseRule> rules = new ArrayList<PhpTraitUseRule>();
    for (PhpUseList useList : PsiTreeUtil.getChildrenOfTypeAsList(this, PhpUseList.class)) {
      for (PhpTraitUseRule rule : PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class)) {
        rules.add(rule);
      }
    }
    return rules;
  }

  @Override
  public boolean hasStaticMembers() {
    Set<PhpClass> visited = new THashSet<PhpClass>();
    PhpClass phpClass = this;

    do {
      if (phpClass.hasOwnStaticMembers()) {
        return true;
      }
      visited.add(phpClass);
      phpClass = phpClass.getSuperClass();
    } while (phpClass != null && !PhpLangUtil.isObject(phpClass) && !visited.contains(phpClass));

    return false;
  }

  @Override
  public boolean hasOwnStaticMembers() {
    final PhpTypedStub stub = getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).hasOwnStaticMembers();
    }

    // Doc @method entries are part of getOwnMethods and are checked too.
    for (Method method : getOwnMethods()) {
      if (method.isStatic()) {
        return true;
      }
    }

    // A constructor field written through self:: reports a static modifier (see
    // MyRenamableFakePsiElement.getModifier), so it counts here.
    for (Field field : getOwnFieldMap().values()) {
      if (field.getModifier().isStatic()) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public PhpModifier getModifier() {
    // Abstract is tested before final, and isAbstract is true for interfaces, so interfaces get
    // the abstract modifier.
    if (isAbstract()) {
      return PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
    }
    else if (isFinal()) {
      return PhpModifier.PUBLIC_FINAL_DYNAMIC;
    }
    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }

  @Override
  public void processDocs(final Processor<PhpDocComment> processor) {
    // Hands each visited class's doc comment, which may be null, to the processor. The result is
    // inverted, so a processor returning true stops the walk.
    PhpClassHierarchyUtils.processSuperClasses(this, true, false, new Processor<PhpClass>() {
      @Override
      public boolean process(final PhpClass aClass) {
        return !processor.process(aClass.getDocComment());
      }
    });
  }

  @NotNull
  public ExtendsList getExtendsList() {
    ExtendsList list = findChildByClass(ExtendsList.class);
     assert list != null;
     return list;
  }

  @NotNull
  public ImplementsList getImplementsList() {
    ImplementsList list = findChildByClass(ImplementsList.class);
    assert list != null;
    return list;
  }

  /**
   * Direct supers only, in the order superclass, interfaces, traits.
   */
  public PhpClass[] getSupers() {
    List<PhpClass> superClasses = new ArrayList<PhpClass>();

    PhpClass superClass = getSuperClass();
    if (superClass != null) {
      superClasses.add(superClass);
    }
    Collections.addAll(superClasses, getImplementedInterfaces());
    Collections.addAll(superClasses, getTraits());

    return superClasses.toArray(new PhpClass[superClasses.size()]);
  }

  @NotNull
  @Override
  public PhpType getType() {
    String fqn = getFQN();
    PhpType type = new PhpType().add(fqn);
    assert type != null;
    return type;
  }

  public String toString() {
    return "PhpClass: " + getName();
  }

  /**
   * Synthetic field standing for a property assigned in the class's own constructor. It is
   * anchored to the class, while navigation, parent, name and name node all come from the assigned
   * field reference. Its type comes from the assignment expression.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field {
    private AssignmentExpression myExpr;
    private final FieldReference myRef;

    @NotNull
    @Override
    public PsiElement getNavigationElement() {
      return myRef;
    }

    public MyRenamableFakePsiElement(PsiElement anchor, AssignmentExpression expr, @NotNull FieldReference ref) {
      super(anchor);
      myExpr = expr;
      myRef = ref;
    }

    public String getTypeName() {
      return "Constructor field";
    }

    public Icon getIcon() {
      return null;  
    }

    @NotNull
    public String getFQN() {
      // Example: a class whose FQN is "Foo" and a field named bar give "Foo->bar".
      return getContainingClass().getFQN() + "->" + getName();
    }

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
    public PsiElement getParent() {
      return myRef;
    }

    @Override
    public ASTNode getNameNode() {
      return myRef.getNameNode();
    }

    @NotNull
    public String getName() {
      return myRef.getName();
    }

    @NotNull
    public CharSequence getNameCS() {
      return getName();
    }

    @Override
    public PhpDocComment getDocComment() {
      return null;
    }

    @Override
    public void processDocs(final Processor<PhpDocComment> processor) {
      PhpClassHierarchyUtils.processSuperMembers(this, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
        @Override
        public boolean process(final PhpClassMember method, PhpClass subClass, PhpClass baseClass) {
          // Walks the same-named members of the supers and stops once the processor returns true.
          return !processor.process(method.getDocComment());
        }
      });
    }

    @NotNull
    public PhpModifier getModifier() {
      PhpExpression classReference = myRef.getClassReference();
      // Dynamic only when the qualifier text is exactly "$this" or "parent". The constructor scan
      // also accepts "self", so self::$x yields a static field.
      boolean dynamic = classReference != null && ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
      return PhpModifier.instance(PhpModifier.Access.PUBLIC, PhpModifier.Abstractness.IMPLEMENTED, dynamic ? PhpModifier.State.DYNAMIC : PhpModifier.State.STATIC);
    }

    @NotNull
    public PhpClass getContainingClass() {
      // Non-strict lookup from the reference, so the nearest enclosing PhpClass is returned.
      return PsiTreeUtil.getParentOfType(myRef, PhpClass.class, false);
    }

    public boolean isConstant() {
      return false;
    }

    @Override
    public PsiElement getDefaultValue() {
      return null;
    }

    public boolean isWriteAccess() {
      // Always true, since this field only exists because of an assignment to it.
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

    @NotNull
    public PhpType getType() {
      return myExpr.getType();
    }

    @Override
    public PsiElement getNameIdentifier() {
      return null;
    }

    public String toString() {
      return "FakeConstructorField " + getName();
    }
  }

  @Override
  @Nullable
  public Method findOwnMethodByName(@Nullable CharSequence name) {
    return findMethodByNameInternal(name, true);
  }

  @Override
  @Nullable
  public Method findMethodByName(@Nullable CharSequence name) {
    return findMethodByNameInternal(name, false);
  }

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
  public Field findOwnFieldByName(@Nullable CharSequence name, boolean findConstant) {
    // Several fields can share a name, so the first one whose constant flag matches is chosen.
    // This separates a constant and a property with the same name; a name with no entries gives
    // null.
    Collection<Field> fields = getOwnFieldMap().get(name);
    for (Field field : fields) {
      if (field.isConstant() == findConstant) {
        return field;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public Field findFieldByName(@Nullable final CharSequence name, final boolean findConstant) {
    if (name == null) {
      return null;
    }
    final Ref<Field> result = new Ref<Field>();
    // Keeps the first field found, but a constructor fake is replaced by a later declared field
    // and the walk keeps going until a non-fake field is held. Example: if C has a fake $x and its
    // parent P declares $x, P's field is returned. A fake is returned only when nothing else
    // matches.
    PhpClassHierarchyUtils.processSupers(this, true, false, new Processor<PhpClass>() {
      @Override
      public boolean process(PhpClass aClass) {
        Field field = aClass.findOwnFieldByName(name, findConstant);
        if (field != null && (result.isNull() || !(field instanceof MyRenamableFakePsiElement))) {
          result.set(field);
        }
        return result.isNull() || result.get() instanceof  MyRenamableFakePsiElement;
      }
    });
    return result.get();
  }

  @Nullable
  public static PhpClass getContainingClass(@NotNull PhpPsiElement point) {
    PsiElement parent;
    if (point instanceof PhpClass) {
      parent = point;
    }
    else {
      // A null result or a plain function, as judged by PhpRefactoringUtil.isFunction, gives null;
      // a Method found is mapped to its containing class.
      parent = PsiTreeUtil.getParentOfType(point, PhpClass.class, com.jetbrains.php.lang.psi.elements.Function.class);
      if (parent == null || PhpRefactoringUtil.isFunction(parent)) {
        return null;
      }
      if (parent instanceof Method) {
        parent = ((Method) parent).getContainingClass();
      }
    }
    return (PhpClass)parent;
  }

  @NotNull
  @Override
  public String getPresentableFQN() {
    String fqn = getFQN();
    String presentableFqn = PhpLangUtil.toPresentableFQN(fqn);
    assert presentableFqn != null;
    return presentableFqn;
  }

  /**
   * Shares the original class's AST node but reports the alias from getName.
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
      // Built from the namespace and the name of the underlying node, joined directly, so the FQN
      // keeps the original class name while getName gives the alias.
      String fqn = super.getNamespaceName() + super.getName();
      assert fqn != null;
      return fqn;
    }

    public PhpClass getOriginalClass() {
      return originalClazz;
    }
  }

  @NotNull
  public static Map<String, AssignmentExpression> getAssignmentsPerField(PhpClass phpClass) {
    Map<String, AssignmentExpression> cachedValue = CachedValuesManager.getCachedValue(phpClass, new ConstructorAssignmentsCachedValueProvider(phpClass));
    assert cachedValue != null;
    return cachedValue;
  }

  private static class ConstructorAssignmentsCachedValueProvider implements CachedValueProvider<Map<String, AssignmentExpression>> {
    private final PhpClass myClass;

    public ConstructorAssignmentsCachedValueProvider(PhpClass aClass) {
      myClass = aClass;
    }

    @NotNull
    @Override
    public Result<Map<String, AssignmentExpression>> compute() {
      // Uses getOwnConstructor, so a class without its own constructor gets an empty map.
      Method myMethod = myClass != null ? myClass.getOwnConstructor() : null;
      final Map<String, AssignmentExpression> accessMap = ContainerUtil.newTroveMap();
      if (myMethod != null) {
        myMethod.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpAssignmentExpression(AssignmentExpression expr) {
            PsiElement v = expr.getVariable();
            if (v instanceof FieldReference) {
              try {
                FieldReference reference = (FieldReference)v;
                final PhpExpression classReference = reference.getClassReference();
                // Only targets qualified by "$this" or "self" that have a name node count. Later
                // assignments overwrite earlier ones: after $this->a = 1; $this->a = 2; the entry
                // for "a" is the second.
                if (classReference != null &&
                    ("$this".equals(classReference.getText()) || "self".equals(classReference.getText())) &&
                    reference.getNameNode() != null) {
                  String name = reference.getName();
                  if (StringUtil.isNotEmpty(name)) {
                    accessMap.put(name, expr);
                  }
                }
              }
              catch (ProcessCanceledException e) {
                // Cancellation is rethrown unchanged so it is not wrapped; any other failure is
                // rethrown with the expression and class text attached.
                throw e;
              }
              catch (Exception e) {
                throw new RuntimeException("expr = " + expr.getText() + " for " + myClass.getText(), e);
              }
            }
          }

          @Override
          public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
            // Compound and multiple assignments are routed through the same handler.
            visitPhpAssignmentExpression(expression);
          }

          @Override
          public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
            visitPhpAssignmentExpression(multiassignmentExpression);
          }
        });
      }
      // The result depends on the class, so any edit to it recomputes the map.
      Result<Map<String, AssignmentExpression>> result = new Result<Map<String, AssignmentExpression>>(accessMap, myClass);
      assert result != null;
      return result;
    }
  }
}
