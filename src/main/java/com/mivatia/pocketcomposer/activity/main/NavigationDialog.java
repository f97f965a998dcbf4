/*
 * Shows a full-screen navigation menu. The constructor inflates the layout and routes the clicks
 * of its fifteen action views to the creating context. Each click is passed to that context as an
 * OnItemClickedListener and then the dialog closes. The subscription button is hidden when the
 * billing state is 6. show() widens the window to fill the screen.
 */
package com.mivatia.pocketcomposer.activity.main;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivatia.pcomposer.R;

import app.billing.BillingManager;

public class NavigationDialog extends Dialog implements View.OnClickListener {

	private static int resolveDialogTheme(Context context) {
	    TypedValue value = new TypedValue();
	    // Because resolveRefs is true, value.resourceId holds the theme style that the attribute
	    // points to, and the superclass constructor uses it.
	    context.getTheme().resolveAttribute(R.attr.alertDialogTheme, value, true);
	    return value.resourceId;
	}	
	
	public static interface OnItemClickedListener {
		void onItemClicked(View v);
	}

	public View contentView;
	public OnItemClickedListener listener;
	
	public NavigationDialog(Context context) {
		super(context, resolveDialogTheme(context));
		
		// The context must implement OnItemClickedListener. Otherwise this cast throws
		// ClassCastException while the dialog is being built.
		listener = (OnItemClickedListener) context;
		
		// The layout is inflated here with no parent, and it is attached only later, in onCreate
		// through setContentView.
		contentView = this.getLayoutInflater().inflate(R.layout.dialog_main_navigation, null);
		View actionOne = contentView.findViewById(R.id.action_harmony_modal);
		View actionTwo = contentView.findViewById(R.id.action_wheel);
		View actionThre = contentView.findViewById(R.id.action_chord);
		View actionFour = contentView.findViewById(R.id.action_scale);
		View actionFive = contentView.findViewById(R.id.action_editor);
		View actionSix = contentView.findViewById(R.id.billing_subscription_btn);
		View actionSeven = contentView.findViewById(R.id.general_settings_btn);
		View actionEig = contentView.findViewById(R.id.about_this);
		View actionNine = contentView.findViewById(R.id.help_menu_btn);
		View actionTen = contentView.findViewById(R.id.lessons_menu_btn);
		View actionEle = contentView.findViewById(R.id.join_facebook);
		View actionTwe = contentView.findViewById(R.id.join_twitter);
		View actionThir= contentView.findViewById(R.id.feedback_menu_btn);
		View actionFour0 = contentView.findViewById(R.id.style_creator);
		View actionFive0 = contentView.findViewById(R.id.close);			
		
		actionOne.setOnClickListener(this);
		actionTwo.setOnClickListener(this);
		actionThre.setOnClickListener(this);
		
		actionFour.setOnClickListener(this);
		actionFive.setOnClickListener(this);
		actionSix.setOnClickListener(this);
		actionSeven.setOnClickListener(this);
		actionEig.setOnClickListener(this);			
		
		actionNine.setOnClickListener(this);
		actionTen.setOnClickListener(this);
		actionEle.setOnClickListener(this);
		actionTwe.setOnClickListener(this);
		actionThir.setOnClickListener(this);
		actionFour0.setOnClickListener(this);	
		actionFive0.setOnClickListener(this);	
		
		// The billing state is read only at construction. A later change does not update a dialog
		// that already exists.
		if (BillingManager.currentSubscription == 6) {
			actionSix.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int[] attrs1 = new int[] { R.attr.cardBackgroundFullScreen2 };
		// The background comes from a theme attribute, and the TypedArray is recycled once the
		// drawable has been read.
		TypedArray ta = getContext().obtainStyledAttributes(attrs1);
		getWindow().setBackgroundDrawable(ta.getDrawable(0));
	    ta.recycle();		
		
		this.setCanceledOnTouchOutside(true);		
		
		this.setContentView(contentView);
	}

	@Override
	public void onClick(View v) {
		// The clicked view is passed so the receiver can branch on its id. The dialog is dismissed
		// after the listener returns.
		listener.onItemClicked(v);
		this.dismiss();
	}

	@Override
	public void show() {
		// The window attributes are copied first so that only width and height change to
		// MATCH_PARENT. The guard keeps a second call from running while the dialog is already
		// showing.
		if (!this.isShowing()) {
			super.show();
			Window w = this.getWindow();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(w.getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;	
			w.setAttributes(lp);
		}
	}
	
}
