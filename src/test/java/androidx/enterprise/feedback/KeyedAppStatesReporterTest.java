/*
 * Robolectric tests for KeyedAppStatesReporter. They install packages whose ACTION_APP_STATES
 * service binds to a Messenger that records each Message, then check which packages receive the
 * states. The first test makes one package the device owner and expects delivery to it and to the
 * Play Store package only, decoding the sent bundle back through ReceivedKeyedAppState. The second
 * checks that decoding rejects a bundle without a key. Messages reach the recording handlers only
 * when the main looper is idled.
 */
package androidx.enterprise.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.calririo.connect.mobile.full.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The enterprise feedback reporter delivering keyed app states to the device's EMM. */
public class KeyedAppStatesReporterTest extends AppTestCase {

    /**
     * Robolectric's application for the current test; its package manager and shadow are what the
     * helper and tests configure.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statesReachTheDeviceOwnerAndPlayStoreButNotAnUnknownPackage() {
        List<Message> owner = statesService("com.example.emm");
        List<Message> playStore = statesService(KeyedAppStatesReporter.PHONESKY_PACKAGE_NAME);
        List<Message> unknown = statesService("com.example.other");
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName("com.example.emm", "com.example.emm.Admin"));
        // Runnable::run as the executor runs each submitted task at once, on the calling thread.
        KeyedAppStatesReporter reporter = KeyedAppStatesReporter.create(app, Runnable::run);
        KeyedAppState state = KeyedAppState.builder().setKey("sync").setSeverity(KeyedAppState.SEVERITY_ERROR)
                .setMessage("contacts upload failed").setData("code=500").build();

        reporter.setStates(List.of(state));
        // Delivers the queued messages to the recording handlers; until this runs, each list is
        // still empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, owner.size());
        assertEquals(KeyedAppStatesReporter.WHAT_STATE, owner.get(0).what);
        ArrayList<Bundle> bundles = owner.get(0).getData().getParcelableArrayList(KeyedAppStatesReporter.APP_STATES);
        // The package name and the number are supplied as arguments here, not read from the
        // bundle, so the package check below only confirms that fromBundle keeps the argument.
        ReceivedKeyedAppState received = ReceivedKeyedAppState.fromBundle(bundles.get(0), "com.example.app", 42L);
        assertEquals("sync", received.getKey());
        assertEquals(KeyedAppState.SEVERITY_ERROR, received.getSeverity());
        assertEquals("contacts upload failed", received.getMessage());
        assertEquals("code=500", received.getData());
        assertEquals("com.example.app", received.getPackageName());
        assertEquals(1, playStore.size());
        // com.example.other offers the same service but is neither the device owner nor the Play
        // Store package.
        assertTrue(unknown.isEmpty());

        reporter.setStatesImmediate(List.of(state));
        shadowOf(Looper.getMainLooper()).idle();
        // The owner's list now holds a second message, sent under the immediate code rather than
        // WHAT_STATE.
        assertEquals(KeyedAppStatesReporter.WHAT_IMMEDIATE_STATE, owner.get(1).what);
    }

    @Test
    public void aBundleWithoutAKeyIsNotAReceivedState() {
        Bundle bundle = new Bundle();
        // Only a severity is set, and the missing key is what must make fromBundle throw.
        bundle.putInt(KeyedAppStatesReporter.APP_STATE_SEVERITY, KeyedAppState.SEVERITY_INFO);

        assertThrows(IllegalArgumentException.class,
                () -> ReceivedKeyedAppState.fromBundle(bundle, "com.example.app", 0L));
    }

    /** Installs a package with an ACTION_APP_STATES service whose binder records what it gets. */
    private List<Message> statesService(String packageName) {
        // Robolectric's package manager must know both the package and its service with a matching
        // filter before a bind by action and package can find them.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName service = new ComponentName(packageName, packageName + ".StatesService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(KeyedAppStatesReporter.ACTION_APP_STATES));

        List<Message> received = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                received.add(Message.obtain(message));
            }
        };
        // Routes a bind for this action and package to the service name and the Messenger's
        // binder, so whatever the reporter sends lands in received.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(KeyedAppStatesReporter.ACTION_APP_STATES).setPackage(packageName),
                service, new Messenger(handler).getBinder());
        return received;
    }
}
