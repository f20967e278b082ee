/*
 * Hook through which a view hands its canvas to outside drawing code.
 */
package jp.evnedor.netradio.view;

import android.graphics.Canvas;
import android.view.View;

public interface DrawCallback {
    void onDraw(View v, Canvas canvas);
}
