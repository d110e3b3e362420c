package com.galtavex.kwhttp.download;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;

import java.io.File;

/**
 * A download's outcome: the file on success, the error on failure.
 */
public final class DownloadResult extends ResponseEnvelope<File> {
    public DownloadResult(int code, String msg, File file, KwRequestException error) {
        super(code, msg, file, error);
    }

    public File getFile() {
        return getResult();
    }
}
