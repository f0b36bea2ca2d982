/*
 * Represents a standalone PHP type declaration parsed as a code fragment and turns it into a
 * PhpType. Before resolving the type, the whole fragment is walked for parse errors. A syntax
 * problem is reported as a checked exception that carries the error element and its description.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Code fragment holding a PHP type declaration.
 */
public class PhpTypeCodeFragment extends PhpExpressionCodeFragmentImpl {

  public PhpTypeCodeFragment(@NotNull Project project, String name, @NotNull CharSequence text, @Nullable final PsiElement context, final boolean isPhysical) {
    super(project, new LightVirtualFile(name, text), PhpElementTypes.TYPE_CODE_FRAGMENT, context, isPhysical);
  }

  public PhpType getType() throws PhpTypeSyntaxException {
    final Ref<PsiErrorElement> error = new Ref<>();
    // Visits every node, so when several error elements exist the last one visited is the one
    // kept.
    accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitErrorElement(PsiErrorElement error1) {
        error.set(error1);
      }
    });
    if (!error.isNull()) {
      throw new PhpTypeSyntaxException(error.get());
    }
    // The type is only computed from a fragment that parsed with no error elements.
    return ParameterImpl.getTypeFromDeclaration(this);
  }

  @SuppressWarnings("InnerClassMayBeStatic")
  public class PhpTypeSyntaxException extends Exception {
    final PsiErrorElement error;

    PhpTypeSyntaxException(PsiErrorElement error) {
      super(error.getErrorDescription());
      this.error = error;
    }
  }
}
