package com.fenvedex.conv1.store;

/**
 * Marks the classes that work with the page types: 1 first, 2 class manager, 3 mapper, 4 mapper
 * leaf, 5 B-tree, 6 extent, 7 data manager, 8 data, 9 large data, 10 continuation.
 */
public interface OldPageTypes {
}
