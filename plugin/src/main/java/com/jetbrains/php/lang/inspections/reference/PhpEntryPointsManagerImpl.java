package com.jetbrains.php.lang.inspections.reference;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the code patterns (class FQNs, where '*' stands for any run of characters) and the doc tags whose
 * declarations the unused declaration inspection leaves alone.
 */
public class PhpEntryPointsManagerImpl extends PhpEntryPointsManager {
  private final List<String> myPatterns = new ArrayList<>();
  private final List<String> mySuppressedAnnotations = new ArrayList<>();

  public @NotNull List<String> getModifiablePatterns() {
    return new ArrayList<>(myPatterns);
  }

  public void updatePatterns(@NotNull Collection<String> patterns) {
    myPatterns.clear();
    myPatterns.addAll(patterns);
  }

  /** The suppressing doc tags; callers add to this list directly. */
  public @NotNull List<String> getSuppressedAnnotations() {
    return mySuppressedAnnotations;
  }

  public void updateSuppressedAnnotations(@NotNull Collection<String> annotations) {
    mySuppressedAnnotations.clear();
    mySuppressedAnnotations.addAll(annotations);
  }

  @Override
  public boolean isAcceptedByPattern(@NotNull PsiElement element) {
    PhpClass phpClass = element instanceof PhpClass ? (PhpClass)element : PsiTreeUtil.getParentOfType(element, PhpClass.class);
    if (phpClass == null) return false;
    String fqn = phpClass.getFQN();
    for (String pattern : myPatterns) {
      String normalized = pattern.startsWith("\\") ? pattern : "\\" + pattern;
      String regex = ("\\Q" + normalized + "\\E").replace("*", "\\E.*\\Q");
      if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(fqn).matches()) return true;
    }
    return false;
  }
}
