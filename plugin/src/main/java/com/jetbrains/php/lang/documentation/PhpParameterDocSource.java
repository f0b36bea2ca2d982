/*
 * Documents a single function parameter. At construction it looks up the param tag matching the
 * parameter's name in the doc comment held by the superclass, and getDescription returns that
 * tag's value. Since, uses, links, see items, version and namespace always return null, and
 * isDeprecated always returns false. Return type, package, subpackage and declared-in come from
 * the superclass.
 */
package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterDocSource extends PhpAttributesOwnerElementDocSource {

  final private String myName;
  private PhpDocParamTag myParamTag;

  public PhpParameterDocSource(Parameter element, boolean isGenerationForRenderedDoc) {
    super(element, element, isGenerationForRenderedDoc);
    myName = element.getName();
    resolveParamTag();
  }

  /**
   * A missing doc comment or an unnamed parameter leaves myParamTag null, and getDescription then
   * returns an empty string.
   */
  private void resolveParamTag() {
    if (myDocComment == null || myName == null) {
      return;
    }
    myParamTag = myDocComment.getParamTagByName(myName);
  }

  @Override
  public @NotNull String getDescription() {
    return myParamTag != null ? myParamTag.getTagValue() : "";
  }

  @Override
  public String getReturnType() {
    return super.getReturnType();
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public @Nullable String getSince() {
    return null;
  }

  @Override
  public @Nullable String getUses() {
    return null;
  }

  @Override
  public @Nullable String getLinks() {
    return null;
  }

  @Override
  public @Nullable String getSeeItems() {
    return null;
  }

  @Override
  public @Nullable String getVersion() {
    return null;
  }

  @Override
  public String getPackage() {
    return super.getPackage();
  }

  @Override
  public String getSubpackage() {
    return super.getSubpackage();
  }

  @Override
  public @Nullable String getNamespace() {
    return null;
  }

  @Override
  public String getDeclaredIn() {
    return super.getDeclaredIn();
  }

}
