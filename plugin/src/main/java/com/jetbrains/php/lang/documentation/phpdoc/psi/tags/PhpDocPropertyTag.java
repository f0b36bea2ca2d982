/*
 * Property tag PSI, giving access to the property node it declares.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import org.jetbrains.annotations.Nullable;

/**
 * A @property, @property-read or @property-write tag.
 */
public interface PhpDocPropertyTag extends PhpDocTag {
  /**
   * Null when the tag has no property node.
   */
  @Nullable PhpDocProperty getProperty();
}
