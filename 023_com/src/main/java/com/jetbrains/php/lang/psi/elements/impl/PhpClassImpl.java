/*
 * Models a PHP class, interface or trait as a PSI element. Most questions about it are answered
 * from the green stub when one exists, and from the parsed tree otherwise. The class's own fields
 * and own methods are each kept in a cached value tied to this element. Those members combine
 * declared members with doc-comment @property and @method tags. Fields also include synthetic
 * entries built from assignments to $this or self members inside the class's own constructor.
 * Queries over the whole hierarchy walk supertypes through PhpClassHierarchyUtils, or resolve
 * stored names into classes with PhpIndex. MyRenamableFakePsiElement represents each
 * constructor-assigned field, and ConstructorAssignmentsCachedValueProvider collects the
 * assignments it is built from.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiErrorElement;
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
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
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
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassImpl extends PhpNamedElementImpl<PhpClassStub> implements PhpClass {

  /**
   * Gates the constructor step in getOwnFieldsInternal; with true, properties assigned in the own
   * constructor but declared nowhere else become synthetic fields of the class.
   */
  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;
  /**
   * Tree element types of the declaration groups that hold properties and constants; used only on
   * the tree path, where the Field children are pulled out of each group.
   */
  private static final TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  /**
   * Runs through IconDeferrer rather than on the caller's path, because the hierarchy walk below
   * can be slow. The kind checks come first, so an abstract class deriving from Exception still
   * gets the abstract-class icon.
   */
  private static final Function<PhpClass, Icon> CLASS_ICON_EVALUATOR = clazz -> {
    if (clazz.isTrait()) {
      return PhpIcons.TRAIT;
    }
    if (clazz.isInterface()) {
      return PhpIcons.INTERFACE;
    }
    if (clazz.isAbstract()) {
      return PhpIcons.ABSTRACT_CLASS;
    }

    // The flags are Refs because the lambda passed to processSuperClasses cannot assign plain
    // local variables.
    final Ref<Boolean> isTestClassRef = new Ref<>(false);
    final Ref<Boolean> isExceptionClassRef = new Ref<>(false);

    // resolving superclasses needs the indices, which are unavailable in dumb mode
    if (clazz.isValid() && !DumbService.getInstance(clazz.getProject()).isDumb()) {
      PhpClassHierarchyUtils.processSuperClasses(clazz, true, true, aClass -> {
        if (PhpUnitUtil.isRootTestClass(aClass)) {
          isTestClassRef.set(true);
        }
        else if (PhpLangUtil.equalsClassNames("Exception", aClass.getNameCS())) {
          isExceptionClassRef.set(true);
        }
        // Returning false stops the walk, so whichever of the two markers is met first decides.
        // The other flag stays false in that case.
        return !isTestClassRef.get() && !isExceptionClassRef.get();
      });
    }

    if (isTestClassRef.get()) {
      return PhpIcons.PHP_TEST_CLASS;
    }
    if (isExceptionClassRef.get()) {
      // A final exception class gets its own icon, distinct from the plain final-class icon below.
      if (clazz.isFinal()) {
        return PhpIcons.FINAL_EXCEPTION;
      }
      return PhpIcons.EXCEPTION;
    }
    if (clazz.isFinal()) {
      return PhpIcons.FINAL_CLASS;
    }

    return PhpIcons.CLASS;
  };

  /**
   * Stub element types of single properties and constants; used to read fields straight from the
   * stub without loading the tree.
   */
  public static final TokenSet FIELDS = TokenSet.create(PhpStubElementTypes.CLASS_FIELD, PhpStubElementTypes.CLASS_CONST);
  /**
   * Created lazily on the first getOwnFieldMap call. The value is recomputed when this element
   * changes, because the class itself is the result's dependency.
   */
  private CachedValue<MultiMap<CharSequence, Field>> ownFieldsCache;
  private CachedValue<Method[]> ownMethodsCache;

  public PhpClassImpl(ASTNode node) {
    super(node);
  }

  public PhpClassImpl(PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }

  @Override
  public Collection<Field> getFields() {
    // Keying on the name plus the constant flag lets a property and a constant of the same name
    // both appear in the result.
    final Map<Pair<String, Boolean>, Field> allFields = new HashMap<>();
    getFieldsInternal(this, allFields);
    return allFields.values();
  }

  private static void getFieldsInternal(PhpClass phpClass, final Map<Pair<String, Boolean>, Field> allFields) {
    PhpClassHierarchyUtils.processFields(phpClass, phpClass, (field, subClass, baseClass) -> {
      String name = field.getName();
      if (!StringUtil.isEmpty(name)) {
        // Fields and constants share a name space only within their own kind, so the key pairs the
        // case-sensitive name with the constant flag; "Foo" and "foo" stay separate entries.
        Pair<String, Boolean> key = Pair.create(name, field.isConstant());
        Field current = allFields.get(key);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
        // An existing entry is replaced only when the incoming field is not constructor-derived
        // and the current one belongs to no class, to Object or to a trait. For example, if a
        // trait's $x is met first and then a class's own $x, the class field replaces it. A second
        // regular-class $x met later would not replace the first.
        if ((current == null || !(field instanceof MyRenamableFakePsiElement)) &&
            (currentContainingClass == null || PhpLangUtil.isObject(currentContainingClass) || currentContainingClass.isTrait())) {
          allFields.put(key, field);
        }
      }
      return true;
    }, false);
  }

  @Override
  public Field[] getOwnFields() {
    Collection<? extends Field> values = getOwnFieldMap().values();
    // Sizes the target array to the map's value count, so toArray fills it without allocating
    // another.
    return values.toArray(Field.ARRAY_FACTORY.create(values.size()));
  }

  @Override
  public MultiMap<CharSequence, Field> getOwnFieldMap() {
    if (ownFieldsCache == null) {
      CachedValueProvider<MultiMap<CharSequence, Field>> provider = () -> new CachedValueProvider.Result<>(getOwnFieldsInternal(), this);
      ownFieldsCache = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }
    return ownFieldsCache.getValue();
  }

  private MultiMap<CharSequence, Field> getOwnFieldsInternal() {
    MultiMap<CharSequence, Field> fields = MultiMap.create();
    // getGreenStub gives the stub only while one is held, without forcing the tree to load; null
    // means the tree is the source.
    PhpClassStub stub = (PhpClassStub)getGreenStub();
    // The doc comment is parsed only when there is no stub, or the stub records that @property
    // tags exist. This avoids loading the tree for classes without tags. Tag properties are added
    // before the declared fields.
    if (stub == null || stub.hasPropertyTags()) {
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        List<PhpDocPropertyTag> tags = comment.getPropertyTags();
        for (PhpDocPropertyTag tag : tags) {
          PhpDocProperty phpDocProperty = tag.getProperty();
          if (phpDocProperty != null) {
            final String phpDocPropertyName = phpDocProperty.getName();
            // Tags whose property has an empty name are skipped, so the map never holds an empty
            // key from a tag.
            if (!phpDocPropertyName.isEmpty()) {
              fields.putValue(phpDocPropertyName, phpDocProperty);
            }
          }
        }
      }
    }
    if (stub != null) {
      // Stub path: each direct stub child that is a property or constant declaration is added
      // under its name.
      for (PsiElement field : stub.getChildrenByType(FIELDS, Field.ARRAY_FACTORY)) {
        fields.putValue(((Field)field).getName(), (Field)field);
      }
    }
    else {
      for (PsiElement element : findChildrenByType(FIELDS_TS)) {
        // Declaration groups also contain non-field children such as separators, so only Field
        // children are taken.
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Field) {
            fields.putValue(((Field)child).getName(), (Field)child);
          }
        }
      }
    }

    if (FIELDS_FROM_CONSTRUCTORS) {
      // With a stub, constructor assignments are scanned only when the stub says there are
      // constructor fields. This keeps the constructor body from being parsed for classes without
      // them.
      if (stub == null || stub.hasConstructorFields()) {
        Map<String, AssignmentExpression> map = getAssignmentsPerField(this);
        for (String name : map.keySet()) {
          // Any own entry with that name suppresses the synthetic field, whether it came from a
          // declaration, a tag or a constant.
          if (!fields.containsKey(name)) {
            AssignmentExpression expression = map.get(name);
            PhpPsiElement variable = expression.getVariable();

            // The synthetic field is anchored at this class but keeps the assignment and its field
            // reference for type and navigation.
            if (variable instanceof FieldReference) {
              MyRenamableFakePsiElement field = new MyRenamableFakePsiElement(this, expression, (FieldReference)variable);
              fields.putValue(name, field);
            }
          }
        }
      }
    }

    return fields;
  }

  @Override
  public Collection<Method> getMethods() {
    // Keys are lower-cased because PHP method names are case-insensitive; "doIt" and "DOIT"
    // collide on the key "doit".
    final Map<String, Method> allMethods = new HashMap<>();
    PhpClassHierarchyUtils.processMethods(this, this, (method, subClass, baseClass) -> {
      String methodName = method.getName();
      if (!StringUtil.isEmpty(methodName)) {
        methodName = methodName.toLowerCase();
        Method current = allMethods.get(methodName);
        PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
        // A later method replaces the current one only if there is none yet, the current one comes
        // from Object, or the current one is an abstract trait method and the new one is concrete.
        // In that last case, a concrete doIt seen after a trait's abstract doIt takes its place.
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
    // Built lazily like ownFieldsCache, and recomputed when this element changes.
    if (ownMethodsCache == null) {
      CachedValueProvider<Method[]> provider = () -> new CachedValueProvider.Result<>(getOwnMethodsInternal(), this);
      ownMethodsCache = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }
    return ownMethodsCache.getValue();
  }

  public Method[] getOwnMethodsInternal() {
    // Declared methods, read from stub children when a stub exists and from tree children
    // otherwise.
    Method[] normalMethods = getStubOrPsiChildren(PhpStubElementTypes.CLASS_METHOD, Method.ARRAY_FACTORY);
    PhpClassStub stub = (PhpClassStub)getGreenStub();
    // As with fields, the doc comment is read only without a stub or when the stub records @method
    // tags.
    if (stub == null || stub.hasMethodTags()) {
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        PhpDocMethod[] tags = comment.getMethods();
        if (tags.length > 0) {
          // Declared methods come first and @method tags follow. For example, 3 declared methods
          // and 2 tags give an array of length 5 with the tags at indexes 3 and 4.
          Method[] children = new Method[normalMethods.length + tags.length];
          int i = 0;
          for (Method method : normalMethods) {
            children[i++] = method;
          }
          for (PhpDocMethod tag : tags) {
            children[i++] = tag;
          }

          return children;
        }
      }
    }

    // Without tags, the declared-method array is returned as is, with no copy.
    return normalMethods;
  }

  @Override
  public boolean hasMethodTags() {
    // Reads the doc comment directly with no stub shortcut, so it reflects the current tree.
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
    // Goes through the cached own-field map, so it reports whether the constructor step added at
    // least one synthetic field.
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
    String superFQN = getSuperFQN();
    if (superFQN != null) {
      // Keeps the part after the last backslash. "\A\B\Base" gives "Base", while a name without
      // backslashes is returned unchanged.
      int i = superFQN.lastIndexOf('\\');
      return i >= 0 ? superFQN.substring(i + 1) : superFQN;
    }
    return null;
  }


  @Override
  public String getSuperFQN() {
    // An interface's extends list names parent interfaces, which getInterfaceNames reports
    // instead, so no superclass name is given here.
    if (isInterface()) {
      return null;
    }

    PhpClassStub stub = (PhpClassStub)getGreenStub();
    if (stub != null) {
      return stub.getSuperclass();
    }

    ClassReference superRef = getSuperRef();
    return superRef != null ? superRef.getFQN() : null;
  }

  @Nullable
  private ClassReference getSuperRef() {
    final ExtendsList list = getExtendsList();
    // Only the first reference of the extends list counts; an empty list yields null.
    return ContainerUtil.getFirstItem(list.getReferenceElements());
  }

  @Override
  @Nullable
  public PhpClass getSuperClass() {
    String superName = getSuperFQN();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    Collection<PhpClass> classes = isInterface() ? phpIndex.getInterfacesByFQN(superName) : phpIndex.getClassesByFQN(superName);
    // A unique match is returned at once; zero or several candidates go to selectBestClass.
    if (classes.size() == 1) {
      return classes.iterator().next();
    }
    else {
      return selectBestClass(classes, this);
    }
  }

  @Nullable
  public static PhpClass selectBestClass(Collection<PhpClass> classes, PhpPsiElement origin) {
    // Without a file path for the origin there is nothing to compare against, so no class is
    // chosen.
    String my = getPath(origin);
    if (my == null) {
      return null;
    }

    int best = 0;
    PhpClass bestClass = null;

    if (classes.size() > 0) {
      for (PhpClass aClass : classes) {
        if (aClass.getContainingFile() == origin.getContainingFile()) { // if not clear, return which is in the same file
          return aClass;
        }
        String path = getPath(aClass);
        assert path != null;
        // Example: for an origin at /p/src/a/X.php, /p/src/a/Y.php shares 9 characters and
        // /p/vendor/Y.php shares 3, so the first wins. Equal lengths keep the candidate met
        // earlier, and a candidate sharing no prefix is never chosen.
        int i = StringUtil.commonPrefixLength(my, path);
        if (i > best) { // prefer the longest common path prefix
          best = i;
          bestClass = aClass;
        }
      }
    }

    return bestClass;
  }

  @Nullable
  static String getPath(PsiElement e) {
    // Returns null when the element has no containing file or that file has no VirtualFile behind
    // it.
    PsiFile file = e.getContainingFile();
    if (file == null) return null;
    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;
    return virtualFile.getPath();
  }

  @NotNull
  @Override
  public String getNamespaceName() {
    // The stub's namespace avoids walking the tree for the namespace declaration.
    final PhpClassStub stub = (PhpClassStub)getGreenStub();
    if (stub != null) {
      return stub.getNamespaceName();
    }
    return super.getNamespaceName();
  }

  @NotNull
  @Override
  public String[] getInterfaceNames() {
    final PhpClassStub stub = (PhpClassStub)getGreenStub();
    if (stub != null) {
      return stub.getInterfaces();
    }

    // For an interface the parents are in the extends list, and for a class in the implements
    // list.
    List<ClassReference> referenceElements = !isInterface() ? getImplementsList().getReferenceElements() :
                                             getExtendsList().getReferenceElements();
    if (referenceElements.isEmpty()) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }

    String[] names = new String[referenceElements.size()];
    for (int i = 0, referenceElementsLength = referenceElements.size(); i < referenceElementsLength; i++) {
      // Names are the references' FQNs in source order.
      names[i] = referenceElements.get(i).getFQN();
    }
    return names;
  }

  @Override
  public PhpClass[] getImplementedInterfaces() {
    final List<PhpClass> interfaceList = new ArrayList<>();

    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getInterfaceNames()) {
      // One name can resolve to several interfaces, all of which are added; names with no match
      // contribute nothing.
      interfaceList.addAll(phpIndex.getInterfacesByFQN(fqn));
    }

    return interfaceList.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  public boolean hasTraitUses() {
    PhpClassStub stub = (PhpClassStub) getGreenStub();
    if (stub != null) {
      return stub.hasTraitUses();
    }
    // Without a stub, any resolved use declaration among the direct children counts as a trait
    // use.
    return getTraitNames().length > 0;
  }

  @NotNull
  @Override
  public String[] getTraitNames() {
    final PhpClassStub stub = (PhpClassStub)getGreenStub();
    if (stub != null) {
      return stub.getTraits();
    }
    // Cached on this element and recomputed when it changes. Only use lists that are direct
    // children of the class are read, so imports outside the class body are not included.
    return CachedValuesManager.getCachedValue(this, () -> {
      Set<String> names = new THashSet<>();
      for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof PhpUseList) {
          PhpUse[] declarations = ((PhpUseList)child).getDeclarations();
          for (PhpUse use : declarations) {
            PhpReference reference = use.getTargetReference();
            if (reference != null) {
              // Collecting into a set removes duplicate trait names; the resulting array's order
              // is not the source order.
              names.add(reference.getFQN());
            }
          }
        }
      }
      return new CachedValueProvider.Result<>(ArrayUtil.toStringArray(names), this);
    });
  }

  @Override
  public PhpClass[] getTraits() {
    final List<PhpClass> traits = new ArrayList<>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }

    return traits.toArray(PhpClass.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public String[] getMixinNames() {
    final PhpClassStub stub = (PhpClassStub)getGreenStub();
    if (stub != null) {
      return stub.getMixins();
    }

    // Collects every type named by @mixin tags in the class's doc comment, cached on this element.
    return CachedValuesManager.getCachedValue(this, () -> {
      Set<String> names = new THashSet<>();
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        PhpDocTag[] mixinTags = comment.getTagElementsByName("@mixin");
        for (PhpDocTag tag : mixinTags) {
          PhpType type = tag.getType();
          names.addAll(type.getTypes());
        }
      }
      return new CachedValueProvider.Result<>(ArrayUtil.toStringArray(names), this);
    });
  }

  @Override
  public PhpClass[] getMixins() {
    final List<PhpClass> mixins = new ArrayList<>();

    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for (String fqn : getMixinNames()) {
      // getAnyByFQN is used because a mixin may name any kind of type, not only a class.
      mixins.addAll(phpIndex.getAnyByFQN(fqn));
    }

    return mixins.toArray(PhpClass.EMPTY_ARRAY);
  }

  @Override
  @Nullable
  public Method getConstructor() {
    PhpClass aClass = this;
    Set<PhpClass> visited = new THashSet<>();
    // Walks up the superclass chain. At each level it checks the class's own constructor, then
    // each used trait's own constructor in trait order. It stops at null or Object. Meeting an
    // interface yields null.
    while (aClass != null && !PhpLangUtil.isObject(aClass)) {
      visited.add(aClass);
      if (aClass.isInterface()) {
        return null;
      }

      Method own = aClass.getOwnConstructor();
      if (own != null) {
        return own;
      }

      for (PhpClass trait : aClass.getTraits()) {
        Method constructor = trait.getOwnConstructor();
        if (constructor != null) {
          return constructor;
        }
      }

      aClass = aClass.getSuperClass();
      // The visited check runs after moving up, so a class met a second time ends the walk before
      // it is processed again.
      if (visited.contains(aClass)) {
        break; // cyclic hierarchy
      }
    }

    return null;
  }

  @Override
  @Nullable
  public Method getOwnConstructor() {
    // Interfaces have no constructor of their own here.
    if (isInterface()) {
      return null;
    }

    final Method[] newOne = {null};
    final Method[] oldOne = {null};

    // The final true restricts processMethods to this class's own methods, matching
    // findOwnMethodOnly in findMethodByNameInternal.
    PhpClassHierarchyUtils.processMethods(this, this, (method, subClass, baseClass) -> {
      Method.MethodType methodType = method.getMethodType(true);
      if (methodType == Method.MethodType.CONSTRUCTOR) {
        // A CONSTRUCTOR-type method wins at once and stops the walk.
        newOne[0] = method;
        return false;
      }
      if (methodType == Method.MethodType.UNDEFINED) {
        // An UNDEFINED-type method is kept as a fallback; the last one seen is returned only if no
        // CONSTRUCTOR-type method exists.
        oldOne[0] = method;
      }
      return true;
    }, true);

    if (newOne[0] != null) {
      return newOne[0];
    }
    return oldOne[0];
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Nothing changes for an unnamed class or when the name is the same.
    if (nameNode != null && !name.equals(getName())) {
      // A constant reference is created from the new name only to get a correctly lexed name node,
      // which then replaces the old name node in the tree.
      final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), name);
      final ASTNode newNameNode = constantReference.getNameNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    // PHP visitors get the class-specific callback, and other visitors fall back to the generic
    // element dispatch.
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)psiElementVisitor).visitPhpClass(this);
    }
    else {
      super.accept(psiElementVisitor);
    }
  }

  @NotNull
  @Override
  public Icon getIcon() {
    // The plain class icon is shown at once, and CLASS_ICON_EVALUATOR supplies the final icon for
    // this element once it has been computed.
    return IconDeferrer.getInstance().defer(PhpIcons.CLASS, this, CLASS_ICON_EVALUATOR);
  }

  @Override
  public boolean isAbstract() {
    PhpClassStub stub = (PhpClassStub) getGreenStub();
    if (stub != null) {
      return stub.isAbstract();
    }

    // On the tree path an interface counts as abstract; otherwise the class is abstract only when
    // its first child node is the abstract keyword token.
    return isInterface() || getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwABSTACT;
  }

  @Override
  public boolean isFinal() {
    PhpClassStub stub = (PhpClassStub) getGreenStub();
    if (stub != null) {
      return stub.isFinal();
    }

    // The modifier keyword is expected as the first child node of the class; any other first node
    // means not final.
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwFINAL;
  }

  @Override
  public boolean isAnonymous() {
    // Only tree-backed classes can be anonymous. An unnamed class directly under a new expression
    // qualifies, unless a parse error inside it makes the missing name a syntax problem.
    return getStub() == null
           && getParent() instanceof NewExpression
           && getNameNode() == null
           && findChildByClass(PsiErrorElement.class) == null;
  }

  @Override
  public boolean isInterface() {
    PhpClassStub stub = (PhpClassStub) getGreenStub();
    if (stub != null) {
      return stub.isInterface();
    }
    // The declaration keyword being the first child node marks the kind, as in isFinal and
    // isTrait.
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwINTERFACE;
  }

  @Override
  public boolean isTrait() {
    PhpClassStub stub = (PhpClassStub) getGreenStub();
    if (stub != null) {
      return stub.isTrait();
    }
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwTRAIT;
  }

  @Override
  public List<PhpTraitUseRule> getTraitUseRules() {
    if (getGreenStub() != null) {
      // Stub path: trait use rules are stored as stub children of the class. An empty result
      // becomes the shared empty list.
      PhpTraitUseRule[] stubRules = getStubOrPsiChildren(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRule.ARRAY_FACTORY);
      if (stubRules.length > 0) {
        return Arrays.asList(stubRules);
      }
      else {
        return Collections.emptyList();
      }
    }
    ArrayList<PhpTraitUseRule> rules = new ArrayList<>();
    // Tree path: rules are collected from inside each use list that is a direct child of the
    // class, in source order.
    List<PhpUseList> useLists = PsiTreeUtil.getChildrenOfTypeAsList(this, PhpUseList.class);
    for (PhpUseList useList : useLists) {
      rules.addAll(PsiTreeUtil.getChildrenOfTypeAsList(useList, PhpTraitUseRule.class));
    }
    return rules;
  }

  @Override
  public boolean hasStaticMembers() {
    // Walks this class and its superclasses until one reports static members. Reaching null or
    // Object gives false, and so does revisiting a class in a cyclic hierarchy.
    Set<PhpClass> visited = new THashSet<>();
    PhpClass phpClass = this;
    do {
      if (phpClass.hasOwnStaticMembers()) {
        return true;
      }

      visited.add(phpClass);

      phpClass = phpClass.getSuperClass();
      if (phpClass == null || PhpLangUtil.isObject(phpClass)) {
        return false;
      }
    }
    while (!visited.contains(phpClass));
    return false;
  }

  @Override
  public boolean hasOwnStaticMembers() {
    PhpClassStub stub = (PhpClassStub) getGreenStub();
    if (stub != null) {
      // The stub stores this flag directly, so no members are loaded.
      return stub.hasOwnStaticMembers();
    }

    // Tree path: any static own method, including @method tag entries, or any static own field
    // answers true.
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

  @NotNull
  @Override
  public PhpModifier getModifier() {
    // Abstract is checked first, so an interface (abstract by isAbstract) gets the abstract
    // modifier even if final were also set.
    if (isAbstract()) {
      return PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
    } else if (isFinal()) {
      return PhpModifier.PUBLIC_FINAL_DYNAMIC;
    }
    return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }

  @Override
  public void processDocs(Processor<PhpDocComment> processor) {
    // Hands each superclass's doc comment, which may be null, to the processor. Because the result
    // is negated, the walk continues while the processor returns false and stops once it returns
    // true.
    PhpClassHierarchyUtils.processSuperClasses(this, true, false,
                                               aClass -> !processor.process(aClass.getDocComment()));
  }

  @NotNull
  @Override
  public ExtendsList getExtendsList() {
    // Annotated not-null because the parser is expected to give every class an extends-list child,
    // even an empty one.
    final ExtendsList list = (ExtendsList)findChildByClass(ExtendsList.class);
    /** @noinspection ConstantConditions*/
    return list;
  }

  @NotNull
  @Override
  public ImplementsList getImplementsList() {
    final ImplementsList list = (ImplementsList)findChildByClass(ImplementsList.class);
    /** @noinspection ConstantConditions*/
    return list;
  }

  @Override
  public PhpClass[] getSupers() {
    // Order of the result: superclass first if resolved, then every resolved interface, then every
    // resolved trait.
    final List<PhpClass> superClasses = new ArrayList<>();
    final PhpClass superClass = getSuperClass();
    if (superClass != null) {
      superClasses.add(superClass);
    }
    Collections.addAll(superClasses, getImplementedInterfaces());
    Collections.addAll(superClasses, getTraits());
    return superClasses.toArray(PhpClass.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public PhpType getType() {
    if (isAnonymous()) {
      // An anonymous class has no FQN, so its type is a synthetic name built from its text offset
      // (offset 120 gives "__anonymous@120"), plus its superclass and interfaces.
      PhpType type = new PhpType().add("__anonymous@" + getTextOffset());
      type.add(getSuperFQN());
      for (String s : getInterfaceNames()) {
        type.add(s);
      }
      return type;
    }

    final String fqn = getFQN();
    return new PhpType().add(fqn);
  }

  @Override
  public String toString() {
    return "PhpClass: " + getName();
  }

  @Override
  @Nullable
  public Method findOwnMethodByName(@Nullable final CharSequence name) {
    return findMethodByNameInternal(name, true);
  }

  @Override
  @Nullable
  public Method findMethodByName(@Nullable CharSequence name) {
    return findMethodByNameInternal(name, false);
  }

  @Nullable
  private Method findMethodByNameInternal(@Nullable CharSequence name, boolean findOwnMethodOnly) {
    // A null name matches nothing and returns null before any hierarchy walk.
    if (name == null) {
      return null;
    }

    final Ref<Method> result = new Ref<>();
    PhpClassHierarchyUtils.HierarchyMethodProcessor myMethodProcessor = (method, subClass, baseClass) -> {
      // The first method whose name PhpLangUtil.equalsMethodNames accepts is kept, and returning
      // false ends the walk.
      if (PhpLangUtil.equalsMethodNames(name, method.getNameCS())) {
        result.set(method);
        return false;
      }
      return true;
    };

    // findOwnMethodOnly limits the walk to this class's own methods when true.
    PhpClassHierarchyUtils.processMethods(this, this, myMethodProcessor, findOwnMethodOnly);

    return result.get();
  }

  @Override
  @Nullable
  public Field findOwnFieldByName(@Nullable final CharSequence name, final boolean findConstant) {
    // All own entries under the name are scanned, and the first whose constant flag matches is
    // returned. A property and a constant sharing a name are therefore told apart.
    final Collection<Field> fields = getOwnFieldMap().get(name);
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

    final Ref<Field> result = new Ref<>();
    PhpClassHierarchyUtils.processSupers(this, true, false, aClass -> {
      Field found = aClass.findOwnFieldByName(name, findConstant);
      // A declared field always replaces a stored constructor-derived one, while a
      // constructor-derived field is stored only when nothing has been found yet.
      if (found != null && (result.isNull() || !(found instanceof MyRenamableFakePsiElement))) {
        result.set(found);
      }
      // Search continues past a constructor-derived field in the hope of finding a declared one
      // further up; if none is found, the constructor-derived field found first is kept.
      return result.isNull() || result.get() instanceof MyRenamableFakePsiElement;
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
      // The nearest enclosing class or function decides; none, or a plain function, means no
      // containing class.
      parent = PsiTreeUtil.getParentOfType(point, PhpClass.class, com.jetbrains.php.lang.psi.elements.Function.class);
      if (null == parent || PhpRefactoringUtil.isFunction(parent)) return null;
      if (parent instanceof Method) {
        // For a method the class is taken from the method, not from the tree position.
        parent = ((Method) parent).getContainingClass();
      }
    }
    return (PhpClass)parent;
  }

  @NotNull
  @Override
  public String getPresentableFQN() {
    return PhpLangUtil.toPresentableFQN(getFQN());
  }

  /**
   * Stands for a property that is only assigned in the constructor. It is anchored at the class,
   * but its parent and navigation target are the field reference on the assignment's left side.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field {
    private final AssignmentExpression myExpr;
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

    @Override
    public Icon getIcon() {
      return null;
    }

    @NotNull
    @Override
    public String getFQN() {
      // Joins the class FQN and the property name with "->", so property bar of \A\Foo gives
      // "\A\Foo->bar".
      return getContainingClass().getFQN() + "->" + getName();
    }

    @NotNull
    @Override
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
    @Override
    public String getName() {
      return myRef.getName();
    }

    @NotNull
    @Override
    public CharSequence getNameCS() {
      return getName();
    }

    @Override
    public PhpDocComment getDocComment() {
      return null;
    }

    @Override
    public void processDocs(Processor<PhpDocComment> processor) {
      // Takes docs from same-named members in supertypes, since this field has no doc comment of
      // its own.
      PhpClassHierarchyUtils.processSuperMembers(this, (method, subClass, baseClass) -> !processor.process(method.getDocComment()));
    }

    @NotNull
    @Override
    public PhpModifier getModifier() {
      PhpExpression classReference = myRef.getClassReference();
      // Only $this or parent as the qualifier makes the field dynamic. A self-qualified
      // assignment, which the constructor scan also collects, therefore yields a static field.
      boolean dynamic = classReference != null && ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
      return PhpModifier.instance(PhpModifier.Access.PUBLIC, PhpModifier.Abstractness.IMPLEMENTED,
                                  dynamic ? PhpModifier.State.DYNAMIC : PhpModifier.State.STATIC);
    }

    @NotNull
    @Override
    public PhpClass getContainingClass() {
      // The search includes myRef itself and then moves upward to the nearest enclosing class.
      return (PhpClass)PsiTreeUtil.getParentOfType(myRef, PhpClass.class, false);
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

    @NotNull
    @Override
    public PhpType getType() {
      // The field's type is taken from the collected assignment expression.
      return myExpr.getType();
    }

    @Override
    public PsiElement getNameIdentifier() {
      return null;
    }

    @NonNls
    @Override
    public String toString() {
      return "FakeConstructorField " + getName();
    }
  }

  @NotNull
  public static Map<String, AssignmentExpression> getAssignmentsPerField(PhpClass phpClass) {
    // Cached on the given class, so repeated getOwnFieldsInternal calls reuse one scan until that
    // class changes.
    return CachedValuesManager.getCachedValue(phpClass, new ConstructorAssignmentsCachedValueProvider(phpClass));
  }

  private static class ConstructorAssignmentsCachedValueProvider
    implements CachedValueProvider<Map<String, AssignmentExpression>> {
    private final PhpClass myClass;

    public ConstructorAssignmentsCachedValueProvider(PhpClass aClass) {
      myClass = aClass;
    }

    @Override
    @NotNull
    public Result<Map<String, AssignmentExpression>> compute() {
      // Only the class's own constructor is scanned, never an inherited one. The visitor recurses
      // into every assignment in its body.
      final Method myMethod = myClass != null ? myClass.getOwnConstructor() : null;
      final Map<String, AssignmentExpression> accessMap = ContainerUtil.newTroveMap();

      if (myMethod != null) {
        myMethod.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpAssignmentExpression(AssignmentExpression expr) {
            final PsiElement v = expr.getVariable();

            if (v instanceof FieldReference) {
              try {
                FieldReference reference = (FieldReference)v;
                PhpExpression classReference = reference.getClassReference();
                // Only $this-> or self:: targets with a name node count. Other objects' properties
                // and dynamic names are ignored.
                if (classReference != null &&
                    ("$this".equals(classReference.getText()) || "self".equals(classReference.getText())) &&
                    reference.getNameNode() != null) {
                  String name = reference.getName();

                  if (StringUtil.isNotEmpty(name)) {
                    // A later assignment to the same name overwrites an earlier one. With $this->a
                    // = 1 followed by $this->a = "s", the map keeps the second assignment, and the
                    // field's type follows it.
                    accessMap.put(name, expr);
                  }
                }
              }
              catch (ProcessCanceledException e) {
                // Cancellation is rethrown unchanged so that progress cancellation still works.
                // Other failures are wrapped with the expression and class text to aid diagnosis.
                throw e;
              }
              catch (Exception e) {
                throw new RuntimeException("expr = " +expr.getText() + " for " + myClass.getText(), e);
              }
            }
          }

          @Override
          public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
            // Compound and list assignments go through the same handler, so their targets are
            // collected the same way.
            visitPhpAssignmentExpression(expression);
          }

          @Override
          public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
            visitPhpAssignmentExpression(multiassignmentExpression);
          }
        });
      }

      // The map is tied to myClass, so edits to the class discard it.
      return new Result<>(accessMap, myClass);
    }
  }
}
