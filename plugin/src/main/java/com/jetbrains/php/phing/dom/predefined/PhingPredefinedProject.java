package com.jetbrains.php.phing.dom.predefined;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTagList;
import com.jetbrains.php.phing.dom.PhingDomDefaultTargetConverter;
import com.jetbrains.php.phing.dom.TargetResolver;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The root project element of a Phing build file.
 */
public interface PhingPredefinedProject extends PhingPredefinedElement {
  @Attribute("default")
  @Convert(PhingDomDefaultTargetConverter.class)
  GenericAttributeValue<TargetResolver.Result> findDefaultTarget();

  @Attribute("basedir")
  GenericAttributeValue<String> findBasedir();

  @SubTagList("target")
  List<PhingPredefinedTarget> findTargets();

  @SubTagList("import")
  List<PhingPredefinedImportTask> findImportTasks();

  @SubTagList("property")
  List<PhingPredefinedPropertyTask> findProperties();

  @SubTagList("taskdef")
  List<PhingPredefinedTaskdefTask> findTaskdefs();

  @SubTagList("typedef")
  List<PhingPredefinedTypedefTask> findTypedefs();

  /**
   * The folder of the file that holds this project, or null for a file that is not on disk.
   */
  @Nullable
  default String getContainingFileDir() {
    XmlTag tag = getXmlTag();
    PsiFile file = tag == null ? null : tag.getContainingFile();
    VirtualFile vFile = file == null ? null : file.getOriginalFile().getVirtualFile();
    VirtualFile dir = vFile == null ? null : vFile.getParent();
    return dir == null ? null : dir.getPath();
  }

  /**
   * The basedir attribute, taken relative to the file's folder unless it is absolute; the file's
   * folder when the attribute is missing.
   */
  @Nullable
  default String getProjectBasedirPath() {
    String fileDir = getContainingFileDir();
    String basedir = findBasedir().getStringValue();
    if (StringUtil.isEmpty(basedir)) return fileDir;
    basedir = FileUtil.toSystemIndependentName(basedir);
    if (FileUtil.isAbsolute(basedir) || fileDir == null) return basedir;
    return basedir.equals(".") ? fileDir : fileDir + "/" + basedir;
  }
}
