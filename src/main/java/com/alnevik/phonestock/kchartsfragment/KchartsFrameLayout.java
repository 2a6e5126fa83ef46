/*
 * A FrameLayout that keeps the Context passed to whichever of its three constructors is used in a
 * private field, and otherwise lays out and draws as FrameLayout does.
 */
package com.alnevik.phonestock.kchartsfragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KchartsFrameLayout extends FrameLayout
{

    private Context context;

    public KchartsFrameLayout(Context context)
    {
        super(context);
        this.context = context;
    }

    public KchartsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public KchartsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

}
