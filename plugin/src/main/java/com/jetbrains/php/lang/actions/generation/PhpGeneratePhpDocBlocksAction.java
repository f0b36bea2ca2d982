/*
 * Adds PHPDoc blocks to PHP declarations in the current file that do not yet have one. The handler
 * is itself a PSI visitor. `invoke` resets its state, walks the file to collect classes,
 * functions, methods, constants and fields, and keeps only those without a doc comment just before
 * their anchor. The user then picks among them (headless runs take all), and every doc block is
 * inserted in one write command. `getBeforeElement` supplies the anchor for both the doc-comment
 * check and the insertion, so the two always agree. `PhpDocElement` wraps each element for the
 * chooser, providing its label, icon and grouping parent.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.codeInsight.generation.PsiElementMemberChooserObject;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.ide.util.MemberChooser;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import icons.PhpIcons;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGeneratePhpDocBlocksAction extends CodeInsightAction {
  private final PhpGeneratePhpDocBlocksActionHandler myHandler = new PhpGeneratePhpDocBlocksActionHandler();

  @NotNull
  @Override
  protected CodeInsightActionHandler getHandler() {
    return myHandler;
  }

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    return myHandler.isValidFor(editor, file);
  }

  public static final class PhpGeneratePhpDocBlocksActionHandler extends PhpElementVisitor implements LanguageCodeInsightActionHandler {
    private Project myProject;
    /**
     * Filled only by the visit methods during `invoke`'s `file.accept`, and recreated at the start
     * of each `invoke`.
     */
    private List<PhpDocElement> myCollectedNodes;

    @Override
    public boolean isValidFor(Editor editor, PsiFile file) {
      if (!(file instanceof PhpFile)) return false;
      return true;
    }

    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      myCollectedNodes = new ArrayList<>();
      myProject = file.getProject();
      // The traversal fills `myCollectedNodes` through the visit methods; the emptiness check
      // below relies on it having finished.
      file.accept(this);

      if (myCollectedNodes.isEmpty()) {
        if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
          HintManager.getInstance().showErrorHint(editor, "No elements to generate PHPDoc for");
        }
        return;
      }

      // A null result means the chooser was cancelled, so nothing is inserted.
      List<PhpDocElement> selectedNodes = chooseElements(myCollectedNodes);
      if (selectedNodes != null) {
        WriteCommandAction.runWriteCommandAction(project, () -> {
          for (PhpDocElement node : selectedNodes) {
            addDocCommentFor(node.getPsiElement());
          }
        });
      }
    }

    @Override
    public void visitElement(PsiElement element) {
      // Descends into every child, so declarations are reached wherever they sit in the tree,
      // until a more specific visit method handles the element.
      element.acceptChildren(this);
    }

    @Override
    public void visitPhpFunction(Function function) {
      addElement(function);
    }

    @Override
    public void visitPhpClass(PhpClass clazz) {
      addElement(clazz);
      // Unlike the other visit methods, this one hands the class on to the superclass handling,
      // the only route by which its members can be reached. Functions, methods, constants and
      // fields stop the walk at themselves, so nothing nested inside them is collected.
      super.visitPhpClass(clazz);
    }

    @Override
    public void visitPhpMethod(Method method) {
      addElement(method);
    }

    @Override
    public void visitPhpConstant(Constant constant) {
      addElement(constant);
    }

    @Override
    public void visitPhpField(Field field) {
      addElement(field);
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    private void addElement(PhpNamedElement element) {
      PsiElement beforeElement = getBeforeElement(element);
      if (beforeElement == null) return;
      PsiElement prev = beforeElement.getPrevSibling();
      // At most one whitespace sibling is skipped; a doc comment separated by any other element,
      // such as a line comment, is not recognised.
      if (prev instanceof PsiWhiteSpace) prev = prev.getPrevSibling();
      if (prev instanceof PhpDocComment) return;

      // Collected in traversal order, which is the order the chooser shows and the order insertion
      // follows.
      myCollectedNodes.add(new PhpDocElement(element));
    }

    private void addDocCommentFor(PsiElement forElement) {
      PsiElement beforeElement = getBeforeElement(forElement);
      if (beforeElement == null) return;
      PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(myProject, forElement, false);
      // When no comment can be built for the element, it is skipped silently.
      if (docComment != null) {
        PsiElement parent = beforeElement.getParent();
        // Inserted into the anchor's parent, directly before the anchor, which is where
        // `addElement` looked for an existing comment.
        parent.addBefore(docComment, beforeElement);
      }
    }

    @Nullable
    public static PsiElement getBeforeElement(PsiElement element) {
      assert element != null;

      PsiElement beforeElement = element;
      PsiElement parent = element.getParent();

      // The anchor defaults to the element itself, so a plain named function or method gets its
      // comment directly before it.
      if (beforeElement instanceof Field || beforeElement.getNode().getElementType() == PhpStubElementTypes.DEFINE) {
        // Place comment before `DEFINE ('')` but not before `('')`
        beforeElement = parent;
      }
      else if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE) {
        // Place comment before `$a = (function() {)`
        parent = parent.getParent();
        // A closure is given a comment only when it is the value of an assignment that forms a
        // whole statement, for example `$a = function() {};`.
        if (parent != null && parent.getNode().getElementType() == PhpElementTypes.ASSIGNMENT_EXPRESSION) {
          parent = parent.getParent();
          if (parent instanceof Statement) {
            beforeElement = parent;
          }
          else {
            // A null anchor makes both `addElement` and `addDocCommentFor` skip the closure. A
            // closure whose parent is not an assignment keeps the function itself as its anchor.
            beforeElement = null;
          }
        }
      }
      return beforeElement;
    }

    private List<PhpDocElement> chooseElements(List<PhpDocElement> nodes) {
      // In headless runs every collected element is used without asking.
      if (ApplicationManager.getApplication().isHeadlessEnvironment()) return nodes;
      MemberChooser<PhpDocElement> chooser = new MemberChooser<>(nodes.toArray(new PhpDocElement[nodes.size()]), true, true, myProject);
      chooser.setTitle("Choose elements to generate PHPDoc for");
      chooser.setCopyJavadocVisible(false);
      chooser.show();
      return chooser.getSelectedElements();
    }
  }

  private static class PhpDocElement extends PsiElementMemberChooserObject implements ClassMember {
    public PhpDocElement(@NotNull PsiElement psiElement) {
      super(psiElement, getText(psiElement), getIcon(psiElement));
    }

    @Override
    public MemberChooserObject getParentNodeDelegate() {
      PsiElement element = getPsiElement();
      PsiElement parent = element.getParent();

      if (element.getNode().getElementType() == PhpStubElementTypes.DEFINE && parent instanceof Statement) {
        parent = parent.getParent();
      }
      // A field, or an element inside a group statement, is lifted one more level so it is grouped
      // under its enclosing declaration rather than under an intermediate list or block.
      if (parent instanceof GroupStatement || element instanceof Field) {
        parent = parent.getParent();
      }
      // For a closure, the walk climbs to the nearest assignment and uses its variable as the
      // group node. It stops at the file if there is no assignment.
      if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE) {
        while (parent != null) {
          if (parent instanceof AssignmentExpression) {
            parent = ((AssignmentExpression)parent).getVariable();
            break;
          }
          if (parent instanceof PhpFile) {
            break;
          }
          parent = parent.getParent();
        }
      }

      // If the climb ends with no parent, the element groups under itself instead of failing.
      if (parent == null) parent = element;

      return new PhpDocElement(parent);
    }

    private static String getText(PsiElement element) {
      if (element instanceof Function) {
        PsiElement parent = element.getParent();
        if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE) {
          StringBuilder funcHeader = new StringBuilder();
          PsiElement child = element.getFirstChild();
          // Collects the closure header text up to, but not including, its body block.
          while (child != null && child.getNode().getElementType() != PhpElementTypes.GROUP_STATEMENT) {
            funcHeader.append(child.getText());
            child = child.getNextSibling();
          }
          // All whitespace is stripped and a placeholder body is added, so `function ($a, $b) use
          // ($c)` becomes `function($a,$b)use($c){...}`.
          return funcHeader.toString().trim().replace("\n", "").replaceAll("\\s", "") + "{...}";
        }
      }
      if (element instanceof PhpNamedElement) return ((PhpNamedElement)element).getName();
      if (element instanceof PhpFile) return ((PhpFile)element).getName();
      // Elements that are neither named PHP elements nor files fall back to their full source
      // text.
      return element.getText();
    }

    private static Icon getIcon(PsiElement element) {
      if (element instanceof PhpNamedElement) return ((PhpNamedElement)element).getIcon();
      if (element instanceof PhpFile) return PhpIcons.Php_icon;
      // Any other element gets no icon.
      return null;
    }
  }
}
