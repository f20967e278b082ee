/*
 * Builds a dialog for picking an off-timer length, placed so its button row sits centred on a
 * given y, with help text that can be expanded or collapsed. create() inflates the layout, routes
 * every button to one instance, disables the button whose value equals the current setting, pins
 * the window near the top, then starts proc_size_checker. The checker polls every 10 ms on App1's
 * handler until the help TextView has a measured height, stores it and sizes the window.
 * switchHelp grows the window, animates the help text's scaleY, and onAnimationEnd sets the final
 * height; picks and closing are reported through Callback, which onDismiss and onClick call
 * without a null check.
 */
package jp.evnedor.netradio;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * One instance is the click, animation, dismiss and cancel listener, so every event reads and
 * updates the same fields.
 */
public class DlgOffTimer implements View.OnClickListener, Animator.AnimatorListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{
    // コールバック
    public interface Callback
    {
        // 閉じる時に呼び出される
        public void onDismiss();
        // 終了時間が選択された
        public void onSelected(int next);
    }
    // コールバックの受付
    Callback callback = null;

    // ボタンIDと対応する値（秒）の組
    final static int[] off_timer_list = new int[]{
        R.id.btnOffTimer15,  60 * 15,
        R.id.btnOffTimer30,  60 * 30,
        R.id.btnOffTimer60,  60 * 60,
        R.id.btnOffTimer120, 60 * 120,
        R.id.btnOffTimerOff, Integer.MAX_VALUE,
    };

    // 表示するダイアログ
    Dialog dialog = null;
    // ヘルプ表示部分
    TextView tvHelp = null;
    /**
     * Its icon shows the arrow-up image while help is open and the help image while it is closed.
     */
    ImageButton btnHelp = null;
    // 表示位置の上
    int top_margin;
    // ボタン領域の高さ
    int button_height;
    // ヘルプ領域の高さ
    int help_height;
    // ヘルプを開いているか
    boolean bOpen = false;

    /**
     * インスタンス作成
     *
     * 成功するとダイアログのコンテントに画像ボタンが表示されている
     * @param current_value 現在の設定値
     * @param center_y このy位置に該当するようにボタンの位置を調整（できるだけ）
     * @param activity 呼び出し元のActivity
     * @param _callback コールバック
     * @return 構成済みのダイアログ
     */
    public static Dialog create(final int current_value, final int center_y, Activity activity, Callback _callback)
    {
        // インスタンスを作成してコールバックを保持
        final DlgOffTimer self = new DlgOffTimer();
        // Stored before any listener is attached, because onDismiss and onClick call it
        // unconditionally.
        self.callback = _callback;

        // ダイアログを作成
        Dialog dialog = new Dialog(activity, R.style.BufferTimeDialogTheme);

        // ダイアログを保持
        self.dialog = dialog;

        // ダイアログの設定
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(self);
        // onCancel only calls dismiss, so back presses and outside touches also end in onDismiss
        // and the callback.
        dialog.setOnCancelListener(self);
        // App1.pl_int picks one of two layout resources; the drawables and sizes below are chosen
        // the same way.
        int layout_id = App1.pl_int(R.layout.dlg_off_timer, R.layout.y_dlg_off_timer);
        final View viewRoot = activity.getLayoutInflater().inflate(layout_id, null);
        dialog.addContentView(viewRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ヘルプを表示するためテキストビュー
        self.tvHelp = (TextView)viewRoot.findViewById(R.id.tvHelp);
        self.btnHelp = (ImageButton)viewRoot.findViewById(R.id.btnHelp);

        // ボタン領域の高さ = 57dp / 51.5dp
        self.button_height = dp2px_int( App1.pl_float(57, 51.5f) );
        // ウィンドウの配置を調整
        self.top_margin = (center_y - (self.button_height/2));

        // タイトルをクリックするとダイアログを閉じる
        viewRoot.findViewById(R.id.btnTitle).setOnClickListener(self);
        // ヘルプをクリックするとヘルプを出し入れできるようにする
        self.btnHelp.setOnClickListener(self);

        // ボタンリスナーを設定して現在値ボタンの選択不可
        for(int i=0, ie=off_timer_list.length; i<ie; i+=2)
        {
            // off_timer_list holds (button id, seconds) pairs, so i steps by 2 and i+1 is the
            // value.
            final View btn = viewRoot.findViewById(off_timer_list[i+0]);
            // e.g. current_value 1800 disables btnOffTimer30, so the active setting cannot be
            // chosen again; the off button pairs with Integer.MAX_VALUE.
            final boolean is_current = (off_timer_list[i+1] == current_value);
            btn.setOnClickListener(self);
            btn.setEnabled(is_current ? false : true);
        }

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
        // proc_size_checker later replaces this with an explicit pixel height.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 縮んだときに必要なサイズ
        dialog.getWindow().setAttributes(lp);

        // サイズチェックを開始して構成済みのダイアログを返す
        self.proc_size_checker.run();
        return dialog;
    }

    /**
     * ヘルプの状態を変化させる
     * @param _bOpen T/F
     * @param bAnime アニメーションをする
     */
    void switchHelp(boolean _bOpen, boolean bAnime)
    {
        // Until help_height is known and the dialog is showing, the call does nothing and bOpen
        // stays unchanged.
        if(help_height >0  && dialog !=null && dialog.isShowing())
        {
            // 状態を保持
            bOpen = _bOpen;
            // 選択ボタンを切り替える
            btnHelp.setImageResource(bOpen ? App1.pl_int(R.drawable.buffertime_arrow_up, R.drawable.y_buffertime_arrow_up) : App1.pl_int(R.drawable.buffertime_help, R.drawable.y_buffertime_help));

            // 変化をつける
            if(!bAnime)
            {
                // 変化なし
                onAnimationEnd(null);
                // onAnimationEnd ignores its argument, so passing null applies the final height at
                // once.
                return;
            }

            // ウィンドウの配置を調整
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The expanded height is used while animating either way, giving the scaling text
            // room; onAnimationEnd then sets the real height.
            lp.height = button_height + help_height; // 伸びたとき用のサイズ
            dialog.getWindow().setAttributes(lp);
            // アニメ
            AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(
                ObjectAnimator.ofFloat(tvHelp, "scaleY", bOpen ? 0.0f:1.0f, bOpen ? 1.0f:0.0f)
            );
            animSet.addListener(this);
            animSet.setDuration(166);
            animSet.start();
        }
    }

    // サイズチェッカ
    final Runnable proc_size_checker = new Runnable()
    {
        // サイズチェック用関数
        @Override
        public void run()
        {
            // 予定されたチェックを無効化
            App1.getHandler().removeCallbacks(proc_size_checker);

            // サイズをチェックしてまだ決まっていなければ後で再チェック
            final int h = tvHelp.getHeight();
            if(h<=0)
            {
                // A height of zero means no layout pass yet, so it retries 10 ms later.
                App1.getHandler().postDelayed(proc_size_checker, 10);
                return;
            }

            // サイズを保存
            help_height = h;
            // 待ち状態を終了
            tvHelp.setVisibility(View.VISIBLE); // スケールを反映するためにVISIBLEにする
            // 上端からスケーリング
            ViewHelper.setPivotY(tvHelp, 0.0f);

            // サイズを合わせる
            switchHelp(bOpen, false);
        }
    };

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
        // Rounds half up; e.g. 57 dp at density 1.5 is 85.5, plus 0.5 gives 86.
        return  (int)(dp * App1.ui_scaler.density + 0.5f);
    }

    // アニメーション開始
    @Override
    public void onAnimationStart(Animator animation)
    {
    }
    // アニメーションキャンセル
    @Override
    public void onAnimationCancel(Animator animation)
    {
    }
    // アニメーションリピート
    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
    // アニメーション終了
    @Override
    public void onAnimationEnd(Animator animation)
    {
        // Skipped once the dialog is gone.
        if(dialog!=null && dialog.isShowing())
        {
            // アニメーションをクリア
            tvHelp.clearAnimation();
            // スケーリングをもとに戻す
            ViewHelper.setScaleY(tvHelp, 1.0f);
            // レイアウトをクリア
            tvHelp.requestLayout();

            // ダイアログ高さを変える
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // e.g. closed: button_height only; open: button_height + help_height.
            lp.height = button_height + (bOpen ? help_height : 0); // 現在の状態に合わせたサイズ
            dialog.getWindow().setAttributes(lp);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // ユーザ入力系

    // 閉じるとき
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // コールバック通知
        callback.onDismiss();
    }
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Turns a cancel into a normal dismiss.
        dialog.dismiss();
    }

    // ボタンIDから対応する値を選ぶ
    static int getValueFromButtonId(int[] list, int btn_id, int defval)
    {
        // Only even indexes are compared, so seconds values are never taken for ids; if no id
        // matches, defval is returned.
        for(int i=0, ie=list.length; i<ie; i+=2)
            if(btn_id == list[i]) { defval = list[i+1]; break; }
        return defval;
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
        case R.id.btnHelp:
            // ヘルプ切り替えボタン
            switchHelp(!bOpen, true);
            break;

        case R.id.btnOffTimer15:
        case R.id.btnOffTimer30:
        case R.id.btnOffTimer60:
        case R.id.btnOffTimer120:
        case R.id.btnOffTimerOff:
            // 終了時間が選択された
            dialog.dismiss();
            // All five case ids appear in off_timer_list, so the default of 60 is not reached from
            // here.
            callback.onSelected(getValueFromButtonId(off_timer_list, v.getId(), 60));
            break;
        }
    }
}
