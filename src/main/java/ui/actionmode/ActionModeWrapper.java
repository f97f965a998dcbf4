/*
 * Implements an appcompat ActionMode that draws into a given ActionBarContextView and sends its
 * menu events to an ActionMode.Callback. Title, subtitle and the title-optional hint are read from
 * and written to the context view, so no text is kept here. The wrapper registers itself as the
 * MenuBuilder callback, so item selection reaches onActionItemClicked. A menu mode change re-runs
 * onPrepareActionMode and then opens the overflow. finish sends onDestroyActionMode once.
 */
package ui.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class ActionModeWrapper extends ActionMode implements MenuBuilder.Callback
{
    public Context context;
    public ActionMode.Callback callback;
    public boolean finished;

    /**
     * Held weakly so the wrapper does not keep the custom view alive; getCustomView returns null
     * once the view has been collected.
     */
    public WeakReference<View> customView;
    public ActionBarContextView ctxView;
    public MenuBuilder menu;

    public ActionModeWrapper(Context context, ActionBarContextView view, ActionMode.Callback callback, boolean isTitleOptional)
    {
        this.context = context;
        this.ctxView = view;
        this.callback = callback;

        MenuBuilder menu = new MenuBuilder(view.getContext());
        // A value of 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so items without their own setting go
        // into the bar when there is space.
        menu.setDefaultShowAsAction(1);
        this.menu = menu;
        // This hooks onMenuItemSelected and onMenuModeChange to the menu.
        menu.setCallback(this);
    }

    @Override
    public View getCustomView()
    {
        return this.customView != null ? this.customView.get() : null;
    }

    @Override
    public Menu getMenu()
    {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        // A new inflater is built for each call, using the context view's context.
        return new SupportMenuInflater(this.ctxView.getContext());
    }

    @Override
    public CharSequence getSubtitle()
    {
        return this.ctxView.getSubtitle();
    }

    @Override
    public CharSequence getTitle()
    {
        return this.ctxView.getTitle();
    }

    @Override
    public void invalidate()
    {
        // Re-runs onPrepareActionMode on the same menu instance.
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional()
    {
        return this.ctxView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view)
    {
        this.ctxView.setCustomView(view);
        this.customView = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId)
    {
        // Resource ids are resolved through the context passed to the constructor, not the view's
        // context.
        this.ctxView.setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle)
    {
        this.ctxView.setSubtitle(subtitle);
    }

    @Override
    public void setTitle(int resId)
    {
        this.ctxView.setTitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence title)
    {
        this.ctxView.setTitle(title);
    }

    @Override
    public void setTitleOptionalHint(boolean isTitleOptional)
    {
        // Keeps the base class hint and the view's own flag in step.
        super.setTitleOptionalHint(isTitleOptional);
        this.ctxView.setTitleOptional(isTitleOptional);
    }

    @Override
    public void finish()
    {
        // The callback's onDestroyActionMode runs at most once, unless finished is reset.
        if(this.finished)
        {
            return;
        }

        this.finished = true;
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu)
    {
        invalidate();
        // The overflow is shown after the menu has been re-prepared, so it lists the updated
        // items.
        this.ctxView.showOverflowMenu();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item)
    {
        return this.callback.onActionItemClicked(this, item);
    }
}
