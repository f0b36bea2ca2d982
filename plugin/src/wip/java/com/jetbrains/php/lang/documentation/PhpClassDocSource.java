package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;

public class PhpClassDocSource extends PhpNamedElementDocSource {
  private PhpClass myClass;

  public PhpClassDocSource(PhpClass phpClass, boolean isGenerationForRenderedDoc) {
    super(phpClass, isGenerationForRenderedDoc);

    myClass = phpClass;
  }

  @NotNull
  public String getTitle() {
    String definition = PhpDocUtil.extractDefinition(myClass);
    return definition;
  }

  public String getReturnType() {
    return null;
  }

  public String getPackage() {
    if (myDocComment == null) return null;

    PsiElement[] packages = myDocComment.getTagElementsByName("@package");
    if (packages.length == 0) return null;
    return PhpDocUtil.getTagValue(packages[0]);
  }

  public String getSubpackage() {
    if (myDocComment == null) return null;

    PsiElement[] subpackages = myDocComment.getTagElementsByName("@subpackage");
    if (subpackages.length == 0) return null;
    return PhpDocUtil.getTagValue(subpackages[0]);
  }
}
