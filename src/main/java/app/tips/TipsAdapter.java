/*
 * Shows a fixed list of help tips in a RecyclerView, each row with a three-state icon, a text and,
 * for some tips, a link button. The constructor loads the link label and seven tips from the
 * activity's string resources. onCreateViewHolder inflates a row and wires its link button to the
 * one shared linkClickListener, and onBindViewHolder fills the row and stores the row position in
 * that button. On click, the listener reads the position back, looks up the tip and opens its link
 * through the activity, which the adapter holds only weakly.
 */
package app.tips;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import text.buffer.GrowableList;

import android.view.LayoutInflater;
import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton4;
import com.mivatia.pocketcomposer.widget.button.LabelButton;

import java.lang.ref.WeakReference;

public class TipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Held weakly, so get() returns null once the activity has been collected; the click handler
	 * then does nothing.
	 */
	public final WeakReference<MainActivity> activity;
	public String helpLinkText;
	/**
	 * The capacity of 7 matches the number of tips the constructor adds.
	 */
	public GrowableList<Tip> tips = new GrowableList<>(7);

	public View.OnClickListener linkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.tip_deep_link) {
				// onBindViewHolder stored the row position as the button's value, which lets one
				// listener serve every row.
				int position = ((LabelButton) view).getValue();
				Tip tip = tips.get(position);
				if (tip == null) return;
				if (activity == null) return;
				MainActivity mainActivity = activity.get();
				if (mainActivity == null) return;

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tip.link));
				// If no installed app can handle ACTION_VIEW for the link, startActivity throws
				// and the user sees a short toast instead of a crash.
				try {
					mainActivity.startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(mainActivity, R.string.billing_google_play_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public int getItemCount() {
		return tips.size;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Tip tip = tips.get(position);
		if (tip == null) return;
		TipViewHolder viewHolder = (TipViewHolder) holder;
		// Any value other than 0 and 1 maps to icon 2.
		if (tip.iconType == 0)
			viewHolder.icon.setActiveIcon(0);
		else if (tip.iconType == 1)
			viewHolder.icon.setActiveIcon(1);
		else viewHolder.icon.setActiveIcon(2);
		viewHolder.summary.setText(tip.text);
		// Rows without a link use GONE so the button takes no space.
		if (tip.showLink) {
			viewHolder.deepLink.setVisibility(View.VISIBLE);
			viewHolder.deepLink.setContent(helpLinkText, null, position, true);
		} else viewHolder.deepLink.setVisibility(View.GONE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tips_recycler_item, parent, false);
		return new TipViewHolder(view, this);
	}

	public static class TipViewHolder extends RecyclerView.ViewHolder {
		public final IconButton4 icon;
		public final TextView summary;
		public final LabelButton deepLink;


		public TipViewHolder(View itemView, TipsAdapter adapter) {
			super(itemView);
			icon = itemView.findViewById(R.id.tip_icon);
			summary = itemView.findViewById(R.id.summary);
			deepLink = itemView.findViewById(R.id.tip_deep_link);
			deepLink.setOnClickListener(adapter.linkClickListener);
		}
	}

	public TipsAdapter(MainActivity activity) {
		super();
		setHasStableIds(true);

		this.activity = new WeakReference<>(activity);

		Resources r = activity.getResources();
		helpLinkText = r.getString(R.string.tips_and_help_link_text);
		// Tips without a link pass null with showLink false, so their button is hidden and the
		// click path that parses tip.link cannot start from them.
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip1), null, 2, false));
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip2), r.getString(R.string.tips_and_help_tip2_link), 1, true));
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip_wheel), r.getString(R.string.tips_and_help_tip_wheel_link), 0, true));
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip3), r.getString(R.string.tips_and_help_tip3_link), 0, true));
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip4), null, 0, false));
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip_channel), r.getString(R.string.tips_and_help_tip_channel_link), 0, true));
		tips.add(new Tip(r.getString(R.string.tips_and_help_tip5), r.getString(R.string.tips_and_help_tip5_link), 0, true));
	}
}
