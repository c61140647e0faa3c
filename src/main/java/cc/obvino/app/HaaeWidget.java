/*
 * Builds the home-screen widget so that each of its three buttons opens MainActivity at a
 * different action path of the web app. onUpdate applies the same RemoteViews to every widget id
 * it receives. open wraps each path in an activity PendingIntent, and MainActivity's intent
 * handling loads that path.
 */
package cc.obvino.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

//Home-screen widget: ask / talk / camera, each opening the app
//straight at that action.
public class HaaeWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.haae_widget);
            views.setOnClickPendingIntent(R.id.widget_ask, open(context, 1, "/?do=new"));
            views.setOnClickPendingIntent(R.id.widget_talk, open(context, 2, "/?do=talk"));
            views.setOnClickPendingIntent(R.id.widget_camera, open(context, 3, "/?do=camera"));
            manager.updateAppWidget(id, views);
        }
    }

    /**
     * The request codes 1, 2 and 3 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT reuses
     * a matching one but replaces its extras. NEW_TASK is needed because the launcher starts the
     * activity from outside the app's tasks.
     */
    private static PendingIntent open(Context context, int code, String path) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://app.shell.example" + path),
                context,
                MainActivity.class
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
                context, code, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }
}
