// Stand-in for Firebase Remote Config (not served here). Its "server" is the class-path file
// firebase_remote_config.properties (stubs/resources/): fetch() loads it, activateFetched() applies
// the fetched values. Values are served in the namespace "configns:firebase"; before activation, and for any
// other key or namespace, getString gives "" and getBoolean false.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

public final class FirebaseRemoteConfig {

    private static final String SERVER_FILE = "firebase_remote_config.properties";
    private static final String NAMESPACE = "configns:firebase";
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private volatile Properties fetched;
    private volatile Properties active = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** Fetch: loads the server file; the task fails if it cannot be read. */
    public Task<Void> fetch() {
        // Every fetch rereads the file on the main thread, with no cache or minimum fetch interval
        // as Firebase Remote Config has.
        return Tasks.call(new Handler(Looper.getMainLooper())::post, new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                Properties values = new Properties();
                try (InputStream in = FirebaseRemoteConfig.class.getClassLoader().getResourceAsStream(SERVER_FILE)) {
                    if (in == null) {
                        throw new FileNotFoundException(SERVER_FILE + " is not on the class path");
                    }
                    values.load(in);
                }
                fetched = values;
                return null;
            }
        });
    }

    /** Activate: the last fetched values become the ones served. */
    public void activateFetched() {
        if (fetched != null) {
            active = fetched;
        }
    }

    public String getString(String key, String namespace) {
        return NAMESPACE.equals(namespace) ? active.getProperty(key, "") : "";
    }

    public boolean getBoolean(String key, String namespace) {
        // Only "true" in any case counts here; Firebase Remote Config also accepts "1", "yes" and
        // "on".
        return Boolean.parseBoolean(getString(key, namespace).trim());
    }
}
