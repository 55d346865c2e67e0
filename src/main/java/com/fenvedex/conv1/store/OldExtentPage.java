package com.fenvedex.conv1.store;

/**
 * A page of the extent B-tree of a class (page type 6).
 */
public final class OldExtentPage extends OldBTreePage {
}
