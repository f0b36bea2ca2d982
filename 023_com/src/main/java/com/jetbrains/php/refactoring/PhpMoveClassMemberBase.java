/*
 * Copies PHP class members (fields, constants and methods) into a target class or interface by
 * rewriting the PSI tree, and can then delete the originals. getInstance picks one of two private
 * subclasses, which differ only in how a method is added to the target. move(List) feeds the
 * members to a class reference resolver, copies each member, adds the abstract keyword when needed
 * and imports the collected references into the target's scope. cutAndMove runs that copy step
 * first and removal second, because the copies are built from the source members' text and doc
 * comments. Both variants share the target class and the weak-access flag set at construction.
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
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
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
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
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
   * Field and constant declarations both sit inside a list element of one of these two types; the
   * set is used to find that list for a field and as the type to extract when parsing generated
   * field text.
   */
  protected static final Logger LOG = Logger.getInstance(PhpMoveClassMemberBase.class);
  private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  /**
   * Accepts an element only if its AST node's type is one of the two list types; an element
   * without a node gives a null type to the check.
   */
  private static final Condition<PsiElement> FIELD_LIST_CONDITION = element -> {
    final ASTNode node = element.getNode();
    IElementType elementType = node == null ? null : node.getElementType();
    return FIELD_LIST_TOKEN_SET.contains(elementType);
  };
  /**
   * Destination of every copied member; it is fixed per instance.
   */
  protected PhpClass myTargetClass;
  /**
   * When true, private members become protected on a class target, and non-public methods become
   * public on an interface target.
   */
  protected boolean myShouldWeakAccess;


  /**
   * An interface target gets the variant that adds only method declarations; any other class gets
   * full copies.
   */
  @NotNull
  public static PhpMoveClassMemberBase getInstance(@NotNull PhpClass targetClass, boolean shouldWeakAccess) {
    if (targetClass.isInterface()) {
      return new PhpMoveClassMemberToInterface(targetClass, shouldWeakAccess);
    }
    else {
      return new PhpMoveClassMember(targetClass, shouldWeakAccess);
    }
  }

  /**
   * Private, so only the two nested subclasses can extend this class.
   */
  private PhpMoveClassMemberBase(PhpClass targetClass, boolean shouldWeakAccess) {
    this.myTargetClass = targetClass;
    this.myShouldWeakAccess = shouldWeakAccess;
  }

  /**
   * Removes given fields, and methods if requested, from their classes.
   */
  public static void removeMembers(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    // Fields are always removed, but methods only on request; members that are neither Field nor
    // Method are left alone.
    for (PhpClassMember member : members) {
      if (member instanceof Field) {
        removeFieldWithPhpDoc((Field)member);
      }
      else if (shouldRemoveMethods && member instanceof Method) {
        removeMethodWithPhpDoc((Method)member);
      }
    }
  }

  /**
   * Deletes the field's whole declaration list, with its doc comment, when the field is alone in
   * it; otherwise PhpCodeEditUtil removes just this field, using a comma as the delimiter, so its
   * siblings in `private $a, $b;` survive.
   */
  private static void removeFieldWithPhpDoc(Field field) {
    final PsiElement fieldList = getFieldListElement(field);
    LOG.assertTrue(fieldList != null);
    if (isSingleFieldList(fieldList)) {
      final PsiElement parent = fieldList.getParent();
      final PhpDocComment comment = field.getDocComment();
      // The range runs from the doc comment, when there is one, to the list, so both go in one
      // deletion.
      parent.deleteChildRange(comment == null ? fieldList : comment, fieldList);
    }
    else {
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    }
  }

  /**
   * A PhpDocMethod is a method declared inside a doc comment, so its parent is deleted from the
   * grandparent instead of deleting a code range.
   */
  public static void removeMethodWithPhpDoc(Method method) {
    PsiElement methodParent = method.getParent();
    if(method instanceof PhpDocMethod){
      methodParent.getParent().deleteChildRange(methodParent, methodParent);
      return;
    }

    final PhpDocComment comment = method.getDocComment();
    // The range starts at the doc comment when one exists, so the method and its comment are
    // deleted together.
    methodParent.deleteChildRange( comment != null ? comment : method, method);
  }

  /**
   * Moves members to the target class. Fields are removed from the source class.
   *
   * @param members             The members to move.
   * @param shouldRemoveMethods If true all given methods will be removed from the source class.
   *
   * @return List of the newly created members.
   */
  @NotNull
  public List<PsiElement> move(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    return cutAndMove(members, shouldRemoveMethods);
  }

  /**
   * Changes the visibility of the members to the specified access and moves them to the target class.
   * Fields are removed from the source class.
   *
   * @param members             The members to move.
   * @param shouldRemoveMethods If true all given methods will be removed from the source class.
   *
   * @return List of the newly created members.
   */
  @NotNull
  public List<PsiElement> move(@NotNull List<PhpClassMember> members, PhpModifier.Access access, boolean shouldRemoveMethods) {
    // The access is changed on the source members before copying, so the copies are built from
    // text that already carries the new access.
    for (final PhpClassMember memberIt : members) {
      changeMemberVisibility(access, memberIt);
    }

    return cutAndMove(members, shouldRemoveMethods);
  }

  /**
   * Replaces the access word in the member's modifier text, parses that text as a method of a
   * dummy class to get a new modifier list, and swaps it in; any other modifiers, such as static,
   * keep their text.
   */
  private static void changeMemberVisibility(PhpModifier.Access access, PhpClassMember member) {
    final PhpModifier modifier = member.getModifier();
    final String newModifiers =
      modifier.toString().replace(member.getModifier().getAccess().toString(), access.toString());
    @Nullable
    PhpModifierList newModifierList = PhpPsiElementFactory.createFromText(
      member.getProject(),
      PhpModifierList.class,
      "class A {\n" + newModifiers + " function f() {}}"
    );
    PsiElement element = member;
    // A field's modifier list belongs to its enclosing declaration list, so every field declared
    // in the same statement changes too.
    if (member instanceof Field) {
      element = member.getParent();
    }
    final PsiElement modifierList =
      PhpPsiUtil.getChildOfType(element, PhpElementTypes.MODIFIER_LIST);
    // If the parse fails or the member has no modifier list, nothing is changed.
    if (modifierList instanceof PhpModifierList && newModifierList != null) {
      modifierList.replace(newModifierList);
    }
  }

  /**
   * Copies the members without removing them and returns the copies in input order; every
   * non-Method member is treated as a Field.
   */
  public List<PsiElement> move(List<PhpClassMember> memberList) {
    final PhpClassReferenceResolver classReferenceResolver = new PhpClassReferenceResolver();
    // The resolver reads the originals before any copy exists, while their class references still
    // resolve in the source file.
    classReferenceResolver.processElements(memberList);

    boolean hasAbstractMembers = false;

    List<PsiElement> movedMembers = new ArrayList<>();
    for (PhpClassMember member : memberList) {
      if (member instanceof Method) {
        movedMembers.add(moveMethod((Method)member, memberList));
        // Records whether any moved method is abstract, since a class holding an abstract method
        // must itself be declared abstract.
        hasAbstractMembers = hasAbstractMembers || ((Method)member).isAbstract();
      }
      else {
        movedMembers.add(moveField((Field)member));
      }
    }

    if (hasAbstractMembers && !myTargetClass.isAbstract()) {
      // Takes the abstract keyword token from a parsed dummy class and inserts it before the
      // target's first child.
      final PsiElement abstractClass =
        PhpPsiElementFactory.createFromText(myTargetClass.getProject(), PhpTokenTypes.kwABSTACT, "abstract class A {}");
      final PsiElement child = myTargetClass.getFirstChild();
      if (child != null) {
        myTargetClass.addBefore(abstractClass, child);
      }
    }

    final PhpPsiElement scopeHolder = getScopeHolder(myTargetClass);
    // Adds imports in the target's use scope for the class references gathered from the originals,
    // so the copies resolve there.
    classReferenceResolver.importReferences(scopeHolder, movedMembers);

    return movedMembers;
  }

  /**
   * Removal runs only after move has built every copy from the still-intact source members.
   */
  @NotNull
  public List<PsiElement> cutAndMove(@NotNull List<PhpClassMember> memberList, boolean shouldRemoveMethods) {
    List<PsiElement> movedMembers = move(memberList);

    removeMembers(memberList, shouldRemoveMethods);
    return movedMembers;
  }

  @NotNull
  private static PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    assert scopeHolder != null;
    return scopeHolder;
  }

  /**
   * Adds one method to the target and returns the method that now represents it there; the
   * memberList lets reference rewriting recognize other members being moved in the same batch.
   */
  @NotNull
  protected abstract Method moveMethod(@NotNull Method method, List<PhpClassMember> membersToMove);

  @NotNull
  private PsiElement moveField(@NotNull Field field) {
    return addField(myTargetClass, myShouldWeakAccess, field);
  }

  /**
   * Swaps the first regex match of currentAccess in the method text for destinationAccess,
   * reparses the text and replaces the method in place.
   */
  protected void updateMethodAccess(@NotNull Method method, @NotNull String currentAccess, @NotNull String destinationAccess) {
    final String methodCode = method.getText().replaceFirst(currentAccess, destinationAccess);
    final PsiElement newMethod = PhpPsiElementFactory.createMethod(method.getProject(), methodCode);
    method.replace(newMethod);
  }

  /**
   * For a PhpDocMethod, methodCode and both access values are ignored and the original method is
   * returned; otherwise the first match of currentAccess, if given, becomes destinationAccess
   * before the text is inserted.
   */
  @NotNull
  protected Method addMethodUp(@NotNull PhpClass clazz,
                               @NotNull Method method,
                               @NotNull String methodCode,
                               @Nullable String currentAccess,
                               @NotNull String destinationAccess) {
    if(!(method instanceof PhpDocMethod)) {
      if (currentAccess != null) {
        methodCode = methodCode.replaceFirst(currentAccess, destinationAccess);
      }
      return addMethodWithPhpDoc(clazz, method, methodCode);
    }
    else{
        addPhpDocMethod(clazz, method);
      return method;
    }
  }

  @NotNull
  private static PsiElement addField(@NotNull PhpClass clazz, boolean moveUp, @NotNull Field field) {
    final PsiElement fieldList = getFieldListElement(field);
    assert fieldList != null;
    final PhpPsiElement newField = constructField(field, moveUp);

    // A doc comment is carried over only when the field has its own declaration list; a comment
    // shared by several fields stays with the source.
    final PhpDocComment comment = isSingleFieldList(fieldList) ? field.getDocComment() : null;
    final PsiElement insertedField = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newField, comment);
    assert insertedField != null;
    return insertedField;
  }

  @NotNull
  private static PhpPsiElement constructField(@NotNull Field field, boolean moveUp) {
    final StringBuilder builder = new StringBuilder("class A {\n");
    if (field.isConstant()) {
      //noinspection ConstantConditions
      final PhpModifier modifier = field.getModifier();

      // Constant visibility is written only when the project's language level supports it. A
      // private constant moved up becomes protected. Other visibilities add no
      // keyword at all, so they fall back to the default visibility.
      if (PhpProjectConfigurationFacade.getInstance(field.getProject()).getLanguageLevel()
        .hasFeature(PhpLanguageFeature.CLASS_CONSTANT_VISIBILITY)) {
        if (modifier.isPrivate() && moveUp) {
          builder.append("protected ");
        }
        else if (modifier.isPublic()) {
          builder.append("public ");
        }
        else if (modifier.isProtected()) {
          builder.append("protected ");
        }
        else if (modifier.isPrivate()) {
          builder.append("private ");
        }

      }

      // The const keyword always follows any visibility chosen above.
      builder.append("const");
    }
    else {
      final PhpModifier modifier = field.getModifier();
      // For a non-constant field the whole modifier text is reused, so keywords such as static
      // survive; only the first "private" is rewritten when moving up.
      builder.append(modifier.isPrivate() && moveUp ? modifier.toString().replaceFirst("private", "protected") : modifier.toString());
    }
    builder.append(" ");
    builder.append(field.getText());
    // The semicolon ends the single-member declaration and the brace closes the dummy class.
    builder.append(";\n }");
    PhpPsiElement newField = PhpPsiElementFactory.createPhpPsiFromText(field.getProject(), FIELD_LIST_TOKEN_SET, builder.toString());
    assert newField != null;
    return newField;
  }

  @Nullable
  private static PsiElement getFieldListElement(@NotNull Field field) {
    // Walks up from the field itself to the first CLASS_FIELDS or CLASS_CONSTANTS element; null
    // means the field is outside any such list.
    return PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
  }

  private static boolean isSingleFieldList(@NotNull PsiElement fieldList) {
    //noinspection unchecked
    final List<Field> childFields = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);
    // An empty list also counts as single, so its doc comment is handled the same way.
    return childFields.size() <= 1;
  }

  @NotNull
  protected Method addMethodWithPhpDoc(@NotNull PhpClass clazz, @NotNull Method method, @NotNull final String methodCode) {
    final Method newMethod = PhpPsiElementFactory.createMethod(clazz.getProject(), methodCode);
    final PsiElement insertedMethod = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newMethod, method.getDocComment());
    assert insertedMethod instanceof Method;
    return (Method)insertedMethod;
  }

  @NotNull
  protected PsiElement addPhpDocMethod(@NotNull PhpClass clazz, @NotNull Method method){
      // Inserts the doc method's parent element before the target class rather than inside the
      // class body.
      return PhpCodeEditUtil.insertDocMethodBeforeClass(clazz, method.getParent());
  }

  /**
   * Rewrites self, parent and $this in the doc comment's types to concrete class names, because
   * after the move those keywords would name the target class instead.
   */
  protected Method resolvePhpDoc(Method method){
    final PhpDocComment doc = method.getDocComment();
    if(doc!=null){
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
   * Edits the source method in place so that self, parent and class qualifiers still point at the
   * same classes from inside the target; the caller then copies the edited text.
   */
  protected Method refactorInternalReferences(@NotNull final Method method, final PhpClass fromClass, final List<PhpClassMember> memberList){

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
        // Only method references recurse into their children, so calls nested in arguments or
        // chains are visited; field, constant and class references are handled without descending
        // further.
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

      // Only plain class references are handled here, ones not acting as a member qualifier; when
      // named self or parent they become the resolved class's name, so new self() inside Foo
      // becomes new Foo().
      private void refactorInternalClassReference(@NotNull ClassReference reference) {
        if (!(reference.getParent() instanceof MemberReference)) {
          final PsiElement element = reference.resolve();
          final String classReferenceName = reference.getName();

          if (element != null) {
            final PhpClass resolvedClass = (PhpClass)PhpPsiUtil.getParentByCondition(element, false, PhpClass.INSTANCEOF);

            if (resolvedClass != null) {
              final String newName = resolvedClass.getName();
              if (classReferenceName != null &&
                  (classReferenceName.equalsIgnoreCase("parent") || classReferenceName.equalsIgnoreCase("self"))) {
                reference
                  .getElement().replace(PhpPsiElementFactory.createClassReference(reference.getProject(), newName));
              }
            }
          }
        }
      }

      // Rewrites the qualifier of a member reference such as self::$x. Example: a method moved out
      // of Foo that reads self::$count, with static $count staying in Foo, resolves to refClass
      // Foo, which equals fromClass, so its qualifier becomes Foo::$count.
      private void refactorInternalReference(@NotNull MemberReference reference) {
        final PhpExpression classRefExpression = reference.getClassReference();
        PsiElement resolvedMember = reference.resolve();

        if (classRefExpression != null) {
          final PsiElement lastChild = reference.getLastChild();

          // A reference such as self::class resolves to no member, so a class is supplied for it
          // instead.
          resolvedMember = refactorClassKeyword(reference, resolvedMember, lastChild, fromClass);
          if (resolvedMember != null) {
            final PhpClass refClass = (PhpClass)PhpPsiUtil.getParentByCondition(resolvedMember, false, PhpClass.INSTANCEOF);

            if (refClass != null) {
              String name = classRefExpression.getName();
              // A member already declared in the target is named self from the target's point of
              // view.
              if (refClass.getManager().areElementsEquivalent(refClass, myTargetClass)) {
                name = "self";
              }

              // The static qualifier is kept because of its late binding, and references to the
              // method being moved are never rewritten.
              if (name != null && shouldBeReplacedByClassName(refClass, name, fromClass) && !name.equalsIgnoreCase("static") &&
                  !resolvedMember.getManager().areElementsEquivalent(resolvedMember, method)) {
                if (resolvedMember instanceof PhpClassMember) {
                  if (((PhpClassMember)resolvedMember).getModifier().isStatic()) {
                    final PsiElement firstChild = classRefExpression.getFirstChild();
                    String newName;
                    // A static member moving in the same batch and already qualified by self stays
                    // self, since it will sit beside this method in the target.
                    if (memberList.contains(resolvedMember) && name.equalsIgnoreCase("self")){
                      newName = "self";
                    }
                    else {
                      newName = refClass.getName();
                    }
                    firstChild.replace(PhpPsiElementFactory.createFromText(reference.getProject(), PhpTokenTypes.IDENTIFIER, newName));
                  }
                }else{
                  // The resolved element is not a class member, as in the ::class case, so the
                  // qualifier always becomes the class name.
                  final PsiElement firstChild = classRefExpression.getFirstChild();
                  firstChild.replace(PhpPsiElementFactory.createFromText(reference.getProject(), PhpTokenTypes.IDENTIFIER, refClass.getName()));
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
   * Only a reference that resolved to nothing and ends in the class keyword is handled: self and
   * $this map to fromClass and parent to its superclass, which may be null.
   */
  private PsiElement refactorClassKeyword(MemberReference reference, PsiElement resolvedMember, final PsiElement lastChild, final PhpClass fromClass) {
    if (resolvedMember == null && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
      final PsiElement firstChild = reference.getFirstChild();
      final String firstChildText = firstChild.getText();

      if (firstChildText.equalsIgnoreCase("self")) {
        resolvedMember = fromClass;
      }
      if (firstChildText.equalsIgnoreCase("$this")) {
        resolvedMember = fromClass;
      }
      if (firstChildText.equalsIgnoreCase("parent")) {
        resolvedMember = fromClass.getSuperClass();
      }
    }
    return resolvedMember;
  }

  /**
   * Replacement is needed for special class names, for the source class itself and for its
   * superclasses; with no resolved class it always returns true.
   */
  public static boolean shouldBeReplacedByClassName(@Nullable final PhpClass refClass, String name, @NotNull PhpClass fromClass) {
    if(refClass!=null){
      return PhpLangUtil.isClassNameSpecial(name) || refClass.getManager().areElementsEquivalent(refClass, fromClass) ||
             PhpClassHierarchyUtils.isSuperClass(refClass, fromClass, true);
    }
    return true;
  }

  /**
   * The classes are read from the class that encloses the method, so doc types are left unchanged
   * when no such class is found.
   */
  private static void resolveReferencesInDoc(PhpDocType type, Method method) {
    String parentClassName = null;
    String fromClassName;

    final PhpClass fromClass =
      (PhpClass)PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);
    if(fromClass != null) {
      PhpClass parentClass = fromClass.getSuperClass();
      fromClassName = fromClass.getName();
      if (parentClass != null) {
        parentClassName = parentClass.getName();
      }

      // A $this type is replaced as a whole element; for other types the identifier child is
      // checked and replaced.
      final PsiElement element = type.getText().equalsIgnoreCase("$this") ?
                                 type : PhpPsiUtil.getChildOfType(type, PhpDocTokenTypes.DOC_IDENTIFIER);
      if (element != null) {
        if(element.getText().equalsIgnoreCase("self")){
          element.replace(PhpPsiElementFactory.createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " + fromClassName + "*/"));
        }
        // parent is rewritten only when the source class has a superclass.
        if(element.getText().equalsIgnoreCase("parent") && parentClassName !=null){
          element.replace(PhpPsiElementFactory.createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " + parentClassName + "*/"));
        }
        if(element.getText().equalsIgnoreCase("$this")){
          element.replace(PhpPsiElementFactory.createFromText(type.getProject(), PhpDocTokenTypes.DOC_IDENTIFIER, "/** " + fromClassName + "*/"));
        }
      }
    }
  }

  /**
   * Parameter type hints that resolve to a class in the target's namespace are rewritten to the
   * short class name, which resolves there without an import.
   */
  protected Method resolveAliasesInParameters(@NotNull Method method){
    Parameter[] parameters = method.getParameters();
    for (Parameter it : parameters) {
      if(it.getFirstChild() instanceof ClassReference){
        ClassReference firstChild = (ClassReference)it.getFirstChild();
        if (firstChild!=null){
          PsiReference reference = firstChild.getReference();
          if(reference!=null){
            PhpClass phpClass = (PhpClass)reference.resolve();
            if(phpClass!=null){
              String name = phpClass.getName();
              if(phpClass.getNamespaceName().equals(myTargetClass.getNamespaceName())){
                firstChild.replace(PhpPsiElementFactory.createClassReference(method.getProject(), name));
              }
            }
          }
        }
      }
    }
    return method;
  }

  /**
   * Adds full copies of methods to an ordinary class target.
   */
  private static class PhpMoveClassMember extends PhpMoveClassMemberBase{

    private PhpMoveClassMember(PhpClass targetClass, boolean shouldWeakAccess) {
      super(targetClass, shouldWeakAccess);
    }

    @Override
    protected @NotNull Method moveMethod(@NotNull Method method, List<PhpClassMember> membersToMove) {
      final PhpModifier.Access access = method.getAccess();
      // This is non-null only for a private method with weak access on, so "private" gets
      // rewritten to "protected".
      final String currentAccess = myShouldWeakAccess && access.isPrivate() ? StringUtil.toLowerCase(access.toString()) : null;

      // The source class is read before the rewrites, which use it to decide how qualifiers are
      // named.
      final PhpClass fromClass =
        (PhpClass)PhpPsiUtil.getParentByCondition(method, true, PhpClass.INSTANCEOF);

      method = resolveAliasesInParameters(method);
      method = resolvePhpDoc(method);
      method = refactorInternalReferences(method, fromClass, membersToMove);

      return addMethodUp(myTargetClass, method, method.getText(),
                         currentAccess, "protected");
    }
  }

  /**
   * An interface target receives only method signatures, which are always public.
   */
  private static class PhpMoveClassMemberToInterface extends PhpMoveClassMemberBase{
    private static final String DESTINATION_ACCESS = "public";

    public PhpMoveClassMemberToInterface(PhpClass targetClass, boolean shouldWeakAccess) {
      super(targetClass, shouldWeakAccess);
    }

    @Override
    protected @NotNull Method moveMethod(@NotNull Method method, List<PhpClassMember> memberList) {
      // Builds the method's declaration text and ends it with a semicolon, because an interface
      // method has no body.
      String methodCode = PhpFunctionCodeGenerator.DECLARATION.generate(method) + ";";

      final PhpModifier.Access access = method.getAccess();
      // When weak access is on, any non-public method is made public in both places, since PHP
      // requires interface methods and their implementations to be public.
      final String currentAccess = myShouldWeakAccess && !access.isPublic() ? StringUtil.toLowerCase(access.toString()) : null;
      Method declaration = addMethodUp(myTargetClass, method, methodCode, currentAccess, DESTINATION_ACCESS);
      if (currentAccess != null) {
        // The source method is widened as well, so that it still satisfies the new interface
        // declaration.
        updateMethodAccess(method, currentAccess, DESTINATION_ACCESS);
      }
      return declaration;
    }
  }
}
