/*
 * Renders search widgets exactly as SearchWidgetProvider does, but inflates R.layout.layout0020
 * instead. A tap on view R.id.id0048 launches Shell with the "mark.via.SEARCH" action, restricted
 * to this package. Each onUpdate call shares one PendingIntent across all widget ids it receives.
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

public class TransparentSearchWidgetProvider extends AppWidgetProvider {

    /**
     * Computed once when the class loads and used for every PendingIntent this provider creates.
     */
    public final static int pendingFlags;

    public final PendingIntent createSearchPendingIntent(Context context) {
        Intent intent = new Intent(context, Shell.class);
        intent.setAction("mark.via.SEARCH");
        // Pinning the package keeps the search intent inside this app.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, pendingFlags);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final PendingIntent pendingIntent = createSearchPendingIntent(context);
        for (int appWidgetId : appWidgetIds) {
            // AppWidgetManager.INVALID_APPWIDGET_ID entries get no RemoteViews update.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout0020);
                views.setOnClickPendingIntent(R.id.id0048, pendingIntent);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    static {
        // Only API 23 and later accept FLAG_IMMUTABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        else
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    }

}
