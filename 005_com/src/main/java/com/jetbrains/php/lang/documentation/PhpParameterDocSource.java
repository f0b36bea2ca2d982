/*
 * Supplies documentation for a PHP function parameter by looking up the @param tag whose name
 * matches the parameter in the inherited doc comment. The description and type text come from that
 * tag when one is found. Without a tag, the type falls back to the base class. Deprecation, since,
 * uses, links, see, version and container sections are switched off by returning false or null.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.HtmlChunk;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.psi.elements.Parameter;

import org.jetbrains.annotations.NotNull;

public class PhpParameterDocSource extends PhpAttributesOwnerElementDocSource {

  private final String myName;
  /**
   * Stays null when there is no doc comment, the parameter has no name, or no tag matches.
   */
  private PhpDocParamTag myParamTag;

  public PhpParameterDocSource(Parameter element, boolean isGenerationForRenderedDoc) {
    super(element, element, isGenerationForRenderedDoc);

    myName = element.getName();
    // Must run after myName is assigned, because the tag lookup is keyed by that name.
    resolveParamTag();
  }

  private void resolveParamTag() {
    if (myDocComment == null || myName == null) {
      return;
    }

    myParamTag = myDocComment.getParamTagByName(myName);
  }

  @Override
  @NotNull
  public String getDescription() {
    // Returns an empty string instead of null when no tag was found, keeping the @NotNull
    // contract.
    return myParamTag == null ? "" : myParamTag.getTagValue();
  }

  @Override
  public String getReturnType() {
    // Without a matching tag, the base class supplies the type instead of an empty buffer being
    // returned.
    if (myParamTag == null) {
      return super.getReturnType();
    }

    StringBuilder buffer = new StringBuilder();

    appendTypeFromDocTag(buffer, myParamTag, myIsGenerationForRenderedDoc);

    return buffer.toString();
  }

  @Override
  public boolean isDeprecated() {
    return false;
  }

  @Override
  public String getSince() {
    return null;
  }

  @Override
  public String getUses() {
    return null;
  }

  @Override
  public String getLinks() {
    return null;
  }

  @Override
  public String getSeeItems() {
    return null;
  }

  @Override
  public String getVersion() {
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
  public HtmlChunk.Element getContainerInfo() {
    return null;
  }
}
