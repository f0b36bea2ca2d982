/*
 * Supplies Smarty block comments built from the tag delimiters, with no line-comment syntax and no
 * markers for already commented blocks. The delimiters are looked up on every call for the project
 * that getCurrentProject finds.
 */
package com.jetbrains.smarty.edit;

import com.intellij.ide.DataManager;
import com.intellij.lang.Commenter;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection ALL
 */
public class SmartyCommenter implements Commenter
{
    public String getLineCommentPrefix()
    {
        return null;
    }

    public String getBlockCommentPrefix()
    {
        // With delimiters '{' and '}', a block comment wraps text as '{*' … '*}'. The delimiters
        // are read for the current project on each call and are not cached here.
        String leftDelimiter = SmartyLexer.getLeftDelimiter(getCurrentProject());
        return leftDelimiter + "*";
    }

    public String getBlockCommentSuffix()
    {
        String rightDelimiter = SmartyLexer.getRightDelimiter(getCurrentProject());
        return "*" + rightDelimiter;
    }

    public String getCommentedBlockCommentPrefix()
    {
        return null;
    }

    public String getCommentedBlockCommentSuffix()
    {
        return null;
    }

  /**
   * On the event dispatch thread the project comes from the current data context; on any other
   * thread the default project is used. A null project from the data context does not fall back to
   * the default project; it ends in IllegalStateException, as a null default project does.
   */
  @NotNull
  private static Project getCurrentProject() {
    if (ApplicationManager.getApplication().isDispatchThread()){
      final Project project = PlatformDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext());
      if (project != null){
        return project;    }
    }
    else{
      final Project project = ProjectManager.getInstance().getDefaultProject();
      if (project != null){
        return project;
      }
    }
    throw new IllegalStateException();
  }
}
