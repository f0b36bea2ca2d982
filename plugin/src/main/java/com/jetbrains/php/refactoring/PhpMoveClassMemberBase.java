/*
 * Copies PHP class members (methods, fields and constants) into a target class or interface by
 * building new PSI from text and inserting it with its PhpDoc, then optionally deletes the
 * originals. getInstance picks an interface variant, which adds only a method declaration, or a
 * class variant, which copies the whole method after rewriting its parameter types, doc types and
 * self/parent qualifiers in place. move(members) gathers class references first, inserts each
 * member, makes the target abstract when an abstract method was moved, and then imports those
 * references into the target's use scope. cutAndMove runs that copy before any removal, so the
 * source PSI is still whole when the copies are built.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveClassMemberBase {
  /**
   * Shared logger; it is used here only to assert that a field sits inside a field list.
   */
  protected static final Logger LOG = Logger.getInstance(PhpMoveClassMemberBase.class.getName());

  /**
   * Node types of a field list and a constant list; used both to find the list that owns a field
   * and to pick the parsed list out of dummy class text in constructField.
   */
  private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  /**
   * True when the element's AST node is a field or constant list; an element with no node gives a
   * null type, which is checked instead of being dereferenced.
   */
  private static final Condition<PsiElement> FIELD_LIST_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      ASTNode node = element.getNode();
      IElementType elementType = node == null ? null : node.getElementType();
      return FIELD_LIST_TOKEN_SET.contains(elementType);
    }
  };


  /**
   * Class that receives every inserted member.
   */
  protected PhpClass myTargetClass;
  /**
   * When set, private members are loosened to protected in a class target, and non-public methods
   * become public in an interface target (the source method included).
   */
  protected boolean myShouldWeakAccess;


  /**
   * Private, so only the two nested variants can extend this class; callers obtain instances
   * through getInstance.
   */
  private PhpMoveClassMemberBase( PhpClass targetClass,
                                  boolean shouldWeakAccess) {
    myTargetClass = targetClass;
    myShouldWeakAccess = shouldWeakAccess;
  }



  /**
   * An interface target gets the declaration-only variant; any other class gets the full-copy
   * variant.
   */
  @NotNull
  public static PhpMoveClassMemberBase getInstance(@NotNull PhpClass targetClass,
                                                   boolean shouldWeakAccess) {
    if (targetClass.isInterface()) {
      return new PhpMoveClassMemberToInterface(targetClass, shouldWeakAccess);
    }

    return new PhpMoveClassMember(targetClass, shouldWeakAccess);
  }


  /**
   * Fields are always deleted; methods only when shouldRemoveMethods is set, so a caller can keep
   * the source methods in place.
   */
  public static void removeMembers(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    for (PhpClassMember member : members) {
      if (member instanceof Field) {
        // cannot delete the whole element, might have a list containing a single field
        removeFieldWithPhpDoc((Field) member);
      }
      else if (shouldRemoveMethods && member instanceof Method) {
        removeMethodWithPhpDoc((Method) member);
      }
    }
  }

  /**
   * A field in a list of its own is deleted together with the whole list statement and its doc
   * comment; in a shared list such as "private $a, $b;" only $a and one adjacent comma go, leaving
   * "private $b;" and the list's doc comment.
   */
  public static void removeFieldWithPhpDoc(Field field) {
    PsiElement fieldList = getFieldListElement(field);
    // A field found outside any field or constant list is treated as an internal error.
    LOG.assertTrue(fieldList != null);
    if (isSingleFieldList(fieldList)) {
      PsiElement parent = fieldList.getParent();
      PhpDocComment comment = field.getDocComment();
      // The range runs from the doc comment, when there is one, through the list statement, so
      // both leave in one edit.
      parent.deleteChildRange(comment == null ? fieldList : comment, fieldList);
    }
    else {
      // might have a comma after the element(if not the last element)
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    }
  }

  /**
   * Deletes the function and, when present, the doc comment in front of it as one sibling range.
   */
  public static void removeFunctionWithPhpDoc(Function function) {
    PhpDocComment comment = function.getDocComment();
    function.getParent().deleteChildRange(comment == null ? function : comment, function);
  }

  private static void removeMethodWithPhpDoc(Method method) {
    PsiElement parent = method.getParent();
    PhpDocComment comment = method.getDocComment();
    parent.deleteChildRange(comment == null ? method : comment, method);
  }


  /**
   * Despite its name this also removes the source members, because it delegates to cutAndMove.
   */
  @NotNull
  public List<PsiElement> move(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    return cutAndMove(members, shouldRemoveMethods);
  }

  /**
   * Visibility is changed on the source members first, because the copies are built from the
   * source text and modifiers afterwards.
   */
  @NotNull
  public List<PsiElement> move(@NotNull List<PhpClassMember> members, Access access, boolean shouldRemoveMethods) {
    for (PhpClassMember memberIt : members) {
      changeMemberVisibility(access, memberIt);
    }
    return cutAndMove(members, shouldRemoveMethods);
  }

  /**
   * Builds the new modifier text by swapping the access word in the member's current modifier
   * text, then parses it inside a dummy class with a dummy function to get a real modifier list
   * node to splice in.
   */
  private static void changeMemberVisibility(Access access, PhpClassMember member) {
    PhpModifier modifier = member.getModifier();
    String newModifiers = modifier.toString().replace(member.getModifier().getAccess().toString(), access.toString());

    PhpModifierList newModifierList = PhpPsiElementFactory.createFromText(member.getProject(), PhpModifierList.class,
                                                                          "class A {\n" + newModifiers + " function f() {}}");

    PsiElement element = member;
    if (member instanceof Field) {
      element = member.getParent(); // the modifier list of a field belongs to its field list
    }

    // For a field this searches the owning list, so every field in a shared list gets the new
    // access.
    PsiElement modifierList = PhpPsiUtil.getChildOfType(element, PhpElementTypes.MODIFIER_LIST);

    // When either modifier list cannot be found or parsed, the member keeps its access without any
    // error.
    if (modifierList instanceof PhpModifierList && newModifierList != null) {
      modifierList.replace(newModifierList);
    }
  }

  /**
   * Copies the members into the target class and imports the class references they use.
   * @param members the members to move
   * @return the inserted members
   */
  public List<PsiElement> move(List<PhpClassMember> members) {
    // Class references are gathered from the members while they still sit in their source file;
    // the import step at the end uses them.
    PhpClassReferenceResolver referenceResolver = new PhpClassReferenceResolver();
    referenceResolver.processElements(members);
    boolean hasAbstractMembers = false;
    List<PsiElement> movedMembers = new ArrayList<>();

    // Anything that is not a Method is cast to Field, so the list may hold only methods, fields
    // and constants.
    for (PhpClassMember member : members) {
      if (member instanceof Method) {
        movedMembers.add(moveMethod((Method) member, members));
        hasAbstractMembers = hasAbstractMembers || ((Method) member).isAbstract();
      }
      else {
        movedMembers.add(moveField((Field) member));
      }
    }

    // An abstract method in a non-abstract target would be invalid PHP, so an abstract keyword
    // token is parsed from dummy text and placed before the class's first child.
    if (hasAbstractMembers && myTargetClass.isAbstract() == false) {
      PsiElement abstractClass =
        PhpPsiElementFactory.createFromText(myTargetClass.getProject(), PhpTokenTypes.kwABSTACT, "abstract class A {}");
      PsiElement child = myTargetClass.getFirstChild();
      if (child != null) {
        myTargetClass.addBefore(abstractClass, child);
      }

    }

    // The scope holder is the element where use statements for the target class belong;
    // getScopeHolder asserts it exists.
    PhpPsiElement scopeHolder = getScopeHolder(myTargetClass);
    referenceResolver.importReferences(scopeHolder, movedMembers);
    return movedMembers;
  }

  @NotNull
  public List<PsiElement> cutAndMove(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    // Copying must come first: the copies read source text, doc comments and modifiers that
    // removal would destroy.
    List<PsiElement> movedMembers = move(members);

    removeMembers(members, shouldRemoveMethods);
    return movedMembers;
  }

  @NotNull
  private static PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    assert scopeHolder != null;
    return scopeHolder;
  }

  /**
   * Each variant inserts its own form of the method into the target and returns the inserted
   * Method.
   */
  @NotNull
  protected abstract Method moveMethod(@NotNull Method method, List<PhpClassMember> members);

  @NotNull
  private PsiElement moveField(@NotNull Field field) {
    // The weak-access flag doubles as the move-up flag, so a private field becomes protected only
    // when weakening is requested.
    return addField(myTargetClass, myShouldWeakAccess, field);
  }

  protected void updateMethodAccess(@NotNull Method method, @NotNull String currentAccess, @NotNull String destinationAccess) {
    // replaceFirst treats currentAccess as a regex and swaps only its first match, e.g. "private
    // function f()" with private to public gives "public function f()".
    String methodCode = method.getText().replaceFirst(currentAccess, destinationAccess);
    PsiElement newMethod = PhpPsiElementFactory.createMethod(method.getProject(), methodCode);
    // The source method is swapped for a reparsed copy, so the passed Method object is no longer
    // in the tree afterwards.
    method.replace(newMethod);
  }

  @NotNull
  protected Method addMethodUp(@NotNull PhpClass clazz,
                               @NotNull Method method,
                               @NotNull String methodCode,
                               @Nullable String currentAccess,
                               @NotNull String destinationAccess) {
    // With no current access the method code is inserted unchanged.
    if (currentAccess != null) {
      methodCode = methodCode.replaceFirst(currentAccess, destinationAccess);
    }

    return addMethodWithPhpDoc(clazz, method, methodCode);
  }


  @NotNull
  private static PsiElement addField(@NotNull PhpClass clazz, boolean moveUp, @NotNull Field field) {
    PsiElement fieldList = getFieldListElement(field);
    assert fieldList != null;
    PhpPsiElement newField = constructField(field, moveUp);
    // The doc comment travels only with a field that has its own list; a shared list's doc comment
    // stays behind, as removeFieldWithPhpDoc also leaves it.
    PhpDocComment comment = isSingleFieldList(fieldList) ? field.getDocComment() : null;
    PsiElement insertedField = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newField, comment);
    assert insertedField != null;
    return insertedField;
  }

  @NotNull
  private static PhpPsiElement constructField(@NotNull Field field, boolean moveUp) {
    // Wraps the member in dummy class text so the parser yields a real field or constant list
    // node.
    StringBuilder builder = new StringBuilder("class A {\n");
    if (field.isConstant()) {
      // A non-public constant keeps its visibility (a private one moved up becomes protected, as a
      // field does), so the move does not make it public.
      PhpModifier modifier = field.getModifier();
      // A private constant becomes protected only when moved up, and a protected one stays
      // protected; a constant that is neither gets a bare const.
      if (modifier.isPrivate()) {
        builder.append(moveUp ? "protected " : "private ");
      }
      else if (modifier.isProtected()) {
        builder.append("protected ");
      }
      builder.append("const");
    }
    else {
      PhpModifier modifier = field.getModifier();
      // A private field moved up gets "protected" in place of the first "private" in its modifier
      // text; any other modifier text is copied as is.
      builder.append(modifier.isPrivate() && moveUp ? modifier.toString().replaceFirst("private", "protected") : modifier.toString());
    }
    // The member text (name and any default) goes after the modifiers, e.g. a private field $a = 1
    // moved up yields "class A {\nprotected $a = 1;\n }".
    builder.append(" ").append(field.getText()).append(";\n }");

    // The first field or constant list node in the dummy text is taken as the new member.
    PhpPsiElement newField = PhpPsiElementFactory.createPhpPsiFromText(field.getProject(), FIELD_LIST_TOKEN_SET, builder.toString());
    assert newField != null;
    return newField;
  }


  @Nullable
  private static PsiElement getFieldListElement(@NotNull Field field) {
    // Searches from the field itself upward for the first field or constant list.
    return PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
  }

  private static boolean isSingleFieldList(@NotNull PsiElement fieldList) {
    List<Field> childFields = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);
    // A missing child list or a list with at most one field counts as single.
    return childFields == null || childFields.size() <= 1;
  }


  @NotNull
  protected Method addMethodWithPhpDoc(@NotNull PhpClass clazz, @NotNull Method method, @NotNull String methodCode) {
    // The code is parsed into a standalone method and inserted with the source method's doc
    // comment, not one from methodCode.
    Method newMethod = PhpPsiElementFactory.createMethod(clazz.getProject(), methodCode);
    PsiElement insertedMethod = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newMethod, method.getDocComment());
    assert insertedMethod instanceof Method;
    Method addedMethod = (Method)insertedMethod;
    return addedMethod;
  }

  /**
   * Replaces self, parent and $this in the PhpDoc types of the method with the names of its class and the parent class.
   * @param method the method to update
   * @return the same method
   */
  protected Method resolvePhpDoc(Method method) {
    // The class used for the names is looked up from the method's position, so this must run while
    // the method is still in its source class.
    PhpDocComment doc = method.getDocComment();
    if (doc != null) {
      doc.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpDocType(PhpDocType type) {
          resolveReferencesInDoc(type, method);
        }
      });
    }
    return method;
  }


  /**
   * We might need to fix some references in case they refer to the class from which the method is moved
   * (actually any subclass but it does not matter here).
   * @param method the method to update
   * @return the same method
   */
  protected Method refactorInternalReferences(@NotNull Method method, final PhpClass fromClass, final List<PhpClassMember> members) {

    // Field and constant references do not descend into their children, while method references
    // do, so arguments and chained calls inside a call are processed too.
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
        refactorInternalReference(fieldReference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        refactorInternalReference(constantReference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        refactorInternalReference(reference);
        super.visitPhpMethodReference(reference);
      }

      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        refactorInternalClassReference(classReference);
      }

      @Override
      public void visitPhpDocType(PhpDocType type) {
        resolveReferencesInDoc(type, method);
      }

      // Handles only class references that are not the qualifier of a member reference (those go
      // through refactorInternalReference); a self or parent reference, in any case, is replaced
      // by the name of the class that owns what it resolves to, e.g. "new self()" in class Foo
      // becomes "new Foo()".
      private void refactorInternalClassReference(@NotNull ClassReference reference) {
        if(reference.getParent() instanceof MemberReference == false) {
          PsiElement element = reference.resolve();
          String classReferenceName = reference.getName();
          if(element != null) {
            PhpClass resolvedClass = (PhpClass)PhpPsiUtil.getParentByCondition(element, false, PhpClass.INSTANCEOF);
            if(resolvedClass != null) {
              String newName = resolvedClass.getName();
              if(classReferenceName != null && (classReferenceName.equalsIgnoreCase("parent") || ( classReferenceName.equalsIgnoreCase("self")))) {
                reference.getElement().replace(PhpPsiElementFactory.createClassReference(reference.getProject(), newName));
              }
            }
          }
        }
      }

      // Rewrites the qualifier of a member reference so it still points to the same class after
      // the method moves.
      private void refactorInternalReference(@NotNull MemberReference reference) {
        PhpExpression classRefExpression = reference.getClassReference();
        PsiElement resolvedMember = reference.resolve();
        if(classRefExpression != null) {
          PsiElement lastChild = reference.getLastChild();
          // An unresolved reference ending in ::class gets a class substituted from its qualifier.
          resolvedMember = refactorClassKeyword(reference, resolvedMember, lastChild, fromClass);
          if(resolvedMember != null) {
            PhpClass refClass = (PhpClass)PhpPsiUtil.getParentByCondition(resolvedMember, false, PhpClass.INSTANCEOF);
            if(refClass != null) {
              String name = classRefExpression.getName();
              // A member that lives in the target class is treated as if it were qualified with
              // self.
              if(refClass.getManager().areElementsEquivalent(refClass, myTargetClass)) {
                name = "self";
              }
              // Replacement happens only for special names or qualifiers that point to the source
              // class or one of its superclasses, and never for a static qualifier.
              if(name != null && shouldBeReplacedByClassName(refClass, name, fromClass) && ! name.equalsIgnoreCase("static")
              ) { // basically we need this only for the internal references
                // A reference to the method being moved, such as a recursive call, is left
                // untouched.
                if(!resolvedMember.getManager().areElementsEquivalent(resolvedMember, method)) {
                  if(resolvedMember instanceof PhpClassMember) {
                    // Only static members are requalified; a non-static class member keeps its
                    // qualifier. Example: moving from Child a method that calls self::helper(), a
                    // static method of Child that is not among the moved members, turns the call
                    // into Child::helper().
                    if(((PhpClassMember)resolvedMember).getModifier().isStatic()) {
                      PsiElement firstChild = classRefExpression.getFirstChild();
                      String newName;
                      if(members.contains(resolvedMember) && name.equalsIgnoreCase("self")) {
                        // we might have a class member that has an internal static or other reference to a class member as "self::x"
                        // we should not replace the name, but keep it as 'self'
                        newName = "self";
                      }
                      else {
                        newName = refClass.getName();
                      }
                      firstChild.replace(
                        PhpPsiElementFactory.createFromText(reference.getProject(), PhpTokenTypes.IDENTIFIER, newName)
                      );
                    }
                  }
                  else {
                    // A resolved element that is not a class member, such as the class substituted
                    // for ::class, always gets the owning class's name as qualifier.
                    PsiElement firstChild = classRefExpression.getFirstChild();
                    firstChild.replace(
                      PhpPsiElementFactory.createFromText(reference.getProject(), PhpTokenTypes.IDENTIFIER, refClass.getName())
                    );
                  }
                }
              }
            }
          }
        }
      }
    });

    return method;
  }


  /**
   * When the member is unresolved and the reference ends with the class keyword, self::class and
   * $this::class map to the source class and parent::class to its superclass; in every other case
   * the resolved member is returned unchanged.
   */
  private PsiElement refactorClassKeyword(MemberReference reference, PsiElement resolvedMember, PsiElement lastChild, PhpClass fromClass) {
    if(resolvedMember == null) {
      if(lastChild != null) {
        if(PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
          PsiElement firstChild = reference.getFirstChild();
          String firstChildText = firstChild.getText();
          if(firstChildText.equalsIgnoreCase("self")) {
            resolvedMember = fromClass;
          }
          if(firstChildText.equalsIgnoreCase("$this")) {
            resolvedMember = fromClass;
          }
          if(firstChildText.equalsIgnoreCase("parent")) {
            resolvedMember = fromClass.getSuperClass();
          }
        }
      }
    }
    return resolvedMember;
  }

  /**
   * @param refClass the class where the internal reference(used in the method) is resolved
   * @param name the name by which the class is referenced(probably has to be replaced after moving).
   * @param fromClass the class from which the method is moved
   * @return whether the class reference should be replaced by the class name
   */
  public static boolean shouldBeReplacedByClassName(@Nullable PhpClass refClass, String name, @NotNull PhpClass fromClass) {
    if(refClass != null) {
      return PhpLangUtil.isClassNameSpecial(name)
             || refClass.getManager().areElementsEquivalent(refClass, fromClass)
             || PhpClassHierarchyUtils.isSuperClass(refClass, fromClass, true);
    }
    return true;
  }

  private static void resolveReferencesInDoc(PhpDocType type, Method method) {
    // The source class is found from the method's position, so this must also run before the
    // method leaves its class.
    PhpClass fromClass = (PhpClass)PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
    if(fromClass != null) {

      PhpClass parentClass = fromClass.getSuperClass();
      String fromClassName = fromClass.getName();
      String parentClassName = null;
      if(parentClass != null) {
        parentClassName = parentClass.getName();
      }
      PsiElement element;
      // A $this type is replaced as a whole node, while any other type has its identifier token
      // replaced.
      if(type.getText().equalsIgnoreCase("$this")) {
        element = type;
      }
      else {
        element = PhpPsiUtil.getChildOfType(type, PhpDocTokenTypes.DOC_IDENTIFIER);
      }

      if(element != null) {
        // Replacement tokens are parsed out of a one-line doc comment, e.g. "@return self" in
        // class Foo becomes "@return Foo"; parent is rewritten only when the class has a
        // superclass.
        if(element.getText().equalsIgnoreCase("self")) {
          element.replace(PhpPsiElementFactory
                            .createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " + fromClassName + "*/"));
        }
        if(element.getText().equalsIgnoreCase("parent") && parentClassName != null) {
          element.replace(PhpPsiElementFactory
                            .createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " + parentClassName + "*/"));
        }
        if(element.getText().equalsIgnoreCase("$this")) {
          element.replace(PhpPsiElementFactory
                            .createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " + fromClassName + "*/"));
        }
      }
    }
  }



  /**
   * Replaces parameter type references to classes from the target class's namespace with their short names.
   * @param method the method to update
   * @return the same method
   */
  protected Method resolveAliasesInParameters(@NotNull Method method) {
    Parameter[] parameters = method.getParameters();
    for (Parameter it : parameters) {
      if(it.getFirstChild() instanceof ClassReference) {
        ClassReference firstChild = (ClassReference)it.getFirstChild();
        if(firstChild != null) {
          PsiReference reference = firstChild.getReference();
          // the reference work takes into account the context
          if(reference != null) {
            // The parameter's type reference is resolved in its source context and cast to a
            // class.
            PhpClass phpClass = (PhpClass)reference.resolve();
            if(phpClass != null) {
              String name = phpClass.getName();
              // Only types in the target class's namespace are shortened, e.g. a type resolving to
              // a class User in the same namespace as the target is written as plain "User".
              if(phpClass.getNamespaceName().equals(myTargetClass.getNamespaceName())) {
                firstChild.replace(PhpPsiElementFactory.createClassReference(method.getProject(), name));
              }
            }
          }
        }
      }

    }

    return method;
  }


  private static class PhpMoveClassMemberToInterface extends PhpMoveClassMemberBase {
    /**
     * Access given to the interface declaration, and to the source method when weakening.
     */
    private static final String DESTINATION_ACCESS = "public";

    public PhpMoveClassMemberToInterface(PhpClass clazz, boolean shouldWeakAccess) {
      super(clazz, shouldWeakAccess);
    }

    @NotNull
    @Override
    protected Method moveMethod(@NotNull Method method, List<PhpClassMember> members) {
      // Only the generated signature, closed with a semicolon, goes into the interface; the body
      // stays in the source class.
      String methodCode = PhpFunctionCodeGenerator.DECLARATION.generate(method) + ";";
      Access access = method.getAccess();
      // With weakening on, a non-public access word such as "protected" is lower-cased so it
      // matches the source text and can be replaced by public.
      String currentAccess = myShouldWeakAccess && !access.isPublic() ? StringUtil.toLowerCase(access.toString()) : null;
      Method declaration = addMethodUp(myTargetClass, method, methodCode, currentAccess, DESTINATION_ACCESS);

      if (currentAccess != null) { // change access of method on source
        updateMethodAccess(method, currentAccess, DESTINATION_ACCESS);
      }
      return declaration;
    }
  }


  public static class PhpMoveClassMember extends PhpMoveClassMemberBase {
    private PhpMoveClassMember( PhpClass targetClass,
                                boolean shouldWeakAccess) {
      super(targetClass, shouldWeakAccess);
    }

    @NotNull
    @Override
    protected Method moveMethod(@NotNull Method method, List<PhpClassMember> members) {
      Access access = method.getAccess();
      // Only a private method is loosened, to protected; any other access stays as it is.
      String currentAccess = myShouldWeakAccess && access.isPrivate() ? StringUtil.toLowerCase(access.toString()) : null;

      // The source class is captured before the rewrites below, which edit the source method in
      // place.
      PhpClass fromClass = (PhpClass)PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
      method = resolveAliasesInParameters(method);
      method = resolvePhpDoc(method);
      method = refactorInternalReferences(method, fromClass, members);

      // The rewritten source text is copied into the target, with the first "private" replaced by
      // "protected" when weakening applies.
      return addMethodUp(myTargetClass, method, method.getText(), currentAccess, "protected");
    }

    /**
     * Adds a copy of a free function to the class as a method, with its PhpDoc; the first currentAccess
     * in its text becomes destinationAccess when both are given. A free function refers to no members,
     * so the moved members are not looked up in it.
     */
    @NotNull
    public static Method copyAsMethodToTargetClass(@NotNull Function function,
                                                   @Nullable String currentAccess,
                                                   @Nullable String destinationAccess,
                                                   @NotNull PhpClass targetClass,
                                                   @NotNull List<PhpClassMember> members) {
      String methodCode = function.getText();
      if (currentAccess != null && destinationAccess != null) {
        methodCode = methodCode.replaceFirst(currentAccess, destinationAccess);
      }
      // The function text is parsed as a method and inserted with the function's own doc comment.
      Method newMethod = PhpPsiElementFactory.createMethod(targetClass.getProject(), methodCode);
      PsiElement insertedMethod = PhpCodeEditUtil.insertClassMemberWithPhpDoc(targetClass, newMethod, function.getDocComment());
      assert insertedMethod instanceof Method;
      return (Method)insertedMethod;
    }
  }
}
