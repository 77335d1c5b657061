package unnamed;

public final class FloatArrayPair {
    public float[] first;
    public float[] second;

    /**
     * Holds both arrays by reference; nothing is copied.
     */
    public FloatArrayPair(float[] first, float[] second){
        this.first = first;
        this.second = second;
    }
}
