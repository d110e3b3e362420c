package com.galtavex.kwhttp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 内部 Byte 缓存数组管理，支持 LRU 方式清空
 *
 */
public final class ByteArrayPool {

    /**
     * Ordered by return time, oldest first. trim evicts from the front.
     */
    private final List<byte[]> lruBuffers = new ArrayList<>();

    /**
     * We keep a secondary copy of the pool sorted by byte[] length. This
     * allows us to spend better memory and time when returning and reusing
     * byte[]s.
     */
    private final List<byte[]> sizeSortedBuffers = new ArrayList<>(64);

    /**
     * The total amount of memory currently in the pool.
     */
    private int totalSize = 0;

    /**
     * The upper bound of memory size to use
     */
    private final int sizeLimit;

    protected static final Comparator<byte[]> SIZE_COMPARATOR =
            new Comparator<byte[]>() {
                @Override
                public int compare(byte[] lhs, byte[] rhs) {
                    // Array lengths are non-negative, so this subtraction cannot overflow.
                    return lhs.length - rhs.length;
                }
            };

    public ByteArrayPool() {
        this.sizeLimit = 4096;
    }

    /**
     * Evicts the least recently returned buffers until the pooled total is back within sizeLimit
     * (4096 bytes).
     */
    private synchronized void trim() {
        while (totalSize > sizeLimit) {
            byte[] removed = lruBuffers.remove(0);
            sizeSortedBuffers.remove(removed);
            totalSize -= removed.length;
        }
    }

    /**
     * 归还用完的 byte[]
     */
    public synchronized void returnBuffer(byte[] buffer) {
        // A buffer larger than the whole limit is dropped instead of pooled.
        if (buffer == null || buffer.length > sizeLimit) {
            return;
        }
        lruBuffers.add(buffer);

        int pos = Collections
                .binarySearch(sizeSortedBuffers, buffer, SIZE_COMPARATOR);
        if (pos < 0) {
            // binarySearch returns -(insertion point) - 1 when no equal length exists. This
            // recovers the insertion point; for example, -3 becomes 2.
            pos = -pos - 1;
        }
        sizeSortedBuffers.add(pos, buffer);
        totalSize += buffer.length;
        trim();
    }

    /**
     * 获取一个 byte[]
     */
    public synchronized byte[] getBuffer(int len) {
        // The list is in ascending length, so the first fit is the smallest buffer that holds len,
        // and it may be longer than asked. On a miss a fresh array is allocated; it counts toward
        // totalSize only once returned.
        for (int i = 0; i < sizeSortedBuffers.size(); i++) {
            byte[] buffer = sizeSortedBuffers.get(i);
            if (buffer.length >= len) {
                totalSize -= buffer.length;
                sizeSortedBuffers.remove(i);
                lruBuffers.remove(buffer);
                return buffer;
            }
        }
        return new byte[len];
    }
}
