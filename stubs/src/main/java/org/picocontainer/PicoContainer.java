// Stand-in for the PicoContainer the IDE platform creates extension classes from.
package org.picocontainer;

public interface PicoContainer {
}
