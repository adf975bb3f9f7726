/*
 * Starts the app under Robolectric the way the launcher would: launch() resolves the manifest's
 * launch intent and sets up that activity, and start() then creates the service that the activity
 * asked to start. Other examples and tests reuse launch() to get a running activity.
 */
package com.bellavan.assetsphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android does, and prints which activity and service started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    /**
     * Resolves the launcher intent that the manifest declares and starts that activity.
     */
    public static Activity launch() throws Exception
    {
        Application t_app = RuntimeEnvironment.getApplication();
        Intent t_launch = t_app.getPackageManager().getLaunchIntentForPackage(t_app.getPackageName());
        Class<? extends Activity> t_class = Class.forName(t_launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so onCreate, and any service
        // it starts, has run before this returns.
        return Robolectric.buildActivity(t_class, t_launch).setup().get();
    }

    @Test
    public void start() throws Exception
    {
        Activity t_activity = launch();
        Intent t_intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> t_class = Class.forName(t_intent.getComponent().getClassName()).asSubclass(Service.class);
        // buildService only instantiates the service; create() and startCommand run onCreate and
        // onStartCommand.
        Service t_service = Robolectric.buildService(t_class, t_intent).create().startCommand(0, 1).get();
        System.out.println("activity started: " + t_activity.getClass().getName());
        System.out.println("service started: " + t_service.getClass().getName());
    }
}
