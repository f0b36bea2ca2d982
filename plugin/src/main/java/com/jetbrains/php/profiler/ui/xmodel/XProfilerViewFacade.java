package com.jetbrains.php.profiler.ui.xmodel;

import com.jetbrains.php.profiler.ui.ProfilerViewFacade;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import org.jetbrains.annotations.NotNull;

/** What the views of an Xdebug profiler snapshot need from their host: also the snapshot's call model. */
public interface XProfilerViewFacade extends ProfilerViewFacade {
  @NotNull XModel getModel();

  /** The views of an Xdebug snapshot read its call model (getModel); they hold no wrapped ProfilerModel. */
  @Override
  default @NotNull com.jetbrains.php.profiler.ProfilerModelWrapper getModelWrapper() {
    throw new UnsupportedOperationException("An Xdebug snapshot view holds an XModel");
  }
}
