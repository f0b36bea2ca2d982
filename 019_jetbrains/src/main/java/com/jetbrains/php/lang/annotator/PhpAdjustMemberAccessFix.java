/*
 * Offers a quick fix that changes the visibility of the class member a reference points to, to a
 * given access level. The constructor keeps a smart pointer to the reference, the member's short
 * name for the label, and a change-visibility intention chosen from the access. invoke later
 * resolves the pointer and hands the member to that intention: a method goes with project and
 * editor, and any other member goes alone as a field. Because startInWriteAction returns false,
 * the delegate opens any write action it needs.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePrivateIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicIntention;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpAdjustMemberAccessFix implements IntentionAction {

  /**
   * Short name of the reference's FQN, computed once so getText needs no PSI access; a null FQN is
   * made non-null before shortening.
   */
  private final String myName;
  /**
   * A smart pointer lets the reference be found again after the file is edited between creating
   * and running the fix; it yields null once the element is gone.
   */
  private final SmartPsiElementPointer<MemberReference> myReference;
  private final PhpModifier.Access myAccess;
  private final PhpChangeVisibilityIntentionBase myDelegate;

  public PhpAdjustMemberAccessFix(@NotNull MemberReference reference, @NotNull PhpModifier.Access access) {
    myReference = SmartPointerManager.createPointer(reference);
    myAccess = access;
    myName = PhpLangUtil.toShortName(StringUtil.notNullize(reference.getFQN()));
    myDelegate = getDelegate(access);
  }

  /**
   * PUBLIC and PROTECTED map to their own intentions, and every other value, PRIVATE included,
   * maps to the make-private intention.
   */
  private static PhpChangeVisibilityIntentionBase getDelegate(@NotNull PhpModifier.Access access) {
    switch (access) {
      case PUBLIC:
        return new PhpMakePublicIntention();
      case PROTECTED:
        return new PhpMakeProtectedIntention();
      default:
        return new PhpMakePrivateIntention();
    }
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getText() {
    return PhpBundle.message("make.0.1", myName, myAccess.toString());
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("change.member.access");
  }

  /**
   * Offered unconditionally; whether the reference still exists and resolves is checked only in
   * invoke, which then does nothing.
   */
  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    MemberReference element = myReference.getElement();
    if (element == null) return;

    // A reference that resolves to nothing, or to something other than a class member, ends the
    // fix without changes.
    PhpClassMember member = ObjectUtils.tryCast(element.resolve(), PhpClassMember.class);
    if (member == null) return;

    // Methods go to the overload that takes project and editor; every other member is treated as a
    // field.
    if (member instanceof Method) {
      myDelegate.changeAccess(project, editor, (Method)member);
    }
    else {
      myDelegate.changeAccess((Field)member);
    }
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

}
