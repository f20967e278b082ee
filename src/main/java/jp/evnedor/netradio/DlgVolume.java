/*
 * Shows a volume dialog whose seekbar and mute button control ActRoot's music stream through its
 * AudioManager. create() builds and places the window the same way as the off-timer dialog, sets
 * the seekbar range to the stream's maximum and starts volume_checker. volume_checker refreshes
 * the seekbar and icon every 333 ms on the handler passed in, until onDismiss removes it and drops
 * the activity and handler references. Seekbar drags and the mute button both go through
 * set_volume, which ignores input during the first 222 ms after creation and scales the UI value
 * to the stream range.
 */
package jp.evnedor.netradio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

/**
 * 音量指定ダイアログ
 */
public class DlgVolume implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, SeekBar.OnSeekBarChangeListener
{
    // コールバック
    public interface Callback
    {
        // 閉じる時に呼び出される
        public void onDismiss();
    }
    // コールバックの受付
    Callback callback = null;

    // 表示するダイアログ
    Dialog dialog = null;

    // 表示位置の上
    int top_margin;

    // ボタン領域の高さ
    int button_height;

    // 状態変更で受け取るもの
    ActRoot activity;
    /**
     * Carries the volume_checker posts; the same handler is needed in onDismiss to remove them.
     */
    Handler handler;
    ImageButton btnMute;
    /**
     * Its maximum is set to activity.vol_max below, so one progress step equals one stream volume
     * step.
     */
    SeekBar seekbar;

    /**
     * インスタンス作成
     *
     * 成功するとダイアログのコンテントに画像ボタンが表示されている
     * @param center_y このy位置に該当するようにボタンの位置を調整（できるだけ）
     * @param activity ActRootへの参照
     * @param handler ActRootのハンドラ
     * @param _callback コールバック
     * @return 構成済みのダイアログ
     */
    public static Dialog create(int center_y, ActRoot activity, Handler handler, Callback _callback)
    {
        // インスタンスを作成してコールバックを保持
        final DlgVolume self = new DlgVolume();
        self.callback = _callback;

        // 状態変更で受け取るもの
        self.activity = activity;
        self.handler = handler;

        // 表示直後の誤操作を無視するための表示時刻
        self.last_shown = System.currentTimeMillis();

        // ダイアログを作成
        Dialog dialog = new Dialog(activity, R.style.BufferTimeDialogTheme);

        // ダイアログを保持
        self.dialog = dialog;

        // ダイアログの設定
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches and back presses reach onCancel, which dismisses and so stops polling.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(self);
        dialog.setOnCancelListener(self);
        int layout_id = App1.pl_int(R.layout.dlg_volume, R.layout.y_dlg_volume);
        final View viewRoot = activity.getLayoutInflater().inflate(layout_id, null);
        dialog.addContentView(viewRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ボタン領域の高さ = 57dp / 51.5dp
        self.button_height = dp2px_int( App1.pl_float(57, 51.5f) );
        // ウィンドウの配置を調整
        self.top_margin = (center_y - (self.button_height/2));

        // タイトルをクリックするとダイアログを閉じる
        viewRoot.findViewById(R.id.btnTitle).setOnClickListener(self);
        self.btnMute = ((ImageButton)viewRoot.findViewById(R.id.btnMute));
        self.seekbar = ((SeekBar)viewRoot.findViewById(R.id.seekbar));

        // シークバーの最大値とつまみ位置を設定
        self.seekbar.setMax(self.activity.vol_max);
        // Thumb offset in dp, converted with the rounding helper below.
        self.seekbar.setThumbOffset( dp2px_int( App1.pl_float(8.5f, 8.125f) ));

        // ボリューム表示
        self.volume_checker.run();

        // コントロールリスナーを設定
        self.btnMute.setOnClickListener(self);
        // Listeners are attached after the first indicator refresh, though programmatic updates
        // are also ignored by the fromUser check.
        self.seekbar.setOnSeekBarChangeListener(self);

        // ウィンドウの位置とサイズを決める
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Landscape pins the window to the top-right at content width; portrait spans the full
        // width.
        if(App1.isLandscape())
        {
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else
        {
            lp.gravity = Gravity.TOP;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.x = 0; lp.y = self.top_margin;
        // No later code changes this height, so the window keeps its content size.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 縮んだときに必要なサイズ
        dialog.getWindow().setAttributes(lp);

        // ダイアログを構成済みで返す
        return dialog;
    }

    ////////////////////////////////////////////////////////////////////////////
    // 状態更新

    long last_shown = 0;
    /**
     * Reposts itself before refreshing and does not clear earlier posts, so one run() call yields
     * one 333 ms chain, ending when onDismiss removes it.
     */
    Runnable volume_checker = new Runnable()
    {
        @Override
        public void run()
        {
            // 次回を予約
            handler.postDelayed(volume_checker, 333);

            // 最新の音量を反映
            updateVolumeIndicator();
        }
    };

    // 音量インジケータの更新
    private void updateVolumeIndicator()
    {
        // 音量を取得
        final int vol_now = activity.audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The ratio is computed in float because integer division would give 0 for any level below
        // the maximum.
        final int vol_max = activity.vol_max;

        // インジケータ反映
        float ratio = (float)vol_now/vol_max;
        // e.g. volume 7 of 15 with seekbar max 15: 0.5 + 7 = 7.5, truncated to 7.
        seekbar.setProgress((int)(0.5f + ratio * seekbar.getMax()));

        // アイコン変更
        btnMute.setImageResource(ratio <= 0 ? App1.pl_int(R.drawable.black_volume_0, R.drawable.y_black_volume_0) : App1.pl_int(R.drawable.black_volume_1, R.drawable.y_black_volume_1));
    }

    ////////////////////////////////////////////////////////////////////////////
    // シークバー操作

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only touches set the volume, so the checker's setProgress calls do not feed back into
        // the stream.
        if(fromUser)
        {
            set_volume(progress, seekBar.getMax());
        }
    }

    // 音量を変更
    void set_volume(float v, float ui_max)
    {
        // 表示直後の操作は無視する
        long now = System.currentTimeMillis();
        // last_shown is set in create, so touches within 222 ms of building the dialog are
        // dropped.
        if(now - last_shown >222)
        {
            // 最小値と最大値に制限
            v = v<0? 0 : (v>ui_max ? ui_max : v);
            // 音量更新
            int vol_now = (int)(0.5 + activity.vol_max * v / ui_max);
            // e.g. progress 10, ui_max 15, vol_max 15: 0.5 + 10 = 10.5, giving 10; flags 0 show no
            // system volume UI.
            activity.audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_now, 0);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // 画面効果

    // dp→pixel変換
    public static float dp2px(float dp)
    {
        // Density multiplier from App1.ui_scaler, without rounding.
        return (dp * App1.ui_scaler.density);
    }

    // dp→pixel変換
    public static int dp2px_int(float dp)
    {
        // Rounds half up; e.g. 8.5 dp at density 2 is 17, plus 0.5 gives 17.
        return  (int)(dp * App1.ui_scaler.density + 0.5f);
    }

    ////////////////////////////////////////////////////////////////////////////
    // ユーザ入力系

    // 閉じるとき
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // 状態変更
        handler.removeCallbacks(volume_checker);
        // The pending poll is removed before the handler is cleared, because removal needs the
        // handler.
        activity = null;
        handler = null;

        // コールバック通知
        callback.onDismiss();
    }
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Turns a cancel into a normal dismiss, so the cleanup in onDismiss runs.
        dialog.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.btnTitle:
            // 閉じるボタン
            dialog.dismiss();
            break;
        // Sets the volume to 0 and is also subject to the 222 ms guard; the icon changes at the
        // next poll.
        case R.id.btnMute:
            // 音量ゼロ
            set_volume(0, seekbar.getMax());
            break;
        }
    }
}
