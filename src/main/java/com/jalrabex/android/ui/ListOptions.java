package com.jalrabex.android.ui;

import java.util.ArrayList;

/**
 * List options, used to construct a popup-list.
 */
class ListOptions
{
    /**
     * Starts null rather than empty; a list must be assigned before use.
     */
    public ArrayList<ListMenuItem> listSections = null;
    public int listTitle_id = -1;
    public String listTitle = "";
}
