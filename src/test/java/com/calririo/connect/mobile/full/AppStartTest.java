/*
 * A single end-to-end Robolectric test. It opens UEPSelectorActivity with the app's launch intent,
 * saves a PNG of the rendered screen, submits standIn's host and waits until the web app screen is
 * started. It then checks the domain extra, the stored domain preferences, and that the first
 * request standIn recorded was the coven discovery path.
 */
package com.calririo.connect.mobile.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app as a phone runs it, from its launcher screen to the web app, against the UEP
 * stand-in. Writes the launcher screen to target/screen-uep-selector.png.
 */
public class AppStartTest extends AppTestCase {

    @Test
    public void launcherProbesTheDomainAndOpensTheWebApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ConnectMeApplication);
        // Without camera and microphone the selector starts onboarding first, so both are granted
        // here to reach the web app directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        // The launch intent comes from the manifest's launcher entry, as a home screen would send
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<UEPSelectorActivity> controller =
                Robolectric.buildActivity(UEPSelectorActivity.class, launch).setup();
        UEPSelectorActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.uep_domain_edittext)).setText(standIn.host());
        writeScreen(activity.getWindow().getDecorView(), new File("target/screen-uep-selector.png"));

        activity.onSubmitButtonClicked(null);
        // The domain probe answers asynchronously, so the test waits for the started activity
        // instead of reading it at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent webApp = shadowOf(activity).getNextStartedActivity();
        assertNotNull(webApp);
        assertEquals(WebAppActivity.class.getName(), webApp.getComponent().getClassName());
        assertEquals(standIn.host(), webApp.getStringExtra("uep_domain"));
        SharedPreferences prefs = app.getSharedPreferences("USER_PREFERENCE", 0);
        assertEquals(standIn.host(), prefs.getString("PREF_UEP_DOMAIN", null));
        assertTrue(prefs.getBoolean("is_coven_domain", false));
        // Only the first request is checked; the probe must begin with the coven path on the
        // entered host.
        assertEquals("/.well-known/coven", standIn.requests().get(0).path);
    }

    private static void writeScreen(View root, File file) throws Exception {
        // Takes the decor view's laid-out size; createBitmap throws on a zero width or height, so
        // this relies on setup having measured and laid out the view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when it does not exist yet, so the write works on a fresh
        // checkout.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
