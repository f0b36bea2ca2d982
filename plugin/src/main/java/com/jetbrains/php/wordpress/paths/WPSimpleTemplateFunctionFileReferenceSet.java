/*
 * Builds file references for the string argument of get_header, get_footer or get_sidebar,
 * resolving it as a prefixed PHP file. Each reference's text gets the function's map prefix and a
 * hyphen, and resolution appends the PHP file type's default extension. For example,
 * get_sidebar('left') resolves "sidebar-left" plus the extension. The function reference must be
 * stored before reparse runs, because createFileReference reads it.
 */
package com.jetbrains.php.wordpress.paths;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFileReferenceSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPSimpleTemplateFunctionFileReferenceSet extends PhpFileReferenceSet {
  /**
   * Assigned in the constructor before reparse; its FQN is the key for the prefix lookup.
   */
  private final FunctionReference myFunctionReference;

  public WPSimpleTemplateFunctionFileReferenceSet(FunctionReference reference, PhpPsiElement element) {
    super(element, element, null);
    myFunctionReference = reference;
    // Parses again now that the field is set. Any references made while myFunctionReference was
    // still null came back null.
    reparse();
  }

  @Override
  public @Nullable PhpFileReference createFileReference(TextRange range, int index, String text) {
    if (myFunctionReference == null) {
      return null;
    }
    // Template name is prefixed with the function's file prefix, e.g. "header-" + name
    return new WPSimpleTemplateFunctionFileReference(this, range, index, WPPathReferenceContributor.SUPPORTED_FUNCTIONS_TO_FILE_PREFIXES_MAP.get(myFunctionReference.getFQN()) + "-" + text);
  }

  class WPSimpleTemplateFunctionFileReference extends PhpFileReference {
    WPSimpleTemplateFunctionFileReference(PhpFileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
      super(fileReferenceSet, range, index, text);
    }

    @Override
    protected void innerResolveInContext(@NotNull String text,
                                         @NotNull PsiFileSystemItem context,
                                         @NotNull Collection<? super ResolveResult> result,
                                         boolean caseSensitive) {
      // Adds the extension only at resolve time, so for example "header-shop" is looked up as
      // "header-shop.php".
      super.innerResolveInContext(text + "." + PhpFileType.INSTANCE.getDefaultExtension(), context, result, caseSensitive);
    }
  }
}
