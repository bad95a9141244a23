/*
 * Wraps an InputStream with a 1024-byte buffer and refills it from the source only once every
 * buffered byte has been used. fill is the only method that reads the source. read, the array read
 * and skip all take bytes starting at position and reduce bufferCount. Once the source returns -1,
 * end of stream stays set for good. Mark and reset do nothing.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ReadBuffer extends InputStream {

    private byte[] buffer;
    private int bufferCount;
    private int position;

    private InputStream source;
    private boolean closed;
    private boolean endOfStream;

    public ReadBuffer(InputStream inputStream) {
        source = inputStream;
        buffer = new byte[1024];
    }

    private void fill() throws IOException {
        if (closed) {
            throw new IOException("InputStream closed");
        }
        if (endOfStream) {
            return;
        }

        // A source read that returns 0 bytes loops and reads again.
        while (bufferCount == 0) {
            position    = 0;
            bufferCount = source.read(buffer, 0, 1024);
            if (bufferCount == -1) {
                endOfStream = true;
                bufferCount = 0;
                break;
            }
        }
    }

    public final int read() throws IOException {
        fill();
        if (endOfStream) {
            return -1;
        }
        bufferCount--;
        return buffer[position++] & 0xFF;
    }

    public final int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Returns at most the bytes already buffered, so it can return fewer than length without
     * reading the source.
     */
    public final int read(byte[] buf, int offset, int length) throws IOException {
        fill();
        if (endOfStream) {
            return -1;
        }
        length = Math.min(length, bufferCount);
        System.arraycopy(buffer, position, buf, offset, length);
        bufferCount -= length;
        position += length;
        return length;
    }

    public final long skip(long bytesToSkip) throws IOException {
        long requested = bytesToSkip;
        while (bytesToSkip > 0) {
            fill();
            int n = (int) Math.min(bytesToSkip, bufferCount);
            bufferCount -= n;
            position    += n;
            bytesToSkip -= n;
            if (endOfStream) {
                break;
            }
        }
        // The result falls short of the requested count when the stream ends first.
        return requested - bytesToSkip;
    }

    /**
     * Counts buffered bytes only, not what the source may still hold.
     */
    public final int available() {
        return bufferCount;
    }

    public final void close() throws IOException {
        closed = true;
        if (source != null) {
            source.close();
            source = null;
        }
        // After close, fill throws, so every later read or skip fails.
        buffer = null;
    }

    public final synchronized void mark(int readLimit) {
    }

    public final synchronized void reset() {
    }

    public final boolean markSupported() {
        return false;
    }
}
