/*
 * Shared base for PHP member pull and push refactorings. It holds the source class and the
 * selected member infos, turns them into PSI members, and deletes moved members from their old
 * class together with their doc comments. A field that is alone in its declaration statement takes
 * the whole statement with it. A field that shares a statement is cut out on its own along with
 * its comma. Subclasses read members through getSelectedMembers and later pass them to
 * removeMembers, and refreshElements rebinds myClass when the platform hands back a single class.
 */
package com.jetbrains.php.refactoring.pullPush;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpMemberInfo;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPullPushBaseProcessor extends BaseRefactoringProcessor {

  protected static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());

  /**
   * Both class field lists and class constant lists count as field lists, so constants go through
   * the same removal path as fields.
   */
  private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);

  /**
   * An element with no AST node gets a null type, which the token set does not contain, so such an
   * element never matches.
   */
  private static final Condition<PsiElement> FIELD_LIST_CONDITION = new Condition<PsiElement>() {
    public boolean value(final PsiElement o) {
      final ASTNode node = o.getNode();
      final IElementType elementType = node == null ? null : node.getElementType();

      return FIELD_LIST_TOKEN_SET.contains(elementType);
    }
  };

  /**
   * Left non-final because refreshElements can replace it after the processor is built.
   */
  protected PhpClass myClass;
  protected final Collection<PhpMemberInfo> mySelectedMemberInfos;

  public PhpPullPushBaseProcessor(final Project project, PhpClass aClass, final Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project);

    myClass = aClass;
    mySelectedMemberInfos = selectedMemberInfos;
  }

  @Override
  protected void refreshElements(@NotNull final PsiElement[] elements) {
    // Only an array of exactly one PhpClass rebinds myClass; any other array leaves the current
    // class in place.
    if (elements.length == 1 && elements[0] instanceof PhpClass) {
      myClass = (PhpClass)elements[0];
    }
  }

  @NotNull
  protected PhpPsiElement getScopeHolder(@NotNull final PhpClass targetClass) {
    // Looks up where use statements for the target class belong, so that imports can be added
    // there; a missing scope fails the assertion.
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    LOG.assertTrue(scopeHolder != null);
    return scopeHolder;
  }

  /**
   * Fields are removed unconditionally, methods only when shouldRemoveMethods is true, and members
   * of any other kind stay where they are.
   */
  protected static void removeMembers(@NotNull final List<PhpClassMember> members, final boolean shouldRemoveMethods) {
    for (PhpClassMember member : members) {
      if (member instanceof Field) {
        removeFieldWithPhpDoc((Field)member);
      }
      else if (shouldRemoveMethods && member instanceof Method) {
        removeMethodWithPhpDoc((Method)member);
      }
    }
  }

  protected List<PhpClassMember> getSelectedMembers() {
    // Builds a fresh list on each call, in the iteration order of the selected member infos.
    final List<PhpClassMember> members = new ArrayList<PhpClassMember>();
    for (PhpMemberInfo member : mySelectedMemberInfos) {
      members.add(member.getMember());
    }
    return members;
  }

  private static void removeFieldWithPhpDoc(final Field field) {
    final PsiElement fieldList = getFieldListElement(field);

    LOG.assertTrue(fieldList != null);

    // For `public $a;` the whole statement is deleted, while for `public $a, $b;` only `$a` is
    // taken out, with the comma as the separator.
    if (isSingleFieldList(fieldList)) {
      final PsiElement parent = fieldList.getParent();
      final PhpDocComment comment = field.getDocComment();

      // Starting the range at the doc comment, when there is one, deletes the comment together
      // with the statement it documents.
      parent.deleteChildRange(comment == null ? fieldList : comment, fieldList);
    }
    else {
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    }
  }

  private static void removeMethodWithPhpDoc(final Method method) {
    final PsiElement parent = method.getParent();
    final PhpDocComment comment = method.getDocComment();

    // Same range rule as for fields: the deletion runs from the doc comment, if present, through
    // the method.
    parent.deleteChildRange(comment != null ? comment : method, method);
  }

  @Nullable
  private static PsiElement getFieldListElement(@NotNull final Field field) {
    return PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
  }

  private static boolean isSingleFieldList(@NotNull final PsiElement fieldList) {
    final List<PsiElement> childFields = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);

    // A null child list or one holding at most one field counts as single, so the whole list is
    // deleted.
    return childFields == null || childFields.size() <= 1;
  }
}
