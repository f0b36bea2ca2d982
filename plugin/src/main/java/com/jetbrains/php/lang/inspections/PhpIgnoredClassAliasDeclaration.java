/*
 * Reports function or method calls that a registered PhpClassAliasProvider recognizes as
 * class-alias declarations when the PhpIndex holds no PhpClassAlias under the alias name. Both
 * visit callbacks pass the reference to analyze. analyze asks getAliasFqn for the alias name and
 * then searches the index for it.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.classAlias.PhpClassAliasProvider;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpIgnoredClassAliasDeclaration extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        analyze(reference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        analyze(reference);
      }

      private void analyze(FunctionReference reference) {
        String fqn = getAliasFqn(reference);
        if (fqn != null) {
          // All classes indexed under the alias FQN are fetched, and the next line keeps only
          // PhpClassAlias entries.
          Collection<PhpClass> classes = PhpIndex.getInstance(reference.getProject()).getAnyByFQN(fqn);
          // A report is made only when none of the indexed entries is a PhpClassAlias.
          if (!StreamEx.of(classes).select(PhpClassAlias.class).findAny().isPresent()) {
            holder.registerProblem(reference, PhpBundle.message("inspection.ignored.class.alias.declaration"));
          }
        }
      }

      private String getAliasFqn(FunctionReference reference) {
        // Providers are tried in PROVIDERS order. The first one that recognizes the call and
        // yields a non-null original FQN decides the alias name.
        for (PhpClassAliasProvider provider : PhpClassAliasProvider.PROVIDERS) {
          if (provider.isClassAliasDeclaration(reference)) {
            String aliasFqn = provider.getAliasFqn(reference);
            // When the original FQN is null, the loop moves on to the next provider. The alias FQN
            // returned here may itself be null, and analyze then reports nothing.
            if (provider.getOriginalFqn(reference) != null) {
              return aliasFqn;
            }
          }
        }
        return null;
      }
    };
  }
}
