/*
 * Holds a single int constant, 0, behind a private constructor.
 */
package com.lordalio.suarahantuseramoffline;

final class AdConstants {
    static final int DEFAULT_TYPE_CODE = 0;

    private AdConstants() {
    }
}
