/*
 * Callback base with empty methods; callers override only the events they need.
 */
package com.nortavia;

public class AtListener {

    public void onMsgRecStart() {
    }
    public void onMsgRecEnd(String strReg) {
    }
    public void onMsgRecErro(String strReg) {

    }
    public void onSendStart() {
    }
    public void onSendEnd() {
    }

}
