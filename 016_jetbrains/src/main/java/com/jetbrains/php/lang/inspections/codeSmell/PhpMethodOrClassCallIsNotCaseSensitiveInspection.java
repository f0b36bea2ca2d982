/*
 * Reports PHP class, function/method and namespace references that the base visitor passes to its
 * hooks as case mismatches, and offers fixes that rewrite them to the declared spelling.
 * buildVisitor returns a visitor whose base type walks the code and calls the hooks overridden
 * here. Each hook registers a problem on the offending element and attaches a fix holding the
 * resolved name. When applied, each fix reads that element back from the problem descriptor and
 * casts it, so the registered element type must match the fix's cast.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpCaseSensitiveQuickFix;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMethodOrClassCallIsNotCaseSensitiveInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    // A new anonymous visitor is built on every buildVisitor call, so every processor and fix
    // reports into this call's holder.
    return new PhpCaseInsensitiveVisitor() {
      @NotNull
      @Override
      public PhpCaseInsensitiveFunctionProcessor getFunctionMethodProcessor() {
        // Function and method references are handled by a separate processor that reports into the
        // same holder.
        return new PhpCaseInsensitiveFunctionProcessor(holder);
      }

      @NotNull
      @Override
      public PhpCaseInsensitiveProcessor getClassReferenceProcessor() {
        // The lambda gets the reference and the resolved declaration's name, and stores the name
        // in the fix so that applyFix can use it directly.
        return (reference, resolvedElementName) -> {
          holder.registerProblem(reference, PhpBundle.message("inspection.codeSmell.class.call.is.not.casesensitive"),
                                 new PhpClassCaseSensitiveQuickFix(resolvedElementName));
        };
      }

      @Override
      public void processNamespaceReference(PhpNamespaceReference namespaceReference, String referenceName,
                                            String resolvedName) {
        // Both names go into the fix because its applyFix passes the written name and the trimmed
        // resolved name to replaceReferenceWithDelimeter.
        holder.registerProblem(namespaceReference, PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"),
                               new PhpNamespaceCaseSensitiveQuickFix(resolvedName, referenceName));
      }

      @Override
      public void visitClassReferenceInUseStatement(ClassReference classReference, PsiElement resolvedElement) {
        // Only use-statement references that resolve to a namespace are checked; any other
        // resolved element yields no problem from this hook.
        if (resolvedElement instanceof PhpNamespace) {
          String referenceName = classReference.getText();
          if (referenceName != null) {
            String resolvedElementName = ((PhpNamespace)resolvedElement).getFQN();
            // Both sides pass through cutFirstAndLastDelimeter before equalsCaseInsensitive, so
            // the written text and the FQN are compared in the same form.
            if (equalsCaseInsensitive(cutFirstAndLastDelimeter(referenceName), cutFirstAndLastDelimeter(resolvedElementName))) {
              holder.registerProblem(classReference, PhpBundle.message("inspection.codeSmell.namespace.reference.is.not.casesensitive"),
                                     new PhpUseCaseSensitiveQuickFix(resolvedElementName, referenceName));
            }
          }
        }
      }
    };
  }


  private static class PhpClassCaseSensitiveQuickFix extends PhpCaseSensitiveQuickFix {

    private PhpClassCaseSensitiveQuickFix(String resolvedElementName) {
      super(resolvedElementName);
    }

    /**
     * The start element is the reference given to registerProblem in getClassReferenceProcessor;
     * it is cast to PhpReference and renamed to the inherited myResolvedName.
     */
    @Override
    public void applyFix(final @NotNull Project project, final @NotNull ProblemDescriptor descriptor) {
      ((PhpReference)descriptor.getStartElement()).handleElementRename(myResolvedName);
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "class reference");
    }
  }

  /**
   * Created only by visitClassReferenceInUseStatement, so the descriptor's start element is always
   * the ClassReference registered there.
   */
  private static class PhpUseCaseSensitiveQuickFix extends PhpCaseSensitiveQuickFix {
    private final String myResolvedElementName;
    private final String myReferenceName;

    private PhpUseCaseSensitiveQuickFix(String resolvedElementName, String referenceName) {
      super(resolvedElementName);
      myResolvedElementName = resolvedElementName;
      myReferenceName = referenceName;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
      // The per-problem name differs from the family name, which labels this fix when fixes are
      // grouped.
      return PhpBundle.message("quickfix.case.sensitive.name", "namespace reference");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The resolved FQN is trimmed the same way as in the comparison before it is written in
      // place of the reference text.
      PhpCaseInsensitiveVisitor.replaceReferenceWithDelimeter(project, (ClassReference)descriptor.getStartElement(),
                                    myReferenceName, PhpCaseInsensitiveVisitor.cutFirstAndLastDelimeter(myResolvedElementName));
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "namespace reference in use statement");
    }
  }

  private static class PhpNamespaceCaseSensitiveQuickFix extends PhpCaseSensitiveQuickFix {
    private final String myReferenceName;

    private PhpNamespaceCaseSensitiveQuickFix(String resolvedName, String referenceName) {
      super(resolvedName);
      myReferenceName = referenceName;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The start element is the PhpNamespaceReference registered in processNamespaceReference,
      // cast here to PhpReference.
      PhpCaseInsensitiveVisitor.replaceReferenceWithDelimeter(project, (PhpReference)descriptor.getStartElement(),
                                    myReferenceName, PhpCaseInsensitiveVisitor.cutFirstAndLastDelimeter(myResolvedName));
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("quickfix.case.sensitive.name", "namespace reference");
    }
  }
}
