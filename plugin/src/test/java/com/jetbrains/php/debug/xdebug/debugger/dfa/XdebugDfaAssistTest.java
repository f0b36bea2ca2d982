/*
 * Checks that the debugger's dataflow assist uses a stack frame's values to decide later
 * conditions. The frame variable is a DBGp property element of type int, and the breakpoint is the
 * start of "$y = 1", before both ifs. computeDfaResult gets the function's scope, the breakpoint
 * element, the frame properties and INLAYS mode; the hints are then keyed by condition text.
 */
package com.jetbrains.php.debug.xdebug.debugger.dfa;

import com.intellij.ide.plugins.HostProject;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.xdebugger.impl.dfaassist.DfaAssistBase;
import com.intellij.xdebugger.impl.dfaassist.DfaHint;
import com.intellij.xdebugger.impl.dfaassist.DfaResult;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpProperty;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A frame's int value, injected at the breakpoint, decides the later conditions: for $x = 5 `is_int($x)` is always true, `$x === null` always false. */
class XdebugDfaAssistTest {
  @Test
  void frameValueDecidesLaterConditions() throws Exception {
    String text = "<?php\nfunction f($x) {\n  $y = 1;\n  if (is_int($x)) { echo 2; }\n  if ($x === null) { echo 3; }\n}\n";
    HostProject project = new HostProject(Path.of(""));
    // The file lives only in memory but is parsed through the project's PsiManager, so PHP PSI is
    // available without a disk file.
    PsiFile file = PsiManager.getInstance(project).findFile(new LightVirtualFile("sample.php", text));
    // Offset of "$y" puts the breakpoint on the function body's first statement, ahead of both
    // conditions.
    PsiElement atBreakpoint = file.findElementAt(text.indexOf("$y"));
    Element x = new Element("property").setAttribute("name", "$x").setAttribute("fullname", "$x")
      .setAttribute("type", "int").setAttribute("size", "1").setText("5");
    ProjectManager.getInstance().setDefaultProject(project); // the frame's values are parsed as PHP literals there
    DfaResult result;
    try {
      result = XdebugDfaAssist.computeDfaResult(PhpPsiUtil.getScopeHolder(atBreakpoint), atBreakpoint,
                                                List.of(new DbgpProperty(x)), DfaAssistBase.AssistMode.INLAYS);
    }
    finally {
      // Clears the default project again so later tests do not parse against this one.
      ProjectManager.getInstance().setDefaultProject(null);
    }
    Map<String, DfaHint> hints = new HashMap<>();
    // Keys by the condition's source text so the map can be compared without PSI element identity.
    result.hints.forEach((condition, hint) -> hints.put(condition.getText(), hint));
    // An exact map equality, so any extra hint on another expression would also fail the test.
    assertEquals(Map.of("is_int($x)", DfaHint.TRUE, "$x === null", DfaHint.FALSE), hints);
  }
}
