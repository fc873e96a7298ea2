package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in for the drag-and-drop list view library, which no registry serves. A row dragged and
 * released over another row calls DropListener.drop(from, to); a row dragged sideways off the
 * list (more than half its width) calls RemoveListener.remove(which).
 */
public class TouchListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private int mDragPos = INVALID_POSITION;
	private float mDownX;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDragPos = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDownX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && mDragPos != INVALID_POSITION) {
			final int from = mDragPos;
			final int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			mDragPos = INVALID_POSITION;
			if (Math.abs(ev.getX() - mDownX) > getWidth() / 2) {
				if (mRemoveListener != null)
					mRemoveListener.remove(from);
			} else if (to != INVALID_POSITION && to != from) {
				if (mDropListener != null)
					mDropListener.drop(from, to);
			} else {
				return super.onTouchEvent(ev);
			}
			// The drag is over: the list must not take it for a tap.
			final MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
