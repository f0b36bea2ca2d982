// Stand-in for the IDE platform's PostfixTemplate: a ".name" typed after an expression that rewrites it (e.g. expr.if).
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PostfixTemplate {
  private final String myId;
  private final String myPresentableName;
  private final String myKey;
  private final String myExample;
  private final PostfixTemplateProvider myProvider;

  protected PostfixTemplate(@Nullable String id, @NotNull String name, @NotNull String example, @Nullable PostfixTemplateProvider provider) {
    myId = id == null ? name : id;
    myPresentableName = name;
    myKey = "." + name;
    myExample = example;
    myProvider = provider;
  }

  protected PostfixTemplate(@NotNull String name, @NotNull String example) {
    this(null, name, example, null);
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull String getPresentableName() {
    return myPresentableName;
  }

  public @NotNull String getKey() {
    return myKey;
  }

  public @NotNull String getExample() {
    return myExample;
  }

  public @Nullable PostfixTemplateProvider getProvider() {
    return myProvider;
  }

  public abstract boolean isApplicable(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset);

  public abstract void expand(@NotNull PsiElement context, @NotNull Editor editor);
}
