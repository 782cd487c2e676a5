package space.selnera.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch(Intent extra) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra != null) i.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    private static WebView web(MainActivity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchLoadsTheSiteAndMakesChannels() {
        MainActivity a = launch(null);
        assertEquals("https://app.example", shadowOf(web(a)).getLastLoadedUrl());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(PushService.CH_MSG));
        assertNotNull(nm.getNotificationChannel(PushService.CH_CALL));
    }
}
