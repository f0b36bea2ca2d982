/*
 * Quick fix that makes the return type declaration of the enclosing PHP function accept null.
 * Starting from the element it was built on, invoke walks up to the nearest Function and takes its
 * declared return type. It then either puts a question mark before the only class reference or
 * adds null as a separate type, and finally calls update on the declaration.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMakeReturnTypeNullableFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  public PhpMakeReturnTypeNullableFix(@Nullable PsiElement element) {
    super(element);
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The fix does nothing if no enclosing function is found, or if its return type declaration is
    // absent or not a PhpTypeDeclarationImpl.
    Function function = PhpPsiUtil.getParentOfClass(startElement, true, Function.class);
    if (function == null) return;
    PhpTypeDeclarationImpl returnTypeElement = ObjectUtils.tryCast(function.getTypeDeclaration(), PhpTypeDeclarationImpl.class);
    if (returnTypeElement == null) return;
    Collection<ClassReference> classReferences = returnTypeElement.getClassReferences();
    if (classReferences.size() == 1) {
      // a single type becomes "?Type"
      returnTypeElement.addBefore(PhpPsiElementFactory.createQuest(project), ContainerUtil.getFirstItem(classReferences));
    }
    else {
      // Zero or several class references lead here, where null is added as its own type instead of
      // a ? prefix being inserted.
      returnTypeElement.addTypeReference("null");
    }
    // Runs after either branch, once the tokens have been added to the declaration.
    returnTypeElement.update();
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
    return PhpBundle.message("php.annotator.return.type.make.nullable.fix");
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // Returns the same message as getText, so the action name and family name always match.
    return PhpBundle.message("php.annotator.return.type.make.nullable.fix");
  }
}
