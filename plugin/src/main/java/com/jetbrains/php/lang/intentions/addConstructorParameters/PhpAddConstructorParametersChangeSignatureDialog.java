/*
 * The dialog stores the field-assignment callback and passes it, together with the edited method,
 * visibility and parameters, to the static factory. The processor that the factory builds runs the
 * normal signature change and only then runs the callback. The factory is public and static, so
 * the processor can be built without a dialog instance.
 */
package com.jetbrains.php.lang.intentions.addConstructorParameters;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The change signature dialog of the "add constructor parameters" intention: the refactoring it
 * runs adds the parameters and then assigns them to their fields (the callback).
 */
public class PhpAddConstructorParametersChangeSignatureDialog extends PhpChangeSignatureDialog {
  private final Runnable myGenerateFieldAssignments;

  public PhpAddConstructorParametersChangeSignatureDialog(@NotNull Project project,
                                                          @NotNull PhpMethodDescriptor constructor,
                                                          @NotNull Runnable generateFieldAssignments) {
    // The descriptor's own method is the one the dialog edits.
    super(project, constructor, constructor.getMethod());
    myGenerateFieldAssignments = generateFieldAssignments;
  }

  @Override
  public BaseRefactoringProcessor createRefactoringProcessor() {
    return createPhpChangeSignatureProcessor(myProject, myMethod, getVisibility(), getParameters(), myGenerateFieldAssignments);
  }

  /** The constructor keeps its name and return type; the callback runs after the signature changed. */
  public static @NotNull BaseRefactoringProcessor createPhpChangeSignatureProcessor(@NotNull Project project,
                                                                                    @NotNull PhpMethodDescriptor constructor,
                                                                                    @Nullable String visibility,
                                                                                    @NotNull List<PhpParameterInfo> parameters,
                                                                                    @NotNull Runnable generateFieldAssignments) {
    // The parameter list is copied into an array in list order, so that order becomes the new
    // signature's order.
    return new PhpChangeSignatureProcessor(project, constructor, visibility, constructor.getName(), null,
                                           parameters.toArray(new PhpParameterInfo[0]), null, false) {
      @Override
      protected void performRefactoring(UsageInfo @NotNull [] usages) {
        // Runs the base refactoring first, so the new parameters already exist when the callback
        // assigns them to fields. Swapping the two calls would let the assignments refer to
        // parameters not yet in the signature.
        super.performRefactoring(usages);
        generateFieldAssignments.run();
      }
    };
  }
}
