/*
 * States a Request can be set to; DownloadRequest drops its callback on Canceled.
 */
package com.galtavex.kwhttp;

public enum RequestStatus {
    Started, Pending, Finished, Error, Canceled
}
