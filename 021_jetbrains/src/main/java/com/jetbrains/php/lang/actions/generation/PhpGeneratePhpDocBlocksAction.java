/*
 * Generates PHPDoc comments for PHP declarations in a file that do not yet have one. The action
 * hands both its availability check and its work to one nested handler, which is also a PSI
 * visitor. invoke resets the shared state and walks the whole file, and the visit callbacks
 * collect functions, classes, methods, constants and fields whose anchor element is not already
 * preceded by a doc comment. It then lets the user pick from them, or takes all of them when
 * headless, and inserts a generated comment before each anchor. PhpDocElement wraps each candidate
 * for the chooser with a label, an icon and a parent grouping node.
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
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.PhpFileType;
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

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGeneratePhpDocBlocksAction extends CodeInsightAction
{
  /**
   * The same handler instance is reused for every check and invocation, so its fields outlive a
   * single run; invoke reinitialises them before visiting.
   */
  private final PhpGeneratePhpDocBlocksActionHandler myHandler = new PhpGeneratePhpDocBlocksActionHandler();

  @Override
  protected CodeInsightActionHandler getHandler()
  {
    return myHandler;
  }

  @Override
  protected boolean isValidForFile(Project project, Editor editor, PsiFile file)
  {
    // Availability depends only on the file being a PhpFile; the editor is not consulted.
    return myHandler.isValidFor(editor, file);
  }

  /**
   * The visit callbacks append to myCollectedNodes, so they are only meaningful while invoke is
   * running, after it has created the list.
   */
  private static final class PhpGeneratePhpDocBlocksActionHandler extends PhpElementVisitor implements LanguageCodeInsightActionHandler
  {
    /**
     * Set by invoke; used to construct doc comments and to open the chooser dialog.
     */
    private Project myProject;

    /**
     * Candidates in visiting order, which is document order because visitElement recurses
     * depth-first through the children.
     */
    private List<PhpDocElement> myCollectedNodes;

    public boolean isValidFor(Editor editor, PsiFile file)
    {
      if (!(file instanceof PhpFile))
      {
        return false;
      }

      return true;
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file)
    {
      // A fresh list each run keeps candidates from an earlier invocation out of this one.
      myCollectedNodes = new ArrayList<PhpDocElement>();
      myProject = file.getProject();
      // The traversal fills myCollectedNodes through the visit callbacks below.
      file.accept(this);
      if (myCollectedNodes.isEmpty())
      {
        if (!ApplicationManager.getApplication().isHeadlessEnvironment())
        {
          HintManager.getInstance().showErrorHint(editor, "No elements to generate PHPDoc for");
        }

        return;
      }

      // chooseElements returns the whole list when headless; a null result skips insertion
      // entirely.
      final List<PhpDocElement> selectedNodes = chooseElements(myCollectedNodes);

      if (selectedNodes != null)
      {
        for (PhpDocElement node : selectedNodes)
        {
          // The anchor is recomputed here, and nothing is inserted when it is null or the
          // generator returns no comment.
          addDocCommentFor(node.getPsiElement());
        }
      }
    }

    @Override
    public void visitElement(PsiElement element)
    {
      // Plain recursion reaches nested declarations. The function, method, constant and field
      // callbacks do not recurse, so declarations inside their bodies, such as a closure inside a
      // method, are never collected.
      element.acceptChildren(this);
    }

    @Override
    public void visitPhpFunction(Function function)
    {
      addElement(function);
    }

    @Override
    public void visitPhpClass(PhpClass clazz)
    {
      addElement(clazz);
      // Of the declaration callbacks, only this one passes on to the base visitor, which is the
      // route by which the class's members can be reached.
      super.visitPhpClass(clazz);
    }

    @Override
    public void visitPhpMethod(Method method)
    {
      addElement(method);
    }

    @Override
    public void visitPhpConstant(Constant constant)
    {
      addElement(constant);
    }

    @Override
    public void visitPhpField(Field field)
    {
      addElement(field);
    }

    @Override
    public boolean startInWriteAction()
    {
      // The framework opens the write action before invoke, so the PSI insertions in
      // addDocCommentFor need no wrapping of their own; the chooser dialog also opens inside it.
      return true;
    }

    private void addElement(PhpNamedElement element)
    {
      PsiElement beforeElement = getBeforeElement(element);

      if (beforeElement == null)
      {
        return;
      }

      PsiElement prev = beforeElement.getPrevSibling();
      if (prev instanceof PsiWhiteSpace)
      {
        prev = prev.getPrevSibling();
      }

      if (prev instanceof PhpDocComment)
      {
        return; // already exists
      }

      myCollectedNodes.add(new PhpDocElement(element));
    }

    /**
     * Inserts the generated comment under the anchor's parent, directly before the anchor, which
     * is the same spot addElement checked for an existing comment.
     */
    private void addDocCommentFor(PsiElement forElement)
    {
      PsiElement beforeElement = getBeforeElement(forElement);

      if (beforeElement == null)
      {
        return;
      }

      PhpDocComment docComment = PhpDocCommentGenerator.constructDocComment(myProject, forElement);

      if (docComment != null)
      {
        final PsiElement parent = beforeElement.getParent();

        parent.addBefore(docComment, beforeElement);
      }
    }

    /**
     * Returns the node a doc comment must precede. A field or a define constant yields its parent,
     * the enclosing declaration. A closure assigned to a variable yields the statement holding the
     * assignment, or null if that assignment is not inside a Statement. Anything else, including a
     * closure that is not assigned, yields the element itself.
     */
    @Nullable
    private static PsiElement getBeforeElement(PsiElement element)
    {
      assert element != null;

      PsiElement beforeElement = element;
      PsiElement parent = element.getParent();
      if (beforeElement instanceof Field || element.getNode().getElementType() == PhpStubElementTypes.DEFINE)
      {
        beforeElement = parent;
      }
      else if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE)
      {
        // anonymous functions (closures)
        // $closure = function() { ... }; => the whole assignment statement
        parent = parent.getParent();

        // Walks up from the closure node: for "$closure = function() {...};" the closure's parent
        // is the assignment and its parent is the statement, so the comment goes before the whole
        // statement.
        if (parent != null && parent.getNode().getElementType() == PhpElementTypes.ASSIGNMENT_EXPRESSION)
        {
          parent = parent.getParent();

          if (parent instanceof Statement)
          {
            return parent;
          }

          return null;
        }
      }

      return beforeElement;
    }

    private List<PhpDocElement> chooseElements(List<PhpDocElement> nodes)
    {
      // Headless runs use every collected element and show no dialog.
      if (ApplicationManager.getApplication().isHeadlessEnvironment())
      {
        return nodes;
      }

      final MemberChooser<PhpDocElement> chooser = new MemberChooser<PhpDocElement>(nodes.toArray(new PhpDocElement[nodes.size()]),
        true, true, myProject);
      chooser.setTitle("Choose elements to generate PHPDoc for");
      chooser.setCopyJavadocVisible(false);
      chooser.show();
      // Whatever the dialog returns, including null, goes back to invoke, which skips a null
      // result.
      return chooser.getSelectedElements();
    }
  }

  /**
   * Class that is used in Choose Class Members dialog
   */
  private static class PhpDocElement extends PsiElementMemberChooserObject implements ClassMember
  {
    /**
     * The label and icon are computed once, from the wrapped element, when the node is built.
     */
    public PhpDocElement(@NotNull PsiElement psiElement)
    {
      super(psiElement, getText(psiElement), getIcon(psiElement));
    }

    /**
     * Picks the node this candidate is grouped under in the chooser. A define statement moves up
     * one extra level, a member inside a GroupStatement and a field move up to the enclosing
     * container, and a closure is grouped under the variable it is assigned to, or under the file
     * if no assignment is found. If nothing is found, the element groups under itself.
     */
    public MemberChooserObject getParentNodeDelegate()
    {
      PsiElement element = getPsiElement();
      PsiElement parent = element.getParent();

      if (element.getNode().getElementType() == PhpStubElementTypes.DEFINE && parent instanceof Statement)
      {
        parent = parent.getParent();
      }

      if (parent instanceof GroupStatement || element instanceof Field)
      {
        parent = parent.getParent();
      }

      if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE)
      {
        // anonymous functions (closures)
        // $closure = function() { ... } => $closure
        while (parent != null)
        {
          if (parent instanceof AssignmentExpression)
          {
            parent = ((AssignmentExpression)parent).getVariable();
            break;
          }
          else if (parent instanceof PhpFile)
          {
            break;
          }
          parent = parent.getParent();
        }
      }

      if (parent == null)
      {
        parent = element;
      }

      return new PhpDocElement(parent);
    }

    /**
     * Closures have no useful name, so their label is built from the header text that comes before
     * the body.
     */
    private static String getText(PsiElement element)
    {
      if (element instanceof Function)
      {
        PsiElement parent = element.getParent();

        if (parent != null && parent.getNode().getElementType() == PhpElementTypes.CLOSURE)
        {
          // anonymous functions (closures)
          // $closure = function(){ ... } => function(){...}
          StringBuilder funcHeader = new StringBuilder();

          PsiElement child = element.getFirstChild();
          while (child != null && child.getNode().getElementType() != PhpElementTypes.GROUP_STATEMENT)
          {
            funcHeader.append(child.getText());
            child = child.getNextSibling();
          }

          // All whitespace is stripped and "{...}" appended, so "function ($a, $b) use ($c)"
          // becomes "function($a,$b)use($c){...}".
          return funcHeader.toString().trim().replace("\n", "").replaceAll("\\s", "") + "{...}";
        }
      }

      if (element instanceof PhpNamedElement)
      {
        return ((PhpNamedElement)element).getName();
      }

      if (element instanceof PhpFile)
      {
        return ((PhpFile)element).getName();
      }

      // Elements that are neither named nor files fall back to their raw source text.
      return element.getText();
    }

    private static Icon getIcon(PsiElement element)
    {
      if (element instanceof PhpNamedElement)
      {
        return ((PhpNamedElement)element).getIcon();
      }

      if (element instanceof PhpFile)
      {
        return PhpFileType.ICON;
      }

      // Elements that are neither named nor files get no icon.
      return null;
    }

  }
}
