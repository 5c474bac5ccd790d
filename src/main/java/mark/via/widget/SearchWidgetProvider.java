/*
 * Fills each home-screen widget instance with a layout whose clickable view opens the Shell
 * activity with the "mark.via.SEARCH" action. onUpdate builds one PendingIntent through
 * createSearchPendingIntent and attaches it to every valid widget id, using the flags chosen at
 * class load.
 */
package mark.via.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import mark.via.Shell;
import mark.vib.R;

public class SearchWidgetProvider extends AppWidgetProvider {

    /**
     * Set once in the static block; with request code 0, the same intent and FLAG_UPDATE_CURRENT,
     * repeated calls return one matching PendingIntent.
     */
    public final static int pendingFlags;

    public final PendingIntent createSearchPendingIntent(Context context) {
        Intent intent = new Intent(context, Shell.class);
        intent.setAction("mark.via.SEARCH");
        intent.setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, pendingFlags);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final PendingIntent pendingIntent = createSearchPendingIntent(context);
        for (int appWidgetId : appWidgetIds) {
            // Invalid ids are skipped so no update goes to an unallocated widget.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout001f);
                views.setOnClickPendingIntent(R.id.id0048, pendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    static {
        // FLAG_IMMUTABLE exists only from API 23 (M), so older releases use FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    }

}
