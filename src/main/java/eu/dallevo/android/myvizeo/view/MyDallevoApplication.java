/*
 * Sets up app-wide services when the process starts. It logs the creation, initializes the
 * database through DatabaseProvider, and keeps a FirebaseAnalytics instance in the public
 * analytics field.
 */
package eu.dallevo.android.myvizeo.view;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AppUtils;
import unnamed.DatabaseProvider;

public class MyDallevoApplication extends Application {
    public FirebaseAnalytics analytics;
    @Override
    public void onCreate() {
        AppUtils.logInfoTagged("UI", this.getClass().getSimpleName() + " onCreate");
        super.onCreate();
        DatabaseProvider.initDatabase(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }
}
