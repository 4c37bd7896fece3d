/*
 * OkHttp request body that streams a file and reports upload progress to an RxJava emitter as
 * UploadInProgress events. Content type comes from the constructor and length from the file size,
 * which together set the request headers.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.UploadInProgress;
import com.welbetia.assetssharing.model.UploadState;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;
import java.io.IOException;

public final class ProgressRequestBody extends RequestBody {
    private final io.reactivex.Emitter<UploadState> emitter;
    private final File file;
    private final MediaType mediaType;
    private final String uploadId;

    public ProgressRequestBody(String uploadId, MediaType mediaType, File file, io.reactivex.Emitter<UploadState> emitter) {
        this.uploadId = uploadId;
        this.mediaType = mediaType;
        this.file = file;
        this.emitter = emitter;
    }

    @Override
    public final MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public final long contentLength() throws IOException {
        // File.length returns 0 for a missing file, so such a body declares zero length.
        return this.file.length();
    }

    // Copies the file in small chunks, reporting the percentage written after each one.
    @Override
    public final void writeTo(okio.BufferedSink sink) throws IOException {
        okio.Source source = okio.Okio.source(this.file);
        try {
            // Clamping the divisor to at least 1 avoids division by zero. An empty file emits no
            // events, because its first read returns -1.
            long max = Math.max(1, contentLength());
            long written = 0;
            while (true) {
                // Reads at most 256 bytes per step into the sink's buffer. Flushing then pushes
                // those bytes on before progress is reported.
                long read = source.read(sink.buffer(), 256);
                if (read > 0) {
                    written += read;
                    sink.flush();
                    // Example: after 512 of 2048 bytes, 100*512/2048 gives 25. Multiplying before
                    // dividing keeps the integer result from collapsing to zero.
                    this.emitter.onNext(new
 UploadInProgress(this.uploadId, (int) ((100 * written) / max)));
                } else {
                    return;
                }
            }
        } finally {
            // The file source is closed even when a read or a write fails.
            source.close();
        }
    }
}
