// Stand-in for the IDE's invoking of an action on a file open in the editor, for the example host: "action ID FILE [LINE:COL [TEXT]]"
// (LINE:COL-LINE:COL selects that text) performs the <action> of that id that plugin.xml registers, or the platform's own
// refactoring action of that id (IntroduceVariable, IntroduceConstant, IntroduceField, IntroduceParameter, ExtractMethod,
// ExtractInterface, ChangeSignature, MembersPullUp, MemberPushDown through the language's registered refactoring support;
// Inline and Move through the registered inline and move handlers; ImplementMethods and OverrideMethods through the registered
// code insight handlers; "SurroundWith:NAME" through the surrounder of that name
// that the language's registered surround descriptors offer), with the project, the file, its PSI, the element at the caret
// and an editor there in the data context, as from the editor's popup menu (the file also as the project view's selected
// file). A dialog the action shows is answered with what
// it proposes, or with TEXT typed into its focused field where the command ends with one (see DialogWrapper). Prints each file
// of the project that changed, and the text of the consoles it showed.
package com.intellij.ide.plugins;

import com.intellij.lang.refactoring.InlineActionHandler;
import com.intellij.lang.refactoring.RefactoringSupportProvider;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class HostAction {
  /** The platform's refactoring actions that ask the language's refactoring support for their handler. */
  private static final Map<String, Function<RefactoringSupportProvider, RefactoringActionHandler>> SUPPORTED = Map.of(
    "IntroduceVariable", RefactoringSupportProvider::getIntroduceVariableHandler,
    "IntroduceConstant", RefactoringSupportProvider::getIntroduceConstantHandler,
    "IntroduceField", RefactoringSupportProvider::getIntroduceFieldHandler,
    "IntroduceParameter", RefactoringSupportProvider::getIntroduceParameterHandler,
    "ExtractMethod", RefactoringSupportProvider::getExtractMethodHandler,
    "ExtractInterface", RefactoringSupportProvider::getExtractInterfaceHandler,
    "ChangeSignature", RefactoringSupportProvider::getChangeSignatureHandler,
    "MembersPullUp", RefactoringSupportProvider::getPullUpHandler,
    "MemberPushDown", RefactoringSupportProvider::getPushDownHandler);

  private HostAction() {
  }

  /** Performs the action of that id on the file with the caret (or selection) at place; gives each changed file as "--- path"
   * and its new text. */
  public static @NotNull String perform(@NotNull String id, @NotNull String path, String place, @NotNull ClassLoader loader) throws Exception {
    Path file = Path.of(path).toAbsolutePath();
    // As goto and complete: the project is opened (the folder the host runs in), and every file of it is in view.
    ExampleHost.openFolderOf(file);
    List<Path> files = ExampleHost.filesUnder(Path.of(ExampleHost.project().getBasePath()));
    PsiFile psiFile = ExampleHost.psiFile(file);
    com.intellij.openapi.vfs.VirtualFile selected = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(file.toString());
    // A file chooser that the action shows is answered with the file.
    if (selected != null) com.intellij.openapi.fileChooser.FileChooser.chosenByUser = new com.intellij.openapi.vfs.VirtualFile[]{selected};
    if (psiFile == null && selected != null) {
      // A file that no language reads (an archive, ...) is acted on as the project view's selected file.
      Project project = ExampleHost.project();
      DataContext dataContext = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? selected
                                          : CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId) ? new com.intellij.openapi.vfs.VirtualFile[]{selected} : null;
      if (!performRegistered(id, dataContext, loader)) {
        String led = performInView(id, project, dataContext, loader);
        return led != null ? led : id + " is not available here\n";
      }
      awaitWork();
      return shownEditors(project);
    }
    if (psiFile == null) throw new IllegalArgumentException("No file of a known language: " + path);
    Project project = psiFile.getProject();
    Map<PsiFile, String> before = new LinkedHashMap<>();
    for (Path each : files) {
      PsiFile other = ExampleHost.psiFile(each);
      if (other != null) before.put(other, other.getText());
    }
    Editor editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(psiFile), project, null);
    try {
      if (place != null) {
        String[] ends = place.split("-");
        int start = offset(psiFile.getText(), ends[0]);
        int end = ends.length > 1 ? offset(psiFile.getText(), ends[1]) : start;
        editor.getCaretModel().moveToOffset(end);
        if (end > start) editor.getSelectionModel().setSelection(start, end);
      }
      PsiElement element = com.intellij.codeInsight.TargetElementUtilBase.findTargetElement(
        editor, com.intellij.codeInsight.TargetElementUtilBase.REFERENCED_ELEMENT_ACCEPTED | com.intellij.codeInsight.TargetElementUtilBase.ELEMENT_NAME_ACCEPTED);
      // The file's folder as the selected one of a project view (where the New actions create their files).
      com.intellij.ide.IdeView view = new com.intellij.ide.IdeView() {
        @Override
        public com.intellij.psi.PsiDirectory[] getDirectories() {
          return new com.intellij.psi.PsiDirectory[]{psiFile.getContainingDirectory()};
        }

        @Override
        public com.intellij.psi.PsiDirectory getOrChooseDirectory() {
          return psiFile.getContainingDirectory();
        }
      };
      DataContext dataContext = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                                          : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? psiFile.getVirtualFile()
                                          : CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId) ? new com.intellij.openapi.vfs.VirtualFile[]{psiFile.getVirtualFile()}
                                          : CommonDataKeys.PSI_FILE.is(dataId) ? psiFile
                                          : CommonDataKeys.EDITOR.is(dataId) ? editor
                                          : CommonDataKeys.PSI_ELEMENT.is(dataId) ? element
                                          : LangDataKeys.PSI_ELEMENT_ARRAY.is(dataId) && element != null ? new PsiElement[]{element}
                                          : LangDataKeys.IDE_VIEW.is(dataId) ? view : null;
      if (!perform(id, psiFile, editor, element, dataContext, loader)) {
        String led = performInView(id, project, dataContext, loader);
        return led != null ? led : id + " is not available here\n";
      }
      // Work the action hands to the application's threads (Application.executeOnPooledThread, the pools, the alarms that print
      // a log as it comes) is waited for.
      awaitWork();
      // What the action typed into the editor after its last commit is in the files' trees as the IDE commits it.
      PsiDocumentManager.getInstance(project).commitAllDocuments();
    }
    finally {
      EditorFactory.getInstance().releaseEditor(editor);
    }
    StringBuilder out = new StringBuilder(shownEditors(project));
    // The consoles the action showed that print nowhere as they go (ConsoleViewImpl prints to the host's output itself).
    for (com.intellij.execution.ui.RunContentDescriptor descriptor :
      com.intellij.execution.ExecutionManager.getInstance(project).getContentManager().getShownContent()) {
      if (descriptor.getExecutionConsole() instanceof com.intellij.execution.impl.ConsoleViewImpl ||
          !(descriptor.getExecutionConsole().getComponent() instanceof javax.swing.text.JTextComponent text)) continue;
      out.append("--- ").append(descriptor.getDisplayName()).append('\n').append(text.getText());
    }
    // The files whose text changed or that moved (at their new path), then the files that the action created in the project.
    java.util.Set<Path> shown = new java.util.HashSet<>(files);
    for (Map.Entry<PsiFile, String> entry : before.entrySet()) {
      String text = entry.getKey().getText();
      Path now = Path.of(entry.getKey().getVirtualFile().getPath());
      boolean moved = shown.add(now);
      if (moved || !text.equals(entry.getValue())) out.append("--- ").append(now).append('\n').append(text);
    }
    return out.append(ExampleHost.createdFiles(Path.of(project.getBasePath()), shown)).toString();
  }

  /** An action of a view's context menu (the registered group its component shows, e.g. the profiler view's), reached as the
   * IDE's user reaches it: the file opened in its view from the Tools menu (the first of the menu's registered actions that opens an
   * editor, the file chosen), the command's TEXT typed into the view's focused component (its speed search selects the row that
   * it names), then the action from that component's menu. Gives where it led (the text editor it opened, at its caret), or null
   * where no view shows the action: one that no registered view group (a group that no menu takes in, shown by its id) holds. */
  private static String performInView(@NotNull String id, @NotNull Project project, @NotNull DataContext fileContext,
                                      @NotNull ClassLoader loader) {
    if (ExampleHost.descriptorEntries(loader, "group").stream().noneMatch(
      group -> group.getElementsByTagName("add-to-group").getLength() == 0 &&
               (inGroup(group, "reference", "ref", id) || inGroup(group, "action", "id", id)))) return null;
    com.intellij.openapi.fileEditor.FileEditorManager manager = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project);
    for (Element entry : ExampleHost.descriptorEntries(loader, "add-to-group")) {
      if (manager.getOpenFiles().length > 0) break;
      if (!entry.getAttribute("group-id").equals("ToolsMenu") || !((Element)entry.getParentNode()).getTagName().equals("action")) continue;
      performRegistered(((Element)entry.getParentNode()).getAttribute("id"), fileContext, loader);
      awaitWork();
    }
    com.intellij.openapi.actionSystem.ActionManager actions = com.intellij.openapi.actionSystem.ActionManager.getInstance();
    for (com.intellij.openapi.vfs.VirtualFile open : manager.getOpenFiles()) {
      for (com.intellij.openapi.fileEditor.FileEditor view : manager.getAllEditors(open)) {
        javax.swing.JComponent focused = view.getPreferredFocusedComponent();
        Object groupId = focused == null ? null : focused.getClientProperty(com.intellij.ui.PopupHandler.class);
        if (!(groupId instanceof String && actions.getAction((String)groupId) instanceof com.intellij.openapi.actionSystem.DefaultActionGroup group &&
              group.getChildActionsOrStubs().contains(actions.getAction(id)))) continue;
        String typed = com.intellij.openapi.ui.DialogWrapper.typedByUser == null ? "" : com.intellij.openapi.ui.DialogWrapper.typedByUser;
        for (char typedChar : typed.toCharArray()) {
          for (java.awt.event.KeyListener listener : focused.getKeyListeners()) {
            listener.keyTyped(new java.awt.event.KeyEvent(focused, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, typedChar));
          }
        }
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                                        : com.intellij.ide.DataManager.getInstance().getDataContext(focused).getData(dataId);
        if (!performRegistered(id, context, loader)) return null;
        awaitWork();
        com.intellij.openapi.vfs.VirtualFile[] at = manager.getSelectedFiles();
        if (at.length == 0 || !(manager.getSelectedEditor(at[0]) instanceof com.intellij.openapi.fileEditor.TextEditor text)) return "";
        return "--- " + at[0].getPath() + ":" +
               ExampleHost.lineAndColumn(text.getEditor().getDocument().getText(), text.getEditor().getCaretModel().getOffset()) + "\n";
      }
    }
    return null;
  }

  private static boolean inGroup(@NotNull Element group, @NotNull String tag, @NotNull String attribute, @NotNull String id) {
    org.w3c.dom.NodeList children = group.getElementsByTagName(tag);
    for (int i = 0; i < children.getLength(); i++) if (((Element)children.item(i)).getAttribute(attribute).equals(id)) return true;
    return false;
  }

  private static void awaitWork() {
    java.util.concurrent.ForkJoinPool.commonPool().awaitQuiescence(5, java.util.concurrent.TimeUnit.MINUTES);
    com.intellij.util.concurrency.AppExecutorUtil.awaitIdle();
    com.intellij.util.Alarm.awaitIdle();
  }

  /** What the editors that the action opened (other than text editors) show: each table under its column names, a row a line,
   * its cells as their renderers show them. */
  private static @NotNull String shownEditors(@NotNull Project project) {
    StringBuilder out = new StringBuilder();
    com.intellij.openapi.fileEditor.FileEditorManager manager = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project);
    for (com.intellij.openapi.vfs.VirtualFile open : manager.getOpenFiles()) {
      for (com.intellij.openapi.fileEditor.FileEditor fileEditor : manager.getAllEditors(open)) {
        out.append("--- ").append(open.getName()).append(" (").append(fileEditor.getClass().getSimpleName()).append(")\n");
        java.util.List<javax.swing.JTable> tables = new java.util.ArrayList<>();
        collect(fileEditor.getComponent(), tables);
        for (javax.swing.JTable table : tables) {
          // A tree table's nodes are all opened (one that repeats a node above it, as a recursion does, stays closed); its tree
          // column indented by depth.
          javax.swing.JTree tree = table instanceof com.intellij.ui.treeStructure.treetable.TreeTable treeTable ? treeTable.getTree() : null;
          for (int r = 0; tree != null && r < tree.getRowCount(); r++) if (!repeats(tree.getPathForRow(r))) tree.expandRow(r);
          java.util.List<String> names = new java.util.ArrayList<>();
          for (int c = 0; c < table.getColumnCount(); c++) names.add(table.getColumnName(c));
          out.append(String.join(" | ", names)).append('\n');
          for (int r = 0; r < table.getRowCount(); r++) {
            java.util.List<String> cells = new java.util.ArrayList<>();
            for (int c = 0; c < table.getColumnCount(); c++) {
              Object value = table.getValueAt(r, c);
              java.awt.Component cell = table.getCellRenderer(r, c).getTableCellRendererComponent(table, value, false, false, r, c);
              String indent = tree != null && table.getColumnClass(c) == com.intellij.ui.treeStructure.treetable.TreeTableModel.class
                              ? "  ".repeat(tree.getPathForRow(table.convertRowIndexToModel(r)).getPathCount() - 1) : "";
              cells.add(indent + (cell instanceof com.intellij.ui.SimpleColoredComponent colored ? colored.getCharSequence(false).toString()
                        : cell instanceof javax.swing.JLabel label ? label.getText() : String.valueOf(value)));
            }
            out.append(String.join(" | ", cells)).append('\n');
          }
        }
      }
    }
    return out.toString();
  }

  private static boolean repeats(javax.swing.tree.TreePath path) {
    for (javax.swing.tree.TreePath up = path.getParentPath(); up != null; up = up.getParentPath()) {
      if (up.getLastPathComponent() instanceof javax.swing.tree.DefaultMutableTreeNode above &&
          path.getLastPathComponent() instanceof javax.swing.tree.DefaultMutableTreeNode node &&
          java.util.Objects.equals(above.getUserObject(), node.getUserObject())) return true;
    }
    return false;
  }

  private static void collect(java.awt.Component component, java.util.List<javax.swing.JTable> tables) {
    if (component instanceof javax.swing.JTable table && !tables.contains(table)) tables.add(table);
    if (component instanceof java.awt.Container container) {
      for (java.awt.Component child : container.getComponents()) collect(child, tables);
    }
  }

  private static boolean tryToMove(@NotNull PsiElement element, com.intellij.psi.PsiReference reference, @NotNull Project project,
                                   @NotNull DataContext dataContext, @NotNull Editor editor, @NotNull ClassLoader loader) {
    for (Element entry : ExampleHost.descriptorEntries(loader, "refactoring.moveHandler")) {
      MoveHandlerDelegate delegate = (MoveHandlerDelegate)ExampleHost.create("refactoring.moveHandler", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      if (delegate.tryToMove(element, project, dataContext, reference, editor)) return true;
    }
    return false;
  }

  /** The offset of "line:column" (both counted from 1) in the text. */
  private static int offset(@NotNull String text, @NotNull String lineAndColumn) {
    String[] parts = lineAndColumn.split(":");
    int offset = 0;
    for (int i = 1; i < Integer.parseInt(parts[0]); i++) offset = text.indexOf('\n', offset) + 1;
    return offset + Integer.parseInt(parts[1]) - 1;
  }

  /** Runs the action; false where it is not registered for or not enabled on what the data context holds. */
  private static boolean perform(@NotNull String id, @NotNull PsiFile psiFile, @NotNull Editor editor, PsiElement element,
                                 @NotNull DataContext dataContext, @NotNull ClassLoader loader) {
    Project project = psiFile.getProject();
    if (SUPPORTED.containsKey(id)) {
      for (Element entry : ExampleHost.descriptorEntries(loader, "lang.refactoringSupport")) {
        if (!entry.getAttribute("language").equals(psiFile.getLanguage().getID())) continue;
        RefactoringSupportProvider support = (RefactoringSupportProvider)ExampleHost.create("lang.refactoringSupport", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
        RefactoringActionHandler handler = SUPPORTED.get(id).apply(support);
        if (handler == null) continue;
        handler.invoke(project, editor, psiFile, dataContext);
        return true;
      }
      return false;
    }
    if (id.equals("ImplementMethods") || id.equals("OverrideMethods")) {
      // As the platform's Implement/Override Methods: the handler registered for the file's language.
      String tag = id.equals("ImplementMethods") ? "codeInsight.implementMethod" : "codeInsight.overrideMethod";
      for (Element entry : ExampleHost.descriptorEntries(loader, tag)) {
        if (!entry.getAttribute("language").equals(psiFile.getLanguage().getID())) continue;
        com.intellij.lang.LanguageCodeInsightActionHandler handler =
          (com.intellij.lang.LanguageCodeInsightActionHandler)ExampleHost.create(tag, entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
        if (!handler.isValidFor(editor, psiFile)) continue;
        // In a command, as the platform's code insight actions run their handler (what it inserts is formatted at its end).
        com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(project, () -> handler.invoke(project, editor, psiFile), id, null);
        return true;
      }
      return false;
    }
    if (id.equals("Inline")) {
      for (Element entry : ExampleHost.descriptorEntries(loader, "inlineActionHandler")) {
        InlineActionHandler handler = (InlineActionHandler)ExampleHost.create("inlineActionHandler", entry.getAttribute("implementation"), "", loader).instanceOrFail();
        if (element == null || !handler.isEnabledForLanguage(element.getLanguage()) || !handler.canInlineElement(element)) continue;
        handler.inlineElement(project, editor, element);
        return true;
      }
      return false;
    }
    if (id.equals("Move")) {
      // As the IDE's Move: from the element at the caret outwards, each element (and what a reference there resolves to) is offered
      // to the registered move handlers until one takes it.
      int offset = editor.getCaretModel().getOffset();
      for (PsiElement at = psiFile.findElementAt(offset); at != null && !(at instanceof PsiFile); at = at.getParent()) {
        if (tryToMove(at, null, project, dataContext, editor, loader)) return true;
        com.intellij.psi.PsiReference reference = at.findReferenceAt(offset - at.getTextRange().getStartOffset());
        PsiElement resolved = reference == null ? null : reference.resolve();
        if (resolved != null && tryToMove(resolved, reference, project, dataContext, editor, loader)) return true;
      }
      return false;
    }
    if (id.startsWith("SurroundWith:")) {
      int start = editor.getSelectionModel().getSelectionStart(), end = editor.getSelectionModel().getSelectionEnd();
      for (Element entry : ExampleHost.descriptorEntries(loader, "lang.surroundDescriptor")) {
        if (!entry.getAttribute("language").equals(psiFile.getLanguage().getID())) continue;
        SurroundDescriptor descriptor = (SurroundDescriptor)ExampleHost.create("lang.surroundDescriptor", entry.getAttribute("implementationClass"), "", loader).instanceOrFail();
        PsiElement[] elements = descriptor.getElementsToSurround(psiFile, start, end);
        for (Surrounder surrounder : elements.length == 0 ? new Surrounder[0] : descriptor.getSurrounders()) {
          if (!surrounder.getTemplateDescription().equals(id.substring("SurroundWith:".length())) || !surrounder.isApplicable(elements)) continue;
          surrounder.surroundElements(project, editor, elements);
          return true;
        }
      }
      return false;
    }
    return performRegistered(id, dataContext, loader);
  }

  /** Runs the registered action of that id; false where it is not shown or not enabled on what the data context holds. */
  static boolean performRegistered(@NotNull String id, @NotNull DataContext dataContext, @NotNull ClassLoader loader) {
    Element registered = null;
    for (Element entry : ExampleHost.descriptorEntries(loader, "action")) {
      if (entry.getAttribute("id").equals(id)) registered = entry;
    }
    if (registered == null) throw new IllegalArgumentException("No action is registered with the id " + id);
    AnAction action = (AnAction)ExampleHost.create("action", registered.getAttribute("class"), "", loader).instanceOrFail();
    AnActionEvent event = new AnActionEvent(dataContext, "EditorPopup", new Presentation(), true);
    action.update(event);
    if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) return false;
    action.actionPerformed(event);
    return true;
  }
}
