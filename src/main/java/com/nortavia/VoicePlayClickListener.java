/*
 * Plays one voice message when its row is clicked, picking the source and showing the player's
 * stages on the row's icon and progress bar. onClick resolves a URL or local path, and playVoice
 * hands it to the shared AudioHTTPPlayer. The stage callback then switches the row between
 * loading, animating and stopped. adapter.playMsgId holds this row's mid from the start of
 * playVoice until stopPlayVoice clears it. The static fields expose which listener is playing.
 */
package com.nortavia;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nortavia.utils.AudioHTTPPlayer;
import com.nortavia.utils.Global;
import com.garvarel.R;

import java.io.File;

public class VoicePlayClickListener implements View.OnClickListener {
    private String voiceName;
    private ProgressBar progressBar;
    ImageView voiceIconView;

    private AnimationDrawable voiceAnimation = null;
    /**
     * Set at stage 1; stopPlayVoice clears isPlaying but leaves currentPlayListener pointing at
     * the last player.
     */
    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    Activity activity;

    private ChatMessageAdapter adapter;
    private int action;
    private String mid;

    public VoicePlayClickListener(String voiceName, ChatMessageAdapter.ViewHolder holder, ChatMessageAdapter adapter,
                                  Activity activity, int action,String mid) {
        this.adapter = adapter;
        this.voiceIconView = holder.iv;
        this.activity = activity;
        this.action = action;
        this.voiceName = voiceName;
        this.mid = mid;
        this.progressBar = holder.timePb;
    }

    /**
     * Restores the static icon for the given direction and clears the adapter's playing id, then
     * refreshes the whole list so every row redraws.
     */
    public void stopPlayVoice(int action) {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }
        if (action == MessageManager.RECV)
            voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing_f3);
        else
            voiceIconView.setImageResource(R.drawable.chatto_voice_playing_f3);

        isPlaying = false;
        adapter.playMsgId = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Stage 0 shows the progress bar in place of the icon, stage 1 starts the animation, and
     * stages 2 and -1 both restore the static icon and hide the bar.
     */
    public void playVoice(final String filePath) {
        adapter.playMsgId = mid;
        AudioHTTPPlayer.ref().prepare(filePath, new AudioHTTPPlayer.StatCallback() {
            @Override
            public void stage(int stat) {
                if (stat == 2) {
                    stopPlayVoice(action);
                    progressBar.setVisibility(View.GONE);
                    voiceIconView.setVisibility(View.VISIBLE);
                } else if (stat == 1) {

                    isPlaying = true;
                    currentPlayListener = VoicePlayClickListener.this;
                    progressBar.setVisibility(View.GONE);
                    voiceIconView.setVisibility(View.VISIBLE);
                    showAnimation();
                } else if (stat == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    voiceIconView.setVisibility(View.GONE);
                } else if (stat == -1) {
                    stopPlayVoice(action);
                    progressBar.setVisibility(View.GONE);
                    voiceIconView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void duration(int duration) {
            }
        });
    }

    //播放动画
    private void showAnimation() {
        if (action == MessageManager.RECV) {
            voiceIconView.setImageResource(R.anim.voice_from_icon);
        } else {
            voiceIconView.setImageResource(R.anim.voice_to_icon);
        }
        // getDrawable returns what setImageResource just loaded; the cast holds only while those
        // anim resources are animation-list drawables.
        voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
        voiceAnimation.start();
    }

    @Override
    public void onClick(View v) {
        // A name containing "http" is played as given. Otherwise the local copy under Rec/ is
        // preferred, and the fallback is a download URL; for example, a missing local "k1" plays
        // FILEDOWNLOADPATH + "k1.fs".
        if (voiceName.contains("http")) {
            playVoice(voiceName);
        } else {
            String uri = Global.SDCARDPATH + "Rec/" + voiceName;
            File file = new File(uri);
            if (!file.exists()) {
                String urlStr = Global.FILEDOWNLOADPATH + voiceName + ".fs";
                playVoice(urlStr);
            } else {
                playVoice(uri);
            }
        }
    }
}
