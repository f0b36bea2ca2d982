/*
 * Offers a quick fix that sets a PHP class member to public, protected or private, where the
 * target is either the member itself or a member reference resolved when the fix runs. The
 * constructor picks a visibility-change intention for the requested access, and that intention
 * makes the edit. invoke resolves the member and hands it to the delegate overload for its kind:
 * method, promoted constructor parameter or field. generatePreview shows the old and new modifier
 * text as a small custom diff without touching the file.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePrivateIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakeProtectedIntention;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpMakePublicIntention;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAdjustMemberAccessFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  /**
   * Member name used in the fix text; notNullize keeps it non-null even when the PSI name is
   * missing.
   */
  private final String myName;
  private final @NotNull Access myAccess;
  /**
   * Chosen once in the constructor from myAccess; every edit in invoke goes through it.
   */
  private final PhpChangeVisibilityIntentionBase myDelegate;

  /**
   * The reference becomes the start element, and it is resolved to its declaration only later, in
   * resolveClassMember.
   */
  public PhpAdjustMemberAccessFix(@NotNull PhpBaseMemberReference reference, @NotNull Access access) {
    super(reference);
    myAccess = access;
    myName = StringUtil.notNullize(reference.getName());
    myDelegate = getDelegate(access);
  }

  public PhpAdjustMemberAccessFix(@NotNull PhpClassMember member, @NotNull Access access) {
    super(member);
    myAccess = access;
    myName = StringUtil.notNullize(member.getName());
    myDelegate = getDelegate(access);
  }

  /**
   * Maps each of the three access levels to its intention; any other constant throws
   * IncompatibleClassChangeError instead of returning null.
   */
  public static PhpChangeVisibilityIntentionBase getDelegate(@NotNull Access access) {
    final PhpChangeVisibilityIntentionBase delegate;
    switch (access) {
      case PUBLIC:
        delegate = new PhpMakePublicIntention();
        break;
      case PROTECTED:
        delegate = new PhpMakeProtectedIntention();
        break;
      case PRIVATE:
        delegate = new PhpMakePrivateIntention();
        break;
      default:
        throw new IncompatibleClassChangeError();
    }
    return delegate;
  }

  @Override
  @NotNull
  public @Nls(capitalization = Nls.Capitalization.Sentence) String getText() {
    // Fills the message with the member name and the access level's string form.
    return PhpBundle.message("make.0.1", myName, myAccess.toString());
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("change.member.access");
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Without an editor the fix returns early for every member kind, not only for methods, whose
    // overload takes the editor.
    if (editor == null) {
      return;
    }
    final PhpClassMember member = resolveClassMember();
    if (member == null) {
      return;
    }
    // Promoted constructor parameters are checked before the final branch, so only the remaining
    // members are cast to Field.
    if (member instanceof Method) {
      myDelegate.changeAccess(project, editor, (Method)member);
    }
    else if (member instanceof PhpPromotedFieldParameterImpl) {
      myDelegate.changeAccess(project, (PhpPromotedFieldParameterImpl)member);
    }
    else {
      myDelegate.changeAccess((Field)member);
    }
  }

  /**
   * The start element is the member itself for the second constructor or a reference for the
   * first. The result is null when the start element is gone or the reference does not resolve to
   * a class member.
   */
  private @Nullable PhpClassMember resolveClassMember() {
    final PsiElement startElement = getStartElement();
    if (startElement instanceof PhpClassMember) {
      return (PhpClassMember)startElement;
    }
    final PhpBaseMemberReference element = (PhpBaseMemberReference)startElement;
    return element == null ? null : ObjectUtils.tryCast(element.resolve(), PhpClassMember.class);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    PhpClassMember member = resolveClassMember();
    if (member == null) return IntentionPreviewInfo.EMPTY;
    // The suffix makes the diff read like a declaration: a method named foo gets " function foo",
    // a field named bar gets " $bar".
    String extraPart = member instanceof Method ? " function " + member.getName() : " $" + member.getName();
    String originalModifier = member.getModifier() + extraPart;
    // Only the access part changes; the member's abstractness and static state are copied into the
    // new modifier.
    String newModifier = PhpModifier.instance(myAccess, member.getModifier().getAbstractness(), member.getModifier().getState()) + extraPart;

    // The PHP file type is used for highlighting, and the containing file's name labels the diff.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, member.getContainingFile().getName(), originalModifier, newModifier);
  }

  @Override
  public boolean startInWriteAction() {
    // The platform does not wrap invoke in a write action, so the delegate calls are left to
    // manage their own PSI changes.
    return false;
  }
}
