// Stand-in for the IDE platform's TestFinderHelper: asks every registered test finder.
package com.intellij.testIntegration;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestFinderHelper {
  private TestFinderHelper() {
  }

  /** The class the element belongs to, as the first finder that knows gives it. */
  public static @Nullable PsiElement findSourceElement(@NotNull PsiElement element) {
    for (TestFinder finder : TestFinder.EP_NAME.getExtensionList()) {
      PsiElement result = finder.findSourceElement(element);
      if (result != null) return result;
    }
    return null;
  }

  public static boolean isTest(@Nullable PsiElement element) {
    if (element == null) return false;
    for (TestFinder finder : TestFinder.EP_NAME.getExtensionList()) {
      if (finder.isTest(element)) return true;
    }
    return false;
  }
}
