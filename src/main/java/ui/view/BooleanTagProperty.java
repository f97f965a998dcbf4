/*
 * Boolean v_2.b_2 subclass: b and c hand the view to v_2.m_2 methods, with c casting its value to
 * Boolean, and f negates the inherited a applied to both values.
 */
package ui.view;

import android.view.View;

import ui.view.v_2;

public class BooleanTagProperty extends v_2.b_2 {

    public BooleanTagProperty(int id, Class<Boolean> cls, int n) {
        super(id, cls, n);
    }

    @Override
    public Object b(View view) {
        return v_2.m_2.d(view);
    }

    @Override
    public void c(View view, Object bl) {
        v_2.m_2.i(view, (Boolean) bl);
    }

    @Override
    public boolean f(Object bl, Object bl2) {
        return !this.a((Boolean) bl, (Boolean) bl2);
    }
}
