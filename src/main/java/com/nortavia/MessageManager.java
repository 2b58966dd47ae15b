/*
 * Keeps the in-memory message list for one chat room in step with the server through MsgLayer. A
 * push registered for command 202 triggers receiveMsg, which asks for command 204. sendCmd routes
 * each 204 reply to ChatRecord. ChatRecord parses the page, moves the paging cursors STR (lowest
 * MID seen) and latestMid (highest MID seen), and merges the page at the top or bottom of
 * chatMessage depending on flag. Each merge is reported to the UI through mSuccessHandler as a
 * Message with what 1 and a "sel" value, or with what 2 when the reply holds no data. Voice
 * messages go out by uploading the file, adding the returned key to the body as E, then sending
 * command 201.
 */
package com.nortavia;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.nortavia.service.MsgLayer;
import com.nortavia.service.NLayer;
import com.nortavia.utils.CommonUtils;
import com.nortavia.utils.Global;
import com.nortavia.utils.HMap;
import com.qiniu.io.IO;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.UploadTask;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    /**
     * Stored as each message's action: SEND when the message's UID equals getUID(), RECV
     * otherwise. VoicePlayClickListener uses the same values to pick icons.
     */
    public static final int SEND = 0;
    public static final int RECV = 1;

    /**
     * Direction for loadMoreMsg: ATTOP pages older messages before STR, and any other value
     * fetches newer ones after latestMid.
     */
    public static final int ATTOP = 0;
    public static final int ATLAST = 1;

    private Activity activity;

    protected List<String> midList;
    protected List<ChatMessagesInfo> chatMessage;

    /**
     * Both maps are static, so entries put through any instance are shared by every instance and
     * by the static getters, and they live until cleared; clearMenberInfo clears only userInfo.
     */
    private static Map<String, JSONObject> userInfo = new HashMap<String, JSONObject>();
    private static Map<String, String> callRole = new HashMap<String, String>();

    private String myUid;
    private String rid;

    private String tid = "";

    private MsgLayer msgLayer;

    /**
     * Sent as CSTAT with every outgoing message; setType resets it to 0.
     */
    private int state = 0;

    /**
     * MIDs are compared as plain strings. An empty STR means no page has arrived for the current
     * room, and the first MID that compares greater than "000000" replaces that starting value.
     */
    private String STR = "";
    private String latestMid = "000000";

    private Handler mSuccessHandler;

    /**
     * Set just before each 204 request so ChatRecord knows how to merge the reply: 0 prepends an
     * older page and 1 appends a newer one.
     */
    private int flag;
    private String head;
    /**
     * Room id taken from the latest 204 reply, checked against rid before merging.
     */
    private String mRid;

    Handler mHandle = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Registering for command 202 here means construction alone starts the sync path: every such
     * push calls receiveMsg(204) to pull new messages.
     */
    public MessageManager(final Activity ac, Handler successHandler) {

        mSuccessHandler = successHandler;
        activity = ac;

        midList = new ArrayList<String>();
        chatMessage = new ArrayList<ChatMessagesInfo>();

        msgLayer = MsgLayer.ref(ac);

        msgLayer.reg(202, ac, NLayer.MsgType.NATIVE, new MsgLayer.ICallback() {
            private Vibrator vibrator;

            @Override
            public void proc(int cmd, JSONObject obj) {
                receiveMsg(204);
            }

            @Override
            public void error(JSONObject obj) {
            }
        });
    }

    /**
     * Scans from the newest message back, skipping messages whose MID is empty. The first message
     * with a MID sends a request with ETR = latestMid and returns. For example, with [MID "a3",
     * MID ""], index 2 is skipped and index 1 triggers the ETR request. A single message with an
     * empty MID, or an empty list, requests the whole room without ETR. A list of several messages
     * that all have empty MIDs sends nothing.
     */
    public void receiveMsg(int cmd) {
        if (chatMessage.size() != 0) {
            for (int i = chatMessage.size(); i > 0; i--) {
                if (chatMessage.get(i - 1).getMID().equals("")) {
                    if (chatMessage.size() == 1) {
                        sendCmd(cmd, new JSONObject(HMap.init().add("RID", rid)), NLayer.MsgType.NATIVE);
                        flag = 1;
                    }
                } else {
                    flag = 1;
                    sendCmd(cmd, new JSONObject(HMap.init().add("RID", rid).add("ETR", latestMid)), NLayer.MsgType.NATIVE);
                    return;
                }
            }
        } else {
            flag = 1;
            sendCmd(cmd, new JSONObject(HMap.init().add("RID", rid)), NLayer.MsgType.NATIVE);
        }
    }

    /**
     * Returns null only when the list is empty; otherwise pos must be in range or List.get throws.
     */
    public ChatMessagesInfo getMessageBody(int pos) {
        if (chatMessage.size() != 0) {
            return chatMessage.get(pos);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the list is empty or when pos equals the size; any other out-of-range pos
     * throws from List.remove.
     */
    public ChatMessagesInfo removeMessageBody(int pos) {
        if (chatMessage.size() != 0 && chatMessage.size() != pos) {
            return chatMessage.remove(pos);
        } else {
            return null;
        }
    }

    /**
     * File.length() is 0 both for an empty file and for a missing one, so either case shows a
     * toast instead of sending. The message is not added to chatMessage here.
     */
    public void sendVoice(final String filePath, final String fileName, String length, String fy) {
        if (new File(filePath).length() == 0) {
            Toast.makeText(activity, "请设置录音权限为允许", Toast.LENGTH_SHORT).show();
        } else {
            final ChatMessagesInfo chatMsg = new ChatMessagesInfo();
            chatMsg.setMTYPE("V");
            chatMsg.setUID(getUID());
            chatMsg.setRID(rid);
            chatMsg.setTID(tid);
            chatMsg.setSDT("" + System.currentTimeMillis());
            chatMsg.setAction(MessageManager.SEND);
            chatMsg.setPath(fileName);
            chatMsg.setLength(length);
            chatMsg.setHead(head);
            // L is the length rounded half-up to a whole number, for example "3.5" becomes 4 and
            // "2.4" becomes 2. A non-numeric length makes BigDecimal throw NumberFormatException.
            chatMsg.setMSG(HMap.init().add("L", new BigDecimal(length).setScale(0, BigDecimal.ROUND_HALF_UP)).add("F", "mp3").add("TR",fy));
            upLoad(filePath, chatMsg, "V", 0);
        }
    }

    /**
     * Sends again with CTYPE "Q" and skips the upload, so a resent voice message goes out with
     * whatever E its body already holds.
     */
    public void reSend(String type, ChatMessagesInfo chatMsg) {
        sendData(type, "Q", chatMsg);
    }

    /**
     * Sends command 201 carrying MTYPE, RID, CSTAT, CTYPE and the MSG map serialized to a JSON
     * string. A success reply is ignored here, and an error shows a toast on the UI thread.
     */
    private void sendData(final String type, String cType, final ChatMessagesInfo chatMsg) {
        msgLayer.req(201, new JSONObject(HMap.init().add("MTYPE", type).add("RID", chatMsg.getRID()).add("CSTAT", state + "")
                .add("CTYPE", cType).add("MSG", new JSONObject(chatMsg.getMSG()).toString())), NLayer.MsgType.NATIVE,
                new MsgLayer.ICallback() {
                    @Override
                    public void proc(int cmd, JSONObject obj) {

                    }

                    @Override
                    public void error(JSONObject obj) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "网络异常请重新登录", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
        );
    }

    /**
     * The upload is started from the UI thread. Voice messages upload as MP3 and everything else
     * as FILE; picKey plays no part.
     */
    public void upLoad(final String path, final ChatMessagesInfo chatMsg, final String MTYPE, int picKey) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UploadTask.FileType fileType = UploadTask.FileType.FILE;
                if (MTYPE.equals("V")) {
                    fileType = UploadTask.FileType.MP3;
                }
                File f = new File(path);
                IO.putFile(f, fileType, new CallBack() {
                    @Override
                    public void onProcess(long current, long total) {

                    }

                    @Override
                    public void onSuccess(UploadCallRet ret) {
                        // The message is sent only after the upload succeeds, with the returned
                        // key as E. The file is first copied to Rec/<key> under SDCARDPATH, the
                        // same local path VoicePlayClickListener checks before downloading.
                        chatMsg.getMSG().add("E", ret.getKey());
                        CommonUtils.copyFile(path, Global.SDCARDPATH + "Rec/" + ret.getKey());
                        sendData(MTYPE, "Q", chatMsg);
                    }

                    @Override
                    public void onFailure(final CallRet ret) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, ret.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onAuthz(String key, String etag, boolean ret) {
                        System.out.println();
                    }
                });
            }
        });
    }

    /**
     * Replies whose data is "{}", "[]" or empty post what 2 and change nothing. A page whose RID
     * differs from the current rid, such as a late reply for a room already left, is dropped
     * without any message.
     */
    private void ChatRecord(JSONObject obj) {
        try {
            if (!obj.optString("data").equals("{}") && !obj.optString("data").equals("[]") && !obj.optString("data").equals("")) {
                JSONArray jarr = new JSONArray(obj.optString("data"));
                mRid = obj.optString("RID");
                if (mRid.equals(rid)) {
                    List<ChatMessagesInfo> recordList = new ArrayList<ChatMessagesInfo>();
                    for (int i = 0; i < jarr.length(); i++) {
                        // A malformed element is skipped silently, and the rest of the page is
                        // still parsed.
                        try {
                            ChatMessagesInfo c = new ChatMessagesInfo();

                            c.setRID(mRid);

                            c.setMTYPE(jarr.getJSONObject(i).optString("MTYPE", ""));

                            c.setUID(jarr.getJSONObject(i).optString("UID", ""));

                            c.setSDT(jarr.getJSONObject(i).optString("TDATE", ""));

                            c.setMID(jarr.getJSONObject(i).optString("MID", ""));

                            c.setDATE(jarr.getJSONObject(i).optString("CDATE", ""));

                            c.setTID(jarr.getJSONObject(i).optString("TID", ""));

                            c.setCstat(jarr.getJSONObject(i).optString("CSTAT", ""));

                            // Only V and S types get body fields: V gets E, L and TR, and S gets M
                            // and T. Any other MTYPE keeps an empty body.
                            if (c.getMTYPE().equals("V")) {
                                c.getMSG().put("E", new JSONObject(jarr.getJSONObject(i).optString("MSG", "")).optString("E", ""));
                                c.getMSG().put("L", new JSONObject(jarr.getJSONObject(i).optString("MSG", "")).optString("L", ""));
                                c.getMSG().put("TR", new JSONObject(jarr.getJSONObject(i).optString("MSG", "")).optString("TR", ""));
                            } else if (c.getMTYPE().equals("S")) {
                                c.getMSG().put("M", new JSONObject(jarr.getJSONObject(i).optString("MSG", "")).optString("M", ""));
                                c.getMSG().put("T", new JSONObject(jarr.getJSONObject(i).optString("MSG", "")).optString("T", ""));
                            }

                            if (c.getUID().equals(getUID())) {
                                c.setAction(SEND);
                            } else {
                                c.setAction(RECV);
                            }
                            // Entries with CSTAT "2" are left out of the list, but the cursor
                            // updates below still count them.
                            if (!c.getCstat().equals("2")) {
                                recordList.add(c);
                            }

                            // Example for a page with MIDs "a1", "a5", "a3", starting from STR ""
                            // and latestMid "000000": latestMid becomes "a1", then "a5", and stays
                            // "a5". STR takes "a1" because it was empty, and keeps it since "a5"
                            // and "a3" compare greater.
                            if (latestMid.compareTo(jarr.getJSONObject(i).optString("MID", "")) < 0) {
                                latestMid = jarr.getJSONObject(i).optString("MID", "");
                            }
                            if (STR.compareTo(jarr.getJSONObject(i).optString("MID", "")) > 0 || STR.equals("")) {
                                STR = jarr.getJSONObject(i).optString("MID", "");
                            }

                        } catch (Exception e) {
                        }

                    }
                    // With flag 0 the older page goes to the front and sel is the number of
                    // inserted rows. When the list was empty, the page is simply appended and sel
                    // is the new size.
                    if (chatMessage.size() != 0) {
                        if (flag == 0) {
                            chatMessage.addAll(0, recordList);
                            sendMsgByHandle(recordList.size());
                        } else if (flag == 1) {
                            // Appends without a toast only when the view sits at the bottom and
                            // the pages join (or nothing shown came): if the last local MID decodes
                            // from base 62 to 1000, the first new one must decode to 1001.
                            if (isBottom() && (recordList.isEmpty() || Long.parseLong(CommonUtils.convertBase62ToDecimal(recordList.get(0).getMID())) - Long.parseLong(CommonUtils.convertBase62ToDecimal(chatMessage.get(chatMessage.size() - 1).getMID())) == 1)) {
                                chatMessage.addAll(recordList);
                                Message msg = Message.obtain();
                                Bundle bundle = new Bundle();
                                // Unlike sendMsgByHandle, this message also carries "vis" set to
                                // -1.
                                bundle.putInt("sel", chatMessage.size());
                                bundle.putInt("vis", -1);
                                msg.setData(bundle);
                                msg.what = 1;
                                mSuccessHandler.sendMessage(msg);
                            } else {
                                // A page that does not join, or arrives when the view is not at
                                // the bottom, is still appended. If the newest message is from
                                // another user, a toast is shown and sel is -1; otherwise sel is
                                // the new size.
                                chatMessage.addAll(recordList);
                                if (!chatMessage.get(chatMessage.size() - 1).getUID().equals(getUID())) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "收到一条信息", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    sendMsgByHandle(-1);
                                } else {
                                    sendMsgByHandle(chatMessage.size());
                                }
                            }
                        }
                    } else {
                        chatMessage.addAll(recordList);
                        sendMsgByHandle(chatMessage.size());
                    }
                }
            } else {
                Message msg = Message.obtain();
                msg.what = 2;
                mSuccessHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered on the looper that mSuccessHandler belongs to, so network callbacks on other
     * threads can call it.
     */
    private void sendMsgByHandle(int sel) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putInt("sel", sel);
        msg.setData(bundle);
        msg.what = 1;
        mSuccessHandler.sendMessage(msg);
    }

    /**
     * Builds one message from a single object and appends it with sel set to the new size. It
     * always reads the voice fields E, L and TR, whatever the MTYPE. type 0 marks the message RECV
     * and any other value marks it SEND. A missing MSG makes new JSONObject("") throw, so nothing
     * is added.
     */
    public void getData(JSONObject obj, int type) {
        try {
            List<ChatMessagesInfo> recordList = new ArrayList<ChatMessagesInfo>();
            ChatMessagesInfo c = new ChatMessagesInfo();

            c.setRID(obj.optString("RID", ""));

            c.setMTYPE(obj.optString("MTYPE", ""));

            c.setUID(obj.optString("UID", ""));

            c.setSDT(obj.optString("TDATE", ""));

            c.setMID(obj.optString("MID", ""));

            c.setDATE(obj.optString("CDATE", ""));

            c.setTID(obj.optString("TID", ""));

            c.setCstat(obj.optString("CSTAT", ""));

            c.getMSG().put("E", new JSONObject(obj.optString("MSG", "")).optString("E", ""));
            c.getMSG().put("L", new JSONObject(obj.optString("MSG", "")).optString("L", ""));
            c.getMSG().put("TR", new JSONObject(obj.optString("MSG", "")).optString("TR", ""));

            if (type == 0) {
                c.setAction(RECV);
            } else {
                c.setAction(SEND);
            }

            recordList.add(c);

            chatMessage.addAll(recordList);

            sendMsgByHandle(chatMessage.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Before any page has arrived (STR empty), this requests the whole room and leaves flag as it
     * was. The id argument is not read.
     */
    public void loadMoreMsg(String id, int action) {
        if (!STR.equals("")) {
            if (action == ATTOP) {
                flag = 0;
                sendCmd(204, new JSONObject(HMap.init().add("RID", rid).add("STR", STR)), NLayer.MsgType.NATIVE);
            } else {
                flag = 1;
                sendCmd(204, new JSONObject(HMap.init().add("RID", rid).add("ETR", latestMid)), NLayer.MsgType.NATIVE);
            }
        } else {
            sendCmd(204, new JSONObject(HMap.init().add("RID", rid)), NLayer.MsgType.NATIVE);
        }
    }

    /**
     * Switching rooms clears the list and the paging cursors and refetches; flag 1 makes the reply
     * append.
     */
    public void chatMenberChange(String rid, String head) {
        this.rid = rid;
        this.head = head;
        // Resetting both cursors lets the first page of the new room set them from scratch.
        STR = "";
        latestMid = "000000";
        if (chatMessage.size() != 0) {
            chatMessage.clear();
        }
        flag = 1;
        sendCmd(204, new JSONObject(HMap.init().add("RID", rid)), NLayer.MsgType.NATIVE);
    }

    public int getSize() {
        return chatMessage.size();
    }

    /**
     * Always resets state, which is sent as CSTAT, to 0 whatever type is passed.
     */
    public void setType(int type) {
        state = 0;
    }

    /**
     * Returns the text after the last dot, for example "a.mp3" gives "mp3". Null, empty input, a
     * name without a dot, or a name ending in a dot ("a.") is returned unchanged.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    public void cleanMsg() {
        if (chatMessage != null && chatMessage.size() != 0) {
            chatMessage.clear();
        }
    }

    public void putUserInfo(String uid, JSONObject json) {
        userInfo.put(uid, json);
    }

    public static JSONObject getUserInfo(String uid) {
        return userInfo.get(uid);
    }

    public void putCallUserRole(String usid, String role) {
        callRole.put(usid, role);
    }

    public static String getRole(String usid) {
        return callRole.get(usid);
    }

    public void setUID(String uid) {
        myUid = uid;
    }

    public String getUID() {
        return myUid;
    }

    public void clearMenberInfo() {
        if (userInfo != null) {
            userInfo.clear();
        }
    }

    /**
     * Sends any command and dispatches replies by command number. 200 and 358 show a toast chosen
     * by whether S equals "0", 204 is handed to ChatRecord on the callback's thread, and every
     * other command is ignored.
     */
    public void sendCmd(final int cmd, JSONObject obj, final int msgType) {
        Log.e("local", msgType + "");
        msgLayer.req(cmd, obj, msgType, new MsgLayer.ICallback() {
            @Override
            public void proc(int cmd, final JSONObject obj) {
                switch (cmd) {
                    case 200:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (obj.optString("S", "").equals("0")) {
                                    Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    case 204:
                        ChatRecord(obj);
                        break;
                    case 358:
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (obj.optString("S", "").equals("0")) {
                                    Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void error(JSONObject obj) {
                Toast.makeText(activity, "网络异常请检查网络，重新登录", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Unlike removeMessageBody, this returns nothing and throws for any out-of-range pos on a
     * non-empty list.
     */
    public void delete(int pos) {
        if (chatMessage.size() != 0) {
            chatMessage.remove(pos);
        }
    }


    /**
     * Set by the view through setBotoom. ChatRecord reads it through isBottom to decide whether an
     * appended page is shown quietly or announced with a toast.
     */
    private boolean bottom;

    public void setBotoom(boolean flag) {
        this.bottom = flag;
    }

    public boolean isBottom() {
        return bottom;
    }
}
