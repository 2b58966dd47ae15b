/*
 * Wraps a sound-based data link behind one lazily created shared instance. sendTxt turns text into
 * integer tokens and plays them through SinVoicePlayer, while SinVoiceRecognition reports heard
 * characters, which are collected and decoded back into a string. init must run first, because it
 * creates the player, the recognizer and the Handler that the recognition callbacks post to. The
 * recognition callbacks only enqueue messages, so collecting and decoding happen on the thread
 * that called init. Results and the start and end of playback go to the AtListener given to
 * setAtListener.
 */
package com.example.sinvoicedemo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.nortavia.AtListener;
import com.libra.sinvoice.LogHelper;
import com.libra.sinvoice.SinVoicePlayer;
import com.libra.sinvoice.SinVoiceRecognition;

import java.io.UnsupportedEncodingException;

public class MainActivity {
    private static final String TAG = "AT";
    private static MainActivity instance;
    private AtListener atLsn;
	private static SinVoicePlayer mSinVoicePlayer;
	private static SinVoiceRecognition mRecognition;

	private static final int MSG_SET_RECG_TEXT = 1;
	private static final int MSG_RECG_START = 2;
	private static final int MSG_RECG_END = 3;
	private static final int MSG_PLAY_TEXT = 4;

	private static final int[] TOKENS = new int[] { 32, 32, 32, 32, 32, 32 };
	private static final int TOKEN_LEN = TOKENS.length;
	private static final String TOKENS_TEXT = "Beeba20141";
	private Context context;

	public static MainActivity ref() {
        if (instance == null) {
            instance = new MainActivity();
        }
	    return instance;
    }
	public void init(Context cx) {
        context = cx;
		PlayerLsn playerLsn = new PlayerLsn();
		mSinVoicePlayer = new SinVoicePlayer();
		mSinVoicePlayer.init(cx);
		mSinVoicePlayer.setListener(playerLsn);

		RecognitionLsn recognitionLsn = new RecognitionLsn();
		mRecognition = new SinVoiceRecognition();
		mRecognition.init(cx);
		mRecognition.setListener(recognitionLsn);
		// Built without a Looper argument, so it binds to the calling thread's looper; init must
		// therefore be called on a thread that has one.
		mHanlder = new RegHandler(this);
	}

    class PlayerLsn implements SinVoicePlayer.Listener {

        @Override
        public void onSinVoicePlayStart() {
            LogHelper.d(TAG, "start play");
            // setAtListener must have been called before playback starts, because both player
            // callbacks call atLsn directly.
            atLsn.onSendStart();
        }

        @Override
        public void onSinVoicePlayEnd() {
            LogHelper.d(TAG, "stop play");
            atLsn.onSendEnd();
        }

        @Override
        public void onSinToken(int[] token) {
        }

    }

    public void setAtListener(AtListener mAtLsn) {
	    // A null argument keeps the previous listener rather than clearing it.
	    if (mAtLsn != null) {
            atLsn = mAtLsn;
        }
    }

    public void sendTxt(String text) {
            // Null or empty text only shows a short toast on the UI thread and plays nothing;
            // context must be the Activity passed to init for the cast to work.
            if (text == null || text.equals("")) {
            Activity act = (Activity)context;
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, "内容不能为空", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        byte[] strs = null;
        try {
            strs = text.getBytes("UTF8");
            if (strs != null) {
                int len = strs.length;
                int[] tokens = new int[len];
                int maxEncoderIndex = mSinVoicePlayer.getMaxEncoderIndex();
                LogHelper.d(TAG, "maxEncoderIndex:"+maxEncoderIndex);
                // Below 255, each character maps to its index in the alphabet string below, e.g.
                // "a1" gives tokens 10 and 1 and 'A' gives 36, and a character missing from the
                // string gives -1. Otherwise the UTF-8 bytes are sent as they are, so bytes above
                // 0x7F become negative ints. In both cases tokens keeps its byte-count size, but
                // only the first len entries are played.
                if (maxEncoderIndex < 255) {
                    len = text.length();
                }
                for (int i = 0; i < len; i++) {
                    if (maxEncoderIndex < 255) {
                        tokens[i] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_~!#$%^&*,:;./\\[]{}<>|`+-=\""
                                .indexOf(text.charAt(i));
                    } else {
                        tokens[i] = strs[i];
                    }
                }
                mSinVoicePlayer.play(tokens, len, false, 2000);
            } else {
                mSinVoicePlayer.play(TOKENS, TOKEN_LEN, false, 2000);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

	public void stopSend() {
		mSinVoicePlayer.stop();
	}

	public void recText() {
		// Passes TOKEN_LEN, which is 6, to the recognizer; the listener below feeds what it hears
		// into the buffer.
		mRecognition.start(TOKEN_LEN, false);
	}

	public void stopRec() {
		mRecognition.stop();
	}

	/**
	 * Buffer for one recognition session, filled and read only by RegHandler; mRecgCount is the
	 * next free slot.
	 */
	private char[] mRecgs = new char[100];
	private int mRecgCount;
	private static class RegHandler extends Handler {

        private StringBuilder mTextBuilder = new StringBuilder();
        private MainActivity mAct;

		public RegHandler(MainActivity act) {
			this.mAct = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_RECG_TEXT:
				char ch = (char) msg.arg1;
				// Characters past the 100th are dropped rather than written beyond the array.
				if (this.mAct.mRecgCount >= 0 && this.mAct.mRecgCount < this.mAct.mRecgs.length) {
					this.mAct.mRecgs[this.mAct.mRecgCount++] = ch;
				}
				break;

			case MSG_RECG_START:
                // A new session starts over at slot 0, so old characters are simply overwritten.
                this.mAct.mRecgCount = 0;
				break;

			case MSG_RECG_END:
				// arg1 carries the recognizer's result code; it is only logged, so the characters
				// are decoded whatever its value.
				LogHelper.d(TAG, "recognition end gIsError:" + msg.arg1);
                // A session that heard nothing delivers nothing to the listener.
                if (this.mAct.mRecgCount > 0) {
                    byte[] strs = new byte[this.mAct.mRecgCount];
                    for (int i = 0; i < this.mAct.mRecgCount; i++) {
                        // Each char keeps only its low 8 bits, so the heard characters are treated
                        // as UTF-8 bytes, and a multi-byte sequence comes back as one character.
                        strs[i] = (byte)this.mAct.mRecgs[i];
                    }
                    try {
                        String strReg = new String(strs, "UTF8");
                        mAct.atLsn.onMsgRecEnd(strReg);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
				break;
			}
			super.handleMessage(msg);
		}

	}

    private RegHandler mHanlder;

    class RecognitionLsn implements SinVoiceRecognition.Listener {

        @Override
        public void onSinVoiceRecognitionStart() {
            // Each callback posts a message instead of touching state, so the work runs on the
            // Handler's thread in arrival order.
            mHanlder.sendEmptyMessage(MSG_RECG_START);
        }

        @Override
        public void onSinVoiceRecognition(char ch) {
            mHanlder.sendMessage(mHanlder.obtainMessage(MSG_SET_RECG_TEXT,
                    (int) ch, 0));
        }

        @Override
        public void onSinVoiceRecognitionEnd(int result) {
            mHanlder.sendMessage(mHanlder.obtainMessage(MSG_RECG_END, result, 0));
        }

    }


}
