// Stand-in for the IDE platform's ReferenceProvidersRegistry: the references that the providers of the plug-ins'
// registered psi.referenceContributor entries (for the element's language, or for any) give an element.
package com.intellij.psi.impl.source.resolve.reference;

import com.intellij.ide.plugins.ExampleHost;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import org.w3c.dom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ReferenceProvidersRegistry {
  public static PsiReference @NotNull [] getReferencesFromProviders(@NotNull PsiElement context) {
    ClassLoader loader = ReferenceProvidersRegistry.class.getClassLoader();
    List<PsiReference> references = new ArrayList<>();
    for (Element entry : ExampleHost.descriptorEntries(loader, "psi.referenceContributor")) {
      String language = entry.getAttribute("language");
      if (!language.isEmpty() && !language.equals("any") && !language.equals(context.getLanguage().getID())) continue;
      List<ElementPattern<?>> patterns = new ArrayList<>();
      List<PsiReferenceProvider> providers = new ArrayList<>();
      try {
        PsiReferenceContributor contributor = (PsiReferenceContributor)Class.forName(entry.getAttribute("implementation"), true, loader)
          .getDeclaredConstructor().newInstance();
        contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
          @Override
          public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider) {
            patterns.add(pattern);
            providers.add(provider);
          }
        });
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + entry.getAttribute("implementation"), e);
      }
      for (int i = 0; i < patterns.size(); i++) {
        ProcessingContext processingContext = new ProcessingContext();
        if (patterns.get(i).accepts(context, processingContext)) {
          references.addAll(List.of(providers.get(i).getReferencesByElement(context, processingContext)));
        }
      }
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }
}
