/*
 * Stand-in for the StandOut floating-window library's Window, which no registry here serves:
 * the frame that holds a floating view and moves it with a drag.
 */
package wei.mark.standout.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.constants.StandOutFlags;

public class Window extends FrameLayout {

    private final StandOutWindow mService;
    private final int mId;
    private final int mTouchSlop;
    private boolean mMoveEnabled;
    private boolean mMoving;
    private float mDownX, mDownY;
    private int mStartX, mStartY;

    public Window(StandOutWindow service, int id) {
        super(service);
        mService = service;
        mId = id;
        mTouchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        return (StandOutLayoutParams) super.getLayoutParams();
    }

    /**
     * Takes the touches from the view once a drag has started to move the window.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return onDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onDrag(event);
    }

    private boolean onDrag(MotionEvent event) {
        StandOutLayoutParams params = getLayoutParams();
        boolean moving = mMoving;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMoveEnabled = (mService.getFlags(mId) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0;
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mStartX = params.x;
                mStartY = params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - mDownX);
                int dy = (int) (event.getRawY() - mDownY);
                if (!mMoving && mMoveEnabled && Math.hypot(dx, dy) > mTouchSlop) {
                    mMoving = mService.onMoveStarted(this);
                }
                if (mMoving) {
                    params.moveTo(mStartX + dx, mStartY + dy);
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                            .updateViewLayout(this, params);
                }
                return mMoving;
            case MotionEvent.ACTION_UP:
                if (mMoving) {
                    mService.onMoveFinished(this);
                }
                // falls through: the drag ends either way
            case MotionEvent.ACTION_CANCEL:
                mMoving = false;
                break;
        }
        return moving;
    }
}
