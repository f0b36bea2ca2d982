// Stand-in for the IDE platform's PsiTargetNavigator: a chooser popup over several PSI targets to navigate to.
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.pom.Navigatable;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class PsiTargetNavigator<T extends PsiElement> {
  private final List<? extends T> myElements;
  private Function<? super T, TargetPresentation> myPresentationProvider;
  private Consumer<? super IPopupChooserBuilder<T>> myBuilderConsumer;

  public PsiTargetNavigator(List<? extends T> elements) {
    myElements = elements;
  }

  public PsiTargetNavigator<T> presentationProvider(Function<? super T, TargetPresentation> provider) {
    myPresentationProvider = provider;
    return this;
  }

  public PsiTargetNavigator<T> builderConsumer(Consumer<? super IPopupChooserBuilder<T>> consumer) {
    myBuilderConsumer = consumer;
    return this;
  }

  /** A chooser popup over the targets; choosing one navigates to it. */
  public JBPopup createPopup(Project project, String title) {
    IPopupChooserBuilder<T> builder = JBPopupFactory.getInstance().<T>createPopupChooserBuilder(myElements)
      .setItemChosenCallback(element -> {
        if (element instanceof Navigatable navigatable) {
          navigatable.navigate(true);
        }
      });
    if (title != null) {
      builder.setTitle(title);
    }
    if (myBuilderConsumer != null) {
      myBuilderConsumer.accept(builder);
    }
    return builder.createPopup();
  }
}
