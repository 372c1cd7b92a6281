/*
 * Reads properties resources from the classpath through a chosen charset (UTF-8 by default) and
 * keeps each parsed Properties in a concurrent map keyed by file name and charset. Every
 * getProperty and reload call goes through load. load returns the cached object when one exists;
 * otherwise it opens the resource with this class's class loader, parses it, stores it and closes
 * the streams. reload removes one entry first so the file is read again, and clearCache drops
 * every entry.
 */
package kd.bos.ext.ai.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * properties 文件读取工具类
 * 支持多种字符集
 */
public class PropertiesLoader {

    /**
     * 默认字符集
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * properties 的缓存
     */
    private static final Map<String, Properties> PROPERTIES_CACHE = new ConcurrentHashMap<>();

    /**
     * 读取 properties 文件（使用默认 UTF-8 字符集）
     *
     * @param fileName properties 文件名（在 classpath 中）
     * @return Properties 对象
     */
    public static Properties load(String fileName) {
        // Shares its cache entries with load(fileName, "UTF-8"), because both build the same key.
        return load(fileName, DEFAULT_CHARSET);
    }

    /**
     * 读取 properties 文件（指定字符集）
     *
     * @param fileName properties 文件名（在 classpath 中）
     * @param charset  字符集
     * @return Properties 对象
     */
    public static Properties load(String fileName, String charset) {
        // 构建缓存 key（包含字符集）
        String cacheKey = buildCacheKey(fileName, charset);

        // 尝试从缓存获取
        Properties cachedProps = PROPERTIES_CACHE.get(cacheKey);
        // Every caller gets the same cached Properties instance, so a change made through one
        // reference is seen by all callers.
        if (cachedProps != null) {
            return cachedProps;
        }

        // 缓存不存在，加载文件
        Properties props = new Properties();
        InputStream inputStream = null;
        InputStreamReader reader = null;

        try {
            // 从 classpath 加载文件（使用当前类的类加载器）
            inputStream = PropertiesLoader.class.getClassLoader()
                    .getResourceAsStream(fileName);

            // Nothing is cached on this path, so a later call looks for the resource again.
            if (inputStream == null) {
                throw new RuntimeException("Properties file not found: " + fileName);
            }

            // 使用指定字符集读取文件
            reader = new InputStreamReader(inputStream, charset);
            // An unknown charset name fails when the reader is built above; that IOException is
            // wrapped by the catch below, as is any parse error.
            props.load(reader);

            // 加入缓存
            PROPERTIES_CACHE.put(cacheKey, props);

            return props;

        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties file: " + fileName, e);
        } finally {
            // 确保资源被关闭
            closeQuietly(reader);
            // The reader is closed first, which also closes the stream beneath it. The stream is
            // closed again here for the case where the reader was never created.
            closeQuietly(inputStream);
        }
    }

    /**
     * 构建缓存 key
     *
     * @param fileName 文件名
     * @param charset  字符集
     * @return 缓存 key
     */
    private static String buildCacheKey(String fileName, String charset) {
        // For example, ("a.properties", "UTF-8") gives "ext-aia.properties|UTF-8", so the same
        // file read with two charsets is cached twice.
        return "ext-ai" + fileName + "|" + charset;
    }

    /**
     * 获取指定 properties 文件中的某个属性值
     *
     * @param fileName 文件名
     * @param key 属性键
     * @return 属性值，不存在返回 null
     */
    public static String getProperty(String fileName, String key) {
        return getProperty(fileName, key, DEFAULT_CHARSET);
    }

    /**
     * 获取指定 properties 文件中的某个属性值（指定字符集）
     *
     * @param fileName 文件名
     * @param key 属性键
     * @param charset 字符集
     * @return 属性值，不存在返回 null
     */
    public static String getProperty(String fileName, String key, String charset) {
        Properties props = load(fileName, charset);
        // Returns null when the key is absent. A missing file still throws from load.
        return props.getProperty(key);
    }

    /**
     * 获取指定 properties 文件中的某个属性值，不存在时返回默认值
     *
     * @param fileName 文件名
     * @param key 属性键
     * @param defaultValue 默认值
     * @param charset 字符集
     * @return 属性值或默认值
     */
    public static String getProperty(String fileName, String key, String defaultValue, String charset) {
        Properties props = load(fileName, charset);
        // defaultValue is returned only when the key is absent.
        return props.getProperty(key, defaultValue);
    }

    /**
     * 重新加载 properties 文件（清除缓存重新读取）
     *
     * @param fileName 文件名
     * @return 重新加载的 Properties 对象
     */
    public static Properties reload(String fileName) {
        return reload(fileName, DEFAULT_CHARSET);
    }

    /**
     * 重新加载 properties 文件（指定字符集）
     *
     * @param fileName 文件名
     * @param charset 字符集
     * @return 重新加载的 Properties 对象
     */
    public static Properties reload(String fileName, String charset) {
        String cacheKey = buildCacheKey(fileName, charset);
        // The entry is removed before the load, so load misses the cache and reads the file again.
        // Callers still holding the old object keep the old values.
        PROPERTIES_CACHE.remove(cacheKey);
        return load(fileName, charset);
    }

    /**
     * 清除所有缓存
     */
    public static void clearCache() {
        PROPERTIES_CACHE.clear();
    }

    /**
     * 获取当前缓存的 key 集合
     *
     * @return 缓存 key 集合
     */
    public static Set<String> getCachedFiles() {
        // This is the map's live key view, so later loads, removals and clears show up in it.
        return PROPERTIES_CACHE.keySet();
    }

    /**
     * 安静地关闭 Closeable
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A close failure is dropped so it does not replace the result or the exception
                // from load's try block.
                closeable.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }
}
