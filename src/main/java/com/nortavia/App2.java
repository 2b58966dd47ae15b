/*
 * Starts ProcService and MsgService when the process is created, like App, but on the plain
 * Android Application base.
 */
package com.nortavia;

import android.content.Intent;

import com.nortavia.service.MsgService;
import com.nortavia.service.ProcService;

public class App2 extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Intent proc = new Intent(App2.this, ProcService.class);
        startService(proc);
        Intent msg = new Intent(App2.this, MsgService.class);
        startService(msg);
    }

}
