/*
 * Immutable record parsed from a JSON string holding project, user, device, client and host
 * identifiers.
 */
package com.nortavia.bo;

import org.json.JSONException;
import org.json.JSONObject;

public class MacInfo {

    public final String projectNo;
    public final String usid;
    public final String imsi;
    public final long userId;
    public final long deviceId;
    public final long clientId;
    public final String deviceNo;
    public final String cid;
    public final int projectId;
    public final int hostId;

    @Override
    public String toString() {
        // imsi is left out of this text on purpose of the shown code, while every other field is
        // listed.
        return "MacInfo{" +
                "usid=" + usid +
                ", userId=" + userId +
                ", deviceId=" + deviceId +
                ", clientId=" + clientId +
                ", projectNo=" + projectNo +
                ", deviceNo=" + deviceNo +
                ", cid=" + cid +
                ", projectId=" + projectId +
                ", hostId=" + hostId +
                '}';
    }

    /**
     * Each of the ten keys is required: a missing key or a value of the wrong type throws
     * JSONException, and no object is created. Numbers are read with getLong or getInt, so
     * "userId" must fit a long and "projectId" and "hostId" an int.
     */
    public MacInfo(String str) throws JSONException {
        JSONObject json = new JSONObject(str);
        projectNo = json.getString("projectNo");
        usid = json.getString("usid");
        imsi = json.getString("imsi");
        userId = json.getLong("userId");
        deviceId = json.getLong("deviceId");
        clientId = json.getLong("clientId");
        deviceNo = json.getString("deviceNo");
        cid = json.getString("cid");
        projectId = json.getInt("projectId");
        hostId = json.getInt("hostId");
    }
}
