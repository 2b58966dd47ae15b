/*
 * Pairs a header with a body. The init methods build and return a new object and leave this one
 * unchanged; without a channel they use NORMAL.
 */
package com.nortavia.core;

import org.json.JSONObject;

public class LfData {
    public final LfHeader header;
    public final LfBody body;

    public LfData(LfHeader header, LfBody body) {
        this.header = header;
        this.body = body;
    }

    public LfData init(int cmmd) {
        return new LfData(new LfHeader(cmmd, Channel.NORMAL), new LfBody());
    }

    public LfData init(int cmmd, JSONObject json) {
        return new LfData(new LfHeader(cmmd, Channel.NORMAL), new LfBody(json));
    }

    public LfData init(int cmmd, Channel chnl) {
        return new LfData(new LfHeader(cmmd, chnl), new LfBody());
    }

    public LfData init(int cmmd, Channel chnl, JSONObject json) {
        return new LfData(new LfHeader(cmmd, chnl), new LfBody(json));
    }
}
