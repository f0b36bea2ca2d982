// Stand-in for the IDE platform's GlobalInspectionTool: an inspection run over a whole scope at once.
package com.intellij.codeInspection;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInspection.ex.JobDescriptor;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;

public abstract class GlobalInspectionTool {
  /** The one-file inspection that does this tool's work while editing, if any. */
  public LocalInspectionTool getSharedLocalInspectionTool() {
    return null;
  }

  /** Whether a suppression comment or annotation turns the tool off at the element; the stand-in reads none. */
  public boolean isSuppressedFor(com.intellij.psi.PsiElement element) {
    return false;
  }

  public void runInspection(AnalysisScope scope, InspectionManager manager, GlobalInspectionContext globalContext,
                            ProblemDescriptionsProcessor problemDescriptionsProcessor) {
  }

  /** Asks for more usage searches; true while another round is wanted. */
  public boolean queryExternalUsagesRequests(InspectionManager manager, GlobalInspectionContext globalContext,
                                             ProblemDescriptionsProcessor problemDescriptionsProcessor) {
    return false;
  }

  public JobDescriptor[] getAdditionalJobs(GlobalInspectionContext context) {
    return null;
  }

  public void readSettings(Element node) throws InvalidDataException {
  }

  public void writeSettings(Element node) throws WriteExternalException {
  }

  public OptPane getOptionsPane() {
    return OptPane.pane();
  }

  public OptionController getOptionController() {
    return OptionController.fieldsOf(this);
  }
}
