/*
 * Copies chosen PHP class members (methods, fields and constants) into a target class or
 * interface: each one is rebuilt from text and inserted together with its PHPDoc. getInstance
 * picks a subclass by whether the target is an interface. move first collects the class references
 * used by the members, then sends each method to the subclass's moveMethod and each field to the
 * shared addField. After that it marks the target abstract when an abstract method arrived, and
 * finally imports the collected references into the target's use scope. The weak-access flag
 * decides whether private or non-public access is widened in the copies.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveClassMemberBase {
  /**
   * Node types of the list nodes that wrap class fields and constants; also used to pick the
   * parsed node when a field is rebuilt from text.
   */
  private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  private static final Condition<PsiElement> FIELD_LIST_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      // An element without an AST node yields a null type, which the set doesn't contain, so it
      // never matches.
      ASTNode node = element.getNode();
      IElementType elementType = node == null ? null : node.getElementType();
      return FIELD_LIST_TOKEN_SET.contains(elementType);
    }
  };

  protected PhpClass myTargetClass;
  /**
   * When true, access is widened so the copied member stays reachable from where it was used:
   * private fields and class methods become protected, and non-public methods declared in an
   * interface become public.
   */
  protected boolean myShouldWeakAccess;

  private PhpMoveClassMemberBase(PhpClass aTargetClass, boolean aShouldWeakAccess) {
    myTargetClass = aTargetClass;
    myShouldWeakAccess = aShouldWeakAccess;
  }

  /**
   * Interface targets get the variant that adds only a method declaration with public access; any
   * other target gets the variant that copies the whole method.
   */
  @NotNull
  public static PhpMoveClassMemberBase getInstance(@NotNull PhpClass aTargetClass, boolean aShouldWeakAccess) {
    if (aTargetClass.isInterface()) {
      PhpMoveClassMemberToInterface c = new PhpMoveClassMemberToInterface(aTargetClass, aShouldWeakAccess);
      if (c != null) return c;
    } else {
      PhpMoveClassMember c = new PhpMoveClassMember(aTargetClass, aShouldWeakAccess);
      if (c != null) return c;
    }
    return null;
  }

  @NotNull
  public List<PsiElement> move(@NotNull List<PhpClassMember> members) {
    // References are collected before any edit so they are resolved in the members' source
    // context; they are imported into the target scope once all members are inserted.
    final PhpClassReferenceCollector referenceCollector = new PhpClassReferenceCollector();
    referenceCollector.processElements(members);

    boolean hasAbstractMembers = false;
    List<PsiElement> movedMembers = new ArrayList<>();
    for (PhpClassMember member : members) {
      if (member instanceof Method) {
        movedMembers.add(moveMethod((Method)member));
        // Checked on the source method; copied as text, the abstract modifier travels with it.
        hasAbstractMembers = hasAbstractMembers || ((Method)member).isAbstract();
      } else {
        movedMembers.add(moveField((Field)member));
      }
    }

    // make the target class abstract when an abstract method was moved into a class which is not marked abstract
    if (hasAbstractMembers && !myTargetClass.isAbstract()) {
      // Parses a throwaway "abstract class A {}" only to take its abstract keyword, which goes in
      // front of the target's first child.
      PsiElement abstractClass = PhpPsiElementFactory.createFromText(myTargetClass.getProject(),
                                                                     PhpTokenTypes.kwABSTACT,
                                                                     "abstract class A {}");
      PsiElement child = myTargetClass.getFirstChild();
      if (child != null) {
        myTargetClass.addBefore(abstractClass, child);
      }
    }
    PhpPsiElement scopeHolder = getScopeHolder(myTargetClass);
    referenceCollector.importReferencesWithConflictResolve(scopeHolder, movedMembers);

    return movedMembers;
  }

  @NotNull
  private static PhpPsiElement getScopeHolder(@NotNull final PhpClass myTargetClass) {
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(myTargetClass);
    // The target class always sits in a file, so a scope for use statements is expected to exist.
    assert scopeHolder != null;
    return scopeHolder;
  }

  @NotNull
  protected abstract Method moveMethod(@NotNull Method member);

  @NotNull
  private PsiElement moveField(@NotNull Field field) {
    return addField(myTargetClass, myShouldWeakAccess, field);
  }

  protected void updateMethodAccess(@NotNull Method method, @NotNull String currentAccess, @NotNull String destinationAccess) {
    // Replaces only the first match in the method's text, e.g. "private function f()" with
    // "private" and "public" becomes "public function f()".
    String methodCode = method.getText().replaceFirst(currentAccess, destinationAccess);
    PsiElement newMethod = PhpPsiElementFactory.createMethod(method.getProject(), methodCode);
    method.replace(newMethod);
  }

  @NotNull
  protected Method addMethodUp(@NotNull PhpClass clazz, @NotNull Method method,
                               @NotNull String methodCode, @Nullable String currentAccess,
                               @NotNull String destinationAccess) {
    // A null currentAccess keeps the method code's access as written.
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

    PhpDocComment doc_to_move = null;
    // The doc comment moves only when the field stands alone in its declaration; for "private $a,
    // $b;" it covers both fields and stays behind.
    if (isSingleFieldList(fieldList)) {
       doc_to_move = field.getDocComment();
    }
    PsiElement insertedField = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newField, doc_to_move);
    assert insertedField != null;
    return insertedField;
  }

  @NotNull
  private static PhpPsiElement constructField(@NotNull Field field, boolean moveUp) {
    // Wraps the field in a dummy class so the parser produces a complete field-list node that can
    // be inserted.
    StringBuilder builder = new StringBuilder("class A {\n");
    if (field.isConstant()) {
      builder.append("const");
    } else {
      PhpModifier modifier = field.getModifier();
      // Example: a field from "private static $x" moved with moveUp becomes "protected static $x";
      // other modifiers are kept unchanged.
      builder.append(modifier.isPrivate() && moveUp ? modifier.toString().replaceFirst("private", "protected") : modifier.toString());
    }
    builder.append(" ");
    // The field text holds only the name and any default, e.g. "$x = 1", so the keyword above and
    // the ";" below complete the declaration.
    builder.append(field.getText());
    builder.append(";\n }");
    PhpPsiElement newField = PhpPsiElementFactory.createPhpPsiFromText(field.getProject(), FIELD_LIST_TOKEN_SET, builder.toString());
    assert newField != null;
    return newField;
  }

  @Nullable
  private static PsiElement getFieldListElement(@NotNull final Field field) {
    final PsiElement fieldList = PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
    return fieldList;
  }

  private static boolean isSingleFieldList(@NotNull PsiElement fieldList) {
    final List<Field> children = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);
    // A null child list is treated like a single field.
    final boolean isSingle = children == null || children.size() <= 1;
    return isSingle;
  }

  @NotNull
  protected Method addMethodWithPhpDoc(@NotNull PhpClass clazz, @NotNull Method method, @NotNull String methodCode) {
    Method newMethod = PhpPsiElementFactory.createMethod(clazz.getProject(), methodCode);
    PsiElement insertedMethod = PhpCodeEditUtil.insertClassMemberWithPhpDoc(clazz, newMethod, method.getDocComment());

    // The inserted element is the parsed method, so it is cast back to Method.
    assert insertedMethod instanceof Method;
    return (Method) insertedMethod;
  }

  private static class PhpMoveClassMemberToInterface extends PhpMoveClassMemberBase {
    private static final String DESTINATION_ACCESS = "public";

    public PhpMoveClassMemberToInterface(PhpClass aTargetClass, boolean aShouldWeakAccess) {
      super(aTargetClass, aShouldWeakAccess);
    }

    @Override
    @NotNull
    protected Method moveMethod(@NotNull Method member) {
      // Interfaces take only the signature, so the body is dropped and replaced by a terminating
      // semicolon.
      String code = PhpFunctionCodeGenerator.DECLARATION.generate(member) + ";";

      PhpModifier.Access access = member.getAccess();
      // For a protected method with weak access this is "protected"; the declaration and the
      // source method are then both made public, since methods declared in an interface must be
      // public.
      String currentAccess = (myShouldWeakAccess && !access.isPublic()) ? StringUtil.toLowerCase(access.toString()) : null;

      Method declaration = addMethodUp(myTargetClass, member, code, currentAccess, DESTINATION_ACCESS);
      if (currentAccess != null) {
        // Runs after the declaration is added, because it replaces the source method's PSI with a
        // new element.
        updateMethodAccess(member, currentAccess, DESTINATION_ACCESS);
      }

      return declaration;
    }
  }

  private static class PhpMoveClassMember extends PhpMoveClassMemberBase {
    private PhpMoveClassMember(PhpClass aTargetClass, boolean aShouldWeakAccess) {
      super(aTargetClass, aShouldWeakAccess);
    }

    @Override
    @NotNull
    protected Method moveMethod(@NotNull Method member) {
      PhpModifier.Access access = member.getAccess();
      // Only private access is widened, to protected; public and protected methods are copied as
      // they are, body included.
      String currentAccess = (myShouldWeakAccess && access.isPrivate()) ?
                             StringUtil.toLowerCase(access.toString()) : null;
      Method addedMethod = addMethodUp(myTargetClass, member, member.getText(), currentAccess,
                                       "protected");
      return addedMethod;
    }
  }
}
