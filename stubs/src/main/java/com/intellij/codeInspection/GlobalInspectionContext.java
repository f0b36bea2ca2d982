// Stand-in for the IDE platform's GlobalInspectionContext: the state of one whole-scope inspection run.
package com.intellij.codeInspection;

import com.intellij.codeInspection.ex.JobDescriptor;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface GlobalInspectionContext {
  @NotNull RefManager getRefManager();

  @NotNull Project getProject();

  @NotNull StdJobDescriptors getStdJobDescriptors();

  /** The standard steps of a run. */
  final class StdJobDescriptors {
    public final JobDescriptor BUILD_GRAPH = new JobDescriptor("Building graph");
    public final JobDescriptor FIND_EXTERNAL_USAGES = new JobDescriptor("Finding external usages");
  }
}
