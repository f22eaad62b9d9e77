/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.fenvotor.game.sdklibrary.tools;

public abstract class ToolsBaseMarker {
}
