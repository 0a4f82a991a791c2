package com.lordalio.suarahantuseramoffline;

/**
 * One track of a playlist: its title and description, where its audio is, and its track type.
 */
final class AudioItem {
    final String title;
    final String description;
    final String location;
    final String trackType;

    AudioItem(final String title, final String description, final String location, final String trackType) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.trackType = trackType;
    }
}
