package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;

/**
 * The type written before the fields of a declaration (FIELD_TYPE); the @var tag of the field after it documents it.
 */
public class PhpFieldTypeImpl extends PhpTypeDeclarationImpl implements PhpFieldType {
  public PhpFieldTypeImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PhpDocTag getDocTag() {
    Field field = PsiTreeUtil.getNextSiblingOfType(this, Field.class);
    PhpDocComment comment = field != null ? field.getDocComment() : null;
    return comment != null ? comment.getVarTag() : null;
  }
}
