// Stand-in for the IDE platform's PsiTargetNavigator: a chooser popup over several PSI targets to navigate to (never shown here).
package com.intellij.codeInsight.navigation;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.pom.Navigatable;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class PsiTargetNavigator<T extends PsiElement> {
  private final List<? extends T> myElements;
  private Function<? super T, TargetPresentation> myPresentationProvider;
  private Consumer<? super IPopupChooserBuilder<ItemWithPresentation<T>>> myBuilderConsumer;

  /** A target with how it is shown. */
  public static final class ItemWithPresentation<T> {
    private final T myItem;
    private final @Nullable TargetPresentation myPresentation;

    ItemWithPresentation(T item, @Nullable TargetPresentation presentation) {
      myItem = item;
      myPresentation = presentation;
    }

    /**
     * This stub holds the element itself, so the result is null only for a null element; the
     * platform's keeps a smart pointer and gives null once the element is gone.
     */
    public @Nullable T dereference() {
      return myItem;
    }

    public @Nullable TargetPresentation getPresentation() {
      return myPresentation;
    }
  }

  public PsiTargetNavigator(@NotNull List<? extends T> elements) {
    myElements = elements;
  }

  public PsiTargetNavigator<T> presentationProvider(@NotNull Function<? super T, TargetPresentation> provider) {
    myPresentationProvider = provider;
    return this;
  }

  public PsiTargetNavigator<T> builderConsumer(@NotNull Consumer<? super IPopupChooserBuilder<ItemWithPresentation<T>>> consumer) {
    myBuilderConsumer = consumer;
    return this;
  }

  /** A chooser popup over the targets; choosing one navigates to it unless the builder consumer says otherwise. */
  public @NotNull JBPopup createPopup(@NotNull Project project, @Nullable String title) {
    List<ItemWithPresentation<T>> items = new ArrayList<>();
    for (T element : myElements) {
      items.add(new ItemWithPresentation<>(element, myPresentationProvider != null ? myPresentationProvider.apply(element) : null));
    }
    IPopupChooserBuilder<ItemWithPresentation<T>> builder = JBPopupFactory.getInstance().<ItemWithPresentation<T>>createPopupChooserBuilder(items)
      .setItemChosenCallback(item -> {
        if (item.dereference() instanceof Navigatable navigatable) {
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
