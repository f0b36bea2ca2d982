// Stand-in for the Gherkin plug-in's JsonGherkinKeywordProvider: English step keywords only.
package org.jetbrains.plugins.cucumber.psi.i18n;

import com.intellij.psi.PsiElement;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinKeywordProvider;

public final class JsonGherkinKeywordProvider implements GherkinKeywordProvider {
  private static final List<String> STEP_KEYWORDS = List.of("Given", "When", "Then", "And", "But");
  private static final JsonGherkinKeywordProvider INSTANCE = new JsonGherkinKeywordProvider();

  public static GherkinKeywordProvider getKeywordProvider() {
    return INSTANCE;
  }

  public static GherkinKeywordProvider getKeywordProvider(@NotNull PsiElement element) {
    return INSTANCE;
  }

  @Override
  public boolean isStepKeyword(String keyword) {
    // Behat reads the step tags of doc comments in any case (@Given, @given).
    return keyword != null && STEP_KEYWORDS.stream().anyMatch(keyword::equalsIgnoreCase);
  }

  @Override
  @Nullable
  public String getBaseKeyword(String language, String keyword) {
    return keyword != null && STEP_KEYWORDS.contains(keyword.trim()) ? keyword.trim() : null;
  }
}
