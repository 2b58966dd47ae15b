/*
 * Bridges Java callers to a native messaging library. req sends a command on a shared thread pool
 * through one of three native calls, chosen by message type. For replies it waits for, it parks
 * the callback in ReqList under a key with a 30-second timeout. Incoming traffic enters through
 * recv, recv2 and notice, which pass it to ReqList.handMsg; that completes the matching request
 * first and then fans out to module listeners added by addMsgLsn. error takes the layer offline
 * and fails every pending request but keeps the listeners, and a null curr_login_cid blocks all
 * non-native requests.
 */
package com.nortavia.service;

import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import com.nortavia.netinfo.ConnInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NLayer {
	static final ExecutorService ctp = Executors.newCachedThreadPool();
	/**
	 * 固定错误代码
	 */
	final static int   ERR_NOLOGIN       = 0x01;
	final static int   ERR_TIMEOUT       = 0x02;
	final static int   ERR_NO_NETWORK    = 0x03;

	static native void init(int type);
	public static native int onLine(String host, int port, String pn, String sec, String cid, String tk, String ud);
	private static native void offLine(int state);
	/**
	 * send and send2 return an id that, together with cmd and message type, forms the key under
	 * which the reply is awaited.
	 */
	private static native int send(int fid, String buf);
	private static native String proc(int fid, String buf);
	private static native int send2(int fid, String buf);

	static {
		System.loadLibrary("NLayer");//>libNLayer.so
	}

	/**
	 * Holds both pending requests (keys beginning F:) and module listeners (keys beginning M:);
	 * its monitor is also the lock that req and handMsg share.
	 */
	static final ReqList rl=new ReqList();

	public static class MsgType{
		public static final int NETWORK=0;
		public static final int SYSTEM=1;
		public static final int NATIVE=2;
	}

	public static void req(final int cmd, final String obj,final  int msgType, final Callback cbk) {
		// While no login id is set, only NATIVE calls pass; others fail at once with ERR_NOLOGIN,
		// invoked on the caller's thread rather than the pool.
		if (curr_login_cid==null && msgType!=MsgType.NATIVE) {
			Log.w("REQ", "系统不在线，请求无效。");
			if (cbk!=null) {
				try {
					cbk.error(ERR_NOLOGIN, "当前服务不在线，请先调度登录模块。");
				} catch (RemoteException e1) {
				}
			}
			return;
		}
		ctp.submit(new Runnable(){
			@Override
			public void run() {
				// Without a callback nothing is registered, so this call gets no timeout and no
				// reply delivery.
				if(cbk==null){//丢出去不管；
					if (msgType==MsgType.NATIVE) {
						proc(cmd, obj);						
					}else if (msgType==MsgType.NETWORK) {
						send(cmd, obj);						
					}else{
						send2(cmd, obj);
					};
					return;
				}
				try {
					if (msgType==MsgType.NATIVE) {
						Log.d("REQ - LUA -"+cmd, obj);
						// proc answers directly, so this callback gets true as its second
						// argument, while replies routed through handMsg get false.
						String rst=proc(cmd, obj);
						cbk.proc(cmd, true, rst);//直接返回，不入列表。
					}else{
						Log.d("REQ - NET -"+cmd, obj);
						int x;
						// A reply can come before push; handMsg takes the same lock to find it.
						synchronized (rl) {
							if (msgType==MsgType.NETWORK) {
								x=send(cmd, obj);	
							} else {
								x=send2(cmd, obj);
							}
							// The id x from the native send becomes the maggic part of the key, so
							// recv must report that same value for the reply to reach this
							// callback.
							rl.push(cmd, x,msgType, cbk);//回调处理注册。
						}
					}					
				} catch (RemoteException e) {
					Log.w("Req Error",e);
				}
			}
		});
	}

	public static void removeMsgLsn(int cmd, int mid, int msgType){
		rl.remove(cmd, mid, msgType);
	}

	public static void removeMsgLsn(int moduleId){
		rl.remove(moduleId);
	}

	public static void clearMsgLsn(){
		rl.clear();
	}

	/**
	 * A null callback is ignored; registering the same cmd, module and type again replaces the
	 * earlier callback because they share one key.
	 */
	public static void addMsgLsn(int cmd, int mid, int msgType, Callback cbk){
		if(cbk!=null){
			rl.add(cmd, mid, msgType, cbk);
		}
	}

	/**
	 * 处理数据
	 * @param cmd 数据命令；
	 * @param msg 数据；
	 */
	static void recv(int cmd, int maggic, String msg){		
		rl.handMsg(cmd, maggic,MsgType.NETWORK, msg);
	}
	static void recv2(int cmd, int maggic, String msg){	
		// Command 0x76 reaches no callbacks; its payload goes to proc with command 0x010000 on the
		// pool.
		if(cmd==0x76){
			Log.i("LUA UPDATE", msg);
			ctp.submit(new Runnable(){
				@Override
				public void run() {
					NLayer.proc(0x010000, msg);
				}
			});
		}else{
			rl.handMsg(cmd, maggic,MsgType.SYSTEM, msg);			
		}
	}
	/**
	 * 服务器主动通知数据
	 */
	static void notice(int cmd, String msg){		
		// With NATIVE type, handMsg skips the request lookup, so only listeners registered for
		// NATIVE receive it.
		rl.handMsg(cmd, 0, MsgType.NATIVE, msg);
	}
	/**
	 * 当网络事件出现异常时，这里做个标记；
	 * @param errorNum 错误代码
	 */
	static void error(int errorNum, String msg){
		NLayer.doOffLine(2);
		Log.i("NLayer -error -"+errorNum, msg);
		rl.handError(errorNum,0,MsgType.SYSTEM, msg);
	}

	public static boolean doOffLine(int type){
		// Only types 1 and 2 are accepted; any other value leaves the login id and native
		// connection untouched and returns false.
		if(type>=1&&type<=2){
			curr_login_cid=null;
			NLayer.offLine(type);
			return true;
		}
		Log.e("OFFLINE", "input type error!");
		return false;
	}
	
	public static void _init_nlayer() {
		curr_login_cid=null;
		NLayer.doOffLine(1);//初始化先杀了掉线再说；
	}

	/**
	 * 登录的连接信息；
	 */
	static ConnInfo connInfo;
	public static ConnInfo getConnInfo(){
		return connInfo;
	}
	/**
	 * 当前已经在线的ID；
	 */
	static String curr_login_cid=null;

	public static boolean isOnLine(String cid){
		return cid!=null&&cid.equals(curr_login_cid);
	}

	/**
	 * 内部回调的消息列表；
	 *
	 */
	static class ReqList{
		final Map<String, Callback> mps=new ConcurrentHashMap<>();
		Handler handler = new Handler();
		/**
		 * 请求入列，若干时间没有回调则进行超时处理并踢出
		 * @param cmd
		 * @param maggic
		 * @param cbk
		 */
		void push(int cmd, int maggic, int msgType, final Callback cbk){
			final int dt = 30000;//30秒算超时。
			// Example: cmd 5, id 7, type 0 gives F:5:E:7:G:0, the same string handMsg builds to
			// find this callback.
			final String key=String.format("F:%d:E:%d:G:%d",cmd, maggic,msgType);
			mps.put(key, cbk);
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					// Whichever of this timeout and handMsg removes the key first wins, so a
					// callback gets either its reply or the timeout error, never both.
					Callback mc=mps.remove(key);//移除的时候就算有回调作废处理；
					if(mc!=null){
						try {
							mc.error(ERR_TIMEOUT, "系统超时（"+(dt/1000)+"秒内服务器业务未正常处理并返回数据结果）");
						} catch (RemoteException e) {
							Log.w("Proc recv",e);
						}
					}
				}
			}, dt);
		}
		void clear(){
			mps.clear();
		}
		/**
		 * 模块的监听，刷新界面。
		 * @param cmd 指令
		 * @param moudleId 模块唯一id
		 * @param cbk 监听
		 */
		private void add(int cmd,int moudleId, int mt,Callback cbk) {
			// Order is module, type, cmd, for example M:3:0:5, so handMsg matches by the suffix
			// :type:cmd and remove(int) matches by the prefix M:module:.
			mps.put(String.format("M:%d:%d:%d", moudleId,mt,cmd),cbk);
		}
		
		private void remove(int cmd, int moudleId,int mt) {
			mps.remove(String.format("M:%d:%d:%d", moudleId,mt,cmd));
		}
		
		private void remove(int moudleId) {
			Set<String> ks=mps.keySet();
			// The trailing colon keeps module 1 (M:1:) from matching keys of module 12 (M:12:...).
			String mm=String.format("M:%d:", moudleId);
			for (String k : ks) {
				if(k.startsWith(mm)){
					mps.remove(k);
				}
			}
		}
		void print(){
			Log.d("lsn list", mps.toString());
		}

		/**
		 * 处理收到的消息：先回调对应的请求，再通知监听
		 * @param cmd
		 * @param maggic
		 * @param msg
		 */
		void handMsg(final int cmd,final int maggic,final int msgType, final String msg) {
			ctp.submit(new Runnable(){
				@Override
				public void run() {
					//回调请求的先；
					switch(msgType){
					case MsgType.NETWORK:
					case MsgType.SYSTEM:
						Callback mc;
						synchronized (ReqList.this) {
							// Same monitor as req's synchronized block; remove returns null if the
							// timeout already fired.
							mc=mps.remove(String.format("F:%d:E:%d:G:%d",cmd,maggic,msgType));
						}
						if(mc!=null){
							try {
								mc.proc(cmd, false,msg);
							} catch (RemoteException e) {
								Log.w("Proc recv",e);
							}
						}
						break;
					}
					
					//监听
					Set<String> ks=mps.keySet();
					// Example: type 0 and cmd 5 give :0:5, which matches M:3:0:5, while request
					// keys end in :G:type and cannot match.
					String mm=String.format(":%d:%d", msgType,cmd);
					for (String k : ks) {
						if(k.endsWith(mm)){
							try {
								Log.d("call lsn", k);
								Callback lc=mps.get(k);
								if(lc!=null){
									lc.proc(cmd,false, msg);
								}
							} catch (RemoteException e) {
								Log.w("Proc recv",e);
							}
						}
					}
				}
			});
		}

		private void handError(final int errorNum,int maggic,int msgType,final String msg) {
			ctp.submit(new Runnable(){
				@Override
				public void run() {
					Iterator<Map.Entry<String, Callback>> ix=mps.entrySet().iterator();
					while(ix.hasNext()){
						Map.Entry<String, Callback> iv=ix.next();
						Log.i("HE->remove", iv.getKey());
						String iks=iv.getKey();
						if(iks.startsWith("F:")){//只移除请求通知
							try{
								iv.getValue().error(errorNum,msg);
							}catch(RemoteException e){

							}finally{
								// Removing in finally drops the entry even when its error callback
								// throws, so the later timeout finds nothing.
								ix.remove();
							}
						}
					}
				}
			});
		}
	}
}
