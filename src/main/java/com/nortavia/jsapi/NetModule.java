package com.nortavia.jsapi;

import android.util.Log;

import com.nortavia.service.MsgLayer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class NetModule extends UZModule {
	
	private final MsgLayer ml;

	public NetModule(UZWebView webView) {
		super(webView);
		ml = MsgLayer.ref(webView.getContext());
	}
	
	@Override
	protected void onClean() {
		super.onClean();
	}
	
	/**
	 * 登录接口
	 * <pre>
	 * [I]
	 * login {"usrName":"", "passwd":""}
	 * usrName:账号信息
	 * passwd: 密码
	 * [O]
	 * 通信层返回的登录结果
	 * </pre>
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_login(final UZModuleContext mc){
		ml.login(mc.optString("usrName", "000000"), mc.optString("passwd", "<default-password>"),
				 new MsgLayer.ICallback() {
					@Override
					public void proc(int stat, JSONObject obj) {
						mc.success(obj, true);
					}
					@Override
					public void error(JSONObject obj) {
						mc.error(obj, obj, true);
					}
				 });
	}
	
	/**
	 * 相应的注销接口<br>
	 * <pre>
	 * [I]无
	 * [O]
	 * 空的成功回调
	 * </pre>
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_logout(final UZModuleContext mc){
		ml.logout();
		mc.success(new JSONObject(), true);
	}
	
	/**
	 * 业务请求的接口调用<br>
	 * <pre>
	 * [I] 
	 * {"cmd":业务命令, "para": [合法的json业务串], "type":设置功能码(默认0)}
	 * 
	 * [O]
	 * 通信层返回的业务数据
	 * <pre>
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_req(final UZModuleContext mc){
		ml.req(mc.optInt("cmd", 0), mc.optJSONObject("para"), mc.optInt("type", 0),
			   new MsgLayer.ICallback() {
				@Override
				public void proc(int cmd, JSONObject obj) {
					mc.success(obj, true);
				}
				@Override
				public void error(JSONObject obj) {
					mc.error(obj, obj, true);
				}
			   });
	}
	
	/**
	 * 透传接口调用<br>
	 * <pre>
	 * [I]
	 * {"cmd":指令, "aim":目标, "para":业务数据内容}
	 *
	 * [O]
	 * 目标回复数据
	 * </pre> 
	 * @param mc 接口回调上下文
	 */
	public void jsmethod_trans(final UZModuleContext mc) {
		ml.transCmmd(
				mc.optInt("cmd", 0),
				mc.optString("aim", ""),
				mc.optJSONObject("para"),
				new MsgLayer.ICallback() {
					@Override
					public void proc(int cmd, JSONObject obj) {
						mc.success(obj, true);
					}
					@Override
					public void error(JSONObject obj) {
						mc.error(obj, obj, true);
					}
				});
	}
	
	/**
	 * 注册接口用以接收通信消息及进行相应处理
	 * <pre>
	 * [I]
	 * 指定监听命令或类型 {"cmd":生成回调的相应命令, "type":生成回调的命令类型帧, "single":是否只回调一次(默认false)}
	 *
	 * [O]
	 * 接收到的消息数据
	 * </pre>
	 * @param mc
	 */
	public void jsmethod_reg(final UZModuleContext mc){
		final boolean single = mc.optBoolean("single",false);
		ml.reg(mc.optInt("cmd", 0), mContext, mc.optInt("type", 0),
			new MsgLayer.ICallback() {
				@Override
				public void proc(int cmd, JSONObject obj) {
					Log.d("CBK-"+cmd, obj.toString());
					mc.success(obj, single);
				}
				@Override
				public void error(JSONObject obj) {
					Log.d("CBK-", obj.toString());
					mc.error(obj, obj, single);
				}
			});
	}
	
	/**
	 * 注销监听的对应封包数据
	 * <pre>
	 * [I]
	 * {"cmd":命令, "type":生成回调的命令类型帧}
	 * [O]
	 * 无参数返回
	 * </pre>
	 * @param mc
	 */
	public void jsmethod_unreg(final UZModuleContext mc){
		ml.unReg(mc.optInt("cmd", 0), mContext, mc.optInt("type", 0));
	}
}
