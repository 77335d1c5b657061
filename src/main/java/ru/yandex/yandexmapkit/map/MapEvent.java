package ru.yandex.yandexmapkit.map;

/**
 * A map gesture event: one of the MSG_* codes 0 to 10 plus a pixel position. There is no setter,
 * so the fields do not change after construction.
 */
public class MapEvent {
	
    /**
     * Пустое сообщение.
     */
	public static final int MSG_EMPTY = 0;

    /**
     * Начало сдвига карты.
     */
	public static final int MSG_SCROLL_BEGIN = 1;

    /**
     * Перемещение карты в ходе сдвига.
     */
	public static final int MSG_SCROLL_MOVE = 2;

    /**
     * Конец сдвига карты.
     */
	public static final int MSG_SCROLL_END = 3;

    /**
     * Начало плавного масштабирования карты.
     */
	public static final int MSG_ZOOM_BEGIN = 4;

    /**
     * Плавное масштабирование карты в ходе анимации.
     */
	public static final int MSG_ZOOM_MOVE = 5;

    /**
     * Завершение плавного масштабирования карты.
     */
	public static final int MSG_ZOOM_END = 6;

    /**
     * Начало плавного изменения масштаба карты.
     */
	public static final int MSG_SCALE_BEGIN = 7;

    /**
     * Плавное изменение масштаба карты в ходе анимации.
     */
	public static final int MSG_SCALE_MOVE = 8;

    /**
     * Окончание плавного изменения масштаба карты.
     */
	public static final int MSG_SCALE_END = 9;

    /**
     * Долгое нажатие.
     */
    public static final int MSG_LONG_PRESS = 10;

    /**
     * Событие.
     */
	private int msg;

    /**
     * Абсцисса в пикселях.
     */
    private final float x;

    /**
     * Ордината в пикселях.
     */
    private final float y;
	
	/**
	 * An event without a position gets 0,0, which looks the same as a touch at the top-left
	 * corner.
	 */
	public MapEvent(int msg) {
		this (msg, 0.0f, 0.0f);
	}
	
	public MapEvent(int msg, float x, float y) {
		this.msg = msg;
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Возвращает значение события.
	 */
	public int getMsg() {
		return msg;
	}

    /**
     * X в пикселях.
     */
    public float getX(){
        return x;
    }

    /**
     * Y в пикселях.
     */
    public float getY(){
        return y;
    }
	
}
