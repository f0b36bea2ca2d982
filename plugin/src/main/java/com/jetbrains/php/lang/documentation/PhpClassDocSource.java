/*
 * Builds documentation sections for a PHP class. The title comes from the class definition, and
 * the return type is always null. Package and subpackage are read from the inherited doc comment
 * and are null when that comment or the tag is missing.
 */
package com.jetbrains.php.lang.documentation;

import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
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
    return PhpDocUtil.extractDefinition(myClass, myIsGenerationForRenderedDoc);
  }

  public String getReturnType() {
    return null;
  }

  public String getPackage() {
    if (myDocComment == null) return null;

    // With several @package tags, only the first one's value is returned.
    PhpDocTag[] packages = myDocComment.getTagElementsByName("@package");
    if (packages.length == 0) return null;
    return PhpDocUtil.getTagValue(packages[0]);
  }

  public String getSubpackage() {
    if (myDocComment == null) return null;

    // Works like getPackage, but reads the first @subpackage tag.
    PhpDocTag[] subpackages = myDocComment.getTagElementsByName("@subpackage");
    if (subpackages.length == 0) return null;
    return PhpDocUtil.getTagValue(subpackages[0]);
  }
}
