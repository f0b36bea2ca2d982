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
  /** A provider as a contributor registered it: for its contributor's language ("" or "any" for all), under a pattern. */
  private record Registration(String language, ElementPattern<?> pattern, PsiReferenceProvider provider) {
  }

  private static List<Registration> ourRegistrations;

  /** The providers of every registered contributor, collected once. */
  private static synchronized List<Registration> registrations() {
    if (ourRegistrations != null) return ourRegistrations;
    ClassLoader loader = ReferenceProvidersRegistry.class.getClassLoader();
    List<Registration> registrations = new ArrayList<>();
    for (Element entry : ExampleHost.descriptorEntries(loader, "psi.referenceContributor")) {
      String language = entry.getAttribute("language");
      try {
        PsiReferenceContributor contributor = (PsiReferenceContributor)Class.forName(entry.getAttribute("implementation"), true, loader)
          .getDeclaredConstructor().newInstance();
        contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
          @Override
          public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider) {
            registrations.add(new Registration(language, pattern, provider));
          }
        });
      }
      catch (ReflectiveOperationException e) {
        // A contributor that cannot be created fails the whole lookup here. Since nothing is kept,
        // the next call tries again, whereas the IDE logs such an extension's error and goes on
        // without it.
        throw new IllegalStateException("Cannot create " + entry.getAttribute("implementation"), e);
      }
    }
    ourRegistrations = registrations;
    return registrations;
  }

  public static PsiReference @NotNull [] getReferencesFromProviders(@NotNull PsiElement context) {
    List<PsiReference> references = new ArrayList<>();
    for (Registration registration : registrations()) {
      String language = registration.language();
      if (!language.isEmpty() && !language.equals("any") && !language.equals(context.getLanguage().getID())) continue;
      ProcessingContext processingContext = new ProcessingContext();
      if (registration.pattern().accepts(context, processingContext)) {
        references.addAll(List.of(registration.provider().getReferencesByElement(context, processingContext)));
      }
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }
}
