package androidx.enterprise.feedback;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Reports keyed app states.
 *
 * <p>Use {@link #create} to get a default {@link KeyedAppStatesReporter} and then call {@link
 * #setStates(Collection)} or {@link #setStatesImmediate(Collection)} to report the keyed app
 * states.
 *
 * <p>Use {@link #setStates(Collection)} for non-urgent keyed app state reporting and {@link
 * #setStatesImmediate(Collection)} for urgent reporting.
 */
public abstract class KeyedAppStatesReporter {

  /**
   * Creates a reporter using the default implementation.
   *
   * @param context the {@link Context}
   * @return the reporter
   */
  public static KeyedAppStatesReporter create(@NonNull Context context) {
    return new DefaultKeyedAppStatesReporter(context);
  }

  /**
   * Creates a reporter using the default implementation.
   *
   * @param context  the {@link Context}
   * @param executor the {@link Executor} used by the reporter
   * @return the reporter
   */
  public static KeyedAppStatesReporter create(
      @NonNull Context context, @NonNull Executor executor) {
    return new DefaultKeyedAppStatesReporter(context, executor);
  }

  /**
   * Reports a collection of keyed app states.
   *
   * @param stateSet set of keyed app states to report
   */
  public abstract void setStates(@NonNull Collection<KeyedAppState> stateSet);

  /**
   * Reports a collection of keyed app states immediately.
   *
   * @param stateSet set of keyed app states to report immediately
   */
  public abstract void setStatesImmediate(@NonNull Collection<KeyedAppState> stateSet);

  /**
   * Bundle keys and action strings are shared by sender and receiver, so changing any value breaks
   * reading of states sent with the old value.
   */
  static final String APP_STATES = "androidx.enterprise.feedback.APP_STATES";
  static final String ACTION_APP_STATES = "androidx.enterprise.feedback.action.APP_STATES";

  static final String APP_STATE_KEY = "androidx.enterprise.feedback.APP_STATE_KEY";
  static final String APP_STATE_SEVERITY = "androidx.enterprise.feedback.APP_STATE_SEVERITY";
  static final String APP_STATE_MESSAGE = "androidx.enterprise.feedback.APP_STATE_MESSAGE";
  static final String APP_STATE_DATA = "androidx.enterprise.feedback.APP_STATE_DATA";

  /**
   * Accepts the package named by PHONESKY_PACKAGE_NAME, or any package that is device owner or
   * profile owner, and rejects every other package. A null packageName throws on equals.
   */
  static boolean canPackageReceiveAppStates(Context context, String packageName) {
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // The fixed package name is checked first, so it passes even without owner status and without
    // a DevicePolicyManager lookup.
    return packageName.equals(PHONESKY_PACKAGE_NAME)
        || devicePolicyManager.isDeviceOwnerApp(packageName)
        || devicePolicyManager.isProfileOwnerApp(packageName);
  }

  static final String PHONESKY_PACKAGE_NAME = "com.android.vending";

  /**
   * Message codes that tell ordinary state reports apart from immediate ones; the two values must
   * stay distinct.
   */
  static final int WHAT_STATE = 1;
  static final int WHAT_IMMEDIATE_STATE = 2;

  /**
   * Package-private so subclasses can only be declared in this package; callers obtain instances
   * through create.
   */
  KeyedAppStatesReporter() {
  }
}
