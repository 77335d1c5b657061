/*
 * Callers write ints and strings in sequence and then read the buffer field. Growth may replace it
 * with a new, larger ByteBuffer, so an old reference must not be kept.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * A growing buffer of values for the native side: an int as 4 bytes, a string as its UTF-8 byte
 * count followed by the bytes (-1 for null).
 */
public final class ByteWriter {

    public ByteBuffer buffer;

    public ByteWriter() {
        this(ByteBuffer.allocate(256));
    }

    /**
     * Reads or writes the given buffer from its position.
     */
    public ByteWriter(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void write(int value) {
        ensure(4);
        // putInt uses the buffer's byte order, which is big-endian for a fresh allocate unless
        // changed.
        buffer.putInt(value);
    }

    public void write(String value) {
        if (value == null) {
            write(-1);
            return;
        }
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        write(bytes.length);
        ensure(bytes.length);
        buffer.put(bytes);
    }

    private void ensure(int count) {
        if (buffer.remaining() < count) {
            // Doubles the capacity, or grows just enough when more is needed: capacity 256,
            // position 250 and 10 bytes to write give 512. Only bytes before the position are
            // copied, and the byte order carries over.
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + count));
            grown.order(buffer.order());
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
    }
}
