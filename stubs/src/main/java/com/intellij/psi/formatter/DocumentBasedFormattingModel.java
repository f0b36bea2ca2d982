// Stand-in for the IDE platform's DocumentBasedFormattingModel: a formatting model whose changes go to the file's document.
package com.intellij.psi.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingDocumentModel;
import com.intellij.formatting.FormattingModel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;

/**
 * Unlike the platform class, it has no methods to replace white space or commit changes; it only
 * returns what it was given.
 */
public class DocumentBasedFormattingModel implements FormattingModel {
  private final Block myRootBlock;
  private final Project myProject;
  private final CodeStyleSettings mySettings;
  private final FileType myFileType;
  private final FormattingDocumentModel myDocumentModel;

  public DocumentBasedFormattingModel(Block rootBlock, Project project, CodeStyleSettings settings, FileType fileType, PsiFile file) {
    myRootBlock = rootBlock;
    myProject = project;
    mySettings = settings;
    myFileType = fileType;
    myDocumentModel = FormattingDocumentModelImpl.createOn(file);
  }

  @Override
  public Block getRootBlock() {
    return myRootBlock;
  }

  @Override
  public FormattingDocumentModel getDocumentModel() {
    return myDocumentModel;
  }

  public Project getProject() {
    return myProject;
  }

  public CodeStyleSettings getSettings() {
    return mySettings;
  }

  public FileType getFileType() {
    return myFileType;
  }
}
