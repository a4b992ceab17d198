package com.jalrabex.android.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrabex.android.R;
import com.jalrabex.android.core.JalraBexApp;

import java.util.ArrayList;

/**
 * Adapter for the list chooser; each row shows only the name of its ListMenuItem and forwards
 * clicks to that item's listener.
 */
class CommonListChooserAdapter extends ArrayAdapter<ListMenuItem> {
	/** The parent activity class */
	private Activity parentActivity = null;
	/** Sections data for adapter */
	private ArrayList<ListMenuItem> listSections = null;
	
	/**
	 * Class represent list item view object
	 */
	private static class CommonListViewCell {
		public TextView title;
		public ImageView image;
		
		/**
		 * Class contructor
		 * @param img_ - View to store image
		 * @param title_ - View to store item title
		 */
		CommonListViewCell(ImageView img_, TextView title_) {
			image = img_;
			title = title_;
		}
	}
	
	/**
	 * Public adapter constructor
	 * @param activity_ - Parent {@link Activity} which will show list data
	 * @param options_ - List sections data for adapter
	 */
	public CommonListChooserAdapter(Activity activity_, ListOptions options_) {
		super(activity_, R.layout.jalrabex_device_type_item, options_.listSections);
		parentActivity = activity_;
		listSections = options_.listSections;
	}
	
	@Override
    public View getView(int position_, View convertView_, ViewGroup parent_) {
		View rowView = convertView_;
		
		CommonListViewCell cell = null;
		if (rowView == null) {
			LayoutInflater inflater = parentActivity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.common_list_item_without_image, null, true);
			ImageView view = (ImageView)rowView.findViewById(R.id.deviceTypeImage);
			cell = new CommonListViewCell(null, (TextView)rowView.findViewById(R.id.deviceTypeName));
			// The cell stored as the tag lets recycled rows skip the view lookups.
			rowView.setTag(cell);
		} else {
			Object tag = rowView.getTag();
			if (tag instanceof CommonListViewCell) {
				cell = (CommonListViewCell)tag;
			}
		}
		
		// A recycled view whose tag is not a cell is returned as it is, without text or listeners.
		if (cell != null) {
			String textTitle = listSections.get(position_).name;
			final View.OnClickListener listener = listSections.get(position_).clickListener;

			cell.title.setText(JalraBexApp.createGradientText(textTitle));
			cell.title.setOnClickListener(listener);
			
			// Background captured at bind time, restored on ACTION_UP or ACTION_CANCEL after the
			// touch highlight.
			final Drawable orig = cell.title.getBackground();
			final TextView tv = cell.title;
			OnTouchListener surfaceListener = new OnTouchListener() {
				@Override
				public boolean onTouch(View v_, MotionEvent event_) {
					if (event_.getAction() == MotionEvent.ACTION_DOWN) {
						tv.setBackgroundResource(R.drawable.transparent_eighth);
					} else if (event_.getAction() == MotionEvent.ACTION_UP || event_.getAction() == MotionEvent.ACTION_CANCEL) {
						tv.setBackgroundDrawable(orig);
					}
					// Returning false leaves the event unconsumed, so the click listener set above
					// still fires.
					return false;
				}
				
			};
			cell.title.setOnTouchListener(surfaceListener);
		}
		
		return rowView;
	}
}
