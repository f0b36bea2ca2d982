/*
 * Implements a PHP class reference by turning its written name into a fully qualified name, a type
 * signature and resolve targets. Resolution has two stages: resolveLocal searches the containing
 * file's top-level definitions for classes and use imports, and resolveGlobal follows a matching
 * use to its target and then asks the project PhpIndex for interfaces, traits and classes. The
 * self, static and parent keywords map to the enclosing class or its superclass, except inside a
 * named function that is not a method. getFQN and isReferenceTo build on resolveLocal and
 * multiResolve, and renaming rewrites only the name token.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.ClassUsageContext;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassReferenceImpl extends PhpReferenceImpl implements ClassReference {
  /**
   * Token types that can form the name token (identifier, variable, static or array keyword);
   * getNameNode returns the first child whose type is in this set.
   */
  private final static TokenSet NN = TokenSet.create(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.VARIABLE, PhpTokenTypes.kwSTATIC, PhpTokenTypes.kwARRAY);

  public ClassReferenceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpClassReference(this);
    else visitor.visitElement(this);
  }

  @NotNull
  public String getSignature() {
    String className = getFQN();

    // A special name is replaced before signing: parent becomes the superclass FQN, or the trait's
    // own FQN inside a trait, and any other special name becomes the enclosing class FQN. With no
    // enclosing class the signed name is empty.
    if (PhpLangUtil.isClassNameSpecial(className)) {
      final PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
      if (phpClass != null) {
        className = "parent".equalsIgnoreCase(className) ? (phpClass.isTrait() ? phpClass.getFQN() : phpClass.getSuperFQN()) : phpClass.getFQN();
      }
      else {
        className = "";
      }
    }

    String signature = PhpTypeSignatureKey.CLASS.sign(className);

    return signature;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    String className = getName();
    String namespace = getNamespaceName();

    // A fully qualified name (e.g., $node = new \foo\bar\Baz) resolves to the class named Baz in the namespace foo\bar.
    // Conversely, A name without a leading backslash can resolve either to a fully qualified class name
    // (when a use statement is in effect) or a name relative to the current namespace (when no use statement is in effect).

    return resolveGlobal(this, className, namespace);
  }

  /**
   * As the three-argument form. Code references pass true and doc types false; nothing here reads
   * the flag.
   */
  public static Collection<? extends PhpNamedElement> resolveGlobal(PhpReference classRefOrName, String className, String namespace,
                                                                    boolean fromCode) {
    return resolveGlobal(classRefOrName, className, namespace);
  }

  /**
   * Collects classes, interfaces, traits, constructors and namespaces for a name. The order is:
   * map keywords, apply local results (a use import rewrites className and namespace, a local
   * class is kept), query the index only when nothing was found yet, then swap classes for
   * constructors in a new expression.
   */
  public static Collection<? extends PhpNamedElement> resolveGlobal(PhpReference classRefOrName, String className, String namespace) {
    Set<PhpNamedElement> elements = new THashSet<PhpNamedElement>();
    PhpIndex phpIndex = PhpIndex.getInstance(classRefOrName.getProject());
    // An empty or null name returns an immutable empty set before any lookup.
    if (StringUtil.isEmpty(className)) {
      return Collections.emptySet();
    }

    Collection<PhpClass> classes = new ArrayList<PhpClass>();

    // Inside a named function that is not a method, self, static and parent are treated as
    // ordinary names.
    boolean isForeignFunction = isInForeignFunction(classRefOrName);

    if (!isForeignFunction && ("self".equals(className) || "static".equals(className))) {
      PhpClass phpClass = PsiTreeUtil.getParentOfType(classRefOrName, PhpClass.class);
      if (phpClass != null)
        classes.add(phpClass);
    }
    else if (!isForeignFunction && "parent".equalsIgnoreCase(className)) {
      PhpClass phpClass = PsiTreeUtil.getParentOfType(classRefOrName, PhpClass.class);
      if (phpClass != null) {
        if (phpClass.isTrait()) {
          // In a trait, parent yields the classes from getNestedTraitUsages; because elements is
          // then non-empty, the index fallback below is skipped.
          final Collection<PhpClass> traitUsagesByName = phpIndex.getNestedTraitUsages(phpClass, null);
          elements.addAll(traitUsagesByName);
        }
        else if (phpClass.getSuperFQN() != null) {
          PhpClass superClass = phpClass.getSuperClass();
          if (superClass != null) {
            // className and namespace are rewritten to the superclass, so the later lookups search
            // for it. If the superclass cannot be found, the literal name parent stays and goes to
            // the index.
            className = superClass.getName();
            namespace = superClass.getNamespaceName();
          }
        }
      }
    }

    // Recorded now so that the class loop below can substitute constructors.
    boolean isInstantiation = classRefOrName.getParent() instanceof NewExpression;

    // A PhpUse result rewrites className and namespace to its target, so the index search uses the
    // imported name. With several uses, the last one iterated wins, because THashSet has no fixed
    // order.
    Set<? extends PhpNamedElement> localElements = ClassReferenceImpl.resolveLocal(classRefOrName, className, namespace);
    for (PhpNamedElement localElement : localElements) {
      if (localElement instanceof PhpUse) {
        PhpUse use = (PhpUse) localElement;
        final PhpReference u = use.getTargetReference();
        if (u != null) {
          className = u.getName();
          namespace = u.getNamespaceName();
        }
      }
      else if (localElement instanceof PhpClass) {
        classes.add((PhpClass) localElement);
      }
    }

    // The index is consulted only when keywords and local definitions found nothing. Interfaces
    // and traits go straight into elements, while classes wait for the constructor step.
    if (elements.size() == 0 && classes.size() == 0) {
      final Collection<PhpClass> interfaces = phpIndex.filterByNamespace(phpIndex.getInterfacesByName(className), namespace);
      elements.addAll(interfaces);

      final Collection<PhpClass> traits = phpIndex.filterByNamespace(phpIndex.getTraitsByName(className), namespace);
      elements.addAll(traits);

      classes = PhpIndex.getInstance(classRefOrName.getProject()).filterByNamespace(phpIndex.getClassesByName(className), namespace);
      // Example: namespace \ and name object give \object, which maps to the helper class unless
      // isSpecialPrimitiveType accepts it.
      String fqn = namespace + className;
      if ("\\object".equalsIgnoreCase(fqn) && !PhpLangUtil.isSpecialPrimitiveType(fqn, classRefOrName.getProject())) {
        classes = PhpIndex.getInstance(classRefOrName.getProject()).getClassesByFQN("\\___PHPSTORM_HELPERS\\object");
      }
    }
    // In a new expression, a class whose own constructor is declared there yields that
    // constructor. An inherited constructor or no constructor yields the class. A constructor
    // whose containing class is null adds nothing for that class.
    for (PhpClass aClass : classes) {
      if (isInstantiation) {
        Method constructor = aClass.getConstructor();
        if (constructor != null) {
          PhpClass containingClass = constructor.getContainingClass();
          if (containingClass != null) {
            if (constructor.getContainingClass() != aClass) {
              elements.add(aClass);
            }
            else {
              elements.add(constructor);
            }
          }
        }
        else {
          elements.add(aClass);
        }
      }
      else {
        elements.add(aClass);
      }
    }


    final PsiElement parent = classRefOrName.getParent();
    // A use statement that is not a trait import can also target namespaces of the same full name.
    // This lookup uses the reference's own written namespace and name, not the rewritten
    // className.
    if (parent instanceof PhpUse && !((PhpUse) parent).isTraitImport()) {
      for (PhpNamespace namespace1 : phpIndex.getNamespacesByName(classRefOrName.getNamespaceName() + classRefOrName.getName())) {
        elements.add(namespace1);
      }
    }
    return elements;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @NotNull
  public PhpType resolveLocalType() {
    // Builds the type from the written name, without index lookups. parent gives the enclosing
    // superclass FQN, self gives the class FQN, and static gives the class FQN, or its polymorphic
    // signature when it is the direct child of new. With no enclosing class, these give an empty
    // type.
    boolean isForeignFunction = isInForeignFunction(this);
    if (!isForeignFunction && PhpLangUtil.isParentReference(this)) {
      PhpType type = new PhpType();
      PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
      if (phpClass != null)
        type.add(phpClass.getSuperFQN());
      return type;
    }
    else if (!isForeignFunction && PhpLangUtil.isSelfReference(this)) {
      PhpType type = new PhpType();
      PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
      if (phpClass != null)
        type.add(phpClass.getFQN());
      return type;
    }
    else if (!isForeignFunction && PhpLangUtil.isStaticReference(this)) {
      PhpType type = new PhpType();
      PhpClass phpClass = PsiTreeUtil.getParentOfType(this, PhpClass.class);
      // new static() is the class it is called on, as a declared static return type
      if (phpClass != null)
        type.add(getParent() instanceof NewExpression ? PhpTypeSignatureKey.POLYMORPHIC_CLASS.sign(phpClass.getFQN()) : phpClass.getFQN());
      return type;
    }
    // a type name PHP reserves ("int $x" in a namespace) names the type, not a class of that namespace
    if (isReservedTypeName()) {
      return new PhpType().add(getText());
    }
    return new PhpType().add(getFQN());
  }

  private boolean isReservedTypeName() {
    // True only when the direct parent is a type declaration and the lowercased text is in the
    // set. So Int in a parameter type matches, but the same word after new does not.
    return getParent() instanceof com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration && RESERVED_TYPE_NAMES.contains(getText().toLowerCase());
  }

  /**
   * Entries are lowercase because isReservedTypeName lowercases the text before the lookup.
   */
  private static final Set<String> RESERVED_TYPE_NAMES =
    Set.of("int", "float", "bool", "string", "array", "mixed", "void", "null", "object", "iterable", "callable", "false", "true", "never");

  /**
   * Whether the reference names the class of a new expression, so that it stands for the class's constructor.
   */
  public static boolean shouldResolveToConstructor(@Nullable PhpReference reference) {
    // Requires both that the direct parent is a new expression and that this expression's class
    // reference is this very reference.
    return reference instanceof ClassReference && reference.getParent() instanceof NewExpression newExpression
           && newExpression.getClassReference() == reference;
  }

  /**
   * Whether the element is a type written in a declaration (parameter, return, field or doc type)
   * that names a primitive type such as int or string, so no class import is wanted for it.
   */
  public static boolean isPrimitiveTypeDeclaration(@NotNull PsiElement element, @NotNull String fqn) {
    // With strict set to false, getParentOfType counts the element itself as a type declaration.
    return PhpType.isPrimitiveType(fqn) &&
           (element instanceof com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType ||
            PsiTreeUtil.getParentOfType(element, com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration.class, false) != null);
  }

  public static Collection<? extends PhpNamedElement> resolveLocal(@NotNull ClassReference classReference) {
    // An absolute reference finds nothing here, so getFQN falls back to its written namespace and
    // name.
    if (classReference.isAbsolute()) {
      return Collections.emptySet();
    }
    String className = classReference.getName();
    return resolveLocal(classReference, className, classReference.getNamespaceName());
  }

  /**
   * Looks up namespace plus className among the file's top-level definitions. The keywords self,
   * static and $this return the enclosing non-trait class, or, in a doc method type, the class
   * that owns the doc comment.
   */
  public static Set<? extends PhpNamedElement> resolveLocal(PhpReference classRefOrName, String className, String namespace) {
    if (className == null) {
      return Collections.emptySet();
    }

    boolean isForeignFunction = isInForeignFunction(classRefOrName);

    if (!isForeignFunction && ("self".equals(className) || "static".equals(className) || "$this".equals(className))) {
      final PhpClass phpClass = PhpPsiUtil.getParentByCondition(classRefOrName, true, PhpClass.INSTANCEOF);
      // A trait is never returned here. A trait or a missing class falls through to the doc-method
      // check and then to the normal lookup.
      if (phpClass != null && !phpClass.isTrait()) {
        return Collections.singleton(phpClass);
      }
      else if (PhpPsiUtil.isOfType(classRefOrName.getParent(), PhpDocElementTypes.phpDocMethodType)) {
        final PhpDocComment phpDocComment = PhpPsiUtil.getParentByCondition(classRefOrName, true, PhpDocComment.INSTANCEOF);
        if (phpDocComment != null) {
          final PsiElement owner = phpDocComment.getOwner();
          return owner instanceof PhpClass ? Collections.singleton((PhpClass) owner) : Collections.<PhpNamedElement>emptySet();
        }
      }
    }

    Set<PhpNamedElement> elements = new THashSet<PhpNamedElement>();
    String immediateNS = classRefOrName.getImmediateNamespaceName();
    // fqn is true when the reference's own qualifier starts with a backslash and does not name a
    // possible user-defined class. Either this or an import position sets anImport, which drops
    // use matches.
    boolean fqn = immediateNS.length() > 0 && immediateNS.charAt(0) == '\\' &&
                  !PhpLangUtil.mayBeReferenceToUserDefinedClass(immediateNS + className, classRefOrName.getProject());
    boolean anImport = fqn || PhpReferenceImpl.isImport(classRefOrName);

    PsiFile containingFile = classRefOrName.getContainingFile();

    // Key into the top-level definitions; for example, namespace \A\ and name B give \A\B.
    String fqn2 = namespace + className;

    // A containing file that is not a PhpFile yields an empty set.
    if (containingFile instanceof PhpFile) {
      PhpFile phpFile = (PhpFile) containingFile;
      MultiMap<String, PhpNamedElement> topLevelDefs = phpFile.getTopLevelDefs();

      Collection<PhpNamedElement> etmp = topLevelDefs.get(fqn2);
      for (PhpNamedElement phpNamedElement : etmp) {
        // keep classes and class imports; uses are skipped for fully qualified names and imports
        if (phpNamedElement instanceof PhpClass || phpNamedElement instanceof PhpUse && !anImport &&
            !PhpUseImpl.isOfFunction((PhpUse) phpNamedElement) && !PhpUseImpl.isOfConst((PhpUse) phpNamedElement)) {
          elements.add(phpNamedElement);
        }
      }
    }

    return elements;
  }

  private static boolean isInForeignFunction(PhpReference classRefOrName) {
    // Only the nearest enclosing function is checked: a method or closure gives false, and so does
    // no function at all.
    final Function function = PsiTreeUtil.getParentOfType(classRefOrName, Function.class);
    return function != null && !(function instanceof Method) && !function.isClosure();
  }

  public ASTNode getNameNode() {
    return getNode().findChildByType(NN);
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    // Replaces only the name token with the one from a fresh constant reference built from the new
    // name, so any qualifier is kept. Nothing changes when the name is equal or there is no name
    // node, and this element is returned either way.
    if (nameNode != null && !newElementName.equals(getName())) {
      ConstantReference newClassReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      ASTNode newNameNode = newClassReference.getNameNode();
      assert newNameNode != null;
      nameNode.getTreeParent().replaceChild(nameNode, newNameNode);
    }
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    // Binding is done as a rename to the element's name, so the qualifier written before the name
    // is not changed.
    if (isReferenceTo(element)) {
      return this;
    }
    if (element instanceof PsiNamedElement) {
      String name = ((PsiNamedElement) element).getName();
      return handleElementRename(name);
    }
    return this;
  }


  public boolean isReferenceTo(PsiElement element) {
    // Only classes, methods, namespaces and uses can match. A class is first compared by FQN,
    // which skips a full resolve; otherwise any valid multiResolve result identical to the element
    // counts.
    if (element instanceof PhpClass || element instanceof Method || element instanceof PhpNamespace || element instanceof PhpUse) {
      if (element instanceof PhpClass) {
        final PhpClass c = (PhpClass) element;
        final String fqn = getFQN();
        if (fqn != null && PhpLangUtil.equalsClassNames(fqn, c.getFQN())) {
          return true;
        }
      }
      ResolveResult[] resolveResults = multiResolve(false);
      boolean isReference = false;
      for (ResolveResult resolveResult : resolveResults) {
        if (resolveResult.isValidResult() && resolveResult.getElement() == element) {
          isReference = true;
          break;
        }
      }
      if (isReference) {
        return true;
      }
    }

    return false;
  }

  @NotNull
  public ClassUsageContext getUsageContext() {
    // Each flag is set from the direct parent's element type. A use counts as class use only when
    // its grandparent is a class, such as a use placed inside a class body.
    ClassUsageContext classUsageContext = new ClassUsageContext(false);
    PsiElement parent = getParent();

    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.INSTANCEOF_EXPRESSION)) {
      classUsageContext.setInInstanceof(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.EXTENDS_LIST)) {
      classUsageContext.setInExtends(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.IMPLEMENTS_LIST)) {
      classUsageContext.setInImplements(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpElementTypes.NEW_EXPRESSION)) {
      classUsageContext.setInNew(true);
    }
    if (PhpPsiUtil.isOfType(parent, PhpStubElementTypes.USE) &&
        PhpPsiUtil.isOfType(parent.getParent().getParent(), PhpStubElementTypes.CLASS)) {
      classUsageContext.setInClassUse(true);
    }

    return classUsageContext;
  }

  @Nullable
  public String getFQN() {
    // A single local match gives its FQN; zero or several matches fall back to the written name.
    // Example: in namespace \A\ with no matching import, Foo gives \A\Foo; self is returned
    // unchanged; string in a type declaration gives \string.
    Collection<? extends PhpNamedElement> classes = resolveLocal(this);

    if (classes.size() == 1) {
      return classes.iterator().next().getFQN();
    }

    String className = getName();
    if (StringUtil.isEmpty(className)) {
      return null;
    }

    // a type name PHP reserves ("string $id" in a namespace) is the global type, as getType gives it
    return PhpLangUtil.isClassNameSpecial(className) ? className : isReservedTypeName() ? "\\" + className : getNamespaceName() + className;
  }
}
