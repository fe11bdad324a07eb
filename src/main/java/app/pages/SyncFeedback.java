package app.pages;

import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import app.bluetooth.device.BooleanCallback;
import app.control.AppHandlers;
import app.control.Network2;

/**
 * Feedback that is displayed from time to time, e.g. while a network is updating.
 */
public final class SyncFeedback extends AppComponent
{
	public View feedbackView;
	public boolean offPending;
	public int feedbackCount;
	public BooleanCallback pendingCallback;
	
	@SuppressLint("StaticFieldLeak")
    public static SyncFeedback instance = null;
	
	/**
	 * The view starts fully transparent. Its 400 ms fade from 0 to 1 is stored as the view's tag.
	 */
	public SyncFeedback(Casa app)
	{
		super(app);
		
		LayoutInflater inflater = app.getLayoutInflater();
		View view = inflater.inflate(R.layout.syncfeedback, null);

		final TextView label = view.findViewById(R.id.sync_label);
		label.setText("");
		
		view.setAlpha(0.0f);

		ObjectAnimator animator =  ObjectAnimator.ofObject(view, "alpha", new FloatEvaluator(), 0.0f, 1.0f);
		animator.setDuration(400);

		view.setTag(animator);
		this.feedbackView = view;
	}
	
	/// <summary>
	/// Shows or hides the feedback, counting the active requests
	/// </summary>
	public void doShowFeedback(final View view, final boolean on, final int offdelay)
	{
		Log2.log(this + " doShowFeedback view=" + view + " on=" + on + " offdelay=" + offdelay + " count=" + feedbackCount + " foff=" + offPending);
		
		if (!on && this.feedbackCount <= 0)
			return;
		
		/*
		 * We may have multiple asynchronous events that want to hide/show, so
		 * count those and display the feedback accordingly.
		 * 
		 * count: number of events currently active
		 * foff: off feedback pending during off delay
		 */
		
		// Go on or off

		this.feedbackCount += on ? 1 : -1;
		if (this.feedbackCount < 0)
			this.feedbackCount = 0;

		// If there are notifications active don't mess things up
		
		if (this.feedbackCount != (on ? 1 : 0))
			return;
		
		// If we now have a pending off, just maintain the count and do nothing else
		
		if (!on)
			offPending= true;
		else if (offPending)
		{
			offPending= false;
			return;
		}
		
		// Now we can fidget with the GUI. The "Off" operation may be postponed by the off delay
		
		Runnable run = new Runnable()
		{
			// The first run only reposts itself to the UI thread, so delayed handler posts and
			// direct posts both do their work on the second run.
			public boolean posted;
			
			@Override
            public void run()
			{
				if (!this.posted)
				{
					this.posted = true;
					Log2.log(this + " to ui thread");
					app.runOnUiThread(this);
				}
				else
				{
					Log2.log(this + " on ui thread foff=" + offPending + " on=" + on);
					if (!on && offPending!= false)
					{
						offPending= false;
						// The callback fires at most once, with true, and only when the off
						// actually completes.
						if (SyncFeedback.this.pendingCallback != null)
						{
							SyncFeedback.this.pendingCallback.onResult(true);
							SyncFeedback.this.pendingCallback = null;
						}
					}
					else if (!on)
						return;
					applyFeedback(view, on , true);
				}
			}
		};
		
		if (!on && offdelay != 0)
			AppHandlers.handler .postDelayed(run, offdelay);
		else
			app.runOnUiThread(run);
	}
	
	/**
	 * Forcing the count to 1 makes the following hide reach zero however many shows are
	 * outstanding.
	 */
	public void cancelFeedback(int delay)
	{
		if (this.feedbackView == null)
			return;

		if (this.feedbackCount <= 0)
			return;

		// Just cancel feedback
		this.feedbackCount = 1;
		this.hideFeedback(delay, null);
	}

	/// <summary>
	/// Set text for feedback. The text is set on the UI thread
	/// </summary>
	/// <param name="label">Label</param>
	public void setFeedbackText(CharSequence label)
	{
		app.runOnUiThread(new SyncLabelRunnable(this, label));
	}

	public void syncFeedback(Network2 project, final boolean on)
	{
		// No feedback when we are on list page : bothersome
		Fragment f = app.getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (f instanceof NetworkListPage && f.isVisible())
			return;

		Log2.log(this + " syncFeedback " + on + " network=" + project.name);

		if (on)
		{
			this.setFeedbackText(UiUtils.formatString(app, R.string.sync_updating, project.name != null ? project.name : ""));
		}
		else
		{
			// Hiding waits 2000 ms, so a quick new sync can cancel it.
			this.hideFeedback( 2000, null);
		}
	}
	
	/// <summary>
	/// Hides the feedback
	/// </summary>
	public void hideFeedback(int offdelay, BooleanCallback repeattask)
	{
		Log2.log(SyncFeedback.this + " hideFeedback view=" + SyncFeedback.this.feedbackView + " offdelay=" + offdelay + " m_feedbackCount=" + SyncFeedback.this.feedbackCount);
		this.pendingCallback = repeattask;
		this.doShowFeedback(this.feedbackView, false, offdelay);
	}
}
