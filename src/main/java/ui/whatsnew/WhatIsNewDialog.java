/*
 * Full-screen dialog showing an HTML page from the app's assets in a WebView. The constructor
 * inflates the layout and makes the close view dismiss the dialog. onCreate sets the window
 * background from a theme attribute and installs the view. show acts only when the dialog is not
 * already showing: it stretches the window to fill the parent and loads the asset page named by a
 * string resource.
 */
package ui.whatsnew;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mivatia.pcomposer.R;

public class WhatIsNewDialog extends Dialog {
    public final Context context;

   public WebView webView;
   public View view;

    public WhatIsNewDialog(Context context) {
        // resolveAlertTheme has to be static because it runs before the super constructor returns.
        super(context, resolveAlertTheme (context));
        this.context=context;
        this.view= getLayoutInflater().inflate(R.layout.what_is_new_dialog, null);
        this.webView=view.findViewById(R.id.what_is_new_web);
        View view=this.view.findViewById(R.id.close);
       view.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               dismiss();
           }
       });
    }


    private static int resolveAlertTheme(Context context) {
        TypedValue outValue = new TypedValue();
        // If the attribute is missing, resourceId stays 0, and Dialog then falls back to its
        // default theme.
        context.getTheme().resolveAttribute(R.attr.alertDialogTheme, outValue, true);
        return outValue.resourceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] attrs = {R.attr.cardBackgroundFullScreen};
        final TypedArray attributes = context.obtainStyledAttributes(attrs);
        getWindow().setBackgroundDrawable(attributes.getDrawable(0));
        // The drawable has already been read, so the TypedArray can be recycled.
        attributes.recycle();
        this.setCanceledOnTouchOutside(true);
        this.setContentView(view);
    }

    @Override
    public void show() {
        if (!isShowing()) {
            super.show();
            final Window window = getWindow();
            final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            // The current attributes are copied so that only the width and height change.
            wlp.copyFrom(window.getAttributes());
            wlp.width = WindowManager.LayoutParams.FILL_PARENT;
            wlp.height = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(wlp);

            final Resources res = getContext().getResources();
            String url = new StringBuilder().append("file:///android_asset/")
                    .append(res.getString(R.string.what_is_new_link))
                    .toString();
            webView.loadUrl(url);

        }
    }

}
