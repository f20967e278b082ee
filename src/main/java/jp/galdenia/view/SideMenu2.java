/*
 * Hosts a main content view inside a holder and lets the user reveal one of two side menus, left
 * or right. It does this by shrinking, rotating and shifting the holder and a shadow image toward
 * a thumbnail, either by a horizontal drag or by the openMenu/closeMenu animations. The menu views
 * are attached as children only while shown, and one shared animation listener finishes each open
 * or close by updating touch, background and menu state. The fields last_direction, isOpened,
 * drag_mode and last_animation are shared by the touch code, the animation builders and that
 * listener. attachToActivity is expected before any touch or ignored-view call, because it creates
 * the ignored-view set and the shadow scale offsets.
 */
package jp.galdenia.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashSet;
import java.util.Set;

import jp.galdenia.util.LogCategory;
import jp.galdenia.util.R;
import jp.galdenia.util.UIUtil;

public class SideMenu2 extends FrameLayout {
	static final boolean DEBUG = false;
	static final LogCategory log = new LogCategory("SideMenu2");

	static final boolean ENABLE_TINY_MODE = false;

	/**
	 * Set to true only while capture() is drawing a view, so drawing code elsewhere can tell a
	 * capture pass from a normal one.
	 */
	public static boolean in_capture = false;

	/**
	 * LEFT and RIGHT double as indexes into the two-element menuContent and background arrays;
	 * NONE means no direction has been chosen yet.
	 */
	public static final int DIRECTION_LEFT = 0;
	public static final int DIRECTION_RIGHT = 1;
	public static final int DIRECTION_NONE = -1;

	private final View[] menuContent = new View[2];
	private final Drawable[] background = new Drawable[2];

	private Activity activity;
	private View mainContent;
	private boolean isOpened;
	private Set<View> ignoredViews;
	/**
	 * Becomes true once setDirection has applied a background. It is reset to false when a close
	 * animation ends, so the next drag chooses its direction again.
	 */
	boolean hasBackground  = false;

	private int last_direction = DIRECTION_NONE;
	/**
	 * Keyed by direction; a disabled direction keeps the content at full scale while dragging.
	 */
	private final SparseBooleanArray disabledSwipeDirection = new SparseBooleanArray();
	/**
	 * Scale the content reaches when the menu is fully open; a drag moves the scale between this
	 * value and 1.
	 */
	private float mThumbnailScale = 0.5f;
    private float mThumbnailRotation = 45.0f;
    private float mThumbnailTranslation = 0.0f;
    /**
     * Offset of the scale pivot from the view centre, as a fraction of the width.
     */
    private float mThumbnailPivot = 0.5f;
    /**
     * Scale change per full screen width of finger movement.
     */
    private float mDragSensitivity = 0.75f;

    /**
     * Compared against velocities computed in pixels per second, because the tracker is evaluated
     * with units of 1000.
     */
    private float mFlickVelocityMin = 1000f;
    /**
     * A drag candidate is dropped once vertical movement from the down point exceeds this many
     * pixels, and it becomes a drag once horizontal movement reaches mFlickStartMinX.
     */
    private float mFlickStartMaxY = 25f;
    private float mFlickStartMinX = 50;

    /**
     * lastRawX holds the raw X of the previous event of any kind, so each event sees only its own
     * movement since the one before.
     */
    private float lastActionDownX, lastActionDownY, lastRawX;
    /**
     * A gesture goes NONE -> START on ACTION_DOWN -> MOVE once the horizontal threshold is passed,
     * and back to NONE on UP or CANCEL.
     */
    private static final int DRAG_NONE =0;
    private static final int DRAG_START = 1;
    private static final int DRAG_MOVE =2;

	/**
	 * Added to the content scale when scaling the shadow, so the shadow stays slightly larger than
	 * the content.
	 */
	private float shadowAdjustScaleX, shadowAdjustScaleY;
	private Bitmap mBitmap;

	private final ImageView imageViewShadow;

	private final ImageView imageViewBackground;

	private final SideMenu2ContentHolder content_holder;

	private int drag_mode = DRAG_NONE;
    /**
     * -1 means no pending event. It is cleared when a menu opens and after every animation end or
     * cancel.
     */
    private int afterCloseEvent = -1;

    /**
     * Each callback receives isOpened and last_direction as they stand when the animator fires.
     */
    public interface OnMenuListener {
		/**
		 * menuの開閉アニメーションが開始した際に呼ばれる
		 */
		void onAnimationStart(boolean isMenuOpened, int direction);
		/**
		 * menuの開閉アニメーションが終了した際に呼ばれる
		 */
		void onAnimationEnd(boolean isMenuOpened, int direction);

		/**
		 * menuの開閉アニメーションがキャンセルされた場合に呼ばれる
		 */
		void onAnimationCancel(boolean isMenuOpened, int direction);

		/**
		 * メニューが閉じて onAnimationEnd が呼ばれたあと一度だけ呼ばれる。setAfterCloseEvent で指定された値を引数とする
		 */
        void onAfterCloseEvent(int id);
	}
	private OnMenuListener menuListener;

	public void setContentColor(int color) {
        if( content_holder!=null ) content_holder.setBackgroundColor(color);
    }


	/**
	 * The inflated layout must provide the shadow, background and content holder views by id,
	 * because they are bound to final fields here.
	 */
	public SideMenu2(final Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// the view is inflated as a child of this view
		inflater.inflate( R.layout.sidemenu2, this );

		this.imageViewShadow = (ImageView) findViewById(R.id.iv_shadow);
		this.imageViewBackground = (ImageView)findViewById(R.id.iv_background);
		this.content_holder = (SideMenu2ContentHolder) findViewById(R.id.sidemenu2_content_holder);

		hasBackground  = false;
	}


	public View getMainContent() {
		return mainContent;
	}

	/**
	 * The id is dropped by a later open or by any animation end or cancel. Calling this after
	 * closeMenu() keeps it from being cleared by the cancel of an earlier running animation.
	 */
	public void setAfterCloseEvent(int id) {
        this.afterCloseEvent = id;
    }

	/**
	 * The content is inflated with content_holder as the parent for layout params only, and is
	 * then attached through setContent. An orientation other than landscape or portrait leaves the
	 * shadow offsets at 0.
	 */
	public View attachToActivity(Activity activity, int layout_id) {
		this.ignoredViews = new HashSet<View>();

		// 縦向きのときと横向きの時でadjustScaleを調整する
		switch( getResources().getConfiguration().orientation ){
		case Configuration.ORIENTATION_LANDSCAPE :
			// For example, with a thumbnail scale of 0.5 in landscape, the shadow ends at 0.534 by
			// 0.620.
			shadowAdjustScaleX = 0.034f;
			shadowAdjustScaleY = 0.120f;
			break;
		case Configuration.ORIENTATION_PORTRAIT :
			shadowAdjustScaleX = 0.060f;
			shadowAdjustScaleY = 0.070f;
			break;
		}

		this.activity = activity;
		this.mainContent = activity.getLayoutInflater().inflate(layout_id, content_holder,false);
		content_holder.setContent(mainContent);
		return mainContent;
	}

	/**
	 * The drawable is shown behind the content when setDirection selects this direction; a
	 * direction other than 0 or 1 throws.
	 */
	public void setBackground(int direction, Drawable back) {
		switch(direction) {
		case DIRECTION_LEFT:
		case DIRECTION_RIGHT:
			background[direction] = back;
			break;
		default:
			throw new IllegalArgumentException("please specify DIRECTION_LEFT or DIRECTION_RIGHT ");
		}
	}
	/**
	 * The previous view is removed from this layout, and the new one starts fully transparent and
	 * stays detached until showMenuContent adds it.
	 */
	public void setMenuContent(int direction, View menu_content) {
		switch(direction) {
		case DIRECTION_LEFT:
		case DIRECTION_RIGHT:
			View old_view =  menuContent[direction] ;
			if( old_view != null ) {
				removeView(old_view);
			}
            menuContent[direction] = menu_content;
            if(menu_content!=null){
                ViewHelper.setAlpha(menu_content, 0f);
            }
			break;
		default:
			throw new IllegalArgumentException("please specify DIRECTION_LEFT or DIRECTION_RIGHT ");
		}
	}

	/**
	 * Detaches the menu from whatever parent holds it, not only from this layout.
	 */
	private void hideMenuContent( int direction, String caller){
		View v = menuContent[direction];
		if( v != null ){
			ViewParent parent = v.getParent();
			if( parent != null ){
				((ViewGroup)parent).removeView(v);
			}
		}
	}

	/**
	 * Keeps at most one menu attached. addView appends the menu after the holder and shadow, so it
	 * is drawn above them.
	 */
	private void showMenuContent(int direction, String caller) {
		// hide other content
		hideMenuContent( (direction == DIRECTION_LEFT) ? DIRECTION_RIGHT : DIRECTION_LEFT,"showMenuContent");

		// show content
		View v = menuContent[direction];
		if( v != null && v.getParent() == null  ) addView(v);
    }

	public void setShadowVisible(boolean isVisible ){
		if( isVisible ){
			imageViewShadow.setVisibility(View.VISIBLE);
			imageViewShadow.setBackgroundResource(R.drawable.sidemenu2_shadow50);
		}else{
			imageViewShadow.setVisibility(View.GONE);
			imageViewShadow.setBackgroundResource(0);
		}
	}

	public void setMenuListener(OnMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public OnMenuListener getMenuListener() {
		return menuListener;
	}

	/**
	 * Affects only dragging; openMenu still opens a disabled direction.
	 */
	public void setSwipeDirectionDisable(int swipeDirection, boolean isDisabled) {
		disabledSwipeDirection.put(swipeDirection, isDisabled);
	}

	private boolean isInDisableDirection(int swipeDirection) {
		return disabledSwipeDirection.get(swipeDirection, false);
	}

	public void addIgnoredView(View v) {
		ignoredViews.add(v);
	}

	public void removeIgnoredView(View v) {
		ignoredViews.remove(v);
	}

	public void clearIgnoredViewList() {
		ignoredViews.clear();
	}

	/**
	 * Returns true on the first ignored view whose global visible rectangle contains the event
	 * point.
	 */
	private boolean isInIgnoredView(MotionEvent ev) {
        final Rect rect = new Rect();
        for (View v:ignoredViews) {
	        v.getGlobalVisibleRect(rect);
	        if(rect.contains((int)ev.getX(), (int)ev.getY())){
	        	return true;
	        }
        }
        return false;
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void setThumbnailScale(float scale) {
		mThumbnailScale = scale;
	}

    public void setThumbnailRotation(float rotation) {
        mThumbnailRotation = rotation;
    }

    public void setThumbnailTranslation(float translation) {
        mThumbnailTranslation = translation;
    }

    public void setThumbnailPivot(float pivot) {
        mThumbnailPivot = pivot;
    }

    public void setDragSensitivity(float sensitivity) {
        mDragSensitivity = sensitivity;
    }

    /**
     * The flick thresholds are read during ACTION_MOVE to start a drag and on ACTION_UP to detect
     * a flick.
     */
    public void setFlickVelocityMin(float flickVelocityMin) {mFlickVelocityMin=flickVelocityMin;}
    public void setFlickStartMaxY(float y){mFlickStartMaxY=y;}
    public void setFlickStartMinX(float x) {mFlickStartMinX=x;}
	/**
	 * Starts the menu transparent and one full width off its own side before animating it in.
	 */
	public void openMenu(int direction) {
        openMenuImpl(direction, true);
    }
    /**
     * A false resetMenuAlpha is used when finishing a drag, so the menu animates on from where the
     * drag left it. isOpened is set first, so the listener sees the opening state.
     */
    public void openMenuImpl(int direction, boolean resetMenuAlpha) {
		isOpened = true;
        afterCloseEvent=-1;
		setDirection(direction,true);
		showMenuContent(last_direction,"openMenuImpl");
        if( resetMenuAlpha ) {
            ViewHelper.setAlpha( menuContent[last_direction], 0f );
            // The right menu starts at +width, off the right edge, and the left menu at -width.
            ViewHelper.setTranslationX( menuContent[last_direction], ( (last_direction != DIRECTION_LEFT ) ? 1 : -1 )*getWidth() );
        }
		AnimatorSet set = new AnimatorSet();
		// All three animators go into one set, so the content, shadow and menu move in step over
		// 250 ms.
		buildScaleDownAnimation(set, content_holder, direction, mThumbnailScale, mThumbnailScale);
		buildScaleDownAnimation(set, imageViewShadow, direction, mThumbnailScale + shadowAdjustScaleX, mThumbnailScale + shadowAdjustScaleY);
        buildMenuAnimation(set, menuContent[last_direction], 1.f, 0);
		set.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.decelerate_interpolator));

		set.setDuration(250);
		set.addListener(animationListener);
		// The running animation is cancelled before the new one is stored. Its cancel callback
		// therefore already sees the new isOpened value.
		if(last_animation!=null && last_animation.isRunning()) last_animation.cancel();
		last_animation = set;
		set.start();

	}

	/**
	 * Does nothing until a direction has been chosen by a drag or an open.
	 */
	public void closeMenu() {
		if( last_direction != DIRECTION_NONE ){
			isOpened = false;
			setDirection(last_direction,true);
			showMenuContent(last_direction,"closeMenu");
			AnimatorSet set = new AnimatorSet();
			buildScaleUpAnimation(set, content_holder, 1, 1);
			buildScaleUpAnimation(set, imageViewShadow, 1, 1);
            // The menu fades to 0 while sliding back off its side, the mirror of the opening
            // animation.
            buildMenuAnimation(set, menuContent[last_direction],0, (last_direction != DIRECTION_LEFT ?1:-1)*getWidth());
			set.setDuration(250);
			set.addListener(animationListener);
			if(last_animation!=null && last_animation.isRunning()) last_animation.cancel();
			last_animation = set;
			set.start();
		}
	}

	/**
	 * Shared by every open and close set; it reads isOpened to decide which end state to apply.
	 */
	private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			if (menuListener != null){
				menuListener.onAnimationStart(isOpened,last_direction);
			}
			if(isOpened()){
				// Touches to the content are blocked while the menu is open, and re-enabled only
				// when a close finishes.
				content_holder.setDisableTouch(true);
				startTinyMode();
			}
		}
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		@Override
		public void onAnimationEnd(Animator animation) {
			last_animation = null;
			if( isOpened ) {
				if( menuContent[0] != null ) menuContent[0].clearAnimation();
				if( menuContent[1] != null ) menuContent[1].clearAnimation();
                afterCloseEvent = -1;
                menuContent[last_direction].requestLayout();
			} else if( drag_mode == DRAG_NONE ) {
				setScaleUp(content_holder,1,1);
				setScaleUp(imageViewShadow,1,1);
                setMenuAlpha(menuContent[last_direction], 0, ((last_direction != DIRECTION_LEFT ) ? 1 : -1 ) * getWidth() );
				// Clearing the background and hasBackground lets the next gesture pick its
				// direction afresh.
				UIUtil.setBackground(imageViewBackground,null);
				hasBackground = false;
				hideMenuContent(DIRECTION_LEFT,"onAnimationEnd");
				hideMenuContent(DIRECTION_RIGHT,"onAnimationEnd");
				content_holder.setDisableTouch(false);
				endTinyMode();
			}
			if (menuListener != null){
				menuListener.onAnimationEnd(isOpened, last_direction);
                // Fires at most once per close, after onAnimationEnd, and only if an id was set
                // and the menu ended closed.
                if( !isOpened() && afterCloseEvent!=-1 ){
					menuListener.onAfterCloseEvent(afterCloseEvent);
				}
			}
            afterCloseEvent =-1;
		}
		@Override
		public void onAnimationCancel(Animator animation) {
			if (menuListener != null){
				menuListener.onAnimationCancel(isOpened,last_direction);
			}
            afterCloseEvent =-1;
		}
	};





	/**
	 * The open or close set currently in flight, or null. It is cancelled before a new set starts
	 * and when a drag moves the views.
	 */
	AnimatorSet last_animation;
	/**
	 * Each animator starts from the target's current value, so an interrupted animation continues
	 * smoothly. For example, with width 1080 and translation 0.1, a left menu moves the target
	 * +108 px and a right menu -108 px.
	 */
	private void buildScaleDownAnimation(AnimatorSet set, View target,
	                                     int direction, float targetScaleX,
	                                     float targetScaleY) {
		float trans_px = getWidth() * mThumbnailTranslation;
        set.playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", new float[]{ViewHelper.getScaleX(target), targetScaleX}),
                ObjectAnimator.ofFloat(target, "scaleY", new float[]{ViewHelper.getScaleY(target), targetScaleY}),
                ObjectAnimator.ofFloat(target, "translationX", new float[]{ViewHelper.getTranslationX(target), direction == DIRECTION_LEFT ? trans_px : -trans_px})
        );
		// The Y rotation is added only on API levels above 10.
		if( Build.VERSION.SDK_INT > 10 ){
            set.playTogether(
                    ObjectAnimator.ofFloat(target, "rotationY", new float[]{ViewHelper.getRotationY(target), direction == DIRECTION_LEFT ? -mThumbnailRotation : mThumbnailRotation})
            );
		}
	}

	/**
	 * Animates back to identity from the current values: scale 1, no translation and no rotation.
	 */
	private void buildScaleUpAnimation(AnimatorSet set, View target,
	                                   float targetScaleX, float targetScaleY) {
		set.playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", new float[]{ViewHelper.getScaleX(target), targetScaleX}),
                ObjectAnimator.ofFloat(target, "scaleY", new float[]{ViewHelper.getScaleY(target), targetScaleY}),
                ObjectAnimator.ofFloat(target, "translationX", new float[]{ViewHelper.getTranslationX(target), 0}));
        if( Build.VERSION.SDK_INT > 10 ) {
            set.playTogether(ObjectAnimator.ofFloat(target, "rotationY", new float[]{ViewHelper.getRotationY(target),0}));
        }
    }

	/**
	 * Applies the full-size state immediately, without animation.
	 */
	void setScaleUp(View target,float targetScaleX,float targetScaleY) {
		target.clearAnimation();
		ViewHelper.setScaleX(target,targetScaleX);
		ViewHelper.setScaleY(target,targetScaleY);
		ViewHelper.setTranslationX(target,0);
        if( Build.VERSION.SDK_INT > 10 ) {
            ViewHelper.setRotationY(target,0);
        }
	}

	private void buildMenuAnimation(AnimatorSet set, View target, float alpha, float translationX) {
		set.playTogether(
				ObjectAnimator.ofFloat(target, "alpha", new float[] { ViewHelper.getAlpha(target), alpha}),
				ObjectAnimator.ofFloat(target, "translationX",	new float[] { ViewHelper.getTranslationX(target), translationX})
		);
	}

	private void setMenuAlpha(View target, float alpha, float translationX) {
		target.clearAnimation();
		ViewHelper.setAlpha(target,alpha);
		ViewHelper.setTranslationX(target,translationX);
	}

	/**
	 * Recomputes the direction only when no background is set, the direction changed, or bForce is
	 * true. For example, with width 1080 and pivot 0.5, left gives offset 1.0 and pivotX 1080, the
	 * right edge, while right gives offset 0 and pivotX 0.
	 */
	private void setDirection(int direction,boolean bForce) {
		if( !hasBackground || direction != last_direction || bForce ) {
			last_direction = direction;

			UIUtil.setBackground( imageViewBackground, background[direction]);
			hasBackground = true;

            float offset = 0.5f + (direction == DIRECTION_LEFT ? mThumbnailPivot : -mThumbnailPivot);
            float pivotX = getWidth() * offset;
            float pivotY = getHeight() * 0.5f;
            ViewHelper.setPivotX(content_holder, pivotX);
            ViewHelper.setPivotY(content_holder, pivotY);
            // The shadow shares the content's pivot, so both shrink toward the same point.
            ViewHelper.setPivotX(imageViewShadow, pivotX);
            ViewHelper.setPivotY(imageViewShadow, pivotY);
        }
	}

    /**
     * Obtained or cleared on ACTION_DOWN and recycled on UP or CANCEL.
     */
    VelocityTracker mVelocityTracker;
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

	private void setDragMode(int new_mode,String caller) {
		if(new_mode != drag_mode ){
			drag_mode = new_mode;
		}
	}
	/**
	 * Serves both interception and touch handling. During interception it returns true only once a
	 * drag is recognised, which steals the gesture from children. In touch mode it always returns
	 * true, so this view keeps receiving the rest of the gesture.
	 */
	public boolean handleTouchEvent(MotionEvent ev,boolean isIntercept) {
        int action = MotionEventCompat.getActionMasked(ev);
        // Read before this event changes anything, so it reflects the state left by the previous
        // event.
        final float tdv_scaleX = ViewHelper.getScaleX(content_holder);
        float deltaX = ev.getRawX()-lastRawX;
        // Movement as a fraction of the width; for example, a 50 px move on a 1000 px wide view
        // gives 0.05.
        float x_delta = deltaX/getWidth();
		boolean bHandled = false;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
                lastActionDownX=ev.getX();
                lastActionDownY=ev.getY();

				{
					// Ignored views block a drag only while the menu is closed.
					boolean isInIgnoredView = isInIgnoredView(ev) && !isOpened();
					if (isInIgnoredView) {
						setDragMode(DRAG_NONE,"ACTION_DOWN,(isInIgnoredView detected)");
						break;
					}
				}
				setDragMode(DRAG_START,"ACTION_DOWN");
				if (mVelocityTracker == null) {
					// Retrieve a new VelocityTracker object to watch the velocity of a motion.
					mVelocityTracker = VelocityTracker.obtain();
				} else {
					// Reset the velocity tracker back to its initial state.
					mVelocityTracker.clear();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
                try{
                    // While the content is at full size, the direction follows the last movement:
                    // a finger moving left picks the right menu.
                    if( !hasBackground || tdv_scaleX >= 1 ) {
                        setDirection((x_delta < 0) ? DIRECTION_RIGHT : DIRECTION_LEFT,false);
                    }
                    if( drag_mode == DRAG_MOVE ) {
                        bHandled = true;
                        if( action == MotionEvent.ACTION_UP) {
                            mVelocityTracker.computeCurrentVelocity(1000);
                            int pointer_id = MotionEventCompat.getActionIndex(ev);
                            float velocity_x = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointer_id);
                            float velocity_y = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointer_id);
                            // A flick needs enough speed and a horizontal speed at least twice the
                            // vertical one. For example, vx -1500 and vy 400 pass, because 1500 ≥
                            // 1000 and 1500 ≥ 800, and the flick points toward the right menu.
                            if(Math.abs(velocity_x) >= mFlickVelocityMin && Math.abs(velocity_x) >= Math.abs(velocity_y) * 2f ) {
                                int velocity_direction = (velocity_x < 0) ? DIRECTION_RIGHT : DIRECTION_LEFT;
                                if( last_direction  == velocity_direction ) {
                                    openMenuImpl(last_direction, false);
                                } else {
                                    closeMenu();
                                }
                                // Leaves the switch early; the finally block still resets the drag
                                // mode and the tracker.
                                break;
                            }
                        }

                        // 縮小率から閉じるか開くかを決める。閾値は開いているときは0.2、閉じているときは0.7
                        float lvOffset = (tdv_scaleX - mThumbnailScale) / (1f - mThumbnailScale);
                        if( lvOffset >= ( isOpened() ? 0.2f : 0.7f ) ){
                            closeMenu();
                        } else {
                            openMenuImpl(last_direction, false);
                        }
                    }
				}finally{
					setDragMode(DRAG_NONE,"ACTION_UP,ACTION_CANCEL");
					releaseVelocityTracker();
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				if (drag_mode == DRAG_START){
					// Offsets are measured from the down point. The vertical check comes first, so
					// a mostly vertical gesture never becomes a drag.
					float xOffset = (int) (ev.getX() - lastActionDownX);
					float yOffset = (int) (ev.getY() - lastActionDownY);
					if(Math.abs(yOffset) > mFlickStartMaxY){
						setDragMode(DRAG_NONE,"mFlickStartMaxY");
					}else if(Math.abs(xOffset) >= mFlickStartMinX){
						setDragMode(DRAG_MOVE,"mFlickStartMinX");
                        bHandled = true;
                    }
                }
                if( drag_mode == DRAG_MOVE ){
                    if( !hasBackground || tdv_scaleX >= 1 ) {
                        setDirection((x_delta < 0) ? DIRECTION_RIGHT : DIRECTION_LEFT,false);
                    }
                    bHandled = true;
                    mVelocityTracker.addMovement(ev);
                    // For the right menu, a finger moving left shrinks the content. For example,
                    // at scale 0.8, a -50 px move on a 1000 px wide view gives 0.8 - 0.05 * 0.75 =
                    // 0.7625. The result is then clamped to the range from the thumbnail scale to
                    // 1.
                    float target_scaleX = ViewHelper.getScaleX(content_holder) + ((last_direction != DIRECTION_LEFT ) ? 1 : -1 ) * x_delta * mDragSensitivity;
                    if (target_scaleX < mThumbnailScale) {
                        target_scaleX = mThumbnailScale;
                    } else if (target_scaleX > 1) {
                        target_scaleX = 1;
                    }
                    if (isInDisableDirection(last_direction)) {
                        target_scaleX = 1;
                    }
                    float trans_px = getWidth() * mThumbnailTranslation;

                    // Progress runs from 1 when closed to 0 when open. For example, with a
                    // thumbnail of 0.5 and a target of 0.75, the progress is 0.5, giving half the
                    // rotation, menu alpha 0.5 and a menu shift of half the width.
                    float rotation_y = ((last_direction != DIRECTION_LEFT) ? 1 : -1) * mThumbnailRotation * (1 - (target_scaleX - mThumbnailScale) / (1 - mThumbnailScale));
                    float trans_x = ((last_direction != DIRECTION_LEFT) ? -1 : 1) * trans_px * (1 - (target_scaleX - mThumbnailScale) / (1 - mThumbnailScale));
                    float menu_alpha = 1 - (target_scaleX - mThumbnailScale) / (1 - mThumbnailScale);
                    float f = (target_scaleX - mThumbnailScale) / (1 - mThumbnailScale);
                    float menu_trans = ((last_direction != DIRECTION_LEFT) ? 1 : -1) * f * getWidth();
                    // A running open or close animation is stopped so it does not fight the
                    // finger.
                    if (last_animation != null && last_animation.isRunning()) {
                        last_animation.cancel();
                        last_animation = null;
                    }

                    // メニューを設定
                    showMenuContent(last_direction,"DRAG_MOVE");

                    // メニューを操作
                    ViewHelper.setScaleX(content_holder, target_scaleX);
                    ViewHelper.setScaleY(content_holder, target_scaleX);
                    ViewHelper.setScaleX(imageViewShadow, shadowAdjustScaleX + target_scaleX);
                    ViewHelper.setScaleY(imageViewShadow, shadowAdjustScaleY + target_scaleX);
                    if( Build.VERSION.SDK_INT > 10 ) {
                        ViewHelper.setRotationY(content_holder, rotation_y);
                        ViewHelper.setRotationY(imageViewShadow, rotation_y);

                    }
                    ViewHelper.setTranslationX(content_holder, trans_x);
                    ViewHelper.setTranslationX(imageViewShadow, trans_x);

                    ViewHelper.setAlpha(menuContent[last_direction], menu_alpha);
                    ViewHelper.setTranslationX(menuContent[last_direction], menu_trans);
                }
            }
            break;
			default:break;
        }
		// Updated after every event, including ignored ones, so the next delta is measured from
		// this point.
		lastRawX  = ev.getRawX();
		return bHandled || !isIntercept;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouchEvent(ev,true);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent ev) {
		return handleTouchEvent(ev,false);
	}


	/**
	 * The system insets are applied as this layout's padding, on top of the holder's padding. The
	 * insets are zeroed and true is returned, so they are consumed rather than applied again
	 * further down.
	 */
	@Override
	protected boolean fitSystemWindows(@NonNull Rect insets) {
		setPadding(
			content_holder.getPaddingLeft() + insets.left,
			content_holder.getPaddingTop() + insets.top,
			content_holder.getPaddingRight() + insets.right,
			content_holder.getPaddingBottom() + insets.bottom
		);
		insets.left = 0;
		insets.top = 0;
		insets.right = 0;
		insets.bottom = 0;
		return true;
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		endTinyMode();
	}
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w,int h,int old_w,int old_h){
	}

	int save_h=0;
	void startTinyMode(){
	}

	private void endTinyMode(){
	}

	/**
	 * The bitmap takes its width from v and its height from this layout. The view's drawing cache
	 * is dropped and the view invalidated before it is drawn into the canvas.
	 */
	public Bitmap capture( View v) {
		Bitmap bmp = Bitmap.createBitmap( v.getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		in_capture = true; // キャプチャ中であることを示す
		v.destroyDrawingCache();
		v.invalidate();
		v.draw(canvas);
		in_capture = false;
		return bmp;
	}

	@Override protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
		return super.drawChild(canvas, child, drawingTime);
	}

}
