package com.jetbrains.php.profiler.ui.xmodel;

import com.jetbrains.php.profiler.ui.ProfilerViewFacade;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import org.jetbrains.annotations.NotNull;

/** What the views of an Xdebug profiler snapshot need from their host: also the snapshot's call model. */
public interface XProfilerViewFacade extends ProfilerViewFacade {
  @NotNull XModel getModel();
}
