package com.weltaro.ott.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the touch gesture recognisers: a gesture is a string of strokes, U, D, L and R, built up
 * from the touch events and handed to an {@link IROGestureCallback} when the finger lifts.
 */
public abstract class GestureListener implements View.OnTouchListener {

	/**
	 * Position of the previous event.
	 */
	protected float mX, mY;
	/**
	 * Length covered by the current stroke.
	 */
	protected float mMovement;
	/**
	 * Strokes recognised so far.
	 */
	protected String mGestureString = "";
	/**
	 * Direction of the current stroke: 0 up, 1 down, 2 left, 3 right, -1 none.
	 */
	protected int mCurrentDirection = -1;
	/**
	 * Time of the previous event.
	 */
	protected long mEventTime;

	/**
	 * The arguments are for the subclasses, which keep what they need.
	 */
	public GestureListener(Context ctx, IROGestureCallback caller) {
	}

	/**
	 * Resets the state for a gesture starting with this down event.
	 */
	protected abstract void startGesture(MotionEvent ev);

	/**
	 * Follows a move event, recording a stroke when the direction changes.
	 */
	protected abstract void identify(MotionEvent ev);

	/**
	 * Appends the letter of the current direction to the gesture string; no direction appends
	 * nothing.
	 */
	protected void updateGestureString() {
		// Each call appends, so a direction still current on a second call is written a second
		// time.
		switch (mCurrentDirection) {
		case 0:
			mGestureString += "U";
			break;
		case 1:
			mGestureString += "D";
			break;
		case 2:
			mGestureString += "L";
			break;
		case 3:
			mGestureString += "R";
			break;
		}
	}

	/**
	 * Receives the finished gesture: onGestureDone gets the letters in stroke order, e.g. "UR" for
	 * up then right.
	 */
	public interface IROGestureCallback {
		void onGestureDone(String gestureString);

		void onGestureCancel();
	}
}
