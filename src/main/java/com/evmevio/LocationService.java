package com.evmevio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity and stopped in its onDestroy. As a started service it keeps the app's
 * process running while MainCycle logs.
 */
public class LocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
