/*
 * Base for helpers that keep an activity, a layout inflater built from it and a root view;
 * subclasses supply onActivate and onDeactivate.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ContentHelper {
	protected LayoutInflater mInflater;
	protected Activity activity;
	protected View root;
	
	protected ContentHelper(Activity context, View root) {
		this.activity = context;
		mInflater = LayoutInflater.from(context);
		this.root = root;
	}

	abstract public void onActivate();
	
	abstract public void onDeactivate();
}
