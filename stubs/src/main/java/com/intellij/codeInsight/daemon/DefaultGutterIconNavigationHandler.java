// Stand-in for the IDE platform's DefaultGutterIconNavigationHandler: a click offers the given targets to go to (no popup here).
package com.intellij.codeInsight.daemon;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultGutterIconNavigationHandler<T extends PsiElement> implements GutterIconNavigationHandler<T> {
  private final Collection<? extends PsiElement> myReferences;
  private final String myTitle;

  public DefaultGutterIconNavigationHandler(@NotNull Collection<? extends PsiElement> references, String title) {
    myReferences = references;
    myTitle = title;
  }

  public @NotNull List<PsiElement> getReferences() {
    return new ArrayList<>(myReferences);
  }

  public String getTitle() {
    return myTitle;
  }

  /** With one target it goes there; with more the user would choose, which there is no popup for here. */
  @Override
  public void navigate(MouseEvent e, T elt) {
    if (myReferences.size() == 1) {
      PsiElement target = myReferences.iterator().next();
      if (target instanceof Navigatable) ((Navigatable)target).navigate(true);
    }
  }
}
