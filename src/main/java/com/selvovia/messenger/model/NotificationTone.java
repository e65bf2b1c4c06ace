package com.selvovia.messenger.model;

import android.text.TextUtils;

/**
 * A notification sound: its title and its uri as a string. Stored as JSON (Gson) in the user
 * preferences. Two tones are equal when their uris are, so a stored tone is found in a freshly
 * read list.
 */
public class NotificationTone {

    private String title;
    private String uri;

    public NotificationTone(final String title, final String uri) {
        this.title = title;
        this.uri = uri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return TextUtils.equals(uri, ((NotificationTone) o).uri);
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    /**
     * The title, as the tone list shows it.
     */
    @Override
    public String toString() {
        return title;
    }
}
