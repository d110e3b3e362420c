package com.galtavex.kwhttp;

/**
 * Declared low to high: Request.compareTo sorts a higher ordinal first.
 */
public enum Priority {
    LOW, NORMAL, HIGH
}
