/*
 * Reports class names that do not resolve, in code and optionally in PHPDoc types, and gives
 * informational notices when a class name has several declarations. Three visitor methods share
 * the inspection's two public option flags: class declarations are compared with the index by
 * fully qualified name, while doc types and class references are resolved and reported when
 * nothing is found. The nested options panel binds two check boxes to those flags. Unresolved
 * class references get an add-use quick fix when the quick fix finds candidate classes.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.hash.HashSet;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedClassInspection extends PhpInspection {
  @NotNull
  public String[] getGroupPath() {
    return GROUP_PATH_UNDEFINED;
  }

  @Nls
  @NotNull
  public String getDisplayName() {
    return "Undefined class";
  }

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        final PsiElement identifier = clazz.getNameIdentifier();
        // The duplicate-declaration check runs only while multiple-definition reporting is enabled
        // and the class has a name identifier.
        if (!isDontReportMultiResolve() && identifier != null) {
          String fqn = clazz.getFQN();
          Collection<PhpClass> clazzes = PhpIndex.getInstance(clazz.getProject()).getClassesByFQN(fqn);
          // Interfaces with the same fully qualified name count as other declarations as well.
          clazzes.addAll(PhpIndex.getInstance(clazz.getProject()).getInterfacesByFQN(fqn));
          // presentationFiles keeps at most five paths for the message; seenFiles removes
          // duplicates so several declarations in one file count once.
          Set<String> presentationFiles = new HashSet<String>();
          Set<String> seenFiles = new HashSet<String>();
          int count = 0;
          for (PhpClass aClass : clazzes) {
            // Skips the class itself and any declaration in the same file as it.
            if (!clazz.equals(aClass) && !clazz.getContainingFile().equals(aClass.getContainingFile())) {
              // In batch mode one generic notice is registered at the first other declaration and
              // the loop stops before any path is collected, so the later notice is not added.
              if (!isOnTheFly) {
                holder.registerProblem(identifier, "Other declaration of class #ref exist", ProblemHighlightType.INFO);
                break;
              }
              VirtualFile vFile = aClass.getContainingFile().getVirtualFile();
              assert vFile != null;
              VirtualFile projectDir = aClass.getProject().getBaseDir();
              assert projectDir != null;
              // Path relative to the project base directory with '/' separators, falling back to
              // the absolute path for files outside it.
              String relativePath = VfsUtilCore.getRelativePath(vFile, projectDir, '/');
              if (relativePath == null) {
                relativePath = vFile.getPath();
              }
              // Example: seven distinct other files give count 7 and five listed paths, so the
              // message ends with "and 2 other".
              if (seenFiles.add(relativePath)) {
                if (presentationFiles.size() < 5) {
                  presentationFiles.add(relativePath);
                }
                ++count;
              }
            }
          }
          if (presentationFiles.size() > 0) {
            holder.registerProblem(identifier,
                                   "Other declaration of class #ref exist at " +
                                   StringUtil.join(presentationFiles, ", ") +
                                   ((presentationFiles.size() < count) ? " and " + (count - presentationFiles.size()) + " other" : ""),
                                   ProblemHighlightType.INFO);

          }
        }
      }

      @Override
      public void visitPhpDocType(PhpDocType type) {
        // isInspectDocs returns DONT_INSPECT_DOCS, so a true value means doc types are skipped
        // entirely.
        if (isInspectDocs()) {
            return;
        }

        final ASTNode node = type.getNameNode();
        if (node == null) {
          return;
        }
        final String name = type.getName();
        assert name != null;
        // Single and plural primitive type names are not classes and are never looked up.
        if (StringUtil.startsWithChar(name, '$') || PhpType.isPrimitiveType(name) || PhpType.isPluralPrimitiveType(name)) {
          // do not report undefined types starting with $ as those aren't types but variable references
          return;
        }
        final PsiElement resolved = type.resolve();
        if (resolved == null) {
          // Doc types are reported without any quick fix.
          holder.registerProblem(type, "Undefined class #ref", LocalQuickFix.EMPTY_ARRAY);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        final ASTNode node = reference.getNameNode();
        if (node == null) {
          return;
        }

        final String name = reference.getName();
        assert name != null;
        if (StringUtil.startsWithChar(name, '$')) {
          // do not report undefined class names starting with $ as those aren't class names but variable references
          return;
        }

        // Primitive names are skipped only inside doc comments; in code such a name still goes
        // through resolution.
        if (PhpPsiUtil.getParentByCondition(reference, true, PhpDocComment.INSTANCEOF) != null &&
            PhpType.isPrimitiveType(name)) {
          return;
        }

        final PsiElement element = node.getPsi();
        if (reference.getParent() instanceof PhpUse) {
          // a use statement may import a namespace rather than a class
          String fqn = reference.getFQN();
          // For use Foo\Bar, a query for child namespaces under "Foo\Bar\" finds a namespace that
          // has children, and the second query finds a namespace named exactly Foo\Bar.
          if (PhpIndex.getInstance(reference.getProject()).getChildNamespacesByParentName(fqn + "\\").size() > 0) {
            //we found namespace. don't report about namespace use as undefined class
            return;
          }
          if (PhpIndex.getInstance(reference.getProject()).getNamespacesByName(fqn).size() > 0) {
            return;
          }
        }
        // All targets are collected so the cases of none and of several can be told apart; the
        // cast requires the reference to be poly-variant.
        final ResolveResult[] elements = ((PsiPolyVariantReference) reference.getReference()).multiResolve(false);
        if (elements.length == 0) {
          holder.registerProblem(element, "Undefined class #ref", getUndefinedClassFixes(reference, isOnTheFly));
        }
        else if (!name.equalsIgnoreCase("self") && !isDontReportMultiResolve() && elements.length > 1) {
          holder.registerProblem(element, "Multiple definitions exist for class #ref", ProblemHighlightType.INFO);
        }
      }
    };
  }

  /**
   * Public option fields are the inspection's stored settings; the options panel writes them
   * directly.
   */
  public boolean DONT_REPORT_MULTI_RESOLVE = false;

  public boolean isDontReportMultiResolve() {
    return DONT_REPORT_MULTI_RESOLVE;
  }

  public boolean DONT_INSPECT_DOCS = false;

  public boolean isInspectDocs() {
    return DONT_INSPECT_DOCS;
  }

 /**
  * Non-static inner class, so it reads and writes the enclosing inspection's option fields.
  */
 public class OptionsPanel {
   private JPanel myOptionsPanel;
   private JCheckBox myDontReportMultiResolve;
   private JCheckBox myDontInspectDocs;

    public OptionsPanel() {
       $$$setupUI$$$();
       // Boxes take the current options after the UI is built and before the listener is attached,
       // so this initial selection writes nothing back.
       myDontReportMultiResolve.setSelected(DONT_REPORT_MULTI_RESOLVE);
       myDontInspectDocs.setSelected(DONT_INSPECT_DOCS);
       // One listener serves both boxes and rewrites both flags whenever either box's model
       // changes.
       ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                 DONT_REPORT_MULTI_RESOLVE = myDontReportMultiResolve.isSelected();
                 DONT_INSPECT_DOCS = myDontInspectDocs.isSelected();
            }
       };
       myDontReportMultiResolve.getModel().addChangeListener(listener);
       myDontInspectDocs.getModel().addChangeListener(listener);
    }

    public JPanel getComponent() {
       return myOptionsPanel;
    }

    /* GENERATED CODE */
    private void $$$setupUI$$$() {
      myOptionsPanel = new JPanel();
      // Three rows in one column: the multi-resolve box in row 0, the docs box in row 1, and a
      // spacer in row 2 that grows vertically and keeps the boxes at the top.
      myOptionsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      myDontReportMultiResolve = new JCheckBox();
      myDontReportMultiResolve.setSelected(false);
      // Only this label comes from the bundle and passes through the mnemonic parser; the docs box
      // uses literal text.
      $$$loadButtonText$$$(myDontReportMultiResolve, ResourceBundle.getBundle("messages/PhpBundle").getString(
        "inspection.undefined.class.dont.report.multiresolve"));
      myOptionsPanel.add(myDontReportMultiResolve,
                         new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      myOptionsPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      myDontInspectDocs = new JCheckBox();
      myDontInspectDocs.setSelected(false);
      myDontInspectDocs.setText("Don't inspect PHPDoc ");
      myOptionsPanel.add(myDontInspectDocs, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
      // Each '&' is dropped and the next character becomes the mnemonic at its index in the
      // output; "&&" yields a literal '&', only the first marker counts, and a trailing '&' is
      // ignored. Example: "Don't &report" gives "Don't report" with mnemonic 'r' at index 6.
      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;
          if (i == text.length()) break;
          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }
        result.append(text.charAt(i));
      }
      component.setText(result.toString());
      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }
    /* GENERATED CODE */
 }

  public JComponent createOptionsPanel() {
    // Each call builds a new panel bound to this inspection instance's option fields.
    return new PhpUndefinedClassInspection.OptionsPanel().getComponent();
  }

  /**
   * The add-use fix is offered when candidates exist, but in batch mode only if there is exactly
   * one; otherwise an empty array is returned.
   */
  private static LocalQuickFix[] getUndefinedClassFixes(ClassReference reference, boolean isOnTheFly) {
    final List<LocalQuickFix> quickFixes = new ArrayList<LocalQuickFix>();
    final List<PhpClass> candidates = PhpAddUseQuickFix.getCandidates(reference.getProject(), reference);
    if (candidates.size() > 0 && (isOnTheFly || candidates.size() == 1)) {
      quickFixes.add(PhpAddUseQuickFix.INSTANCE);
    }

    return quickFixes.toArray(new LocalQuickFix[quickFixes.size()]);
  }
}
