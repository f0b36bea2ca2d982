/*
 * Base for PHP pull-up and push-down refactoring processors: it keeps the current class and the
 * selected member infos, and gives subclasses shared helpers. refreshElements swaps in a new class
 * when the framework passes back exactly one PhpClass. removeMembers always deletes fields but
 * deletes methods only on request. A field that stands alone in its declaration is deleted
 * together with its doc comment. A field that shares its declaration loses only itself and its
 * separating comma.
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
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.pullPush.pushDown.PhpPushDownProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPullPushBaseProcessor extends BaseRefactoringProcessor {
  protected static final Logger LOG = Logger.getInstance(PhpPushDownProcessor.class.getName());
  /**
   * Property lists and constant lists are the parent nodes that a Field sits in.
   */
  private static final TokenSet FIELD_LIST_TOKEN_SET = TokenSet.create(PhpElementTypes.CLASS_FIELDS, PhpElementTypes.CLASS_CONSTANTS);
  protected final Collection<PhpMemberInfo> mySelectedMemberInfos;
  protected PhpClass myClass;
  /**
   * An element without an AST node yields a null type and does not match.
   */
  private static final Condition<PsiElement> FIELD_LIST_CONDITION = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      ASTNode node = element.getNode();
      IElementType elementType = node == null ? null : node.getElementType();
      return FIELD_LIST_TOKEN_SET.contains(elementType);
    }
  };

  public PhpPullPushBaseProcessor(Project project, PhpClass clazz, Collection<PhpMemberInfo> selectedMemberInfos) {
    super(project);
    myClass = clazz;
    mySelectedMemberInfos = selectedMemberInfos;
  }

  protected void refreshElements(@NotNull PsiElement[] elements) {
    // Any other array shape leaves myClass unchanged.
    if (elements.length == 1 && elements[0] instanceof PhpClass) {
      myClass = (PhpClass)elements[0];
    }
  }

  @NotNull
  protected PhpPsiElement getScopeHolder(@NotNull PhpClass targetClass) {
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(targetClass);
    LOG.assertTrue(scopeHolder != null);
    return scopeHolder;
  }

  /**
   * Members that are neither fields nor methods are skipped. Methods are deleted only when
   * shouldRemoveMethods is true.
   */
  protected static void removeMembers(@NotNull List<PhpClassMember> members, boolean shouldRemoveMethods) {
    for (PhpClassMember member : members) {
      if (member instanceof Field) {
        removeFieldWithPhpDoc((Field) member);
      } else if (shouldRemoveMethods) {
        if (member instanceof Method) {
          PhpMoveClassMemberBase.removeMethodWithPhpDoc((Method)member);
        }
      }
    }
  }

  /**
   * Unwraps each info in the collection's iteration order into a new list.
   */
  protected List<PhpClassMember> getSelectedMembers() {
    List<PhpClassMember> members = new ArrayList<PhpClassMember>();
    for (PhpMemberInfo member : mySelectedMemberInfos) {
      members.add(member.getMember());
    }
    return members;
  }

  private static void removeFieldWithPhpDoc(Field field) {
    PsiElement fieldList = getFieldListElement(field);
    LOG.assertTrue(fieldList != null);

    // With "private $a;" the whole statement and its doc comment go. With "private $a, $b;" only
    // $a and one comma are removed, leaving "private $b;".
    if (isSingleFieldList(fieldList)) {
      PsiElement parent = fieldList.getParent();
      PhpDocComment comment = field.getDocComment();

      // The range runs from the doc comment, when there is one, through the list, so the comment
      // goes along with the declaration.
      parent.deleteChildRange(comment == null ? fieldList : comment, fieldList);
    } else {
      PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    }
  }

  @Nullable
  private static PsiElement getFieldListElement(@NotNull Field field) {
    return PhpPsiUtil.getParentByCondition(field, false, FIELD_LIST_CONDITION);
  }

  private static boolean isSingleFieldList(@NotNull PsiElement fieldList) {
    // Counts Field children. A count of zero or one means the list holds nothing else worth
    // keeping.
    List<PsiElement> childFields = PhpPsiUtil.getChildren(fieldList, Field.INSTANCEOF);
    return childFields.size() <= 1;
  }
}
