/*
 * Part of androidx.enterprise:enterprise-feedback that is missing beside the first commit's
 * KeyedAppStatesReporter (whose create() returns this class); the library is not served by any
 * registry here. Written from KeyedAppStatesReporter's constants and methods.
 */
package androidx.enterprise.feedback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Sends the states to every installed package that has a service for ACTION_APP_STATES and that
 * canPackageReceiveAppStates accepts (Play Store, device owner, profile owner): it binds to the
 * service, sends one Message (what WHAT_STATE or WHAT_IMMEDIATE_STATE, data holding the state
 * Bundles under APP_STATES) to its Messenger, and unbinds.
 */
final class DefaultKeyedAppStatesReporter extends KeyedAppStatesReporter {

  private final Context mContext;
  private final Executor mExecutor;

  /** Works on a single background thread. */
  DefaultKeyedAppStatesReporter(@NonNull Context context) {
    this(context, Executors.newSingleThreadExecutor());
  }

  DefaultKeyedAppStatesReporter(@NonNull Context context, @NonNull Executor executor) {
    mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    mExecutor = executor;
  }

  @Override
  public void setStates(@NonNull Collection<KeyedAppState> stateSet) {
    send(stateSet, WHAT_STATE);
  }

  @Override
  public void setStatesImmediate(@NonNull Collection<KeyedAppState> stateSet) {
    send(stateSet, WHAT_IMMEDIATE_STATE);
  }

  private void send(Collection<KeyedAppState> stateSet, final int what) {
    ArrayList<Bundle> stateBundles = new ArrayList<>();
    for (KeyedAppState state : stateSet) {
      stateBundles.add(state.toStateBundle());
    }
    final Bundle data = new Bundle();
    data.putParcelableArrayList(APP_STATES, stateBundles);
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        for (String packageName : receiverPackages()) {
          deliver(packageName, what, data);
        }
      }
    });
  }

  /** Installed packages with a service for ACTION_APP_STATES that may receive app states. */
  private Set<String> receiverPackages() {
    Set<String> packages = new LinkedHashSet<>();
    for (ResolveInfo info :
        mContext.getPackageManager().queryIntentServices(new Intent(ACTION_APP_STATES), 0)) {
      String packageName = info.serviceInfo.packageName;
      if (canPackageReceiveAppStates(mContext, packageName)) {
        packages.add(packageName);
      }
    }
    return packages;
  }

  /** Binds to the package's ACTION_APP_STATES service, sends the message there, and unbinds. */
  private void deliver(String packageName, final int what, final Bundle data) {
    ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, final IBinder service) {
        final ServiceConnection self = this;
        mExecutor.execute(new Runnable() {
          @Override
          public void run() {
            Message message = Message.obtain(null, what);
            message.setData(new Bundle(data));
            try {
              new Messenger(service).send(message);
            } catch (RemoteException e) {
              // The receiver has gone away; its states are lost with it.
            }
            mContext.unbindService(self);
          }
        });
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    };
    Intent intent = new Intent(ACTION_APP_STATES).setPackage(packageName);
    try {
      if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
        mContext.unbindService(connection);
      }
    } catch (SecurityException e) {
      // The service asks for a permission this app does not hold; the other packages still get
      // the states.
    }
  }
}
