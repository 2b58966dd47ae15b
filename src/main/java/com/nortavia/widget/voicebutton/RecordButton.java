/*
 * A press-and-hold voice input button. Pressing it starts the SpeechRecognizer, which also saves
 * raw PCM audio under Global.SDCARDPATH + "Rec/" with a time-stamped name, while a dialog shows a
 * level image driven by volume callbacks. Dragging up far enough marks the take as canceled, and a
 * release before one second of timed speech throws the take away with a warning. The class is its
 * own RecognizerListener: onBeginOfSpeech starts the timing thread, onResult gathers partial
 * texts, and the last result turns the PCM into MP3 and calls RecordListener.recordEnd. Touch
 * handling and these callbacks share recordState, isCanceled, fileName and recodeTime.
 */
package com.nortavia.widget.voicebutton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.nortavia.lame.Mp3Tools;
import com.nortavia.utils.AudioHTTPPlayer;
import com.nortavia.utils.Global;
import com.nortavia.utils.JsonParser;
import com.garvarel.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws as a bar with a speaker label and handles every touch phase itself.
 */
public class RecordButton extends LinearLayout implements RecognizerListener {
    private SpeechRecognizer speechRecognizer=null;   //语音识别对象
    private Context mContext=null;  //应用程序上下文
    private String fileName; //录音名字
    private Toast mToast;//语音识别提示控制器
    /**
     * Value passed to Mp3Tools.pcm2mp3 on each conversion.
     */
    private static final int SAMPLE = 16000;
    private static final int RECORD_OFF = 0;// 不在录音
    private static final int RECORD_ON = 1;// 正在录音


    private Dialog mRecordDialog;//对话框提示
    private RecordStrategy mAudioRecorder;
    /**
     * Set to RECORD_ON on an accepted ACTION_DOWN and back to RECORD_OFF on release or cancel; the
     * timing thread and the volume poller both stop once it leaves RECORD_ON.
     */
    private int recordState = RECORD_OFF;// 录音的状态
    /**
     * Grows by 0.1 per 100 ms tick of the timing thread, is checked against MIN_RECORD_TIME on
     * release, and is passed as text to recordEnd.
     */
    private float recodeTime = 0.0f;// 录音的时间
    private double voiceValue = 0.0;// 麦克风获取的音量值
    /**
     * Start point of the upward drag that cancels a take.
     */
    private float downY;// 按下的Y值
    private Thread mRecordThread;

    private boolean isCanceled = false;
    private TextView recordTimeTV;
    private ImageView dialogImg;
    private static final int MIN_RECORD_TIME = 1; // 最短录音时间，单位秒
    private int min, sec;
    private TextView mTV;
    private PopupWindow popupWindow;
    private Handler mHandler = new Handler();
    private RecordListener listener;
    /**
     * Another press within this many milliseconds of the last accepted press does not start a new
     * recording.
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;
    /**
     * Latest volume from onVolumeChanged, read every 100 ms by the poller.
     */
    private int rmsdB;
    private long speechEndTime = -1;


    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    public void setRecordListener(RecordListener listener){
        this.listener = listener;
    }

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.mContext=context;

        // Field initializers run before the constructor body, so mInitListener is already set
        // here.
        speechRecognizer=SpeechRecognizer.createRecognizer(mContext, mInitListener);    //创建语音识别对象

        //提示框
        mToast = Toast.makeText(mContext,"",Toast.LENGTH_SHORT);
        //设置按钮效果
        setBackgroundResource(R.drawable.chat_bottom_bar);
        setGravity(Gravity.CENTER);

        //外观UI
        mTV = new TextView(mContext);
        mTV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTV.setText("按住说话");
        mTV.setTextColor(getResources().getColor(R.color.btn_white_normal));
        mTV.setTextSize(16);
        mTV.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_speaker, 0, 0, 0);
        addView(mTV);
    }


    /**
     * The dialog is built on the first call and reused. Flag 1 shows the cancel image and text,
     * and any other value shows the normal recording state.
     */
    private void showVoiceDialog(int flag) {
        if (mRecordDialog == null) {
            mRecordDialog = new Dialog(mContext, R.style.Dialogstyle);
            mRecordDialog.setContentView(R.layout.dialog_record);
            dialogImg = (ImageView) mRecordDialog.findViewById(R.id.record_dialog_img);
        }
        switch (flag) {
            case 1:
                dialogImg.setBackgroundResource(R.drawable.record_animate);
                mTV.setText("松开手指 取消录音");
                mTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;

            default:
                dialogImg.setBackgroundResource(R.drawable.record_animate_01);
                mTV.setText("松开结束");
                break;
        }

        mRecordDialog.show();
    }

    /**
     * 参数设置
     */
    private void setParam(){
        // 设置听写引擎
        speechRecognizer.setParameter("engine_type", "cloud");
        // 设置听写领域
        speechRecognizer.setParameter("domain", "iat");
        // 设置语言
        speechRecognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        speechRecognizer.setParameter("accent", "mandarin ");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        speechRecognizer.setParameter("vad_bos", "10000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        speechRecognizer.setParameter("vad_eos", "10000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        speechRecognizer.setParameter("asr_ptt", "1");
        // 设置音频保存路径
        speechRecognizer.setParameter("asr_audio_path", Global.SDCARDPATH + "Rec/" + fileName + ".pcm");

        speechRecognizer.setParameter("asr_dwa", "0");


    }
    /**
     * A nonzero init code is shown in a toast along with the code.
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                showTip("初始化失败，错误码：" + code);
            }
        }
    };



    /**
     * Gives the base name for both the .pcm file and the MP3 output, precise to the second.
     */
    private String getCurrentDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }




    /**
     * Uses a fresh, centered, long toast, apart from the reused mToast.
     */
    private void  showWarnToast(String toastText){
        Toast toast = Toast.makeText(mContext, toastText, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * A new thread starts each time the recognizer reports the start of speech.
     */
    private void callRecordTimeThread() {
        mRecordThread = new Thread(recordThread);
        mRecordThread.start();
    }

    /**
     * 执行设置dialog中的图片
     */
    private void setDialogImage(float voiceValue) {
        System.out.println("--------------->>>>" + voiceValue);
        // Bands three units wide pick one of eight images, so a volume of 7 gives
        // record_animate_03 and 21 to just under 30 gives record_animate_08. Negative values or
        // values of 30 and above keep the current image.
        if (voiceValue >= 0.0 && voiceValue < 3.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_01);
        } else if (voiceValue >= 3.0 && voiceValue < 6.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_02);
        } else if (voiceValue >= 6.0 && voiceValue < 9.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_03);
        } else if (voiceValue >= 9.0 && voiceValue < 12.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_04);
        } else if (voiceValue >= 12.0 && voiceValue < 15.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_05);
        } else if (voiceValue >= 15.0 && voiceValue < 18.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_06);
        } else if (voiceValue >= 18.0 && voiceValue < 21.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_07);
        } else if (voiceValue >= 21.0 && voiceValue < 30.0) {
            dialogImg.setBackgroundResource(R.drawable.record_animate_08);
        }
    }

    /**
     * 录音计时Runnable
     */
    private Runnable recordThread = new Runnable() {

        @Override
        public void run() {
            // Reset so each thread counts from zero. For example, releasing 2.5 s after speech
            // began gives about 25 ticks, or roughly 2.5.
            recodeTime = 0.0f;
            while (recordState == RECORD_ON) {
                try {
                    // An interrupt during the sleep ends the loop, which is how release and end of
                    // speech freeze recodeTime.
                    Thread.sleep(100);
                    recodeTime += 0.1;
                    if (!isCanceled) {
                        recordHandler.sendEmptyMessage(1);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

            }
        }
    };
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Runs on the UI thread through mHandler. It re-posts itself every 100 ms only while recording
     * and not canceled, and is removed on release, cancel and end of speech.
     */
    Runnable run = new Runnable() {

        @Override
        public void run() {
            if (recordState == RECORD_ON) {
                if (!isCanceled) {
                    setDialogImage(rmsdB);
                    mHandler.postDelayed(run, 100);
                }

            } else {
                mHandler.removeCallbacks(run);
            }
        }
    };
    /**
     * Returns true for every action so the view keeps getting the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: //按下
                setBackgroundResource(R.drawable.chat_bottom_bar_sel);
                downY = event.getY();
                min = 0;
                sec = 0;

                // The Rec folder is made on each press, even one the debounce later rejects.
                File mFoder = new File(Global.SDCARDPATH + "Rec");
                if (!mFoder.exists()) mFoder.mkdirs();
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    if(currentTime - lastClickTime > MIN_CLICK_DELAY_TIME){
                        lastClickTime = currentTime;
                        if (recordState != RECORD_ON) {
                            // Stops any playback before the microphone is opened.
                            AudioHTTPPlayer.ref().stopPlay();
                            showVoiceDialog(0);
                            mHandler.postDelayed(run, 1);

                            // The state is set before startListening so the callbacks see an
                            // active recording.
                            recordState = RECORD_ON;
                            fileName = getCurrentDate();

                            // Clears any earlier session. setParam must come after fileName is
                            // set, because the audio path is built from it.
                            speechRecognizer.cancel();
                            setParam();
                            //语音识别结果清理
                            mIatResults.clear();

                            //执行语音识别
                            speechRecognizer.startListening(this);
                        }
                    }

                break;
            case MotionEvent.ACTION_UP: // 松开
                setBackgroundResource(R.drawable.chat_bottom_bar);
                mTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_speaker, 0, 0, 0);

                // Only an active recording is stopped and judged here. Otherwise the dialog is
                // just closed and the label reset.
                if (recordState == RECORD_ON) {
                    recordState = RECORD_OFF;
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                    // Stopping the listening lets the recognizer send its final result, and the
                    // interrupt stops recodeTime from growing.
                    speechRecognizer.stopListening();
                    mHandler.removeCallbacks(run);
                    if (mRecordThread != null)
                        mRecordThread.interrupt();
                    if (isCanceled) {
                        speechRecognizer.cancel();
                        speechRecognizer.stopListening();
                    } else if (recodeTime < MIN_RECORD_TIME) {
                        if (mRecordDialog.isShowing()) {
                            mRecordDialog.dismiss();
                        }
                        speechRecognizer.cancel();
                        showWarnToast("时间太短  录音失败");
                        if (new File(Global.SDCARDPATH + "Rec/" + fileName + ".pcm").exists()) {
                            new File(Global.SDCARDPATH + "Rec/" + fileName + ".pcm").delete();
                        }
                    }
                    // Reset for the next gesture.
                    isCanceled = false;
                    mTV.setText("按住说话");
                } else {
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                    isCanceled = false;
                    mTV.setText("按住说话");
                }
                break;
            case MotionEvent.ACTION_MOVE: // 移动
                float moveY = event.getY();
                // The two thresholds form a band. With downY 400, moving to 340 (60 px up)
                // cancels, moving to 370 (30 px) changes nothing, and moving to 385 (15 px)
                // resumes.
                if (downY - moveY > 50) {
                    isCanceled = true;
                    showVoiceDialog(1);
                    System.out.println("1");
                }

                if (downY - moveY < 20) {
                    isCanceled = false;
                    showVoiceDialog(0);
                    System.out.println("2");

                }

                break;
            // The gesture was taken away, so the session is dropped with no minimum-time check and
            // no listener call.
            case MotionEvent.ACTION_CANCEL:
                recordState = RECORD_OFF;
                isCanceled = false;
                if(speechRecognizer != null) {
                    speechRecognizer.cancel();
                    speechRecognizer.stopListening();
                    if(mRecordThread != null)
                        mRecordThread.interrupt();
                    mHandler.removeCallbacks(run);
                    if (mRecordDialog.isShowing()) {
                        mRecordDialog.dismiss();
                    }
                }
                break;
            default:
                break;
        } // end switch
        return true;
    }
    private void print(String msg){
        Log.d("heheda","----"+msg);
    }


    /**
     * pcm转mp3，并把结果交给监听器
     * @param translate 识别出的文字
     */
    private void pcm2mp3(String translate) {
        // The MP3 path has no extension. The .pcm is deleted whether or not the conversion
        // succeeds, but the listener is told, and recodeTime reset, only when it succeeds.
        boolean stat = Mp3Tools.pcm2mp3(Global.SDCARDPATH + "Rec/" + fileName + ".pcm", Global.SDCARDPATH + "Rec/" + fileName, SAMPLE);
        File file = new File(Global.SDCARDPATH + "Rec/" + fileName + ".pcm");
        if (file.exists()) file.delete();

        if(listener!=null){
            if(stat){
                listener.recordEnd(Global.SDCARDPATH + "Rec/" + fileName, fileName, recodeTime+"",translate);
                recodeTime = 0.0f;
            }
        }
    }
    //销毁语音识别对象
    public void destory(){
        // After this, speechRecognizer still points at the destroyed object.
        speechRecognizer.destroy();
    }

    /**
     * 语音识别提示
     * @param str
     */
    private void showTip(String str)
    {
        // One toast is reused, so quick tips replace each other.
        mToast.setText(str);
        mToast.show();
    }

    /**
     * Timing starts when the recognizer detects speech, not at touch-down, so recodeTime leaves
     * out any silence before it.
     */
    @Override
    public void onBeginOfSpeech() {
        callRecordTimeThread();
        if (listener != null) {
            listener.recordStart();
        }

    }

    /**
     * Stops listening and timing, and leaves recordState and the dialog for ACTION_UP to handle.
     */
    @Override
    public void onEndOfSpeech() {
        showTip("结束说话");
        if(
            speechRecognizer != null) {
            speechRecognizer.stopListening();
            if(mRecordThread != null)
                mRecordThread.interrupt();
            mHandler.removeCallbacks(run);
        }

    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

    }

    @Override
    public void onError(SpeechError error) {
        // These two error codes open a dialog with settings steps. Other errors show a tip and
        // close the recording dialog.
        if(error.getErrorCode() == 20006 || error.getErrorCode() == 20009){
            new AlertDialog.Builder(mContext)
                    .setTitle("录音权限被禁用")
                    .setMessage("检测录音失败，请尝试按以下路径开启录音权限："+"\n"+"安全中心→授权管理→应用权限管理→应用管理→智能金洋→录音→允许")
                    .setPositiveButton("我了解了", null)
                    .show();
        }else{
            showTip(error.getPlainDescription(true));
            if (mRecordDialog.isShowing()) {
                mRecordDialog.dismiss();
            }

        }
    }

    /**
     * Each partial text is stored under its sn, so a repeated sn replaces the earlier text. The
     * LinkedHashMap keeps arrival order, so "hello" under 1 and "world" under 2 join as
     * "helloworld". If the JSON cannot be parsed, the key is null.
     */
    @Override
    public void onResult(RecognizerResult results, boolean isLast) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        // 最后一条结果到达后转换录音，并按设置附带识别文字
        if(isLast) {
            // When Global.TRANSLATE is 0 the recognized text is passed on; any other value passes
            // an empty string.
            if(Global.TRANSLATE==0){
                pcm2mp3(resultBuffer.toString());

            }else{

                pcm2mp3("");
            }

        }
    }

    @Override
    public void onVolumeChanged(int volume, byte[] arg1) {
        // Only stored here; the poller turns it into an image.
        rmsdB = volume;


    }

    /**
     * Notified from the recognizer callbacks, not from touch events.
     */
    public interface RecordListener {
        void recordStart();

        /**
         * filePath is the extension-less mp3 output path. recodeTime is in seconds. translate is the
         * recognized text or empty.
         */
        void recordEnd(String filePath, String filename, String recodeTime,String translate);

    }


}
