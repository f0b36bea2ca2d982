/*
 * Documentation source for a function parameter. Its description comes from the @param tag whose
 * name matches the parameter, and its type comes from the inherited getReturnType. Most other
 * sections are switched off by returning null or false.
 */
package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;

public class PhpParameterDocSource extends PhpNamedElementDocSource {
  private String myName; 
  private PhpDocParamTag myParamTag;

  public PhpParameterDocSource(Parameter element) {
    super(element);
    myName = element.getName();
    resolveParamTag();
  }

  /**
   * Lookup is skipped when there is no comment or the parameter has no name, which leaves
   * myParamTag null.
   */
  private void resolveParamTag() {
    if (myDocComment == null || myName == null) return;
    myParamTag = myDocComment.getParamTagByName(myName);
  }

  @NotNull
  public String getDescription() {
    if (myParamTag == null) {
      return "";
    } else {
      final String tagValue = myParamTag.getTagValue();
      if (tagValue != null) {
        return tagValue;
      }
    }
    throw new IllegalStateException("Should not get here");
  }

  public String getReturnType() {
    return super.getReturnType();
  }

  public boolean isDeprecated() {
    return false;
  }

  public String getSince() {
    return null;
  }

  public String getUses() {
    return null;
  }

  public String getLinks() {
    return null;
  }

  public String getSeeItems() {
    return null;
  }

  public String getVersion() {
    return null;
  }

  public String getPackage() {
    return null;
  }

  public String getSubpackage() {
    return null;
  }

  public String getNamespace() {
    return null;
  }

  /**
   * Shows the enclosing function's title and return type, e.g. "foo($a) int". An enclosing
   * Function is required, and the code asserts that one exists.
   */
  public String getDeclaredIn() {
    Function function = myElement.getParentOfType(Function.class);
    assert function != null;
    PhpFunctionDocSource source = new PhpFunctionDocSource(function);
    StringBuilder buffer = new StringBuilder(source.getTitle());
    buffer.append(" ").append(source.getReturnType());
    return buffer.toString();
  }
}
