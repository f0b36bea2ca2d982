// Stand-in for the IDE platform's LineMarkerInfo: a gutter marker on an element (icon, tooltip, click handler).
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Objects;

public class LineMarkerInfo<T extends PsiElement> {
  /** The color of the line drawn at the marker's element (a method separator, say); none when null. */
  public java.awt.Color separatorColor;
  public com.intellij.openapi.editor.markup.SeparatorPlacement separatorPlacement;

  private final T myElement;
  private final TextRange myRange;
  private final Icon myIcon;
  private final Function<? super T, String> myTooltipProvider;
  private final GutterIconNavigationHandler<T> myNavigationHandler;
  private final GutterIconRenderer.Alignment myIconAlignment;

  public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon, @Nullable Function<? super T, String> tooltipProvider,
                        @Nullable GutterIconNavigationHandler<T> navHandler, @NotNull GutterIconRenderer.Alignment alignment) {
    myElement = element;
    myRange = range;
    myIcon = icon;
    myTooltipProvider = tooltipProvider;
    myNavigationHandler = navHandler;
    myIconAlignment = alignment;
  }

  /** The older form, with the number of the highlighting pass that made the marker. */
  public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon, int updatePass,
                        @Nullable Function<? super T, String> tooltipProvider, @Nullable GutterIconNavigationHandler<T> navHandler,
                        @NotNull GutterIconRenderer.Alignment alignment) {
    this(element, range, icon, tooltipProvider, navHandler, alignment);
  }

  /**
   * Returns the element as given, so never null here. The platform's marker keeps a smart pointer
   * and gives null once the element is no longer valid.
   */
  public @Nullable T getElement() {
    return myElement;
  }

  public @NotNull TextRange getTextRange() {
    return myRange;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public @Nullable String getLineMarkerTooltip() {
    return myTooltipProvider == null ? null : myTooltipProvider.fun(myElement);
  }

  public @Nullable GutterIconNavigationHandler<T> getNavigationHandler() {
    return myNavigationHandler;
  }

  public @Nullable GutterIconRenderer createGutterRenderer() {
    return myIcon == null ? null : new LineMarkerGutterIconRenderer<>(this);
  }

  /** The gutter renderer of a marker: its icon, tooltip and alignment. */
  public static class LineMarkerGutterIconRenderer<T extends PsiElement> extends GutterIconRenderer {
    private final LineMarkerInfo<T> myInfo;

    public LineMarkerGutterIconRenderer(@NotNull LineMarkerInfo<T> info) {
      myInfo = info;
    }

    public @NotNull LineMarkerInfo<T> getLineMarkerInfo() {
      return myInfo;
    }

    @Override
    public @NotNull Icon getIcon() {
      return myInfo.myIcon;
    }

    @Override
    public @Nullable String getTooltipText() {
      return myInfo.getLineMarkerTooltip();
    }

    @Override
    public boolean isNavigateAction() {
      return myInfo.myNavigationHandler != null;
    }

    @Override
    public @NotNull Alignment getAlignment() {
      return myInfo.myIconAlignment;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof LineMarkerGutterIconRenderer && ((LineMarkerGutterIconRenderer<?>)obj).myInfo == myInfo;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(myInfo.myElement);
    }
  }
}
