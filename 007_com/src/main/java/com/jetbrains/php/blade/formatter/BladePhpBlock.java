/*
 * Formats the PHP part of a template node by delegating to the PHP formatter. buildChildren
 * collects the PHP PSI elements that lie inside this node's text range, taking them from the
 * template file view provider. It asks the PHP formatting model builder for a template model over
 * them, using the stored settings, policy and indent, and returns that model's root block as the
 * single child. The block itself reports no indent and no spacing, leaving the layout of the PHP
 * code to that child.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.Indent;
import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageFormatting;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.common.AbstractBlock;
import com.intellij.psi.formatter.xml.XmlFormattingPolicy;
import com.intellij.psi.templateLanguages.TemplateLanguageFileViewProvider;
import com.intellij.webcore.template.formatter.TemplateFormatUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.formatter.PhpFormattingModelBuilder;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladePhpBlock extends AbstractBlock {
  private final CodeStyleSettings mySettings;
  private final XmlFormattingPolicy myPolicy;
  private final Indent myIndent;

  protected BladePhpBlock(@NotNull ASTNode node, CodeStyleSettings settings, XmlFormattingPolicy xmlFormattingPolicy, Indent indent) {
    super(node, null, null);

    mySettings = settings;
    myPolicy = xmlFormattingPolicy;
    myIndent = indent;
  }

  @Override
  protected List<Block> buildChildren() {
    PsiElement element = myNode.getPsi();
    PsiFile psiFile = element.getContainingFile();
    FileViewProvider viewProvider = element.getContainingFile().getViewProvider();
    // A file without a template view provider has no PHP tree to search, so in that case the block
    // has no children.
    if (!(viewProvider instanceof TemplateLanguageFileViewProvider)) return Collections.emptyList();
    Language templateLanguage = viewProvider.getBaseLanguage();
    final Language phpLanguage = PhpLanguage.INSTANCE;
    List<PsiElement> phpElements = TemplateFormatUtil.findAllElementsInside(
      element.getTextRange(),
      (TemplateLanguageFileViewProvider)viewProvider,
      templateLanguage,
      phpLanguage
    );

    // The cast relies on the builder registered for PHP being a PhpFormattingModelBuilder.
    final FormattingModelBuilder builder = LanguageFormatting.INSTANCE.forLanguage(phpLanguage);
    final FormattingModel model =
      ((PhpFormattingModelBuilder)builder).createTemplateFormattingModel(
        psiFile,
        mySettings,
        myPolicy,
        phpElements,
        myIndent
      );
    final Block rootBlock = model.getRootBlock();
    return Collections.singletonList(rootBlock);
  }

  @Nullable
  @Override
  public Spacing getSpacing(@Nullable Block child1, @NotNull Block child2) {
    return null;
  }

  @Override
  public boolean isLeaf() {
    // Declared non-leaf so the formatter descends into the PHP root block built by buildChildren.
    return false;
  }

  @Override
  public Indent getIndent() {
    // The indent given to the constructor goes to the PHP model rather than to this wrapper.
    return Indent.getNoneIndent();
  }
}
