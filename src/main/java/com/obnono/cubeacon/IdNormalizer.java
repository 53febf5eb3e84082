package com.obnono.cubeacon;

/**
 * Conversions of setting values and ids.
 */
class IdNormalizer {

    /**
     * @return the value as trimmed text, null when it is null or blank
     */
    static String toStringValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        // Blank text such as "  " gives null.
        return text.isEmpty() ? null : text;
    }

    /**
     * @return true only for the text "true", in any case
     */
    static boolean toBooleanValue(Object value) {
        // Null, blank or anything but "true" gives false.
        return Boolean.parseBoolean(toStringValue(value));
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException.
     */
    static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Only trims; case is kept, unlike GeoHelper.normalizeName.
     */
    static String normalize(String regionId) {
        return regionId == null ? null : regionId.trim();
    }
}
