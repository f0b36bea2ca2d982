package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.quickfix.PhpImportClassQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.createClass.PhpCreateClassQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedClassInspection extends PhpInspection {

  public boolean DONT_REPORT_MULTI_RESOLVE = false;
  public boolean DONT_INSPECT_DOCS = false;

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        PsiElement identifier = clazz.getNameIdentifier();

        if (isDontReportMultiResolve() || identifier == null) {
          return;
        }

        String fqn = clazz.getFQN();
        Collection<PhpClass> classes = PhpIndex.getInstance(clazz.getProject()).getAnyByFQN(fqn);
        Map<VirtualFile, String> paths = new HashMap<VirtualFile, String>();
        int count = 0;

        for (PhpClass aClass : classes) {
          if (clazz.equals(aClass) || clazz.getContainingFile().equals(aClass.getContainingFile())) {
            continue;
          }

          if (isOnTheFly) {
            VirtualFile file = aClass.getContainingFile().getVirtualFile();
            assert file != null;

            if (paths.get(file) == null) {
              ++count;

              if (paths.size() < 5) {
                String relativePath = UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(clazz.getProject(), file);
                paths.put(file, relativePath);
              }
            }
          }
          else {
            holder.registerProblem(identifier, "Other declaration of class #ref exist",
                                   ProblemHighlightType.WEAK_WARNING, new LocalQuickFix[0]);
            break;
          }
        }

        if (paths.size() > 0) {
          holder.registerProblem(identifier, "Other declaration of class #ref exist at " + StringUtil.join(paths.values(), ", ") +
                                             (paths.size() < count ? " and " + (count - paths.size()) + " other" : ""),
                                 ProblemHighlightType.WEAK_WARNING, new LocalQuickFix[0]);
        }
      }

      @Override
      public void visitPhpDocType(PhpDocType type) {
        if (isInspectDocs()) {
          return;
        }
        ASTNode nameNode = type.getNameNode();

        if (nameNode == null) {
          return;
        }
        String name = type.getName();
        assert name != null;
        name = StringUtil.trimEnd(name, "[]");

        if (StringUtil.startsWithChar(name, '$') || (PhpType.isPrimitiveType(name) && !(
          "object".equalsIgnoreCase(name) && !PhpLangUtil.isSpecialPrimitiveType(name, type.getProject())))) {
          return;
        }

        PsiElement anchor = nameNode.getPsi();
        ResolveResult[] results = ((PsiPolyVariantReference)type.getReference()).multiResolve(false);

        if (results.length == 0) {
          holder.registerProblem(anchor, "Undefined class #ref", getUndefinedClassFixes(type, isOnTheFly));
        }
        else if (!name.equalsIgnoreCase("self") && !isDontReportMultiResolve() && results.length > 1) {
          holder.registerProblem(anchor, "Multiple definitions exist for class #ref", ProblemHighlightType.WEAK_WARNING, new LocalQuickFix[0]);
        }
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        ASTNode nameNode = reference.getNameNode();
        if (nameNode == null) {
          return;
        }
        String name = reference.getName();
        assert name != null;
        if (StringUtil.startsWithChar(name, '$')) {
          return;
        }

        PsiElement parent = reference.getParent();
        Project project = reference.getProject();
        if (parent instanceof Parameter && PhpLangUtil.isParameterTypeHint(name, project)
            || parent instanceof PhpReturnType && PhpLangUtil.isReturnTypeHint(name, project)
            || PhpType.isPrimitiveType(name) && PhpPsiUtil.getParentByCondition(reference, true, PhpDocComment.INSTANCEOF) != null) {
          return;
        }

        PsiElement anchor = nameNode.getPsi();

        if (parent instanceof PhpUse) {
          String fqn = reference.getFQN();
          if (PhpIndex.getInstance(project).getChildNamespacesByParentName(fqn + "\\").size() > 0) {
            return;
          }
          else if(PhpIndex.getInstance(project).getNamespacesByName(fqn).size() > 0) {
               return;
          }
        }

        ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);

        if (results.length == 0) {
          holder.registerProblem(anchor, "Undefined class #ref", getUndefinedClassFixes(reference, isOnTheFly));
        }
        else if (!name.equalsIgnoreCase("self") && !isDontReportMultiResolve() && results.length > 1) {
          holder.registerProblem(anchor, "Multiple definitions exist for class #ref", ProblemHighlightType.WEAK_WARNING, new LocalQuickFix[0]);
        }
      }
    };

    return visitor;
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return "Undefined class inspection";
  }

  public boolean isDontReportMultiResolve() {
    return DONT_REPORT_MULTI_RESOLVE;
  }

  public boolean isInspectDocs() {
    return DONT_INSPECT_DOCS;
  }

  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  @NotNull
  private static LocalQuickFix[] getUndefinedClassFixes(@NotNull PhpReference reference, boolean isOnTheFly) {
    List<LocalQuickFix> fixes = new ArrayList<LocalQuickFix>();
    Collection<PhpClass> candidates = PhpImportClassQuickFix.INSTANCE.getCandidates(reference.getProject(), reference);
    if (candidates.size() > 0 && (isOnTheFly || candidates.size() == 1)) {
      fixes.add(PhpImportClassQuickFix.INSTANCE);
    }

    if (isOnTheFly && candidates.size() == 0) {
      if (!PhpCreateClassQuickFix.isClassReferenceToTrait(reference) ||
          PhpProjectConfigurationFacade.getInstance(reference.getProject()).getLanguageLevel().hasFeature(PhpLanguageFeature.TRAITS)) {
        fixes.add(new PhpCreateClassQuickFix());
      }
    }

    LocalQuickFix[] fixs = fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
    return fixs;
  }

  public class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myDontReportMultiResolve;
    private JCheckBox myDontInspectDocs;

    public OptionsPanel() {
      $$$setupUI$$$();
      myDontReportMultiResolve.setSelected(DONT_REPORT_MULTI_RESOLVE);
      myDontInspectDocs.setSelected(DONT_INSPECT_DOCS);
      final ChangeListener listener = new ChangeListener() {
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

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
      myOptionsPanel = new JPanel();
      myOptionsPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      myDontReportMultiResolve = new JCheckBox();
      myDontReportMultiResolve.setSelected(false);
      loadButtonText(myDontReportMultiResolve, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.undefined.class.dont.report.multiresolve"));
      myOptionsPanel.add(myDontReportMultiResolve, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
      final Spacer spacer1 = new Spacer();
      myOptionsPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
      myDontInspectDocs = new JCheckBox();
      myDontInspectDocs.setSelected(false);
      loadButtonText(myDontInspectDocs, ResourceBundle.getBundle("messages/PhpBundle").getString("inspection.undefined.class.ignore.phpdoc"));
      myOptionsPanel.add(myDontInspectDocs, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
      return myOptionsPanel;
    }

    private void loadButtonText(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;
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
  }
}
