// Stand-in for the LiveCode runtime's activity, which no registry serves: it only starts the
// service class that the app names.
package com.runrev.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class LiveCodeActivity extends Activity {

    public abstract Class getServiceClass();

    @Override
    protected void onCreate(Bundle p_saved_state) {
        super.onCreate(p_saved_state);
        startService(new Intent(this, getServiceClass()));
    }
}
