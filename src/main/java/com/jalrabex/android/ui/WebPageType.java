/*
 * Two page kinds; because they travel as ordinals, reordering them changes what a passed number
 * means.
 */
package com.jalrabex.android.ui;

/**
 * The kind of page WebViewActivity shows, passed between activities by ordinal.
 */
public enum WebPageType {
	Undefined, Unknown
}
