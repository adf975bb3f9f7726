/*
 * Checks that the launcher activity is mblandroid and that starting it queues mblandroidservice.
 * The service is matched by class name from its start intent, because only that intent is
 * recorded.
 */
package com.bellavan.assetsphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherActivityStartsTheAppService() throws Exception
    {
        assertEquals(mblandroid.class, AppStart.launch().getClass());
        assertEquals(mblandroidservice.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
