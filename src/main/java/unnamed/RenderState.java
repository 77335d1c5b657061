package unnamed;

/**
 * <p>Состояние отрисовки слоя тайлов</p>
 *
 */
public class RenderState {
    private int state;
    private TileLayer layer;

    /**
     * Конструктор
     * @param layer одна из реализаций слоя {@link TileLayer}
     */
    public RenderState(TileLayer layer) {
        this.layer = layer;
        // -1 marks the initial state, restored by reset.
        state = -1;
    }

    /**
     * Возвращает состояние
     * @return состояние
     */
    public int getState() {
        return state;
    }

    /**
     * Установка нового состояния
     * @param state состояние
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Возвращает слой
     * @return слой
     */
    public TileLayer getLayer() {
        return layer;
    }

    /**
     * Сброс состояния в начальное
     */
    public void reset() {
        state = -1;
    }

    @Override
    protected Object clone() {
        // The clone shares the layer and copies only the state value.
        RenderState clone = new RenderState(this.layer);
        copyStateTo(clone);
        return clone;
    }

    /**
     * Копирование состояния в другой объект
     * @param dest объект, получающий состояние
     */
    public void copyStateTo(RenderState dest) {
        // Only state is copied, and dest keeps its own layer.
        dest.state = state;
    }


}
