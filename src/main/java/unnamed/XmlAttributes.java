package unnamed;

/**
 * Parallel name and value arrays; only the first count entries are valid.
 */
public final class XmlAttributes {

    public String[] names = new String[20];
    public String[] values = new String[20];
    private int count = 0;

    /**
     * Old references stay in the arrays; getValue never reads past count.
     */
    public void clear() {
        count = 0;
    }

    /**
     * Both arrays double once full, so the next add always has a free slot.
     */
    void add(String name, String value) {
        names[count] = name;
        values[count] = value;
        ++count;

        if (count >= names.length) {
            String[] ary = new String[count << 1];
            System.arraycopy(names, 0, ary, 0, count);
            names = ary;
            ary = new String[count << 1];
            System.arraycopy(values, 0, ary, 0, count);
            values = ary;
        }
    }

    /**
     * Returns the value of the first matching name, or null when none matches.
     */
    public String getValue(String name) {
        final int size = count;
        final String[] currentNames = names;
        for (int i = 0; i < size; ++i) {
            if (currentNames[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }
}
