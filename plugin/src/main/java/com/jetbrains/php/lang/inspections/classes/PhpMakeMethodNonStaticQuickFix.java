/*
 * Quick fix that makes a static method an instance method and rewrites its static calls to match.
 * It gathers the method's references, keeps only method calls, checks every file involved for
 * write access, and only then, inside a single write action, converts each call and finally
 * changes the method's modifier to dynamic. The preview changes only the declaration, not the
 * calls.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpDynamicAsStaticMethodCallInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeMethodNonStaticQuickFix implements LocalQuickFix {
  /**
   * The fix keeps no state, so a single shared instance serves every problem.
   */
  static final LocalQuickFix INSTANCE = new PhpMakeMethodNonStaticQuickFix();

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.method.non.static.quick.fix.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The method is found from the problem element, which may be the method itself or something
    // inside it.
    final Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    if (method == null) return;
    // Only MethodReference hits are rewritten; other reference kinds found for the method are
    // dropped, and collecting into a set removes duplicates.
    Collection<MethodReference> references = StreamEx.of(PhpMoveMemberProcessor.findReferences(method))
      .select(MethodReference.class)
      .collect(Collectors.toSet());

    // Any read-only target aborts everything, so calls and declaration never end up half changed.
    // The check may ask the user, so it runs before the write action.
    if (!(CommonRefactoringUtil.checkReadOnlyStatus(method))) return;
    if (references.stream().anyMatch(r -> !(CommonRefactoringUtil.checkReadOnlyStatus(r.getElement())))) return;
    WriteAction.run(() -> {
      // Calls are converted before the declaration so that the whole rewrite happens in the same
      // write action.
      for (MethodReference reference : references) {
        if (reference != null) {
          PhpDynamicAsStaticMethodCallInspection.MakeCallDynamicQuickFix.doFix(project, reference);
        }
      }
      PhpChangeMethodModifiersQuickFix.changeMethodModifier(method, method.getModifier().copy(PhpModifier.State.DYNAMIC));
    });
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    final Method method = PhpPsiUtil.getParentOfClass(previewDescriptor.getStartElement(), false, Method.class);
    if (method == null) return IntentionPreviewInfo.EMPTY;
    // Only the declaration is changed for the preview, and DIFF asks the platform to show the
    // resulting change; call sites are not rewritten in the preview.
    PhpChangeMethodModifiersQuickFix.changeMethodModifier(method, method.getModifier().copy(PhpModifier.State.DYNAMIC));
    return IntentionPreviewInfo.DIFF;
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
