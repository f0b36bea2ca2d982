// Stand-in for the IDE platform's DiagramPresentationModel: how an open diagram is laid out and shown (no view here).
package com.intellij.diagram;

public interface DiagramPresentationModel {
}
