/*
 * Holds one upload's bytes and an optional file name as package-private fields.
 */
package com.galtavex.kwhttp;

public final class FilePart {
    byte[] data;
    String fileName;
}
