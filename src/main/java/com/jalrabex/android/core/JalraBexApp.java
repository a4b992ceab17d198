/*
 * Caches the headset type the app works with and offers static helpers the screens share:
 * gradient-painted titles and dip-to-pixel conversion. The supported Device is built lazily from
 * the type saved in Prefs. The Bluetooth checks match a device's name, in lower case, against the
 * maker string and then against the product names DeviceFactory lists.
 */
package com.jalrabex.android.core;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrabex.android.device.Device;
import com.jalrabex.android.device.DeviceFactory;

/**
 * The application: holds the supported device type and the helpers the screens share.
 */
public class JalraBexApp extends Application {
	private static final String MAKER = "jalrabex";
	private static final int GRADIENT_TOP = 0xFFFFFFFF;
	private static final int GRADIENT_BOTTOM = 0xFF9CC8E8;

	private Device supportedDevice;

	/**
	 * Paints the text with a vertical gradient from top to bottom of the line.
	 */
	private static class GradientSpan extends CharacterStyle implements UpdateAppearance {
		@Override
		public void updateDrawState(TextPaint paint) {
			// The shader runs from the font's ascent to its descent, both measured from the
			// baseline, so each line gets the whole gradient; CLAMP holds the end colours beyond
			// that range.
			paint.setShader(new LinearGradient(0, paint.ascent(), 0, paint.descent(), GRADIENT_TOP,
					GRADIENT_BOTTOM, Shader.TileMode.CLAMP));
		}
	}

	public static CharSequence createGradientText(String text) {
		// A null text becomes an empty span rather than failing.
		SpannableString gradientText = new SpannableString(text != null ? text : "");
		// INCLUSIVE_INCLUSIVE lets the span grow over text inserted at either end.
		gradientText.setSpan(new GradientSpan(), 0, gradientText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return gradientText;
	}

	public static CharSequence createGradientText(Resources resources, int stringId) {
		return createGradientText(resources.getString(stringId));
	}

	/**
	 * Sets the gradient text on the TextView with the given id inside parent.
	 */
	public static void createGradientText(Resources resources, ViewGroup parent, int textViewId, int stringId) {
		((TextView) parent.findViewById(textViewId)).setText(createGradientText(resources, stringId));
	}

	public static int dipToPixels(Context context, int dp) {
		// applyDimension scales dp by the display density and the cast truncates: at density 1.5,
		// 10 dp gives 15, and 3 dp gives 4.5, so 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * The type saved in Prefs, or the first type of the list before one is chosen.
	 */
	public Device getSupportedDevice() {
		// Built once and cached after that; setSupportedDevice replaces the cached value.
		if (supportedDevice == null) {
			String deviceType = new Prefs(this).getDeviceTypeSpecified();
			supportedDevice = DeviceFactory.createDevice(this,
					deviceType != null ? deviceType : DeviceFactory.getDeviceProductNames(this)[0]);
		}
		return supportedDevice;
	}

	public void setSupportedDevice(Device device) {
		supportedDevice = device;
	}

	public boolean isPossibleJalraBexDevice(BluetoothDevice device) {
		String name = (device != null) ? device.getName() : null;
		return name != null && name.toLowerCase().contains(MAKER);
	}

	/**
	 * The lowercased product name that the device's name holds, or null when it holds none.
	 */
	public String getDeviceType(BluetoothDevice device) {
		// This guard also ensures device.getName() below is not null.
		if (isPossibleJalraBexDevice(device)) {
			String name = device.getName().toLowerCase();
			// The first product name found in the device's name wins, so list order decides when
			// one product name contains another.
			for (String productName : DeviceFactory.getDeviceProductNames(this)) {
				if (name.contains(productName.toLowerCase())) {
					return productName.toLowerCase();
				}
			}
		}
		return null;
	}

	/**
	 * getDeviceType is null for a device that isn't the maker's, which matches no type.
	 */
	public boolean isCurrentTypeJalraBexDevice(BluetoothDevice device) {
		return getSupportedDevice().getDeviceName().toLowerCase().equals(getDeviceType(device));
	}

	public boolean isEmulator() {
		// Matches the hardware names of the Android emulator's boards.
		return "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}
}
