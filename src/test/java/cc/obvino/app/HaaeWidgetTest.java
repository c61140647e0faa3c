/*
 * Builds the home-screen widget through Robolectric's widget manager and clicks each of its three
 * buttons. For each one it checks the label and that the click starts MainActivity with a view
 * intent on the app's host carrying that button's action. The last intent is then used for a real
 * activity start, to show the page loads that URL unchanged.
 */
package cc.obvino.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HaaeWidgetTest {

    @Test
    public void eachButtonOpensTheAppAtItsAction() {
        var manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        View widget = manager.getViewFor(manager.createWidget(HaaeWidget.class, R.layout.haae_widget));
        var app = shadowOf(RuntimeEnvironment.getApplication());
        int[] ids = {R.id.widget_ask, R.id.widget_talk, R.id.widget_camera};
        String[] words = {"Ask", "Talk", "Camera"}, actions = {"new", "talk", "camera"};
        Intent started = null;
        // ids, words and actions are parallel arrays: index 2 pairs the camera button with its
        // Camera label and the camera action.
        for (int i = 0; i < ids.length; i++) {
            View view = widget.findViewById(ids[i]);
            assertEquals(words[i], ((TextView) view).getText().toString());
            view.performClick();
            started = app.getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("https://app.shell.example/?do=" + actions[i], started.getDataString());
        }
        assertEquals("https://app.shell.example/?do=camera", MainActivityTest.loaded(MainActivityTest.start(started)));
    }
}
