package cc.obvino.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//The start, not run by plain mvn test: MainActivity under Robolectric from a launcher intent, a
//link (-Durl=...) or shared text (-Dshare=...), printing the URL that the WebView loaded.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String url = System.getProperty("url"), share = System.getProperty("share");
        Intent intent = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            : share != null ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
            : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        System.out.println(MainActivityTest.loaded(MainActivityTest.start(intent)));
    }
}
