// Stand-in for the IDE platform's ServiceManager: one instance of each application service, and of
// each project service per project, created on first request through its no-argument constructor (a project service
// through its constructor that takes the project, if it has one). A service asked for by the interface a plugin.xml names
// in serviceInterface is made from the serviceImplementation registered with it.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
  private static final Map<Class<?>, Object> ourApplicationServices = new ConcurrentHashMap<>();
  private static final Map<Project, Map<Class<?>, Object>> ourProjectServices = Collections.synchronizedMap(new WeakHashMap<>());

  public static <T> T getService(@NotNull Class<T> serviceClass) {
    return serviceClass.cast(ourApplicationServices.computeIfAbsent(serviceClass, c -> {
      Object service = create(c);
      com.intellij.openapi.components.impl.stores.ComponentStore.loadState(service, null);
      return service;
    }));
  }

  public static <T> T getService(@NotNull Project project, @NotNull Class<T> serviceClass) {
    Map<Class<?>, Object> services = ourProjectServices.computeIfAbsent(project, p -> new HashMap<>());
    synchronized (services) {
      // Not computeIfAbsent: a service's constructor may ask for other services of the project.
      Object service = services.get(serviceClass);
      if (service == null) {
        service = create(serviceClass, project);
        com.intellij.openapi.components.impl.stores.ComponentStore.loadState(service, project);
        Object earlier = services.putIfAbsent(serviceClass, service);
        if (earlier != null) service = earlier;
      }
      return serviceClass.cast(service);
    }
  }

  /** serviceInterface -> serviceImplementation, as the META-INF/plugin.xml files on the class path register them. */
  private static Map<String, String> ourImplementations;

  private static synchronized Class<?> implementation(Class<?> serviceClass) {
    if (ourImplementations == null) {
      ourImplementations = new HashMap<>();
      for (String tag : new String[]{"applicationService", "projectService"}) {
        for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(ServiceManager.class.getClassLoader(), tag)) {
          if (!entry.getAttribute("serviceInterface").isEmpty()) {
            ourImplementations.put(entry.getAttribute("serviceInterface"), entry.getAttribute("serviceImplementation"));
          }
        }
      }
    }
    String name = ourImplementations.get(serviceClass.getName());
    if (name == null) return serviceClass;
    try {
      return Class.forName(name, true, serviceClass.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
  }

  private static Object create(Class<?> serviceClass, Project project) {
    serviceClass = implementation(serviceClass);
    try {
      for (Constructor<?> constructor : serviceClass.getDeclaredConstructors()) {
        // A service that takes a coroutine scope gets its own, as the IDE gives it one that ends with the project.
        if (java.util.List.of(constructor.getParameterTypes()).equals(java.util.List.of(Project.class, kotlinx.coroutines.CoroutineScope.class))) {
          constructor.setAccessible(true);
          return constructor.newInstance(project, kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(null)));
        }
      }
      Constructor<?> constructor = serviceClass.getDeclaredConstructor(Project.class);
      constructor.setAccessible(true);
      return constructor.newInstance(project);
    }
    catch (NoSuchMethodException e) {
      return create(serviceClass);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
  }

  private static Object create(Class<?> serviceClass) {
    serviceClass = implementation(serviceClass);
    try {
      Constructor<?> constructor = serviceClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
  }
}
