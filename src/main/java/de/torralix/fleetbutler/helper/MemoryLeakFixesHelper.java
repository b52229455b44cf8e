package de.torralix.fleetbutler.helper;

import android.content.Context;
import android.os.UserManager;
import android.util.Log;

public class MemoryLeakFixesHelper {

    /**
     * UserManager keeps the context of its first caller. Creating it here binds it to the
     * application context, so no activity is leaked through it.
     */
    public static void fixUserManager(Context context) {
        try {
            UserManager.class.getMethod("get", Context.class).invoke(null, context.getApplicationContext());
        } catch (Exception e) {
            Log.w("MemoryLeakFixesHelper", "UserManager.get is not available", e);
        }
    }
}
