package unnamed;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * <p>Файл индекса тайла</p>
 *
 */
public final class IndexFile {
    /**
     * Ключ тайла
     */
    public byte[] key;

    /**
     * Ключ тайла в hex-представлении
     */
    public String hexKey;

    /**
     * Флаги тайла
     */
    public int flags;


    /**
     * Количество описателей векторов
     */
    public int entryCount;


    /**
     * Смещение данных тайла
     */
    public int dataOffset;

    /**
     * Описатели векторов
     */
    public List entries;

    /**
     * Конструктор
     * @param indexData данные индексного файла
     */
    public IndexFile(byte[] indexData) {
        // The header is 30 bytes: signature 4, count 2, reserved 2, key 16, flags 2, reserved 4.
        // With 3 entries the data starts at 30 + 3*8 = 54.
        int cursor = 0;
        // пропускаем сигнатуру
        cursor += 4;
        // количество векторных описателей
        entryCount = Utils.readShort(indexData, cursor);
        cursor += 2;
        // пропускаем зарезервированные 2 байта
        cursor += 2;
        // ключ тайла
        key = new byte[16];
        System.arraycopy(indexData, cursor, key, 0, key.length);
        cursor += key.length;
        hexKey = HexEncoder.encode(key);
        // флаги тайла
        flags = Utils.readShort(indexData, cursor);
        cursor += 2;
        // пропуск зарезервированых 4 байт
        cursor += 4;
        // разбор векторных описателей тайла
        entries = new ArrayList(entryCount);
        // Each entry takes 8 bytes: offset 2, then 6 reserved.
        for (int i = 0; i < entryCount; i++) {
            IndexEntry e = new IndexEntry();
            e.offset = Utils.readShort(indexData, cursor);
            cursor += 2;
            // пропускаем зарезервированные 2 байта
            cursor += 2;
            // пропускаем зарезервированные 4 байта
            cursor += 4;
            entries.add(e);
        }
        // 30 байт заголовка и по 8 байт на описатель
        dataOffset = 30 + (entryCount << 3);
    }
}
