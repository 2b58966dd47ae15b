/*
 * Runs as the app's background service that logs users into the messaging network layer (NLayer)
 * and relays requests from bound clients to it. On creation it loads the project settings:
 * manifest meta-data on first run, cached in default SharedPreferences after that. It then starts
 * NLayer and listens for connectivity changes. Logins run on NLayer.ctp and are reported through
 * broadcasts and the client's Callback. Credentials and a pending callback are kept in fields so a
 * login asked for while offline can be replayed in onNetworkEnable; those methods are synchronized
 * on the service.
 */
package com.nortavia.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nortavia.netinfo.NetCodec;
import com.nortavia.utils.HMap;
import com.nortavia.utils.TL;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MsgService extends BaseService {

	/**
	 * True while a login requested offline waits in usr, pwd and cbk for the network to return.
	 */
	private boolean delay=false;
	private String usr, pwd;
	private Callback cbk;
	/**
	 * Static settings shared by all instances, filled once in onCreate from preferences or
	 * manifest meta-data.
	 */
	static Integer mode;
	static String pn;
	static String ver;
	static String sec;
	static boolean autoLogin;
	SharedPreferences sp;

	@Override
	public void onDestroy() {
		Log.i(getName(), "oh~,正要关闭底层系统数据服务了~~");
		NLayer.doOffLine(2);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("######", "--->####>--->");
		// START_STICKY lets the system recreate the service after it is killed, which runs
		// onCreate again.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("----", "--->--->--->");
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		pn = sp.getString("-==KEY_PN==-", "-");
		// "-" is the default for a missing key, so it marks a first run where nothing has been
		// cached yet.
		if ("-".equals(pn)) {
			try {
				ApplicationInfo pi = getPackageManager().getApplicationInfo(
						getPackageName(), PackageManager.GET_META_DATA);
				pn = pi.metaData.getString("com.nortavia.PN_KEY");
				sec = pi.metaData.getString("com.nortavia.SEC_KEY");
				// Bundle.getInt returns 0 when the key is missing, so mode falls back to 0.
				mode = pi.metaData.getInt("com.nortavia.MODE_KEY");
				ver = pi.metaData.getString("com.nortavia.VER_KEY");
				autoLogin = pi.metaData.getBoolean("com.nortavia.AUTOLOGIN_KEY",true);
				
				if (ver == null) {
					ver = "zh";
				}
				sp.edit().putString("-==KEY_PN==-", pn)
						.putString("-==KEY_SEC==-", sec)
						.putString("-==KEY_VER==-", ver)
						.putInt("-==KEY_MODE==-", mode)
						.putBoolean("-==KEY_AUTO_LOGIN==-", autoLogin)
						.commit();
			} catch (Exception e1) {
				Log.e("MSF", "加载项目授权配置信息错误");
				// Returning here skips NLayer setup and receiver registration, so the service
				// stops without ever being started.
				stopSelf();
				return;
			}
		} else {
			sec = sp.getString("-==KEY_SEC==-", "-");
			mode = sp.getInt("-==KEY_MODE==-", 0);
			ver = sp.getString("-==KEY_VER==-", "zh");
			autoLogin = sp.getBoolean("-==KEY_AUTO_LOGIN==-",true);
		}
		NLayer.connInfo = new NConnInfo(this, pn + "-" + ver, mode);

		// Any nonzero mode collapses to 1 for NLayer.init.
		NLayer.init(mode != 0 ? 1 : 0);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("::com.nortavia.service.ProcService");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, intentFilter);

		// The device is registered in the background only when no id is stored and a network is
		// up; otherwise doInitDevInfo runs later inside login.
		if ("-".equals(sp.getString("==KEY_DEV==", "-"))&&isNetworkAvailable()) {
			NLayer.ctp.submit(new Runnable() {
				@Override
				public void run() {
					doInitDevInfo();
				}
			});
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MessageImpl();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("UNBIND", "do clear lsn and callback interface.");
		return super.onUnbind(intent);
	}

	/**
	 * Returns 0 when the stored cid is already online, otherwise the result code of a blocking
	 * login with the remembered usr and pwd.
	 */
	private int doOnLine() {
		int x = 0;
		String cid = sp.getString("-==KEY_CID==-", null);
		String ud = sp.getString("-==KEY_UD==-", null);
		if (NLayer.isOnLine(cid)) {
			Log.d("NLayer", String.format("[%s,%s]已经登录在线", cid, ud));
		} else {
			x = doLogin(usr, pwd);
		}
		return x;
	}

	@Override
	protected synchronized void onNetworkEnable() {
		// When autoLogin is false, regained connectivity triggers nothing. Otherwise a deferred
		// login takes priority, then a fresh login if no session is active; an active session only
		// re-announces itself.
		if(autoLogin){
		if(delay){
			doLogin(usr, pwd, cbk);
			delay=false;
			cbk=null;
		}else if (NLayer.curr_login_cid == null) {
			doOnLine();
		} else {
			sendBroadcast("com.nortavia.login");
			Log.w("CLI", NLayer.curr_login_cid);
		}
		}
	} 
	
	/**
	 * Logs in at once when a network is up; otherwise remembers the credentials and callback for
	 * onNetworkEnable.
	 */
	synchronized void setLoginDelay(String usr,String pwd,Callback _cbk){
		if (TL.isEmpty(usr, pwd)) {
			sendBroadcast("com.nortavia.login.error");
		} else if (isNetworkAvailable()) {
			doLogin(usr, pwd, _cbk);
			cbk=null;
			delay=false;
		} else {
			this.usr = usr;
			this.pwd = pwd;
			cbk=_cbk;
			delay=true;
		}
	}

	@Override
	protected synchronized void onNetworkDisable() {}

	void sendBroadcast(String msg) {
		Intent intent = new Intent();
		intent.setAction(msg);
		sendBroadcast(intent);
	}
 

	/**
	 * Returns the cached device id, or asks the server to register one. The reply is stored only
	 * if the TL.isNotEmpty check passes, so a failed attempt is retried on the next call.
	 */
	String doInitDevInfo() {
		String dev = sp.getString("==KEY_DEV==", "-");
		if ("-".equals(dev)) {
			dev = NetCodec.nget(TL.hosts(mode,"dev.reg?DEE="
					+ NetCodec.encode(Config.getDevInfo(getBaseContext()))));
			if (TL.isNotEmpty(dev)) {
				Log.d("INIT DEV", "检测到设备还没有初始化，现初始化中……>" + dev);
				sp.edit().putString("==KEY_DEV==", dev).commit();
			}
		}
		return dev;
	}

	/**
	 * Blocks the caller for up to 20 seconds. Codes: -4 from the TL.isEmpty check on the
	 * credentials, or when the task fails or times out; -3 with no device id; -2 when the server
	 * reply has an error; -1 on any other exception; otherwise the value of NLayer.onLine.
	 */
	int doLogin(final String _usr, final String _pwd) {
		if (TL.isEmpty(_usr, _pwd)) {
			return -4;
		}
		NLayer._init_nlayer();
		Future<Integer> rs = NLayer.ctp.submit(new Callable<Integer>() {
			// Tries a second time after 500 ms when decoding fails and a network is still up. If
			// both tries fail, it builds an error JSON with code 100, which call turns into -2.
			private String getToken(final String devId, boolean retry) {
				String data = NetCodec.nget(TL.hosts(mode,"usr.auth?data="
						+ NetCodec.encode(HMap.init(8).add("PN", pn)
								.add("SEC", sec).add("MODE", mode)
								.add("acc", _usr).add("pwd", _pwd)
								.add("dev", devId).add("ver", ver).toJson())));
				String s;
				try {
					s = NetCodec.decode(data);
				} catch (Exception e1) {
					if (retry && isNetworkAvailable()) {
						sleep();
						s = getToken(devId, false);
					} else {
						s = "{\"error\":\"no network\",\"code\":100}";
					}
				}
				return s;
			}

			@Override
			public Integer call() throws Exception {
				try {
					String _devId = doInitDevInfo();
					if (TL.isEmpty(_devId)) {
						return -3;
					}

					JSONObject obj = new JSONObject(getToken(_devId, true));

					String msg = obj.optString("error", "--");
					// The reply has no "error" field, so it carries the session parameters.
					if ("--".equals(msg)) {// 获取token参数OK.
						String host = obj.getString("HOST");
						int port = obj.getInt("PORT");
						String cid = obj.getString("CID");
						String tk = obj.getString("TK");
						String ud = obj.getString("UD");
						// The server may override mode; the network-layer user name becomes pn and
						// that mode, for example "demo.1".
						int _mode = obj.optInt("MODE", mode);
						Log.i("some config is ", String.format(
								"%s,%s,%s,%s,%s,%d", pn, cid, ud,
								host, port, _mode));
						int rs = NLayer.onLine(host, port, String.format(
								"%s.%d", pn, _mode), sec, cid, tk, ud);
						// The current cid is set and the session saved only on success, so
						// doOnLine and later logins can find it.
						if ( rs == 0 ) {// 可以正常登录
							NLayer.curr_login_cid=cid;
							sendBroadcast("com.nortavia.login");
							// 初始化用户空间------
							NLayer.connInfo.initUsr(cid);
							sp.edit().putString("-==KEY_HOST==-", host)
									.putString("-==KEY_CID==-", cid)
									.putString("-==KEY_TK==-", tk)
									.putString("-==KEY_UD==-", ud)
									.putInt("-==KEY_PORT==-", port).commit();
						}
						return rs;
					} else {
						sendBroadcast(new Intent()
								.setAction("com.nortavia.login.authz.fails")
								.putExtra("MSG", msg)
								.putExtra("CODE", obj.optInt("code", -1)));
						return -2;
					}
				} catch (Exception e) {
					Log.e("ERROR", "Exception ", e);
				}
				return -1;
			}

			private void sleep() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		try {
			return rs.get(20L, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.i("LOGIN ERR", String.format("Login fails %s", _usr),
					e);
			return -4;
		}
	}

	/**
	 * Asynchronous form that reports through broadcasts and the callback. Repeating the same
	 * credentials while a session is active answers 0 at once without contacting the server.
	 */
	void doLogin(final String _usr, final String _pwd, final Callback _cbk) {
		if (TL.isEmpty(_usr, _pwd)) {
			sendBroadcast("com.nortavia.login.paraerr");
		} else if (NLayer.curr_login_cid != null
				&& _usr.equals(this.usr) && _pwd.equals(this.pwd)) {
			try {
				sendBroadcast("com.nortavia.login");
				if (_cbk != null)
					_cbk.proc(0, true, "");
			} catch (RemoteException e) {
			}
		} else {
			this.usr = _usr;
			this.pwd = _pwd;
			NLayer.ctp.submit(new Runnable() {
				@Override
				public void run() {
					int vl = doLogin(_usr, _pwd);
					// Result 5 gets one more login attempt before being reported.
					if (vl == 5) {
						vl = doLogin(_usr, _pwd);
					}
					if (vl != 0) {
						sendBroadcast("com.nortavia.login.error");
					}
					if (_cbk != null) {
						try {
							_cbk.proc(vl, true, "");
						} catch (RemoteException ex) {
							Log.w("LOGIN", "call cbk fails", ex);
						}
					}
				}
			});
		}
	}

	/**
	 * Binder given to clients in onBind, so these methods run on binder threads.
	 */
	class MessageImpl extends IMessage.Stub {

		@Override
		public void req(int cmd, String m, int msgType, final Callback _cbk)
				throws RemoteException {

			// Without a session, a request first needs a network and a login; results 0 and 9 let
			// the request go through.
			if (NLayer.curr_login_cid == null) {
				if (!isNetworkAvailable()) {
					sendBroadcast("com.nortavia.req.nonetwork");
					_cbk.error(NLayer.ERR_NO_NETWORK, "无网络啦~~");
					return;
				}
				int x = doOnLine();
				if (x != 0&&x!=9) {
					sendBroadcast("com.nortavia.req.noright");
					_cbk.error(-1, "系统登录异常！");
					return;
				}
			}
			NLayer.req(cmd, m, msgType, _cbk);
		};

		@Override
		public void reg(int cmd, int moudleId, int msgType, Callback _cbk)
				throws RemoteException {
			NLayer.addMsgLsn(cmd, moudleId, msgType, _cbk);
		}

		@Override
		public void loginDelay(String usr, String pwd, Callback _cbk)
				throws RemoteException {
			setLoginDelay(usr, pwd, _cbk);
		}
		
		@Override
		public void login(final String usr, final String pwd, final Callback _cbk)
				throws RemoteException {

			if (isNetworkAvailable()) {
				doLogin(usr, pwd, _cbk);
			} else {
				sendBroadcast("com.nortavia.req.nonetwork");
				sendBroadcast("com.nortavia.login.delay");
				Log.w("NET", "无网络，切换至离线登录模式！");
				setLoginDelay(usr,pwd,_cbk);
			}
		}

		@Override
		public boolean sys(int command, String para) throws RemoteException {
			try {
				JSONObject obj = new JSONObject(para);
				switch (command) {
				case 0:
					NLayer.removeMsgLsn(obj.getInt("cmd"),
							obj.getInt("moudleId"), obj.getInt("msgType"));
					break;
				case 1:
					NLayer.removeMsgLsn(obj.getInt("moudleId"));
					break;
				case 2:
					NLayer.doOffLine(1);
					sendBroadcast("com.nortavia.logout");
					sp.edit().remove("-==KEY_HOST==-")
							.remove("-==KEY_CID==-")
							.remove("-==KEY_TK==-").remove("-==KEY_UD==-")
							.remove("-==KEY_PORT==-").commit();
					break;
				case 3:
					doOnLine();
					break;
				case 4:
					NLayer.doOffLine(1);
					break;
				case 7:
					NLayer.doOffLine(2);
					sendBroadcast("com.nortavia.logout");
					sp.edit().remove("-==KEY_HOST==-")
							.remove("-==KEY_CID==-")
							.remove("-==KEY_TK==-").remove("-==KEY_UD==-")
							.remove("-==KEY_PORT==-").commit();
					doLogin(usr, pwd, null);
					break;
				}
			} catch (Exception e) {
				Log.d("SYS_CHANNL " + command, para, e);
			}
			return true;
		}

	}
}
