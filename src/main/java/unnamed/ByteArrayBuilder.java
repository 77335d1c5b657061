package unnamed;

public final class ByteArrayBuilder {

    private byte[] buffer;
    private int size;

    /**
     * initialCapacity must be positive: capacity 0 never grows by doubling.
     */
    public ByteArrayBuilder(int initialCapacity) {
        buffer = new byte[initialCapacity];
        size = 0;
    }

    public void append(byte[] buf, int offset, int count) {
        // Capacity doubles until size + count fits. Example: capacity 16 with 10 used, plus 20
        // more, grows to 32.
        if (buffer.length < size + count) {
            int newCapacity = buffer.length;
            while (newCapacity < size + count) {
                newCapacity <<= 1; // * 2;
            }
            byte[] newBuffer = new byte[newCapacity];
            System.arraycopy(buffer, 0, newBuffer, 0, size);
            buffer = newBuffer;
        }
        System.arraycopy(buf, offset, buffer, size, count);
        size += count;
    }

    /**
     * Returns a trimmed copy; later appends do not change it.
     */
    public byte[] toByteArray() {
        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, size);
        return result;
    }
}
