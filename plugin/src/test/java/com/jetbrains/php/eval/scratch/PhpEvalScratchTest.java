/*
 * Tests the scratch editor's version picker and the preview of run results. The combo box action
 * builds its popup from the editor, and performing an item writes the chosen version, and whether
 * it is a branch, into that editor. The tests read these values back. The last test builds preview
 * text from each version's output and checks the offset of each version header.
 */
package com.jetbrains.php.eval.scratch;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileEditor.TextEditor;
import org.junit.jupiter.api.Test;

import java.util.List;

import javax.swing.JButton;

import static org.junit.jupiter.api.Assertions.*;

class PhpEvalScratchTest {
  @Test
  void pickingAVersionSetsItOnTheEditor() {
    // The lambda fills the single abstract method left on TextEditor by returning null. The same
    // object serves as both halves of the editor with preview.
    TextEditor text = () -> null;
    PhpEvalScratchFileEditorWithPreview editor = new PhpEvalScratchFileEditorWithPreview(text, text);
    PhpEvalVersionsToRunComboBoxAction combo = new PhpEvalVersionsToRunComboBoxAction(editor);
    // Children are fetched with a null event. In the popup, index 1 is a plain action that picks
    // "eol", index 2 is the "branches" group, and index 3 is a group whose first child is 8.3.10.
    AnAction[] items = combo.createPopupActionGroup(new JButton(), id -> null).getChildren(null);
    AnActionEvent event = new AnActionEvent(id -> null, "test", new Presentation(), false);

    AnAction branch = ((ActionGroup)items[2]).getChildren(null)[0];
    assertEquals("branches", items[2].getTemplatePresentation().getText());
    // Picking the branch sets the editor's version and branch flag, and also writes the version
    // into the event's presentation text, which is how the combo box shows the choice.
    branch.actionPerformed(event);
    assertEquals("git.master_jit", editor.getVersion());
    assertTrue(editor.isBranchVersion());
    assertEquals("git.master_jit", event.getPresentation().getText());

    // Picking a plain version after a branch clears the branch flag, so the flag follows the
    // latest choice.
    items[1].actionPerformed(event);
    assertEquals("eol", editor.getVersion());
    assertFalse(editor.isBranchVersion());
  }

  @Test
  void pickingAReleaseIsNoBranch() {
    TextEditor text = () -> null;
    PhpEvalScratchFileEditorWithPreview editor = new PhpEvalScratchFileEditorWithPreview(text, text);
    AnAction[] items = new PhpEvalVersionsToRunComboBoxAction(editor).createPopupActionGroup(new JButton(), id -> null).getChildren(null);

    ((ActionGroup)items[3]).getChildren(null)[0].actionPerformed(new AnActionEvent(id -> null, "test", new Presentation(), false));
    assertEquals("8.3.10", editor.getVersion());
    assertFalse(editor.isBranchVersion());
  }

  @Test
  void eachVersionHeaderSitsWhereItsOutputStarts() {
    // Worked example: the outputs "a" and "bc" are joined with a newline into "a\nbc". The 8.3.0
    // header sits at offset 0. The 8.2.0 header sits at offset 2, which is one character of "a"
    // plus one newline.
    var result = new PhpRunEvalScratchFileAction.EvalResultAccess(List.of("8.3.0", "8.2.0"), List.of("a", "bc"), false);
    var preview = PhpRunEvalScratchFileAction.PreviewOutput.create(result);
    assertEquals("a\nbc", preview.output());
    assertEquals(List.of(new PhpRunEvalScratchFileAction.InlayInfo(0, "Output for: 8.3.0"),
                         new PhpRunEvalScratchFileAction.InlayInfo(2, "Output for: 8.2.0")), preview.versionsRanges());
  }
}
