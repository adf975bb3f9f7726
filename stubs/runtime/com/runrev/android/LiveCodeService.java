// Stand-in for the LiveCode runtime's service, which no registry serves: a plain Service.
package com.runrev.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LiveCodeService extends Service {

    @Override
    public IBinder onBind(Intent p_intent) { return null; }
}
