/*
 * Maps each node built by the PHPDoc parser to the PSI class that wraps it. Tag nodes are sorted
 * by the text of their first child, which is the tag name, and are then sorted again into return,
 * link, param, property and group tag classes. Other node kinds are matched by element type alone.
 * Any node that matches nothing gets the generic PhpPsiElementImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocMethodImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPropertyImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocRefImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocVarImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocGroupTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocLinkTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocPropertyTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocReturnTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;

public class PhpDocPsiCreator implements PhpDocElementTypes {
  public static PsiElement createElement(ASTNode node)
  {
    final IElementType type = node.getElementType();
    if(type == phpDocTag)
    {
      // The first child holds the tag name, so the choice below rests only on that text and not on
      // the rest of the tag.
      final ASTNode name = node.getFirstChildNode();
      final String text = name.getText();
      // Comparisons are exact and case-sensitive, so "@Return" does not match here and ends up as
      // a plain PhpDocTagImpl.
      if (text.equals("@return")) {
        return new PhpDocReturnTagImpl(node);
      }
      if (text.equals("@link")) {
        return new PhpDocLinkTagImpl(node);
      }
      if (text.equals("@param")) {
        return new PhpDocParamTagImpl(node);
      }
      if (text.equals("@property")){
         return new PhpDocPropertyTagImpl(node);
      }
      // The write-only and read-only property variants share the one property tag class with plain
      // "@property".
      if (text.equals("@property-write")){
         return new PhpDocPropertyTagImpl(node);
      }
      if (text.equals("@property-read")){
         return new PhpDocPropertyTagImpl(node);
      }
      // "@global" and "@var" reuse the param tag class, so they also appear wherever param tags
      // are collected by class.
      if (text.equals("@global")) {
          return new PhpDocParamTagImpl(node);
      }
      if (text.equals("@var")) {
          return new PhpDocParamTagImpl(node);
      }
      if (text.equals("@group")) {
          return new PhpDocGroupTagImpl(node);
      }
      // Any other tag name, such as "@throws", becomes the generic tag class.
      return new PhpDocTagImpl(node);
    }
    else if (type == phpDocType)
    {
      return new PhpDocTypeImpl(node);
    }
    else if (type == phpDocRef)
    {
      return new PhpDocRefImpl(node);
    }
    else if (type == phpDocVariable)
    {
      return new PhpDocVarImpl(node);
    }
    else if (type == phpDocProperty)
    {
      return new PhpDocPropertyImpl(node);
    }
    else if (type == phpDocMethod) {
        return new PhpDocMethodImpl(node);
    }
    // Fallback for element types not handled above.
    return new PhpPsiElementImpl<PhpPsiElement>(node);
  }
}
