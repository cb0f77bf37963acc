/*
 * Part of androidx.enterprise:enterprise-feedback that is missing beside the first commit's
 * KeyedAppStatesReporter and ReceivedKeyedAppState; the library is not served by any registry
 * here. Written from those two files: AutoValue (as ReceivedKeyedAppState) generates
 * AutoValue_KeyedAppState.
 */
package androidx.enterprise.feedback;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.auto.value.AutoValue;

/** A keyed app state to report with {@link KeyedAppStatesReporter}. */
@AutoValue
public abstract class KeyedAppState {

  /** Severity of a state that is information only. */
  public static final int SEVERITY_INFO = 1;
  /** Severity of a state that reports an error. */
  public static final int SEVERITY_ERROR = 2;

  /** A builder with severity {@link #SEVERITY_INFO}; key is required. */
  public static KeyedAppStateBuilder builder() {
    return new AutoValue_KeyedAppState.Builder().setSeverity(SEVERITY_INFO);
  }

  @NonNull
  public abstract String getKey();

  public abstract int getSeverity();

  @Nullable
  public abstract String getMessage();

  @Nullable
  public abstract String getData();

  /** The state as a Bundle under the reporter's keys, as ReceivedKeyedAppState.fromBundle reads it. */
  Bundle toStateBundle() {
    Bundle bundle = new Bundle();
    bundle.putString(KeyedAppStatesReporter.APP_STATE_KEY, getKey());
    bundle.putInt(KeyedAppStatesReporter.APP_STATE_SEVERITY, getSeverity());
    bundle.putString(KeyedAppStatesReporter.APP_STATE_MESSAGE, getMessage());
    bundle.putString(KeyedAppStatesReporter.APP_STATE_DATA, getData());
    return bundle;
  }

  /** True if the Bundle holds a key and a known severity, the parts every state has. */
  static boolean isValid(Bundle bundle) {
    return bundle.getString(KeyedAppStatesReporter.APP_STATE_KEY) != null
        && isValidSeverity(bundle.getInt(KeyedAppStatesReporter.APP_STATE_SEVERITY));
  }

  private static boolean isValidSeverity(int severity) {
    return severity == SEVERITY_INFO || severity == SEVERITY_ERROR;
  }

  KeyedAppState() {
  }

  /** Builds a state; build() fails without a key or with an unknown severity. */
  @AutoValue.Builder
  public abstract static class KeyedAppStateBuilder {
    KeyedAppStateBuilder() {
    }

    public abstract KeyedAppStateBuilder setKey(@NonNull String key);

    public abstract KeyedAppStateBuilder setSeverity(int severity);

    public abstract KeyedAppStateBuilder setMessage(@Nullable String message);

    public abstract KeyedAppStateBuilder setData(@Nullable String data);

    abstract KeyedAppState autoBuild();

    public KeyedAppState build() {
      KeyedAppState state = autoBuild();
      if (!isValidSeverity(state.getSeverity())) {
        throw new IllegalArgumentException("Unknown severity: " + state.getSeverity());
      }
      return state;
    }
  }
}
