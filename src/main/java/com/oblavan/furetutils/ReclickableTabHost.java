/*
 * A TabHost that, when asked to select the tab already shown, keeps it selected and calls
 * recickListener with that index instead. Any other index switches tabs as usual, and a null
 * listener makes a repeated selection do nothing.
 */
package com.oblavan.furetutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

public class ReclickableTabHost extends TabHost {
    public ReclickableTabHost(Context context) {
        super(context);
    }

    public ReclickableTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnReClickListener {
        abstract void onReClick(int index);
    }

    public OnReClickListener recickListener;

    @Override
    public void setCurrentTab(int index) {
        if (index == getCurrentTab()) {
            if (recickListener!=null) recickListener.onReClick(index);
        } else {
            super.setCurrentTab(index);
        }
    }
}
