/*
 * Starts ProcService and MsgService as soon as the application process is created, on top of
 * UZApplication's own setup.
 */
package com.nortavia;

import android.content.Intent;

import com.nortavia.service.MsgService;
import com.nortavia.service.ProcService;
import com.uzmap.pkg.uzapp.UZApplication;

public class App extends UZApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Intent proc = new Intent(App.this, ProcService.class);
        startService(proc);
        Intent msg = new Intent(App.this, MsgService.class);
        startService(msg);

    }

}
