/*
 * A ByteArrayOutputStream whose backing array is borrowed from a ByteArrayPool and handed back
 * when it grows, on close and on finalization.
 */
package com.galtavex.kwhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 带缓存池的输出流
 */
public final class PooledByteArrayOutputStream extends ByteArrayOutputStream {

    private final ByteArrayPool pool;

    public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
        this.pool = pool;
        // A size below 256, including -1 for an unknown length, still asks the pool for at least
        // 256 bytes.
        this.buf = this.pool.getBuffer(Math.max(size, 256));
    }

    /**
     * Ensures there is enough space in the buffer for the given number of
     * additional bytes.
     */
    private void ensureCapacity(int additionalCapacity) {
        int capacity = this.count + additionalCapacity;
        if (capacity <= this.buf.length) {
            return;
        }

        // Growth requests double the needed size; e.g. count 300 plus 1024 asks for 2648 bytes,
        // and the old array goes back to the pool only after its contents are copied.
        byte[] newBuf = this.pool.getBuffer((this.count + additionalCapacity) * 2);
        System.arraycopy(this.buf, 0, newBuf, 0, this.count);
        this.pool.returnBuffer(this.buf);
        this.buf = newBuf;
    }

    @Override
    public  void close() throws IOException {
        this.pool.returnBuffer(this.buf);
        // After close the stream holds no array, so it must not be written to again; finalize then
        // passes null, which returnBuffer ignores.
        this.buf = null;
        super.close();
    }

    @Override
    public void finalize() {
        this.pool.returnBuffer(this.buf);
    }

    @Override
    public synchronized void write(int oneByte) {
        ensureCapacity(1);
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        ensureCapacity(len);
        super.write(buffer, offset, len);
    }
}
