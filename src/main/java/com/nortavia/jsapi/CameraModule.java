/*
 * Opens a native camera screen for the page and reports its outcome back. jsmethod_camera stores
 * the calling context and starts CameraActivity for a result. onActivityResult later answers that
 * stored context with the returned KEY extra. Because the context lives in one field, a second
 * call before the first returns replaces the context that gets the answer.
 */
package com.nortavia.jsapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortavia.utils.HMap;
import com.nortavia.widget.camera.CameraActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class CameraModule extends UZModule {

    private static final int ERRO = 1;              
    private static final int SUCCESE = 2;
    private  UZModuleContext context;
    Bundle bundle=null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch is on the result code, not the request code: 1 answers with an error and 2 with
        // a success. Any other code sends nothing to the page.
        switch (resultCode){
            case ERRO:
                context.error(new JSONObject(), new JSONObject(HMap.init(1).add("Key",
                        data.getStringExtra("KEY"))), true);
                break;
            case SUCCESE:
            	Log.e("KEY",data.getStringExtra("KEY"));
                context.success(new JSONObject(HMap.init().add("Key",
                        data.getStringExtra("KEY"))), false);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public CameraModule(UZWebView webView) {
        super(webView);
    }
	
    public void jsmethod_camera(UZModuleContext mc){//跳转到拍照页面
    	this.context = mc;
        Intent intent = new Intent();
        intent.setClass( mContext,CameraActivity . class);
        // The request code passed is ERRO's value 1; onActivityResult never looks at it.
        startActivityForResult(intent, ERRO);
      
    }
	
}
