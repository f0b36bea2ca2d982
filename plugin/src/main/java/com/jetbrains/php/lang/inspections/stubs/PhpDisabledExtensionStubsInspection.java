/*
 * Reports PHP references that resolve to nothing but whose signed fully qualified name belongs to
 * the stub of an extension turned off in the project's PHP runtime configuration, and offers quick
 * fixes. Each visitor build reads the extension map once, and returns an empty visitor when no
 * entry is off, so no element is inspected. Class references, PHPDoc types, function calls and
 * constant references all pass through one inspect helper, each with its own signature key. One
 * fix writes the extension flag back to the configuration, and the other opens the settings dialog
 * later.
 */
package com.jetbrains.php.lang.inspections.stubs;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.config.library.PhpExtensionStubsMetadataProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDisabledExtensionStubsInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    Project project = holder.getProject();
    // Only entries whose value is false are kept. The set is read once per visitor build, so
    // settings changed mid-pass take effect on the next build.
    Set<String> disabledExtensions =
      StreamEx.of(PhpRuntimeConfiguration.getInstance(project).getExtensions().entrySet())
        .filter(entry -> !entry.getValue())
        .map(Map.Entry::getKey)
        .toSet();

    // An empty visitor skips every element, which avoids a resolve on each reference when nothing
    // is disabled.
    if (disabledExtensions.isEmpty()) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        inspect(classReference, PhpTypeSignatureKey.CLASS);
      }

      @Override
      public void visitPhpDocType(PhpDocType phpDocType) {
        inspect(phpDocType, PhpTypeSignatureKey.CLASS);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        inspect(reference, PhpTypeSignatureKey.FUNCTION);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        inspect(reference, PhpTypeSignatureKey.CONSTANT);
      }

      // The key decides which kind of signature the FQN is turned into, so the same name is looked
      // up as a class, function or constant depending on the visit method that called in.
      private void inspect(@NotNull PhpReference reference, @NotNull PhpTypeSignatureKey key) {
        ResolveResult[] resolveResults = reference.multiResolve(false);
        // Only references with no resolve result are checked. A name that resolves to any
        // declaration is never reported, even if a disabled stub also defines it.
        if (ArrayUtil.isEmpty(resolveResults)) {
          String fqn = reference.getFQN();
          if (fqn != null) {
            // The lookup returns the disabled extension's name, or null when the signature belongs
            // to no disabled stub. Null means no problem is registered.
            String extension = PhpExtensionStubsMetadataProvider.findDisabledExtension(project, key.sign(fqn));
            if (extension != null) {
              holder.registerProblem(reference, String.format("Disabled '%s' extension stub", extension), createFixes(extension));
            }
          }
        }
      }

      private @NotNull LocalQuickFix @NotNull [] createFixes(@NotNull String extension) {
        // Batch runs get only the enable fix. The configure fix opens a settings dialog, so it is
        // offered only while editing.
        if (isOnTheFly) {
          return new LocalQuickFix[]{
            new PhpEnableExtensionQuickFix(extension),
            new PhpConfigureExtensionsQuickFix(extension)
          };
        }
        else {
          return new LocalQuickFix[]{new PhpEnableExtensionQuickFix(extension)};
        }
      }
    };
  }

  private static class PhpEnableExtensionQuickFix implements LocalQuickFix {
    private final String myExtension;

    public PhpEnableExtensionQuickFix(@NotNull String extension) {
      myExtension = extension;
    }

    @Override
    public @Nls @NotNull String getName() {
      return String.format("Enable '%s' extension stub", myExtension);
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return "Enable extension stub";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PhpRuntimeConfiguration configuration = PhpRuntimeConfiguration.getInstance(project);
      Map<String, Boolean> extensions = configuration.getExtensions();
      // This overwrites a false entry for the extension with true, or adds the entry if it is
      // absent. The map is then passed back through setExtensions.
      extensions.put(myExtension, true);
      configuration.setExtensions(extensions);
    }
  }

  /**
   * Since getName is not overridden, the fix shows its family name.
   */
  private static class PhpConfigureExtensionsQuickFix implements LocalQuickFix {
    private final String myExtension;

    public PhpConfigureExtensionsQuickFix(@NotNull String extension) {
      myExtension = extension;
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return "Configure extension stubs";
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The settings dialog opens after the fix action returns, on the UI thread.
      ApplicationManager.getApplication().invokeLater(() -> {
        PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
        // The extension name goes with the request for the runtime tab, so the tab opens with that
        // extension in view.
        configurable.openPhpRuntimeTab(false, myExtension);
        PhpUiUtil.editConfigurable(project, configurable);
      });
    }
  }
}
