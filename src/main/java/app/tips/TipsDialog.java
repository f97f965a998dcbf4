/*
 * Shows the tips list in a dialog styled with the activity's alert dialog theme. The constructor
 * builds the adapter, inflates the content view and wires the list and the close button, but the
 * view is attached only in show(). onCreate then gives the window the theme's card background and
 * lets a touch outside the dialog cancel it.
 */
package app.tips;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivatia.pcomposer.R;
import com.mivatia.pocketcomposer.activity.main.MainActivity;
import com.mivatia.pocketcomposer.widget.button.IconButton;

public class TipsDialog extends Dialog {
	public RecyclerView recyclerView;
	public TipsAdapter adapter;
	public View contentView;
	public final MainActivity activity;

	public TipsDialog(MainActivity activity) {
		super(activity,resolveAlertDialogTheme(activity));
		this.activity = activity;
		adapter = new TipsAdapter(activity);
		contentView = getLayoutInflater().inflate(R.layout.help_tips_dialog, null);

		recyclerView = contentView.findViewById(R.id.tips_recycler);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

		IconButton closeButton = contentView.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TipsDialog.this.dismiss();
			}
		});
	}

	/**
	 * Resolves the theme's alertDialogTheme attribute and returns its resource id for the Dialog
	 * constructor.
	 */
	private static int resolveAlertDialogTheme(MainActivity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme()
				.resolveAttribute(R.attr.alertDialogTheme, value, true);
		return value.resourceId;
	}

	@Override
	public void show() {
		// The content view is set only while the dialog is hidden, so repeated show() calls don't
		// re-attach the same view.
		if (!isShowing()) {
			setContentView(contentView);
			super.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int[] attrs = new int[] {R.attr.cardBackground};
		final TypedArray ta = activity.obtainStyledAttributes(attrs);
		// Only the first entry is read, because attrs holds the single cardBackground attribute.
		getWindow().setBackgroundDrawable(ta.getDrawable(0));
		ta.recycle();
		setCanceledOnTouchOutside(true);
	}
}
