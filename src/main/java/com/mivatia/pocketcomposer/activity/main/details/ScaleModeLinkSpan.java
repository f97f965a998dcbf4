/*
 * Styles a span of text as a link in the paint's link colour, fake-bold only when bold is set and
 * never underlined. A tap sets the owning fragment's nameId to modeIndex and queues the fragment's
 * reload task.
 */
package com.mivatia.pocketcomposer.activity.main.details;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mivatia.pocketcomposer.AppConfig;
import com.mivatia.pocketcomposer.activity.main.MainActivity;

public final class ScaleModeLinkSpan extends ClickableSpan
{
	public int modeIndex;
	public boolean bold;

	public ModeClickListener modeClickListener;

	public interface ModeClickListener
	{
	}

	public ScaleModeLinkSpan(int modeIndex, boolean bold, ScaleModeLinkSpan.ModeClickListener modeClickListener)
	{
		this.modeIndex = modeIndex;
		this.bold = bold;
		this.modeClickListener = modeClickListener;
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setColor(ds.linkColor);
		if (bold) ds.setFakeBoldText(true);
		else ds.setFakeBoldText(false);
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget)
	{
		ScaleModeLinkSpan.ModeClickListener listener = modeClickListener;
		if (listener != null) {
			// The listener must be a ScaleDetailsFragment or the cast throws. nameId is written
			// before the activity check, so it changes even when no reload is queued.
			int scaleId = modeIndex;
			((ScaleDetailsFragment)listener).scaleModel.noteSelector.scaleModel.nameId = scaleId;
			MainActivity activity = (MainActivity) ((ScaleDetailsFragment)listener).getActivity();
			if (activity != null){
				AppConfig.getInstance().taskRunner.submitOrPost(((ScaleDetailsFragment) listener).reloadTask, true);
			}
		}
	}

}
