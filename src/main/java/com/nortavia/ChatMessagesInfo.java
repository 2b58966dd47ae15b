/*
 * Holds one chat message: its ids, type, sender, send time, direction, content map and status.
 * ChatMessageAdapter picks the row layout by MTYPE ("V" or "S"), reads MSG keys E, L and M, and
 * sets cStat to "2" on delete or timer expiry.
 */
package com.nortavia;

import com.nortavia.utils.HMap;

public class ChatMessagesInfo {
	private String  MTYPE = "";	//消息类型
	private String  RID = "";		//消息列表中的唯一索引
	private String  TID = "";
	private String  MID = "";		//每条消息的唯一标识
	private String  MTID = "";
	/**
	 * Each instance starts with its own empty map. getMSG returns this same map, so a caller's
	 * edits change the message.
	 */
	private HMap<String,String>  MSG = HMap.init();		//消息具体内容
	private String  UID = "";		//发送消息的用户ID
	private String  SDT = "";		//发送时间
	private int     action;			//0 为发送方, 否则为接收方
	private String  HEAD = "";		//头像
	/**
	 * Unlike the other strings, path, length and date start as null.
	 */
	private String  path;
	private String  length;
	private String  date;
	private String  cStat = "";
	
	public String getCstat() {
		return cStat;
	}

	public void setCstat(String mCstat) {
		this.cStat = mCstat;
	}

	public String getMTYPE() {
		return MTYPE;
	}

	public void setMTYPE(String mMTYPE) {
		this.MTYPE = mMTYPE;
	}

	public String getMTID() {
		return MTID;
	}

	public void setMTID(String mMTID) {
		this.MTID = mMTID;
	}

	public void setRID(String mRID) {
		this.RID = mRID;
	}

	public String getRID() {
		return RID;
	}

	public void setTID(String mTID) {
		this.TID = mTID;
	}

	public String getTID() {
		return TID;
	}

	public void setMID(String mMID) {
		this.MID = mMID;
	}

	public String getMID() {
		return MID;
	}
	
	public String getUID() {
		return UID;
	}

	public void setUID(String mUID) {
		this.UID = mUID;
	}

	public String getSDT() {
		return SDT;
	}

	public void setSDT(String mSDT) {
		this.SDT = mSDT;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int mAction) {
		this.action = mAction;
	}

	public HMap<String,String> getMSG() {
		return MSG;
	}

	public void setMSG(HMap<String,String> mMSG) {
		this.MSG = mMSG;
	}

	public String getPath() {
		return path;
	}
	
	public void setLength(String mLength) {
		this.length = mLength;
	}
	
	public String getLength() {
		return length;
	}

	public void setPath(String mPath) {
		this.path = mPath;
	}

	public String getDATE() {
		return date;
	}

	public void setDATE(String mDate) {
		this.date = mDate;
	}

	public String getHead() {
		return HEAD;
	}

	public void setHead(String mHead) {
		HEAD = mHead;
	}
}
