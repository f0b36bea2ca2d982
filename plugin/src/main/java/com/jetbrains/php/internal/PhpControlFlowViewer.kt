/*
 * Builds a Swing tree of PHP control-flow instructions for the file shown in an editor, and links
 * tree and editor in both directions. A PSI visitor adds a node for each scope holder and its
 * instructions, and fills two maps from PSI elements and instructions to tree nodes.
 * selectInstruction uses the element map to go from the caret to a node. The tree selection
 * listener goes from a node back to a highlighted editor range and fills the predecessor and
 * successor lists. The maps are cleared before each rebuild, and isOpen controls whether
 * highlights and caret listeners are added.
 */
package com.jetbrains.php.internal

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil
import com.intellij.refactoring.suggested.endOffset
import com.intellij.refactoring.suggested.startOffset
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.layout.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder
import com.jetbrains.php.codeInsight.controlFlow.PhpCustomExitPointRegistry
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpInstructionImpl
import com.jetbrains.php.lang.PhpFileType
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.ScrollPaneConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import javax.swing.tree.TreeSelectionModel

class PhpControlFlowViewer(
  val project: Project,
  val editor: Editor,
  toolWindow: ToolWindow
) : Disposable {

  private var panel: DialogPanel? = null
  /**
   * The cast throws ClassCastException for any editor that is not an EditorEx;
   * changeSelectedEditor later replaces this field.
   */
  private var myEditor: EditorEx = editor as EditorEx
  /**
   * Must be non-null before any tree build, because buildControlFlow dereferences it with !!.
   */
  private var myFile: PsiFile? = PsiDocumentManager.getInstance(project).getPsiFile(myEditor.document)

  /**
   * Keys are the file, scope holders and instruction anchors; an anchor maps to its instruction's
   * node, and when several instructions share an anchor the last one put wins.
   */
  val myPsiElementToTreeNodeMap: HashMap<PhpPsiElement, DefaultMutableTreeNode> = HashMap()
  val myInstructionToTreeNodeMap: HashMap<PhpInstruction, DefaultMutableTreeNode> = HashMap()
  /**
   * Kotlin runs initializers in declaration order, so myFile and both maps above must already
   * exist when this first build runs.
   */
  private val myInstructionTree: Tree = Tree(buildControlFlowTree(false))
  private var myPane: JBScrollPane = JBScrollPane(myInstructionTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
  private val myBuildButton = JButton()
  private val myBuildWithExitPointsButton: JButton = JButton()

  private var myHighlighter: RangeHighlighter? = null
  private var myEditorListener: MyEditorListener? = null
  var isOpen: Boolean = false
  var myHoveredNode: DefaultMutableTreeNode? = null
  /**
   * Connecting with this as parent ties the connection's lifetime to this Disposable.
   */
  private val connection: MessageBusConnection = project.messageBus.connect(this)
  /**
   * Both lists hold content only while an instruction node is selected; other selections clear
   * them.
   */
  val myPredecessors: ArrayList<PhpInstruction> = arrayListOf()
  val mySuccessors: ArrayList<PhpInstruction> = arrayListOf()

  init {
    val syntaxHighlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(PhpFileType.INSTANCE, project, null)
    val editorColorsScheme = EditorColorsManager.getInstance().globalScheme
    // Replaces the editor's highlighter with PHP syntax highlighting in the global colour scheme.
    myEditor.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(syntaxHighlighter, editorColorsScheme)
    myInstructionTree.selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
    myBuildButton.text = PhpBundle.message("build.control.flow")
    myBuildWithExitPointsButton.text = PhpBundle.message("build.control.flow.with.exit.points")
    myEditorListener = MyEditorListener(this)
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, MyEditorListener(this))
    connection.subscribe(ToolWindowManagerListener.TOPIC, MyToolWindowListener(toolWindow, project, this))
    myInstructionTree.cellRenderer = MyTreeCellRenderer(this)
  }

  /**
   * Maps the caret offset to a tree node: it starts from the parent of the leaf at the caret and
   * climbs until it finds a mapped element. For example, a caret inside a variable name first
   * checks that variable; if it is not an anchor, the climb continues to the enclosing statement,
   * then the scope, and ends at the file. Adding the path fires the tree selection listener, which
   * redraws the highlight.
   */
  fun selectInstruction() {
    // Drops the old highlight first, so a caret move that lands on no mapped node leaves nothing
    // highlighted.
    myHighlighter?.let { myEditor.markupModel.removeHighlighter(it) }
    val offset: Int = myEditor.caretModel.offset
    if (InjectedLanguageUtil.findElementAtNoCommit(myFile!!.containingFile, offset) == null) return
    val element: PsiElement = InjectedLanguageUtil.findElementAtNoCommit(myFile!!.containingFile, offset)
    myInstructionTree.selectionModel.clearSelection()

    var mapElement: PsiElement? = element.parent.originalElement
    while (mapElement != null && !myPsiElementToTreeNodeMap.containsKey(mapElement) && mapElement.parent != null) {
      mapElement = mapElement.parent.originalElement
    }
    if (mapElement != null) {
      val node = myPsiElementToTreeNodeMap[mapElement]
      if (node != null) {
        val path = TreePath(node.path)
        myInstructionTree.selectionModel.addSelectionPath(path)
        myInstructionTree.scrollPathToVisible(path)
      }
    }
  }

  /**
   * Every read adds the tree and button listeners again and builds a new panel, so a second read
   * would double each listener.
   */
  val content: JComponent
    get() {
      addInstructionListeners()
      addBuildControlFlowListeners()
      panel = panel {
        row(null, false) {
          +myPane.apply {
            preferredSize = JBUI.size(350, 480)
          }
        }
        row(null, false) {
          cell {
            +myBuildButton.apply { alignmentX = 0.0f }
            +myBuildWithExitPointsButton.apply { alignmentX = 0.0f }
          }
        }
      }
      // The outer panel is twice the scroll pane's 350 width.
      panel?.apply { preferredSize = JBUI.size(700, 480) }
      return panel as DialogPanel
    }

  private fun addInstructionListeners() {
    // Handles three node kinds. The file node clears the lists. An instruction node fills them and
    // highlights its anchor, if it has one. A PSI element node clears them and highlights the
    // element. The range is highlighted only while isOpen, but the editor scrolls to it in every
    // case.
    myInstructionTree.addTreeSelectionListener {
      myHighlighter?.let { myEditor.markupModel.removeHighlighter(it) }
      val selectionPath: TreePath? = myInstructionTree.selectionPath
      val node: Any? = selectionPath?.lastPathComponent
      myInstructionTree.scrollPathToVisible(myInstructionTree.selectionPath)
      if (node != null) {
        if ((node as DefaultMutableTreeNode).userObject is PhpFile) {
          buildSuccessorsAndPredecessors(null)
          return@addTreeSelectionListener
        }
        var element: PhpPsiElement? = null
        var instruction: PhpInstructionImpl? = null
        if (node.userObject is PhpInstruction) {
          // Assumes every instruction in the tree is a PhpInstructionImpl; any other
          // implementation would throw here.
          instruction = node.userObject as PhpInstructionImpl
          buildSuccessorsAndPredecessors(instruction)
          // An anchorless instruction still updates the lists but has no range to show.
          if (instruction.anchor == null) return@addTreeSelectionListener
          element = instruction.anchor as PhpPsiElement
        }
        if (node.userObject is PhpPsiElement) {
          buildSuccessorsAndPredecessors(null)
          element = node.userObject as PhpPsiElement
        }
        if (element == null) return@addTreeSelectionListener
        val startOffset: Int = element.startOffset
        val endOffset: Int = element.endOffset
        if (isOpen) {
          myHighlighter =
            myEditor.markupModel.addRangeHighlighter(
              startOffset, endOffset, HighlighterLayer.FIRST,
              textAttributes(),
              HighlighterTargetArea.EXACT_RANGE
            )
        }
        val logicalPosition: LogicalPosition = myEditor.offsetToLogicalPosition(startOffset)
        myEditor.scrollingModel.scrollTo(logicalPosition, ScrollType.MAKE_VISIBLE)
      }
    }

    myInstructionTree.addMouseMotionListener(object : MouseMotionListener {
      override fun mouseDragged(e: MouseEvent?) {}
      // Records the node under the pointer, or null over empty space, then refreshes the pane so
      // the change is redrawn.
      override fun mouseMoved(e: MouseEvent?) {
        if (e == null) return
        val path: TreePath? = (e.source as JTree).getPathForLocation(e.x, e.y)
        myHoveredNode = if (path != null) path.lastPathComponent as DefaultMutableTreeNode else null
        myPane.updateUI()
      }
    })
  }

  private fun addBuildControlFlowListeners() {
    myBuildButton.addActionListener { rebuildControlFlowTree(false) }
    myBuildWithExitPointsButton.addActionListener { rebuildControlFlowTree(true) }
  }

  /**
   * Draws a blue rounded box around the range and leaves the text colours unchanged.
   */
  private fun textAttributes(): TextAttributes {
    val attributes = TextAttributes()
    attributes.effectType = EffectType.ROUNDED_BOX
    attributes.effectColor = JBColor.BLUE
    return attributes
  }

  private fun buildControlFlowTree(withExitPoints: Boolean): DefaultTreeModel {
    return DefaultTreeModel(buildControlFlow(withExitPoints))
  }

  /**
   * The root starts as an empty node and is replaced once the visitor reaches the file. Each scope
   * holder is handled before super is called, so an enclosing scope is already mapped when its
   * nested scopes are reached.
   */
  private fun buildControlFlow(withExitPoints: Boolean): DefaultMutableTreeNode {
    var root = DefaultMutableTreeNode()
    myFile!!.accept(object : PhpRecursiveElementVisitor() {
      override fun visitPhpFile(phpFile: PhpFile) {
        root = DefaultMutableTreeNode(phpFile)
        myPsiElementToTreeNodeMap[phpFile] = root
        visitPhpElement(phpFile)
      }

      override fun visitPhpElement(element: PhpPsiElement) {
        if (element is PhpScopeHolder) {
          // With exit points, the flow comes from the custom exit-point registry; otherwise a
          // fresh builder is used for this scope.
          val controlFlow = if (withExitPoints)
            PhpCustomExitPointRegistry.getControlFlow(element)
          else
            PhpControlFlowBuilder(element).build()
          // A scope already in the map, for example a closure that is the anchor of an outer
          // instruction, gets no node of its own. Its instructions then nest under that outer
          // instruction's node.
          if (element !is PhpFile && !myPsiElementToTreeNodeMap.containsKey(element)) {
            val parent = DefaultMutableTreeNode(element)
            myPsiElementToTreeNodeMap[element] = parent
            // attach the scope node to the nearest ancestor already present in the tree
            var ancestor = element.parent
            while (!myPsiElementToTreeNodeMap.containsKey(ancestor)) {
              ancestor = ancestor.parent
            }
            myPsiElementToTreeNodeMap[ancestor]?.add(parent)
          }
          // A null flow adds only the scope node, with no instruction children.
          if (controlFlow != null) {
            for (instruction in controlFlow.instructions) {
              val node = DefaultMutableTreeNode(instruction)
              myInstructionToTreeNodeMap[instruction] = node
              if (instruction.anchor != null && element != instruction.anchor) {
                myPsiElementToTreeNodeMap[instruction.anchor as PhpPsiElement] = node
              }
              // The scope itself is always mapped at this point (the file in visitPhpFile, others
              // at 219 or earlier), so this loop normally stops at once.
              var mapElement: PhpPsiElement? = element
              while (!myPsiElementToTreeNodeMap.containsKey(mapElement)) {
                mapElement = mapElement!!.parent as PhpPsiElement
              }
              myPsiElementToTreeNodeMap[mapElement]?.add(node)
            }
          }
        }
        super.visitPhpElement(element)
      }
    })
    return root
  }

  /**
   * Clearing is required because buildControlFlow skips scopes that are already keys; stale
   * entries from a previous file or mode would hide scopes.
   */
  private fun rebuildControlFlowTree(withExitPoints: Boolean) {
    myPsiElementToTreeNodeMap.clear()
    myInstructionToTreeNodeMap.clear()
    myInstructionTree.model = buildControlFlowTree(withExitPoints)
  }

  /**
   * Closing removes the highlight and the caret listener from the current editor, after the maps
   * and lists are emptied.
   */
  override fun dispose() {
    connection.disconnect()
    mySuccessors.clear()
    myPredecessors.clear()
    myInstructionToTreeNodeMap.clear()
    myPsiElementToTreeNodeMap.clear()
    closeToolWindow()
  }

  fun changeSelectedEditor(newEditor: EditorEx) {
    if (myEditor == newEditor) return
    // The highlighter belongs to the old editor's markup model, so it must be removed before the
    // field is replaced.
    myHighlighter?.let { myEditor.markupModel.removeHighlighter(it) }
    myEditor.caretModel.removeCaretListener(myEditorListener!!)
    myEditor = newEditor
    myFile = PsiDocumentManager.getInstance(project).getPsiFile(myEditor.document)
    // The tree is always rebuilt without exit points on a switch. The caret listener is attached
    // only for PHP files while the tool window is open.
    rebuildControlFlowTree(false)
    if (myFile is PhpFile && isOpen) {
      myEditor.caretModel.addCaretListener(myEditorListener!!)
    }
  }

  fun closeToolWindow() {
    // Clearing the flag first stops the selection listener from adding new highlights.
    isOpen = false
    myHighlighter?.let { myEditor.markupModel.removeHighlighter(it) }
    myEditor.caretModel.removeCaretListener(myEditorListener!!)
  }

  fun openToolWindow() {
    isOpen = true
    // For non-PHP files the tree keeps its previous content and no caret listener is attached.
    if (myFile is PhpFile) {
      myEditor.caretModel.addCaretListener(myEditorListener!!)
      rebuildControlFlowTree(false)
    }
  }

  private fun setPredecessors(instruction: PhpInstruction?) {
    myPredecessors.clear()
    if (instruction != null) myPredecessors.addAll(instruction.predecessors)
  }

  private fun setSuccessors(instruction: PhpInstructionImpl?) {
    mySuccessors.clear()
    if (instruction != null) mySuccessors.addAll(instruction.successors)
  }

  /**
   * Refreshes the pane so nodes are redrawn against the new lists.
   */
  private fun buildSuccessorsAndPredecessors(instruction: PhpInstructionImpl?) {
    setPredecessors(instruction)
    setSuccessors(instruction)
    myPane.updateUI()
  }

  /**
   * Returns true when value holds a predecessor or successor of the selected instruction, each
   * list has at most one entry, and each single entry's node is the selected node's preorder
   * neighbour: the successor as nextNode, the predecessor as previousNode. Example: selected N,
   * with one predecessor P just before it and one successor S just after it, gives true for both P
   * and S. Empty lists give false, because value cannot be found in them.
   */
  fun successorAndPredecessorAreAdjacentNodesForInstruction(value: DefaultMutableTreeNode): Boolean {
    if (myInstructionTree.selectionPath == null) return false
    val selected = myInstructionTree.selectionPath!!.lastPathComponent as DefaultMutableTreeNode

    if (myPredecessors.contains(value.userObject) || mySuccessors.contains(value.userObject)) {
      // getOnlyItem yields null unless the list has exactly one element, so the size check below
      // separates "several" from "none".
      val predecessor = ContainerUtil.getOnlyItem(myPredecessors)
      val successor = ContainerUtil.getOnlyItem(mySuccessors)
      if (myPredecessors.size > 1 || mySuccessors.size > 1) return false
      if ((successor == null || selected.nextNode == myInstructionToTreeNodeMap[successor]) &&
        (predecessor == null || selected.previousNode == myInstructionToTreeNodeMap[predecessor])) return true
    }
    return false
  }
}
