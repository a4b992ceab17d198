/*
 * Pairs a menu label, with null turned into an empty string, with the click listener for that
 * item.
 */
package com.jalrabex.android.ui;

import android.view.View;

/**
 * A section menu item.
 */
class ListMenuItem
{
    public String name = "";
    public View.OnClickListener clickListener = null;

    public ListMenuItem(final String menuName, final View.OnClickListener listener)
    {
        name = menuName != null ? menuName : "";
        clickListener = listener;
    }
}
