// Stand-in for the IDE platform's JSON PSI classes (JsonFileImpl, JsonObjectImpl, JsonArrayImpl, JsonPropertyImpl,
// JsonStringLiteralImpl and the other literals): the elements of the tree the JSON parser stand-in builds.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;

public final class JsonPsiElements {
  private JsonPsiElements() {
  }

  public static class JsonFileImpl extends PsiFileBase implements JsonFile {
    public JsonFileImpl(@NotNull FileViewProvider viewProvider) {
      super(viewProvider, JsonLanguage.INSTANCE);
    }

    @Override
    public @NotNull FileType getFileType() {
      return JsonFileType.INSTANCE;
    }
  }

  public static class JsonObjectImpl extends ASTWrapperPsiElement implements JsonObject {
    public JsonObjectImpl(@NotNull ASTNode node) {
      super(node);
    }
  }

  public static class JsonArrayImpl extends ASTWrapperPsiElement implements JsonArray {
    public JsonArrayImpl(@NotNull ASTNode node) {
      super(node);
    }
  }

  public static class JsonPropertyImpl extends ASTWrapperPsiElement implements JsonProperty {
    public JsonPropertyImpl(@NotNull ASTNode node) {
      super(node);
    }

    @Override
    public String getName() {
      return JsonProperty.super.getName();
    }
  }

  public static class JsonStringLiteralImpl extends ASTWrapperPsiElement implements JsonStringLiteral {
    public JsonStringLiteralImpl(@NotNull ASTNode node) {
      super(node);
    }

    /** A string takes the references that the registered reference contributors give it. */
    @Override
    public com.intellij.psi.PsiReference @NotNull [] getReferences() {
      return com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry.getReferencesFromProviders(this);
    }
  }

  /** A number, true, false, null or a bare name. */
  public static class JsonLiteralImpl extends ASTWrapperPsiElement implements JsonValue {
    public JsonLiteralImpl(@NotNull ASTNode node) {
      super(node);
    }
  }
}
