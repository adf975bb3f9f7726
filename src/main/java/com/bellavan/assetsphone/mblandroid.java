/*
 * Activity subclass of LiveCodeActivity whose getServiceClass override returns the
 * mblandroidservice class.
 */
package com.bellavan.assetsphone;

import com.runrev.android.LiveCodeActivity;

public class mblandroid extends LiveCodeActivity {

    @Override
    public Class getServiceClass() { return (mblandroidservice.class); }
}
