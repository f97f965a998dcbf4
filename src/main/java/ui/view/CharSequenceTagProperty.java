/*
 * CharSequence v_2.b_2 subclass: b and c hand the view to v_2.m_2 methods, with c casting its
 * value to CharSequence. f returns true when TextUtils.equals finds the two values differ; two
 * nulls count as equal.
 */
package ui.view;

import android.text.TextUtils;
import android.view.View;

import ui.view.v_2;

public class CharSequenceTagProperty extends v_2.b_2 {

    public CharSequenceTagProperty(int id, Class<CharSequence> cls, int n, int n2) {
        super(id, cls, n, n2);
    }

    @Override
    public Object b(View view) {
        return v_2.m_2.b(view);
    }

    @Override
    public void c(View view, Object charSequence) {
        v_2.m_2.h(view, (CharSequence) charSequence);
    }

    @Override
    public boolean f(Object charSequence, Object charSequence2) {
        return !TextUtils.equals((CharSequence)charSequence, (CharSequence)charSequence2);
    }
}
