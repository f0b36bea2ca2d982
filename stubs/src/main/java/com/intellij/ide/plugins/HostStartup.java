// Stand-in for the IDE's project opening, the part that follows loading the project: it creates the project components
// that plugin.xml names and runs the registered startup activities (startupActivity, then postStartupActivity and
// backgroundPostStartupActivity, each as its interface asks: StartupActivity.runActivity or the suspending
// ProjectActivity.execute), then waits until the work they handed to the application's pool is done, as the IDE's
// batch inspection waits for the project to be ready. An activity that fails is reported and the others still run.
package com.intellij.ide.plugins;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;

final class HostStartup {
  private HostStartup() {
  }

  static void run(@NotNull Project project) {
    ClassLoader loader = HostStartup.class.getClassLoader();
    for (Element entry : ExampleHost.descriptorEntries(loader, "component")) {
      if (!((Element)entry.getParentNode()).getTagName().equals("project-components")) continue;
      String className = entry.getElementsByTagName("implementation-class").item(0).getTextContent().trim();
      try {
        project.getComponent(Class.forName(className, true, loader));
      }
      catch (Throwable e) {
        System.err.println("Project component " + className + " failed: " + e);
        if (Boolean.getBoolean("host.trace")) e.printStackTrace();
      }
    }
    for (String tag : new String[]{"startupActivity", "postStartupActivity", "backgroundPostStartupActivity"}) {
      for (Element entry : ExampleHost.descriptorEntries(loader, tag)) {
        String className = entry.getAttribute("implementation");
        try {
          java.lang.reflect.Constructor<?> constructor = Class.forName(className, true, loader).getDeclaredConstructor();
          constructor.setAccessible(true);
          Object activity = constructor.newInstance();
          if (activity instanceof com.intellij.openapi.startup.StartupActivity startup) {
            startup.runActivity(project);
          }
          else {
            com.intellij.openapi.startup.ProjectActivity suspending = (com.intellij.openapi.startup.ProjectActivity)activity;
            kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                                                      (scope, continuation) -> suspending.execute(project, continuation));
          }
        }
        catch (Throwable e) {
          System.err.println("Startup activity " + className + " failed: " + e);
          if (Boolean.getBoolean("host.trace")) e.printStackTrace();
        }
      }
    }
    com.intellij.util.concurrency.AppExecutorUtil.awaitIdle();
  }
}
