// Stand-in for the IDE platform's DocumentationSettings: the user's quick-documentation look options.
package com.intellij.lang.documentation;

public final class DocumentationSettings {
  private DocumentationSettings() {}

  public static boolean isHighlightingOfQuickDocSignaturesEnabled() {
    return true;
  }

  public static boolean isSemanticHighlightingOfLinksEnabled() {
    return false;
  }

  /** Saturation (0..1) applied to highlighting colours in rendered documentation. */
  public static float getHighlightingSaturation(boolean isForRenderedDoc) {
    return 1.0f;
  }

  /** Percent of the normal font size used for monospaced text. */
  public static int getMonospaceFontSizeCorrection(boolean isForRenderedDoc) {
    return 100;
  }
}
