package com.lordalio.suarahantuseramoffline;

import java.util.List;

/**
 * The entries a playlist file lists, in its order, each as a location AudioService can play.
 */
final class PlaylistResult {
    final List<String> entries;

    PlaylistResult(final List<String> entries) {
        this.entries = entries;
    }
}
