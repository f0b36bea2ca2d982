/*
 * Gives PHP types to variables in PHP injected into Blade. Such a variable must lie in an injected
 * fragment whose host is a valid BladeTranslatableElement inside a Blade file. Types are merged
 * from same-named declarations in three places. The first is the file's PHP tree. The second is
 * the injected PHP of each BladePsiPhpBlock. The third is the injected PHP of translatable
 * elements in directives left unclosed before the host. The result is null when nothing is found.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.parser.BladeDirectiveStack;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladePsiPhpBlock;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider3;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeVariableTypeProvider implements PhpTypeProvider3 {
  @Override
  public char getKey() {
    return '\u10D1';
  }

  @Override
  public @Nullable PhpType getType(final PsiElement element) {
    if (element instanceof Variable) {
      BladeTranslatableElement host = getInjectionHost(element);
      if (host == null) {
        return null;
      }

      PsiFile phpFile = getHostPhpFileForInjectedIfExists(host);
      if (phpFile == null) {
        return null;
      }

      final String variableName = ((Variable)element).getName();
      PhpType type = new PhpType();

      // check php variables
      addVariableTypes(phpFile, variableName, type, null);

      // check php blocks
      addTypesFromPhpBlocks(phpFile, variableName, type);

      // check blade directives
      addTypesFromBladeDirectives(host, variableName, type);

      // An empty merged type is returned as null rather than as an empty type.
      return type.isEmpty() ? null : type;
    }

    return null;
  }

  /**
   * A null range accepts every declaration. Otherwise only declarations whose range lies inside
   * it, in the injected file's coordinates, are counted.
   */
  private static void addVariableTypes(PsiFile phpFile, String variableName, PhpType type, @Nullable TextRange range) {
    Set<? extends PhpNamedElement> elements = VariableImpl.collectDeclarations(phpFile, false, variableName);
    for (PhpNamedElement namedElement : elements) {
      if (range == null || range.contains(namedElement.getTextRange())) type.add(namedElement.getType());
    }
  }

  private static void addTypesFromPhpBlocks(PsiFile phpFile, String variableName, PhpType type) {
    // The Blade tree of the same view provider, searched for PHP blocks.
    final PsiFile bladeFile = phpFile.getViewProvider().getPsi(BladeLanguage.INSTANCE);
    getTypesFromChildrenInjectionHosts(phpFile.getProject(), variableName, type, bladeFile, BladePsiPhpBlock.class);
  }

  private static void getTypesFromChildrenInjectionHosts(
    final @NotNull Project project,
    final String variableName,
    final PhpType type,
    final PsiElement bladeElement,
    final Class<? extends PsiElement> injectionHostsContainerClass
  ) {
    // Only blocks whose PHP is injected contribute.
    Collection<PsiElement> phpBlocks = PsiTreeUtil.findChildrenOfType(bladeElement, injectionHostsContainerClass);
    if (phpBlocks.isEmpty()) {
      return;
    }

    InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(project);
    for (PsiElement block : phpBlocks) {
      // The block's PHP lies in the injected file of the template's host that holds it, in the places of its text.
      injectedLanguageManager.enumerateEx(block, block.getContainingFile(), true, (injectedFile, places) -> {
        for (PsiLanguageInjectionHost.Shred place : places) {
          if (block.getTextRange().contains(place.getHostRangeMarker())) addVariableTypes(injectedFile, variableName, type, place.getRange());
        }
      });
    }

  }

  /**
   * Runs the directive stack over the directives before the host. Each directive it reports as
   * lacking a closing one adds the types found in the injected PHP of its translatable children.
   */
  private static void addTypesFromBladeDirectives(final @NotNull BladeTranslatableElement injectionHost, final @NotNull String variableName, final @NotNull PhpType type) {
    BladeDirectiveStack stack = new BladeDirectiveStack() {
      @Override
      protected void reportMissingOpeningProblem(final BladePsiDirective directive) {
        // missing opening directives are ignored
      }

      @Override
      protected void reportMissingClosingProblem(final BladePsiDirective directive) {
        getTypesFromChildrenInjectionHosts(injectionHost.getProject(), variableName, type, directive, BladeTranslatableElement.class);
      }
    };
    stack.handleDirectivesBeforeElement(injectionHost);
  }

  /**
   * @return {@link PhpFile} for the physical blade file of the injected blade fragment file
   */
  private static @Nullable PhpFile getHostPhpFileForInjectedIfExists(final @NotNull BladeTranslatableElement injectionHost) {
    // Only hosts in a BladeFileImpl have a PHP tree to search.
    PsiFile bladeFile = injectionHost.getContainingFile();
    if (!(bladeFile instanceof BladeFileImpl)) {
      return null;
    }

    PsiFile psiFile = bladeFile.getViewProvider().getPsi(PhpLanguage.INSTANCE);
    return psiFile instanceof PhpFile ? (PhpFile)psiFile : null;
  }

  private static @Nullable BladeTranslatableElement getInjectionHost(final PsiElement element) {
    // Invalid elements get no type.
    if (!element.isValid()) {
      return null;
    }

    PsiFile file = element.getContainingFile();
    InjectedLanguageManager injectedLanguageManager = InjectedLanguageManager.getInstance(element.getProject());
    // Variables that are not in an injected fragment are left to other providers.
    boolean injected = injectedLanguageManager.isInjectedFragment(file);
    if (!injected) {
      return null;
    }

    PsiLanguageInjectionHost host = injectedLanguageManager.getInjectionHost(element);
    // The host must be a translatable Blade element and must still be a valid host.
    if (host instanceof BladeTranslatableElement && host.isValidHost()) {
      return (BladeTranslatableElement) host;
    }
    return null;

  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(final String expression, final Set<String> visited, final int depth, final Project project) {
    // No type signatures are resolved by this provider.
    return null;
  }
}
