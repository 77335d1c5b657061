package unnamed;

import android.graphics.Canvas;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * <p>Слой тайлов</p>
 */
public interface TileLayer {
    /**
     * Проверка, может ли тайл быть отрисован
     * @param tile тайл
     * @return true, если текущий тайл может быть отрисован
     */
    boolean canDraw(Tile tile);

    /**
     * Отрисовка тайла
     * @param tile отрисовываемый тайл
     * @return флаг, указывающий, удалось ли отрисовать тайл
     */
    boolean drawTile(Tile tile, Canvas canvas);

    /**
     * Возвращает текущее состояние отрисовки
     * @return состояние отрисовки
     */
    public RenderState getState();

    /**
     * Возвращает видимость слоя
     * @return true, если слой виден
     */
    boolean isVisible();

    /**
     * Возвращает z-order для класса
     * @return z-order для класса
     */
    byte getZOrder();
}
