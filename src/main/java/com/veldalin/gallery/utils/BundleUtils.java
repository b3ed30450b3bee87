package com.veldalin.gallery.utils;

/**
 * Keys for Intent and Bundle extras.
 */
public class BundleUtils {
    /**
     * Prefixes the key with the class name, so extras of different screens cannot collide.
     * For example ImageViewActivity and "EXTRA_ENGINE" give
     * "com.veldalin.gallery.ImageViewActivity.EXTRA_ENGINE".
     */
    public static String buildKey(Class<?> clazz, String key) {
        return clazz.getName() + "." + key;
    }
}
