package app.files.ui;

import android.app.NotificationManager;
import android.content.Context;

/** The notifications that show the end of a download, one per record id. */
public class Highlighter {

    private final NotificationManager manager;

    private Highlighter(NotificationManager manager) {
        this.manager = manager;
    }

    /** The notifications of this app, or null when the system has none. */
    public static Highlighter instance(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager == null ? null : new Highlighter(manager);
    }

    /** Takes away the notification of the record, e.g. after the record was deleted. */
    public void cancel(long id) {
        manager.cancel((int) id);
    }
}
