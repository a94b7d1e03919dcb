package com.mt.app.spaces.Text;

import android.text.Html;

/**
 * Text from the site as a notification shows it: markup dropped and entities decoded.
 */
public class Object {
    private final String text;

    public Object(String text) {
        this.text = text;
    }

    public String prepare() {
        return Html.fromHtml(text).toString().trim();
    }
}
