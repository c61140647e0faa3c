package cc.obvino.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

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
        Intent started = null;
        for (String[] button : new String[][] {{"new", "Ask"}, {"talk", "Talk"}, {"camera", "Camera"}}) {
            View view = widget.findViewById(button[1].equals("Ask") ? R.id.widget_ask
                : button[1].equals("Talk") ? R.id.widget_talk : R.id.widget_camera);
            assertEquals(button[1], ((android.widget.TextView) view).getText().toString());
            view.performClick();
            started = app.getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("https://app.shell.example/?do=" + button[0], started.getDataString());
        }
        assertEquals("https://app.shell.example/?do=camera", MainActivityTest.loaded(MainActivityTest.start(started)));
    }
}
