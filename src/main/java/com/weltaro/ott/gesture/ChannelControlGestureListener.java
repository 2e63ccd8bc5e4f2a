/*
 * Turns a touch drag into a string of direction letters and reports it when the finger lifts. Down
 * resets the tracking state. Each move classifies the step since the previous event as up, down,
 * left or right and adds its distance to the current stroke, and a change of direction after a
 * long enough stroke records it through updateGestureString. On up the last stroke is recorded if
 * long enough, then the callback gets either the string or a cancel.
 */
package com.weltaro.ott.gesture;

import android.content.Context;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class ChannelControlGestureListener extends GestureListener {
	public static int Threashold_SeekMovement = 5;

	protected IROGestureCallback caller;
	public ChannelControlGestureListener(Context ctx, IROGestureCallback aCaller) {
		super (ctx, aCaller);
		caller = aCaller;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int motion = ev.getAction();

		switch (motion) {
		case MotionEvent.ACTION_DOWN :
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			identify(ev);
			break;
		case MotionEvent.ACTION_UP :
			// A stroke counts only after more than 12 pixels of accumulated movement, so a shorter
			// final stroke is dropped.
			if (mMovement > 12.0F) updateGestureString();

			// The gap is measured from the last event stored by startGesture or identify, so
			// pausing over a second before lifting cancels the gesture.
			if ((ev.getEventTime() - mEventTime) > 1000L) {
				mGestureString = "";
				caller.onGestureCancel();
			} else
				caller.onGestureDone(mGestureString);
			break;
		}

		// Returning true consumes every event, so the view keeps getting the move and up events of
		// this gesture.
		return true;
	}

	@Override
	protected void startGesture(MotionEvent ev) {
		mX = ev.getX();
		mY = ev.getY();
		mMovement = 0;
		mGestureString = "";
		// -1 means no direction yet.
		mCurrentDirection = -1;

		mEventTime = ev.getEventTime();
	}

	@Override
	protected void identify(MotionEvent ev) {
		float diffX = ev.getX() - mX;
		float diffY = ev.getY() - mY;

		int dir = -1;

		// A purely vertical step with negative y (up the screen) gives 0 and positive gives 1,
		// while no movement at all leaves -1.
		if (diffX == 0) {
			if (diffY < 0) dir = 0;
			else if (diffY > 0) dir = 1;
		} else {
			float slope = diffY / diffX;
			// Slopes within ±0.7 count as horizontal and those beyond ±1.2 as vertical, while the
			// diagonal band between stays -1. For example, diffX 10 and diffY 5 give slope 0.5,
			// which is dir 3, right.
			if ( (slope < 0.7) && (slope > -0.7) ) {
				if (diffX > 0) dir = 3;
				else dir = 2;
			} else if ((slope > 1.2) || (slope < -1.2)) {
				if (diffY > 0) dir = 1;
				else dir = 0;
			}
		}

		mX = ev.getX();
		mY = ev.getY();
		mEventTime = ev.getEventTime();
		float curMovement = FloatMath.sqrt(diffX * diffX + diffY * diffY);
		if (dir != mCurrentDirection) {
			if (mCurrentDirection != -1) {
				if (mMovement > 12.0F) {
					updateGestureString();
					mCurrentDirection = dir;
					mMovement = curMovement;
				}
				else {
					// A short stroke with nothing recorded yet starts over from no direction, with
					// this step as the new distance.
					if (mGestureString.length() == 0) {
						mCurrentDirection = -1;
						mMovement = curMovement;
					}
					else {
						// too short a stroke: resume the last recorded direction
						switch (mGestureString.charAt(mGestureString.length() - 1)) {
						case 'U':
							mCurrentDirection = 0;
							break;
						case 'D':
							mCurrentDirection = 1;
							break;
						case 'L':
							mCurrentDirection = 2;
							break;
						case 'R':
							mCurrentDirection = 3;
							break;
						}
						// The last letter is removed and movement set to 13, just over the 12
						// threshold, so the resumed stroke counts as long enough at the next
						// change or on up.
						mGestureString = mGestureString.substring(0, mGestureString.length() - 1);
						mMovement = 13.0F;
					}
				}
			}
			else {
				// The first classified step after none takes its direction and adds its length.
				mCurrentDirection = dir;
				mMovement += curMovement;
			}
		} else mMovement += curMovement;
	}
}
