package unnamed;

/**
 * <p>Ночной режим карты</p>
 *
 */
public enum NightMode {

    /**
     * Ночной режим включен
     */
    NIGHT_ON,

    /**
     * Ночной режим выключен
     */
    NIGHT_OFF,

    /**
     * Ночной режим выбирается автоматически
     */
    NIGHT_AUTO
}
