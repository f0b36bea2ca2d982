// Stand-in for the IDE platform's LanguageConsoleBuilder: sets up a language console (here: an input file without an editor).
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.PairFunction;

public class LanguageConsoleBuilder {
  private ProcessHandler myProcessHandler;
  private BaseConsoleExecuteActionHandler myExecuteHandler;
  private PairFunction<? super VirtualFile, ? super Project, ? extends PsiFile> myPsiFileFactory;

  public LanguageConsoleBuilder processHandler(ProcessHandler processHandler) {
    myProcessHandler = processHandler;
    return this;
  }

  public LanguageConsoleBuilder initActions(BaseConsoleExecuteActionHandler executeActionHandler, String historyType) {
    myExecuteHandler = executeActionHandler;
    return this;
  }

  /**
   * The flag is ignored in this stub; the platform's builder makes the console's input a single
   * line when it is true.
   */
  public LanguageConsoleBuilder oneLineInput(boolean oneLineInput) {
    return this;
  }

  public LanguageConsoleBuilder psiFileFactory(PairFunction<? super VirtualFile, ? super Project, ? extends PsiFile> factory) {
    myPsiFileFactory = factory;
    return this;
  }

  public LanguageConsoleBuilder processInputStateKey(String key) {
    return this;
  }

  public LanguageConsoleView build(Project project, Language language) {
    VirtualFile file = new LightVirtualFile("console", language, "");
    PsiFile psiFile = myPsiFileFactory != null ? myPsiFileFactory.fun(file, project) : null;
    return new Console(project, file, psiFile);
  }

  private static final class Console extends ConsoleViewImpl implements LanguageConsoleView {
    private final Project myProject;
    private final VirtualFile myFile;
    private final PsiFile myPsiFile;
    private boolean myEditable = true;

    Console(Project project, VirtualFile file, PsiFile psiFile) {
      super(project, false);
      myProject = project;
      myFile = file;
      myPsiFile = psiFile;
    }

    @Override
    public Project getProject() {
      return myProject;
    }

    @Override
    public PsiFile getFile() {
      return myPsiFile;
    }

    @Override
    public VirtualFile getVirtualFile() {
      return myFile;
    }

    @Override
    public Editor getCurrentEditor() {
      // This stub has no editor, so this returns null; the platform's console returns its input
      // editor.
      return getEditor();
    }

    @Override
    public boolean isEditable() {
      return myEditable;
    }

    @Override
    public void setEditable(boolean editable) {
      myEditable = editable;
    }
  }
}
