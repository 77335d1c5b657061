package unnamed;

/**
 * <p>Индекс тайла в прямоугольной сетке</p>
 *
 */
public class TileIndex {
    /**
     * Колонка
     */
    public final int column;
    /**
     * Строка
     */
    public final int row;

    /**
     * Конструктор
     * @param column колонка
     * @param row строка
     */
    public TileIndex(int column, int row) {
        // Both fields are final and set only here, so an index never changes.
        this.column = column;
        this.row = row;
    }
}
