/*
 * Immutable holder for a dialog's title, button label and body text, with a toString that prints
 * all three.
 */
package com.talrator.mysdk.core.antiaddiction;

public class DialogData {
    private final String title;
    private final String button;
    private final String body;

    public DialogData(String title, String button, String body) {
        this.title = title;
        this.button = button;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getButton() {
        return button;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // The printed prefix is Data, not the class name.
        return "Data{" +
                "title='" + title + '\'' +
                ", button='" + button + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
