package com.fenvedex.conv1.type;

/**
 * Marks the classes that work with the old type ids.
 */
public interface OldTypeIds {
}
