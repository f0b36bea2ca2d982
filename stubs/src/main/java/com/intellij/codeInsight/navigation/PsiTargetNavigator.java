// Stand-in for the IDE platform's PsiTargetNavigator: offers PSI targets in a popup to choose one (the popup is never shown here).
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class PsiTargetNavigator<T extends PsiElement> {
  private final List<T> myTargets;
  private Function<? super T, TargetPresentation> myPresentationProvider;
  private Consumer<? super IPopupChooserBuilder<ItemWithPresentation<T>>> myBuilderConsumer = builder -> { };

  /** A target with how it is shown. */
  public static final class ItemWithPresentation<T> {
    private final T myItem;
    private final @Nullable TargetPresentation myPresentation;

    ItemWithPresentation(T item, @Nullable TargetPresentation presentation) {
      myItem = item;
      myPresentation = presentation;
    }

    public @Nullable T dereference() {
      return myItem;
    }

    public @Nullable TargetPresentation getPresentation() {
      return myPresentation;
    }
  }

  public PsiTargetNavigator(@NotNull List<T> targets) {
    myTargets = targets;
  }

  public PsiTargetNavigator<T> presentationProvider(@NotNull Function<? super T, TargetPresentation> provider) {
    myPresentationProvider = provider;
    return this;
  }

  public PsiTargetNavigator<T> builderConsumer(@NotNull Consumer<? super IPopupChooserBuilder<ItemWithPresentation<T>>> consumer) {
    myBuilderConsumer = consumer;
    return this;
  }

  public @NotNull JBPopup createPopup(@NotNull Project project, @NotNull String title) {
    List<ItemWithPresentation<T>> items = new ArrayList<>();
    for (T target : myTargets) {
      items.add(new ItemWithPresentation<>(target, myPresentationProvider != null ? myPresentationProvider.apply(target) : null));
    }
    IPopupChooserBuilder<ItemWithPresentation<T>> builder = JBPopupFactory.getInstance().createPopupChooserBuilder(items);
    myBuilderConsumer.accept(builder);
    return builder.setTitle(title).createPopup();
  }
}
