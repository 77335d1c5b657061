package unnamed;

/**
 * One request parameter that native code sets on HttpImpl: an id with a string or int value.
 */
public final class HttpParam {

    public final int id;
    public final Object value;

    private HttpParam(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public static HttpParam create(int id, String value) {
        return new HttpParam(id, value);
    }

    public static HttpParam create(int id, int value) {
        return new HttpParam(id, Integer.valueOf(value));
    }
}
