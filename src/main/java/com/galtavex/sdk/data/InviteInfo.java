/*
 * Data holder with no fields, only a public no-argument constructor.
 */
package com.galtavex.sdk.data;

public class InviteInfo {

    public InviteInfo() {
    }
}
