package com.fenvedex.conv1.common;

/**
 * Marks the classes that work with the old value type codes.
 */
public interface OldTypeCodes {
}
