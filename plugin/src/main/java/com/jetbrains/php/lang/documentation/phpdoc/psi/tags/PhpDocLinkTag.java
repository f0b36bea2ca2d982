package com.jetbrains.php.lang.documentation.phpdoc.psi.tags;

import org.jetbrains.annotations.Nullable;

/**
 * A @link tag, or an inline {@link}.
 */
public interface PhpDocLinkTag extends PhpDocTag {
  @Nullable String getURL();
}
