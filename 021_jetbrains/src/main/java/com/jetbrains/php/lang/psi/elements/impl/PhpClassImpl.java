/*
 * Models a PHP class, interface or trait and answers questions about it from its index stub when
 * one is loaded, or from the parsed tree otherwise, so most accessors branch on getStub(). Own
 * fields are built from doc @property tags, declared fields and constants, and fake fields
 * inferred from assignments to $this or self inside the constructor, and the result is cached
 * until the containing file changes. Inherited fields and methods are merged across superclass,
 * interfaces and traits by name. Superclasses, interfaces and traits are found in PhpIndex by
 * fully qualified name, and when several classes share a name the one with the closest file path
 * wins.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.RenameableFakePsiElement;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.IncorrectOperationException;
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
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpClassStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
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
   * Gates the constructor scan in getOwnFieldsInternal; when false, assignments in the constructor
   * are never turned into fields, whatever the stub records.
   */
  private static final boolean FIELDS_FROM_CONSTRUCTORS = true;
  /**
   * PSI containers whose direct children are scanned for Field elements when no stub exists; both
   * property and constant declarations are included, so constants appear among the own fields.
   */
  private static final TokenSet FIELDS_TS = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

  /**
   * Created lazily by getOwnFields; its provider lists the containing file as the dependency, so
   * the array is recomputed only after that file changes.
   */
  private CachedValue<Field[]> constructorFieldsCache;

  /**
   * AST-backed instance: the stub is null, so the accessors read the parse tree.
   */
  public PhpClassImpl(ASTNode node) {
    super(node);
  }

  /**
   * Stub-backed instance: the accessors answer from PhpClassStub where they can, without parsing
   * the file.
   */
  public PhpClassImpl(PhpClassStub stub) {
    super(stub, PhpStubElementTypes.CLASS);
  }

  @Override
  public Collection<Field> getFields() {
    Map<CharSequence, Field> allFields = new HashMap<CharSequence, Field>();
    getFieldsInternal(this, new THashSet<PhpClass>(), allFields);
    return allFields.values();
  }

  /**
   * Depth-first walk over the hierarchy; the visited set stops cycles and repeated visits to an
   * interface reached by several paths, and the null check covers an unresolved superclass.
   */
  private static void getFieldsInternal(PhpClass phpClass, THashSet<PhpClass> visited, Map<CharSequence, Field> allFields) {
    if (phpClass == null || visited.contains(phpClass)) {
      return;
    }

    visited.add(phpClass);

    // Ancestors are merged before this class's own fields, so the own fields are checked last
    // against what the ancestors already put into allFields.
    getFieldsInternal(phpClass.getSuperClass(), visited, allFields);
    for (PhpClass phpInterface : phpClass.getImplementedInterfaces()) {
      getFieldsInternal(phpInterface, visited, allFields);
    }
    for (PhpClass trait : phpClass.getTraits()) {
      getFieldsInternal(trait, visited, allFields);
    }

    for (Field field : phpClass.getOwnFields()) {
      Field current = allFields.get(field.getNameCS());
      // A later field replaces an entry only if the name is new, the field is a doc @property, or
      // the entry is a real declaration and the field is not a constructor-inferred fake; e.g.
      // parent declares $x and the child constructor assigns $this->x: the parent's declaration
      // stays.
      if (current == null || field instanceof PhpDocProperty || current instanceof FieldImpl && !(field instanceof MyRenamableFakePsiElement)) {
        allFields.put(field.getNameCS(), field);
      }
    }
  }

  /**
   * Callers share the cached array; it is rebuilt only when the containing file changes, so stale
   * results never outlive an edit of that file.
   */
  public Field[] getOwnFields() {
    if (constructorFieldsCache == null) {
      CachedValueProvider<Field[]> provider = new CachedValueProvider<Field[]>() {
        public Result<Field[]> compute() {
          return new Result<Field[]>(getOwnFieldsInternal(), getContainingFile());
        }
      };
      constructorFieldsCache = CachedValuesManager.getManager(getProject()).createCachedValue(provider, false);
    }

    return constructorFieldsCache.getValue();
  }

  /**
   * Builds the list in three passes: doc property tags, then declared fields, then constructor
   * fields. Only the constructor pass is filtered by the lowercase name set, so a doc tag and a
   * declaration with the same name are both kept.
   */
  private Field[] getOwnFieldsInternal() {
    Set<String> names = new THashSet<String>();
    List<Field> children = new ArrayList<Field>();
    PhpTypedStub stub = (PhpTypedStub) getStub();
    // The stub flag lets stub-backed classes skip loading the doc comment when indexing found no
    // property tags.
    if (stub == null || ((PhpClassStub) stub).hasPropertyTags()) {
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        List<PhpDocPropertyTag> tags = comment.getPropertyTags();
        for (PhpDocPropertyTag tag : tags) {
          PhpDocProperty phpDocProperty = tag.getProperty();
          // Tags without a name node are skipped because the field could not be named or looked
          // up.
          if (phpDocProperty != null && phpDocProperty.getNameNode() != null) {
            children.add(phpDocProperty);
            names.add(StringUtil.toLowerCase(phpDocProperty.getName()));
          }
        }
      }
    }

    // With a stub, field stubs are read directly; without one, the children of each field or
    // constant container in the tree are walked.
    if (stub != null) {
      for (PsiElement field : stub.getChildrenByType(PhpStubElementTypes.CLASS_FIELD, Field.ARRAY_FACTORY)) {
        children.add((Field) field);
        names.add(StringUtil.toLowerCase(((Field) field).getName()));
      }
    } else {
      for (PsiElement element : findChildrenByType(FIELDS_TS)) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Field) {
            children.add((Field) child);
            names.add(StringUtil.toLowerCase(((Field) child).getName()));
          }
        }
      }
    }

    // The constructor body is only searched when the stub says it holds assignments to fields, or
    // when there is no stub.
    if ((stub == null || ((PhpClassStub) stub).hasConstructorFields()) && FIELDS_FROM_CONSTRUCTORS) {
      List<Field> fields = findConstructorFields();
      for (Field field : fields) {
        String name = field.getName();
        name = name.toLowerCase();
        // Lowercase comparison, so an assignment to $this->Name is dropped if a field name already
        // taken is "name".
        if (!names.contains(name)) {
          children.add(field);
          names.add(name);
        }
      }
    }

    return children.toArray(new Field[children.size()]);
  }

  /**
   * Collects one fake field per qualifying assignment anywhere inside this class's own
   * constructor, including nested blocks, since the visitor is recursive; duplicates are left for
   * the caller's name set to remove.
   */
  private List<Field> findConstructorFields() {
    final List<Field> constructorFields = new ArrayList<Field>();
    Method constructor = getOwnConstructor();
    if (constructor != null) {
      constructor.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpAssignmentExpression(AssignmentExpression expr) {
          PsiElement variable;
          // Unwraps array writes: for $this->items[0][1] = v the loop strips both index levels and
          // ends on $this->items, so "items" becomes the field.
          for (variable = expr.getVariable(); variable instanceof ArrayAccessExpression; variable = ((ArrayAccessExpression) variable).getValue());

          if (variable instanceof FieldReference) {
            FieldReference ref = (FieldReference) variable;
            PhpExpression classReference = ref.getClassReference();
            String name = ref.getName();
            // Only writes through $this or self count; writes to other objects' properties and
            // references without a name are ignored.
            if (!StringUtil.isEmpty(name) && classReference != null &&
                ("$this".equals(classReference.getText()) || "self".equals(classReference.getText()))
                ) {
              // The class enclosing the assignment serves as anchor, and the assignment's type is
              // stored as the field's type at this moment.
              MyRenamableFakePsiElement field = new MyRenamableFakePsiElement(PsiTreeUtil.getParentOfType(expr, PhpClass.class), expr.getType(), ref);
              constructorFields.add(field);
            }
          }
        }

        @Override
        public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
          // Compound assignments such as $this->n += 1 are routed through the same checks as plain
          // assignments.
          visitPhpAssignmentExpression(expression);
        }

        @Override
        public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
          // list(...) assignments are handled the same way as plain assignments.
          visitPhpAssignmentExpression(multiassignmentExpression);
        }
      });
    }
    return constructorFields;

  }

  /**
   * Merges methods from the whole hierarchy by lowercase name; the first method reported by
   * processMethods for a name is kept unless a better one replaces it under the rule below.
   */
  public Collection<Method> getMethods() {
    final Map<String, Method> allMethods = new HashMap<String, Method>();
    PhpClassHierarchyUtils.processMethods(this, this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        String methodName = method.getName();
        if (!StringUtil.isEmpty(methodName)) {
          methodName = methodName.toLowerCase();
          final Method current = allMethods.get(methodName);
          PhpClass currentContainingClass = current == null ? null : current.getContainingClass();
          // Replaces the kept method when it has no containing class, belongs to the helper object
          // class, or is an abstract trait method and the new one is concrete.
          if (currentContainingClass == null || "\\___PHPSTORM_HELPERS\\object".equals(currentContainingClass.getFQN()) ||
              (current.isAbstract() && currentContainingClass.isTrait() && !method.isAbstract())) {
            allMethods.put(methodName, method);
          }
        }
        // Returning true keeps processMethods going through the whole hierarchy.
        return true;  
      }
    });
    return allMethods.values();
  }

  public Method[] getOwnMethods() {
    Method[] normalMethods = getStubOrPsiChildren(PhpStubElementTypes.CLASS_METHOD, Method.ARRAY_FACTORY);
    if (getStub() == null || ((PhpClassStub) getStub()).hasMethodTags()) {
      PhpDocComment comment = getDocComment();
      if (comment != null) {
        PhpDocMethod[] tags = comment.getMethods();
        if (tags.length > 0) {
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
    return normalMethods;
  }

  /**
   * Reads the doc comment directly, without consulting the stub.
   */
  public boolean hasMethodTags() {
    PhpDocComment comment = getDocComment();
    if (comment == null) {
      return false;
    }
    return comment.getMethods().length > 0;
  }

  public boolean hasPropertyTags() {
    PhpDocComment comment = getDocComment();
    if (comment == null) {
      return false;
    }
    return comment.getPropertyTags().size() > 0;
  }

  /**
   * True when any own field is a constructor-inferred fake; this relies on getOwnFields, which on
   * a stub-backed class scans the constructor only if the stub flag is set.
   */
  public boolean hasConstructorFields() {
    Field[] ownFields = getOwnFields();
    for (Field ownField : ownFields) {
      if (ownField instanceof MyRenamableFakePsiElement) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  public String getSuperName() {
    // Short name after the last backslash: "\A\B\Base" gives "Base", and a name without a
    // backslash is returned unchanged.
    String superFQN = getSuperFQN();
    if (superFQN != null) {
      int i = superFQN.lastIndexOf('\\');
      return i >= 0 ? superFQN.substring(i + 1) : superFQN;
    } else {
      return null;
    }
  }

  public String getSuperFQN() {
    // Interfaces have no superclass here; their parents come from getInterfaceNames instead.
    if (isInterface()) {
      return null;
    }

    if (getStub() != null) {
      return ((PhpClassStub) getStub()).getSuperclass();
    }

    ClassReference superRef = getSuperRef();
    return superRef != null ? superRef.getFQN() : null;
  }

  @Nullable
  private ClassReference getSuperRef() {
    ExtendsList list = getExtendsList();
    if (list != null) {
      return ArrayUtil.getFirstElement(list.getReferenceElements());
    }
    return null;
  }

  @Nullable
  public PhpClass getSuperClass() {
    String superName = getSuperFQN();

    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    // Interfaces and classes are looked up in separate index tables.
    Collection<PhpClass> classes = isInterface() ? phpIndex.getInterfacesByFQN(superName) : phpIndex.getClassesByFQN(superName);

    // A unique match is returned directly; zero or several matches go to selectBestClass, which
    // returns null for an empty collection.
    if (classes.size() == 1) {
      return classes.iterator().next();
    }

    return selectBestClass(classes, this);
  }

  @Nullable
  public static PhpClass selectBestClass(Collection<PhpClass> classes, PhpPsiElement origin) {
    // getOriginalFile maps a copied PSI file back to its source so that a real path can be
    // compared.
    String my = origin.getContainingFile().getOriginalFile().getVirtualFile().getCanonicalPath();
    int best = 0;
    PhpClass bestClass = null;

    if (classes.size() > 0) {
      for (PhpClass aClass : classes) {
        if (aClass.getContainingFile() == origin.getContainingFile()) {
          return aClass;
        }

        String path = aClass.getContainingFile().getOriginalFile().getVirtualFile().getCanonicalPath();
        assert my != null;
        assert path != null;
        int i;
        if ((i = StringUtil.commonPrefixLength(my, path)) > best) {
          best = i;
          bestClass = aClass;
        }
      }
    }
    return bestClass;
  }

  @NotNull
  public String getNamespaceName() {
    PhpTypedStub stub = (PhpTypedStub)getStub();
    if (stub != null) {
      return ((PhpClassStub)stub).getNamespaceName();
    }
    return super.getNamespaceName();
  }

  @NotNull
  public String[] getInterfaceNames() {
    if (getStub() != null) {
      return ((PhpClassStub) getStub()).getInterfaces();
    } else {
      ClassReference[] referenceElements;
      if (isInterface()) {
        ExtendsList list = (ExtendsList) PsiTreeUtil.getChildOfType(this, ExtendsList.class);
        if (list == null) {
          return ArrayUtil.EMPTY_STRING_ARRAY;
        }
        referenceElements = list.getReferenceElements();
      } else {
        ImplementsList list = (ImplementsList) PsiTreeUtil.getChildOfType(this, ImplementsList.class);
        if (list == null) {
          return ArrayUtil.EMPTY_STRING_ARRAY;
        }
        referenceElements = list.getReferenceElements();
      }


      String[] names = new String[referenceElements.length];
      int i = 0;
      for (ClassReference referenceElement : referenceElements) {
        names[i] = referenceElement.getFQN();
        ++i;
      }
      return names;
    }
  }

  /**
   * Each name may match several interfaces in the index and all of them are added; names with no
   * match add nothing.
   */
  public PhpClass[] getImplementedInterfaces() {
    List<PhpClass> interfaceList = new ArrayList<PhpClass>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    for (String fqn : getInterfaceNames()) {
      interfaceList.addAll(phpIndex.getInterfacesByFQN(fqn));
    }
    return interfaceList.toArray(new PhpClass[interfaceList.size()]);
  }

  public boolean hasTraitUses() {
    // With a stub, the stored flag answers without building the name list.
    if (getStub() != null) {
      return ((PhpClassStub)getStub()).hasTraitUses();
    }
    return getTraitNames().length > 0;
  }

  @NotNull
  public String[] getTraitNames() {
    if (getStub() != null) {
      return ((PhpClassStub)getStub()).getTraits();
    } else {
      Set<String> names = new THashSet<String>();

      for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof PhpUseList) {
          PhpUse[] declarations = ((PhpUseList) child).getDeclarations();
          if (declarations != null) {
            for (PhpUse use : declarations) {
              ClassReference classReference = use.getClassReference();
              if (classReference != null) {
                Set<? extends PhpNamedElement> elements = classReference.resolveLocal();
                if (elements.size() == 1) {
                  names.add(elements.iterator().next().getFQN());
                } else {
                  String fqn = classReference.getText();
                  if (!StringUtil.startsWithChar(fqn, '\\')) {
                    fqn = getNamespaceName() + fqn;
                  }
                  names.add(fqn);
                }
              }
            }
          }
        }
      }
      return ArrayUtil.toStringArray(names);
    }
  }

  /**
   * Each trait name may match several traits in the index, and all are returned.
   */
  public PhpClass[] getTraits() {
    List<PhpClass> traits = new ArrayList<PhpClass>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());

    for (String fqn : getTraitNames()) {
      traits.addAll(phpIndex.getTraitsByFQN(fqn));
    }

    return traits.toArray(new PhpClass[traits.size()]);
  }

  @Nullable
  public Method getConstructor() {
    PhpClass aClass = this;
    Set<PhpClass> visited = new THashSet<PhpClass>();

    while (aClass != null && !"\\___PHPSTORM_HELPERS\\object".equals(aClass.getFQN())) {
      visited.add(aClass);

      if (aClass.isInterface()) {
        return null;
      }

      Method own = aClass.getOwnConstructor();
      if (own != null) {
        return own;
      }

      aClass = aClass.getSuperClass();

      if (visited.contains(aClass)) {
        break;
      }
    }

    return null;
  }

  /**
   * Interfaces have no constructor. A __construct method takes precedence over a method named like
   * the class; if several methods match the same name, the last one found is used.
   */
  public Method getOwnConstructor() {
    if (isInterface()) {
      return null;
    }

    Method newOne = null;
    Method oldOne = null;

    for (Method method : getStubOrPsiChildren(PhpStubElementTypes.CLASS_METHOD, Method.ARRAY_FACTORY)) {
      CharSequence methodName = method.getNameCS();

      if (PhpLangUtil.equalsMethodNames(methodName, "__construct")) {
        newOne = method;
      }

      if (PhpLangUtil.equalsMethodNames(methodName, getNameCS())) {
        oldOne = method;
      }
    }

    if (newOne != null) {
      return newOne;
    }
    return oldOne;
  }

  /**
   * Replaces the name token with the name node of a freshly created constant reference holding the
   * new name; this does nothing when the name is unchanged or there is no name node, and the
   * element itself is returned.
   */
  public PsiElement setName(@NotNull @NonNls String name) throws IncorrectOperationException {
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
  public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
    if (psiElementVisitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) psiElementVisitor).visitPhpClass(this);
    } else {
      super.accept(psiElementVisitor);
    }
  }

  @NotNull
  public Icon getIcon() {
    if (isTrait()) {
      return PhpIcons.TRAIT;
    } else {
      if (isInterface()) {
        return PhpIcons.INTERFACE;
      } else {
        if (isAbstract()) {
          return PhpIcons.ABSTRACT_CLASS;
        } else {
          if (isFinal()) {
            return PhpIcons.FINAL_CLASS;
          } else {
            return PhpIcons.CLASS;
          }
        }
      }
    }
  }

  public boolean isAbstract() {
    // Without a stub, an interface counts as abstract, as does a declaration whose first child
    // token is the abstract keyword.
    PhpClassStub stub = (PhpClassStub)getStub();
    if (stub != null) {
      return stub.isAbstract();
    }
    return isInterface() || getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwABSTACT;
  }

  public boolean isFinal() {
    PhpClassStub stub = (PhpClassStub)getStub();
    if (stub != null) {
      return stub.isFinal();
    }
    // Only the first child token is checked, so the modifier keyword must lead the declaration.
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwFINAL;
  }

  public boolean isInterface() {
    PhpClassStub stub = (PhpClassStub) getStub();
    if (stub != null) {
      return stub.isInterface();
    }
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwINTERFACE;
  }

  public boolean isTrait() {
    PhpClassStub stub = (PhpClassStub) getStub();
    if (stub != null) {
      return stub.isTrait();
    }
    return getNode().getFirstChildNode().getElementType() == PhpTokenTypes.kwTRAIT;
  }

  public List<PhpTraitUseRule> getTraitUseRules() {
    // The stub path returns rule stubs from the class directly; the tree path collects rules
    // nested inside each PhpUseList child.
    if (getStub() != null) {
      PhpTraitUseRule[] stubRules = getStubOrPsiChildren(PhpStubElementTypes.TRAIT_USE_RULE, PhpTraitUseRule.ARRAY_FACTORY);
      if (stubRules != null) {
        return Arrays.asList(stubRules);
      } else {
        return Collections.emptyList();
      }
    } else {
      ArrayList<PhpTraitUseRule> rules = new ArrayList<PhpTraitUseRule>();
      for (PhpUseList use : PsiTreeUtil.getChildrenOfTypeAsList(this, PhpUseList.class)) {
        for (PhpTraitUseRule rule : PsiTreeUtil.getChildrenOfTypeAsList(use, PhpTraitUseRule.class)) {
          rules.add(rule);
        }
      }
      return rules;
    }
  }


  /**
   * Checks this class, then each superclass in turn; it returns false at an unresolved parent, at
   * the helper object class, or when a cycle brings back a visited class.
   */
  public boolean hasStaticMembers() {
    Set<PhpClass> visited = new THashSet<PhpClass>();
    PhpClass phpClass = this;
    do {
      if (phpClass.hasOwnStaticMembers()) {
        return true;
      }

      visited.add(phpClass);

      phpClass = phpClass.getSuperClass();
      if (phpClass == null || "\\___PHPSTORM_HELPERS\\object".equals(phpClass.getFQN())) {
        return false;
      }
    } while (!visited.contains(phpClass));
    return false;
  }

  public boolean hasOwnStaticMembers() {
    if (getStub() != null) {
      return ((PhpClassStub) getStub()).hasOwnStaticMembers();
    }

    for (Method method : getOwnMethods()) {
      if (method.isStatic()) {
        return true;
      }
    }

    for (Field field : getOwnFields()) {
      if (field.getModifier().isStatic()) {
        return true;
      }
    }

    return false;
  }

  @NotNull
  public PhpModifier getModifier() {
    if (isAbstract()) {
      return PhpModifier.PUBLIC_ABSTRACT_DYNAMIC;
    } else {
      if (isFinal()) {
        return PhpModifier.PUBLIC_FINAL_DYNAMIC;
      } else {
        return PhpModifier.PUBLIC_IMPLEMENTED_DYNAMIC;
      }
    }
  }

  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getClassPresentation(this);
  }

  /**
   * Returns the doc comment of the first class found by processSuperClasses that has a doc comment
   * without an inheritDoc tag, or null if none does.
   */
  public PhpDocComment getExtraDoc() {
    CommonProcessors.FindFirstProcessor<PhpClass> processor = new CommonProcessors.FindFirstProcessor<PhpClass>() {
      @Override
      protected boolean accept(PhpClass aClass) {
        PhpDocComment docComment = aClass.getDocComment();
        return docComment != null && !docComment.hasInheritDocTag();
      }
    };

    PhpClassHierarchyUtils.processSuperClasses(this, false, false, processor);
    return processor.isFound() ? processor.getFoundValue().getDocComment() : null;
  }

  @Nullable
  public ExtendsList getExtendsList() {
    return (ExtendsList) findChildByClass(ExtendsList.class);
  }

  @Nullable
  public ImplementsList getImplementsList() {
    return (ImplementsList)findChildByClass(ImplementsList.class);
  }

  public PhpClass[] getSupers() {
    // Order of the result: superclass, then interfaces, then traits.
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
  public PhpType getType() {
    String fqn = getFQN();
    PhpType type = new PhpType().add(fqn);
    return type;
  }

  @Override
  public String toString() {
    return "PhpClass: " + getName();
  }

  /**
   * Field built from a constructor assignment such as $this->x = 1. Having no declaration of its
   * own, it takes its navigation target, parent, name and name node from that field reference, and
   * getFieldsInternal and hasConstructorFields detect it by its type.
   */
  public static class MyRenamableFakePsiElement extends RenameableFakePsiElement implements Field {
    private final FieldReference myRef;

    @NotNull
    public PsiElement getNavigationElement() {
      return myRef;
    }

    public MyRenamableFakePsiElement(PsiElement anchor, @NotNull PhpType type, @NotNull FieldReference ref) {
      super(anchor);
      myType = type;
      myRef = ref;
    }

    public String getTypeName() {
      return "Constructor field";
    }

    public Icon getIcon() {
      return null;
    }

    public <ParentType extends PhpPsiElement> ParentType getParentOfType(Class<ParentType> parentType) {
      return null;
    }

    /**
     * Containing class FQN joined with "->" and the field name, e.g. "\App\User->id".
     */
    public String getFQN() {
      return getContainingClass().getFQN() + "->" + getName();
    }

    @NotNull
    public String getNamespaceName() {
      String namespaceName = getContainingClass().getNamespaceName();
      return namespaceName;
    }

    public boolean isDeprecated() {
      return false;
    }

    public PsiElement getParent() {
      return myRef;
    }

    public ASTNode getNameNode() {
      return myRef.getNameNode();
    }

    @NotNull
    public String getName() {
      String name = myRef.getName();
      return name;
    }

    @NotNull
    public CharSequence getNameCS() {
      String name = getName();
      return name;
    }

    public PhpDocComment getDocComment() {
      return null;
    }

    public PhpDocComment getExtraDoc() {
      return null;
    }

    @NotNull
    public PhpModifier getModifier() {
      PhpExpression classReference = myRef.getClassReference();
      // Dynamic when the qualifier is $this or parent, static otherwise, so a field found through
      // self->x in the constructor is reported as static.
      boolean dynamic = classReference != null && ("$this".equals(classReference.getText()) || "parent".equals(classReference.getText()));
      PhpModifier modifier = PhpModifier.instance(PhpModifier.Access.PUBLIC, PhpModifier.Abstractness.IMPLEMENTED, dynamic
          ? PhpModifier.State.DYNAMIC
          : PhpModifier.State.STATIC);
      return modifier;
    }

    @NotNull
    public PhpClass getContainingClass() {
      // Nearest PhpClass enclosing the reference; passing false also lets the reference itself
      // count.
      PhpClass parentOfType = PsiTreeUtil.getParentOfType(myRef, PhpClass.class, false);
      return parentOfType;
    }

    public boolean isConstant() {
      return false;
    }

    public PsiElement getDefaultValue() {
      return null;
    }

    /**
     * Each instance comes from the left side of an assignment, so it is always a write.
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

    /**
     * The assignment's type captured at construction; it is not recomputed later.
     */
    PhpType myType;

    @NotNull
    public PhpType getType() {
      return myType;
    }

    public PsiElement getNameIdentifier() {
      return null;  
    }

    @Override
    public String toString() {
      return "FakeConstructorField " + getName();
    }
  }

  @Nullable
  public Method findMethodByName(final CharSequence name) {
    if (name == null) return null;

    final Ref<Method> result = new Ref<Method>();
    PhpClassHierarchyUtils.processMethods(this, this, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      public boolean process(Method method, PhpClass subClass, PhpClass baseClass) {
        if (PhpLangUtil.equalsMethodNames(name, method.getNameCS())) {
          result.set(method);
          return false;
        }
        return true;
      }
    });
    return result.get();
  }

  @Nullable
  public Field findFieldByName(final CharSequence name, final boolean findConstant) {
    if (name == null) return null;

    final Ref<Field> result = new Ref<Field>();
    PhpClassHierarchyUtils.processFields(this, this, new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        if (field.isConstant() == findConstant && PhpLangUtil.equalsFieldNames(name, field.getNameCS())) {
          result.set(field);
          return false;
        }
        return true;
      }
    });
    return result.get();
  }

  @Nullable
  public static PhpClass getContainingClass(@NotNull PhpPsiElement point) {
    PsiElement parent;
    if (point instanceof PhpClass) {
      parent = point;
    } else {
      parent = PsiTreeUtil.getParentOfType(point, PhpClass.class, Function.class);
      if (parent == null || PhpRefactoringUtil.isFunction(parent)) {
        return null;
      }

      if (parent instanceof Method) {
        parent = ((Method) parent).getContainingClass();
      }
    }

    return (PhpClass) parent;
  }

  @Nullable
  public String getPresentableFQN() {
    String fqn = getFQN();
    if (fqn != null) {
      return PhpLangUtil.toPresentableFQN(fqn);
    }
    return null;
  }
}
