// Stand-in for the IDE platform's DomEvent: one change in a DOM model.
package com.intellij.util.xml.events;

public class DomEvent {
}
