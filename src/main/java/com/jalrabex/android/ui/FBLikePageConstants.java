package com.jalrabex.android.ui;

/**
 * Facebook "Like" page constants storage class.
 */
class FBLikePageConstants {
	/** "Like" page Facebook URL */
	public static final String FB_LIKE_URL = "http://www.facebook.com/ExampleBrandPage/";
	public static final String FB_LIKE_ID = "YOUR_FB_PAGE_ID";
	/**
	 * The page's name on Facebook.
	 */
	public static final String FB_LIKE_NAME = "ExampleBrandPage";
}
