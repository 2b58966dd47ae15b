/*
 * Routes app requests to a bound MsgService through the IMessage binder interface, using one
 * process-wide instance made by ref. The constructor binds the service, and onServiceConnected
 * stores the binder and wakes any task waiting on obj. Each public operation wraps its work in a
 * Call and hands it to touch. touch runs the Call at once after a sys(5) probe, or queues it on
 * the single-thread executor to wait up to 20 seconds for a rebind. Results come back through
 * Callback.Stub objects that turn the service's strings into JSONObjects for an ICallback; a
 * successful login also loads MacInfo, and a blocking req variant waits on a latch.
 */
package com.nortavia.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.nortavia.bo.MacInfo;
import com.nortavia.utils.LogHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口调度层
 * 
 * 统一登录控制
 */
public class MsgLayer
{
	/**
	 * Set from the reply to request 104 after a successful login or loadKeys, and cleared by
	 * logout, so getMacInfo returns null until that reply arrives.
	 */
	private MacInfo macInfo;

	/**
	 * Monitor shared by touch's waiting task and onServiceConnected; the first waiter creates it
	 * lazily, and while it is still null a connection event has nobody to notify.
	 */
	Object obj = null;

	private static MsgLayer ml;

	/**
	 * Binder proxy for the service; null means no usable connection, which makes touch queue the
	 * call and trigger a rebind.
	 */
	IMessage msg;

	private final ServiceConnection conn;

	/**
	 * A single thread, so queued waiters run one after another: the first waits for the
	 * connection, and later ones find msg already set and skip the wait.
	 */
	static final ExecutorService es = Executors.newSingleThreadExecutor();

	/**
	 * Runs the async req behind the blocking req, so up to three of them can be in flight.
	 */
	static final ExecutorService ep = Executors.newFixedThreadPool(3);

	final SharedPreferences sp;

	/**
	 * Unit of work handed to touch: proc runs with a live binder, and error gets code -1 when no
	 * binder appeared within the wait; the default error does nothing.
	 */
	abstract class Call
	{

		abstract void proc(IMessage msg) throws Exception;

		void error(int code, String reason) throws Exception
		{
		}
	}

	public interface ICallback
	{
		/** 给执行成功的回调，该回调里面的这个cmd和req时候的cmd是对应的 */
		void proc(int cmd, JSONObject obj);

		/**
		 * 爆出的异常错误，这个错误可能是来自服务器端返回，也可能是通信层面的问题导致。
		 */
		void error(JSONObject obj);
	}

	/**
	 * Binding starts here with the first caller's context, which the connection callbacks keep for
	 * every later rebind.
	 */
	private MsgLayer(Context ctx)
	{
		this.sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.conn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service)
			{
				LogHelper.w("onServiceConnected", "连接服务成功！");
				IMessage msg = IMessage.Stub.asInterface(service);
				MsgLayer.this.setMsgRef(msg);

				if (MsgLayer.this.obj != null)
				{
					synchronized (MsgLayer.this.obj)
					{
						MsgLayer.this.obj.notify();
					}
				}

				LogHelper.w("onServiceConnected", "设置服务参数成功！");
			}

			// Stops, restarts and rebinds the service with this same connection; release calls
			// this method directly with a null name to force a fresh connection.
			@Override
			public void onServiceDisconnected(final ComponentName name)
			{
				LogHelper.w("onServiceDisconnected", "连接服务失败！");
				Log.i("MSL->", "正在关闭服务……");
				ctx.stopService(new Intent(ctx, MsgService.class));
				Log.i("MSL->", "正在开启服务……");
				ctx.startService(new Intent(ctx, MsgService.class));
				Log.i("MSL->", "正在绑定服务……");
				ctx.bindService(new Intent(ctx, MsgService.class), MsgLayer.this.conn, Context.BIND_IMPORTANT);
			}
		};
		Log.i("MSL->", "正在绑定服务……");
		ctx.bindService(new Intent(ctx, MsgService.class), this.conn, Context.BIND_IMPORTANT);
	}

	/**
	 * Synchronized so only one instance is built; any context passed after the first call is
	 * ignored.
	 */
	public final static synchronized MsgLayer ref(Context ctx)
	{
		if (MsgLayer.ml == null)
		{
			MsgLayer.ml = new MsgLayer(ctx);
		}
		return MsgLayer.ml;
	}

	/** 释放现在已有的通讯资源 */
	private void release()
	{
		this.msg = null;
		Log.i("MSL->", "异常，正在申请重绑定……");
		this.conn.onServiceDisconnected(null);
	}

	/**
	 * 获取当前版本
	 */
	public final static String ver()
	{
		return "201510230001";
	}

	/** 设置注册访问接口到客户端 */
	private void setMsgRef(final IMessage para)
	{
		this.msg = para;
	}

	private IMessage getMsgRef()
	{
		return this.msg;
	}

	/** 感知链接状态 */
	private void touch(final Call cl)
	{
		Log.i("PN", this.sp.getString("-==KEY_PN==-", "-"));
		// With no binder, the call is queued on es and release then rebinds; the queued task waits
		// for onServiceConnected's notify or 20 seconds, then runs proc or reports error -1.
		if (this.getMsgRef() == null)
		{
			MsgLayer.es.submit(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Log.i("Touch", "waiting^^");
						if (MsgLayer.this.obj == null)
						{
							MsgLayer.this.obj = new Object();
						}
						synchronized (MsgLayer.this.obj)
						{
							// onServiceConnected may have come before this wait and found no waiter.
							if (MsgLayer.this.getMsgRef() == null)
							{
								MsgLayer.this.obj.wait(20000);
							}
						}
					}
					catch (Exception ex)
					{
						Log.i("WX", "--------------", ex);
					}

					Log.i("Touch", "wakeup^^");

					IMessage ms = MsgLayer.this.getMsgRef();
					try
					{
						if (ms == null)
						{
							cl.error(-1, "无法创建客户端线程通信");
						}
						else
						{
							cl.proc(ms);
						}
					}
					catch (Exception e)
					{

					}
				}
			});

			// Clears the binder and rebinds; onServiceConnected then sets msg, which the queued
			// task reads once it wakes.
			this.release();

		}
		else
		{
			IMessage rx = this.getMsgRef();
			try
			{
				// The call runs only when the sys(5) probe answers true; on false nothing runs and
				// the Call's error is not invoked.
				if (this.sys(5))
				{
					cl.proc(rx);
				}
			}
			catch (final RemoteException e)
			{
				// A RemoteException from the probe or the call leads to release, which leaves msg
				// null, so the recursive touch takes the queued path.
				Log.w("SEV ERR", "服务断开了，正在重新绑定");
				this.release();
				this.touch(cl);
			}
			catch (final Exception e)
			{

			}
		}
	}

	private boolean sys(final int cmd) throws RemoteException
	{
		return this.sys(this.getMsgRef(), cmd, new JSONObject());
	}

	/**
	 * Sends the command code with obj as JSON text and returns the service's boolean answer; a
	 * RemoteException passes to the caller.
	 */
	private boolean sys(final IMessage ims, final int cmd, final JSONObject obj) throws RemoteException
	{
		return ims.sys(cmd, obj.toString());
	}

	// --------------------外开的接口---------------------
	/** 直接发送，不设回调 */
	public final void notice(final int cmd, final JSONObject m)
	{
		// Uses the NETWORK type with no callback; any reply or error is dropped, because the stub
		// checks for a null cbk.
		this.req(cmd, m, NLayer.MsgType.NETWORK, null);
	}

	public final void req(final int cmd, final JSONObject m, final int msgType, final ICallback cbk)
	{
		// Accepted commands run from 1 to 65535 and types from 0 to 2; for example, cmd 0 or 70000
		// is only logged, and no callback is ever called.
		if ((cmd <= 0) || (cmd > 65535))
		{
			Log.w("REQ参数异常", "无效的指令" + cmd);
		}
		else if ((msgType < 0) || (msgType > 2))
		{
			Log.w("REQ参数异常", "无效的指令类型" + msgType);
		}
		else
		{
			if (m == null)
			{
				Log.w("REQ参数", cmd + "--" + msgType + "无指定的参数传入");
			}
			this.touch(new Call()
			{
				@Override
				public void proc(final IMessage msg) throws Exception
				{
					// A null m goes out as "{}"; the stub parses the reply string into a
					// JSONObject, and a parse failure is logged instead of reaching cbk.
					msg.req(cmd, m == null ? "{}" : m.toString(), msgType, new Callback.Stub()
					{
						@Override
						public void proc(final int cmd, final boolean local, final String para) throws RemoteException
						{
							try
							{
								if (cbk != null)
								{
									cbk.proc(cmd, new JSONObject(para));
								}
							}
							catch (final JSONException ex)
							{
								LogHelper.w("处理返回数据异常", ex);
							}
						}

						@Override
						public void error(final int type, final String info) throws RemoteException
						{
							try
							{
								if (cbk != null)
								{
									cbk.error(new JSONObject().put("code", type).put("info", info));
								}
							}
							catch (final JSONException ex)
							{
								LogHelper.w("处理返回数据异常", ex);
							}
						}
					});
				}

				@Override
				public void error(int code, String reason) throws Exception
				{
					cbk.error(new JSONObject().put("code", code).put("info", reason));
				}
			});
		}
	}

	/** 指令传递,传到另外一台机器 */
	public final void transCmmd(final int cmd,final String target,JSONObject m, final ICallback cbk)
	{
		touch(new Call()
		{
			@Override
			public void proc(IMessage msg) throws Exception
			{
				// Command 102 over SYSTEM wraps the target call: _P_ carries _CMD_, _AIM_ and
				// channel 0 as a JSON string, and _D_ carries m as a string; org.json drops _EX_
				// because its value is null.
				msg.req(102, new JSONObject().put("_P_", new JSONObject().put("_CMD_", cmd).put("_AIM_",target).put("_CH_", 0).put("_EX_", null).toString())
						.put("_D_",m.toString()).toString(), NLayer.MsgType.SYSTEM, new Callback.Stub()
				{
					@Override
					public void proc(int cmd, boolean local, String para) throws RemoteException
					{
						try
						{
							cbk.proc(cmd, new JSONObject(para));
						}
						catch (final JSONException ex)
						{
							LogHelper.w("处理返回数据异常", ex);
						}
					}
					
					@Override
					public void error(int type, String info) throws RemoteException
					{
						try
						{
							cbk.error(new JSONObject().put("code", type).put("info", info));
						}
						catch (final JSONException ex)
						{
							LogHelper.w("处理返回数据异常", ex);
						}
					}
				});				
			}
			@Override
			public void error(int code, String reason) throws Exception
			{
				cbk.error(new JSONObject().put("code", code).put("info", reason));
			}
		});
	}
	
	public final void reg(final int cmd, final Context ctx, final ICallback cbk)
	{
		this.reg(cmd, ctx, NLayer.MsgType.NETWORK, cbk);
	}

	public final void reg(final int cmd, final Context ctx, final int msgType, final ICallback cbk)
	{
		if ((cmd <= 0) || (cmd > 65535))
		{
			Log.w("REG参数异常", "无效的指令" + cmd);
		}
		else if ((msgType < 0) || (msgType > 2))
		{
			Log.w("REG参数异常", "无效的指令类型" + msgType);
		}
		else
		{
			this.touch(new Call()
			{
				@Override
				public void proc(final IMessage msg) throws Exception
				{
					// The module id is ctx.hashCode(), so unReg and clearLsn match this
					// registration only when given a context with the same hash, normally the same
					// instance.
					msg.reg(cmd, ctx.hashCode(), msgType, new Callback.Stub()
					{
						@Override
						public void proc(final int cmd, final boolean local, final String para) throws RemoteException
						{
							try
							{
								cbk.proc(cmd, new JSONObject(para));
							}
							catch (final JSONException ex)
							{
								LogHelper.w("处理返回数据异常", ex);
							}
						}

						@Override
						public void error(final int type, final String info) throws RemoteException
						{
							try
							{
								cbk.error(new JSONObject().put("code", type).put("info", info));
							}
							catch (final JSONException ex)
							{
								LogHelper.w("处理返回数据异常", ex);
							}
						}
					});
				}

				@Override
				public void error(int code, String reason) throws Exception
				{
					cbk.error(new JSONObject().put("code", code).put("info", reason));
				}
			});
		}
	}

	/**
	 * Leaves the singleton in place, so a later call finds no binder and touch rebinds through the
	 * constructor's context.
	 */
	public void distory(final Context ctx)
	{
		ctx.unbindService(this.conn);
		this.setMsgRef(null);
	}

	public final void unReg(final int cmd, final Context ctx)
	{
		this.unReg(cmd, ctx, NLayer.MsgType.NETWORK);
	}

	public final void unReg(final int cmd, final Context ctx, final int msgType)
	{
		if ((cmd <= 0) || (cmd > 65535))
		{
			Log.w("UNREG异常", "无效的指令" + cmd);
		}
		else if ((msgType < 0) || (msgType > 2))
		{
			Log.w("UNREG异常", "无效的指令类型" + msgType);
		}
		else
		{
			this.touch(new Call()
			{
				@Override
				public void proc(final IMessage msg) throws Exception
				{
					// Sends system code 0 with the command, the module id built as in reg, and the
					// type.
					MsgLayer.this.sys(msg, 0, new JSONObject().put("cmd", cmd).put("moudleId", ctx.hashCode()).put("msgType", msgType));
				}
			});
		}
	}

	public final void clearLsn(final Context ctx)
	{
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				// Sends system code 1 with only the module id, and no command or type.
				MsgLayer.this.sys(msg, 1, new JSONObject().put("moudleId", ctx.hashCode()));
			}
		});
	}

	/** 获取机器属性信息 */
	public MacInfo getMacInfo()
	{
		return this.macInfo;
	}

	public void logout()
	{
		// Cleared before the service is told, so getMacInfo returns null at once even if the call
		// is queued.
		this.macInfo = null;
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				MsgLayer.this.sys(msg, 2, new JSONObject());
			}
		});
	}

	public void loginDelay(final String usrId, final String pwd, final ICallback cbk)
	{
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				// Same reply handling as login; only the binder method differs.
				msg.loginDelay(usrId, pwd, new Callback.Stub()
				{
					@Override
					public void proc(final int stat, final boolean local, final String para) throws RemoteException
					{
						try
						{
							if (cbk == null)
							{
								Log.d("not found callback", String.format("current login result is:%d", stat));
							}
							else
							{
								// A stat of 0 maps to the success message and any other value to
								// the failure message; the service's para is not used. On success,
								// MacInfo is refreshed through request 104 after cbk.proc has run.
								final JSONObject obj = new JSONObject().put("rst", stat).put("msg", (stat == 0) ? "登录成功" : "登录失败");
								cbk.proc(stat, obj);
								if (stat == 0)
								{
									MsgLayer.this.loadMacInfo();
								}
							}
						}
						catch (final JSONException ex)
						{
							// A JSON failure here reaches cbk as an object keyed error, not code
							// and info.
							try
							{
								cbk.error(new JSONObject().put("error", ex.getLocalizedMessage()));
							}
							catch (final JSONException ex2)
							{
							}
						}
					}

					@Override
					public void error(final int type, final String info) throws RemoteException
					{
						try
						{
							if (cbk != null)
							{
								cbk.error(new JSONObject().put("code", type).put("info", info));
							}
						}
						catch (final JSONException ex)
						{
							LogHelper.w("处理返回数据异常", ex);
						}
					}
				});
			}

			@Override
			public void error(int code, String reason) throws Exception
			{
				cbk.error(new JSONObject().put("code", code).put("info", reason));
			}
		});
	}

	public void login(final String usrId, final String pwd, final ICallback cbk)
	{
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				msg.login(usrId, pwd, new Callback.Stub()
				{
					@Override
					public void proc(final int stat, final boolean local, final String para) throws RemoteException
					{
						try
						{
							if (cbk == null)
							{
								Log.d("not found callback", String.format("current login result is:%d", stat));
							}
							else
							{
								final JSONObject obj = new JSONObject().put("rst", stat).put("msg", (stat == 0) ? "登录成功" : "登录失败");
								cbk.proc(stat, obj);
								if (stat == 0)
								{
									MsgLayer.this.loadMacInfo();
								}
							}
						}
						catch (final JSONException ex)
						{
							try
							{
								cbk.error(new JSONObject().put("error", ex.getLocalizedMessage()));
							}
							catch (final JSONException ex2)
							{
							}
						}
					}

					@Override
					public void error(final int type, final String info) throws RemoteException
					{
						try
						{
							if (cbk != null)
							{
								cbk.error(new JSONObject().put("code", type).put("info", info));
							}
						}
						catch (final JSONException ex)
						{
							LogHelper.w("处理返回数据异常", ex);
						}
					}
				});
			}

			@Override
			public void error(int code, String reason) throws Exception
			{
				cbk.error(new JSONObject().put("code", code).put("info", reason));
			}
		});
	}

	private void loadMacInfo()
	{
		// Sends request 104 over SYSTEM and reparses the reply JSON into MacInfo; failures are
		// only logged, so macInfo keeps its old value.
		this.req(104, new JSONObject(), NLayer.MsgType.SYSTEM, new ICallback()
		{
			@Override
			public void proc(final int cmd, final JSONObject obj)
			{
				try
				{
					MsgLayer.this.macInfo = new MacInfo(obj.toString());
				}
				catch (final JSONException ex)
				{
					Log.w("loadMacInfo", ex);
				}
			}

			@Override
			public void error(final JSONObject obj)
			{
				Log.w("loadMacInfo", obj.toString());
			}
		});
	}

	/** 同步请求，最多等待30秒 */
	public JSONObject req(final int cmmd, final int channelType, final JSONObject obj)
	{
		// A one-element array lets the callback hand its result back to this thread; it starts as
		// an empty object, which is what the caller gets on error, timeout or interrupt.
		final JSONObject[] tmp = { new JSONObject() };

		final CountDownLatch latch = new CountDownLatch(1);

		// The async req runs on the pool while this thread blocks on the latch for up to 30
		// seconds; an error counts the latch down with tmp[0] still empty.
		ep.submit(new Runnable()
		{
			@Override
			public void run()
			{
				MsgLayer.this.req(cmmd, obj, channelType, new ICallback()
				{
					@Override
					public void proc(int cmd, JSONObject obj)
					{
						tmp[0] = obj;
						latch.countDown();
					}

					@Override
					public void error(JSONObject obj)
					{
						latch.countDown();
					}
				});
			}
		});

		try
		{
			latch.await(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{

		}
		return tmp[0];
	}

	/**
	 * Sends the same request 104 as loadMacInfo, but callers outside the class can reach it.
	 */
	public void loadKeys()
	{
		this.req(104, new JSONObject(), NLayer.MsgType.SYSTEM, new ICallback()
		{
			@Override
			public void proc(final int cmd, final JSONObject obj)
			{
				try
				{
					MsgLayer.this.macInfo = new MacInfo(obj.toString());
				}
				catch (final JSONException ex)
				{
					Log.w("loadMacInfo", ex);
				}
			}

			@Override
			public void error(final JSONObject obj)
			{
				Log.w("loadMacInfo", obj.toString());
			}
		});
	}

	/**
	 * Sends system code 3 with an empty body.
	 */
	void onLine()
	{
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				MsgLayer.this.sys(msg, 3, new JSONObject());
			}
		});
	}

	/**
	 * Sends system code 4; reline sends the same code.
	 */
	void offLine()
	{
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				MsgLayer.this.sys(msg, 4, new JSONObject());
			}
		});
	}

	void reline()
	{
		this.touch(new Call()
		{
			@Override
			public void proc(final IMessage msg) throws Exception
			{
				MsgLayer.this.sys(msg, 4, new JSONObject());
			}
		});
	}

	/**
	 * Falls back to "-" when the key is unset.
	 */
	public String getProjName()
	{
		return this.sp.getString("-==KEY_PN==-", "-");
	}

	public String getSEC()
	{
		return this.sp.getString("-==KEY_SEC==-", "-");
	}

	public Integer getMode()
	{
		// Falls back to 0 when the key is unset.
		return this.sp.getInt("-==KEY_MODE==-", 0);
	}

	/** 设置模式并下线 */
	public void setMode(final int mode)
	{
		// commit writes synchronously, so the new mode is stored before offLine sends system code
		// 4.
		this.sp.edit().putInt("-==KEY_MODE==-", mode).commit();
		this.offLine();
	}

}
