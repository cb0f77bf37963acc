package com.calririo.connect.mobile.full;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.calririo.connect.stub.UepStandIn;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app from its manifest under Robolectric, with the UEP stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected UepStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = UepStandIn.start();
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop();
        // Firebase instances are cleared so that the next test's application can initialise
        // Firebase again.
        FirebaseApp.clearInstancesForTest();
        // JobIntentService keeps its enqueuers, and with them this test's JobScheduler, statically.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (callbacks of the HTTP clients come late). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about 5 s. It never fails by itself, so the
        // caller's next assertion must check the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs whatever the final callback posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
