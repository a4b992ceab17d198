/*
 * Activity that shows a titled list of menu items, chosen by the list type in its launching
 * intent; the only list it builds is the startup registration prompt.
 * showStartupRegistrationDialog starts it when the stored preference allows, passing the enum
 * ordinal as an extra, and getListType reads that back. Each item's click handler does its own
 * work and then finishes the activity: it either opens the registration URL, asks again later, or
 * marks the device as registered. The last two write the startup-dialog preference.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrabex.android.R;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.Prefs;

import java.util.ArrayList;

public class CommonList extends Activity {
    protected JalraBexApp jalrabexApp;
    public static final String LIST_ACTIVITY_TYPE ="list_activity_type";

    protected AvailableListType getListType() {
    	Bundle extras = getIntent().getExtras();
    	AvailableListType tt = AvailableListType.Unknown;
    	if (extras != null) {
    		// Maps the ordinal back to the enum; a bundle without the key yields 0, which is
    		// Unknown.
    		tt = AvailableListType.values()[extras.getInt(LIST_ACTIVITY_TYPE)];
    	}
		return tt;
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.common_list_with_title);
        
        jalrabexApp = (JalraBexApp) getApplication();
        
        ListOptions listOptions = null;
        
        if (getListType() == AvailableListType.StartupRegistaration) {
        	listOptions = buildListOptionsForRegistarationDialog();
        }
        
        ImageView imageLogo = (ImageView) findViewById(R.id.LinearLayoutListLogoImage);
        TextView titleText = (TextView) findViewById(R.id.listTitle);
        ListView listView = (ListView) findViewById(R.id.listEntriesList);
        
        imageLogo.setImageResource(R.drawable.connecting_logo_jalrabex_01);
        titleText.setText(JalraBexApp.createGradientText(listOptions.listTitle));
        listView.setDividerHeight(0);
        // The item-click listener below does nothing; the click handlers live on each
        // ListMenuItem.
        listView.setAdapter(new CommonListChooserAdapter(this, listOptions));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        
    }

    protected ListOptions buildListOptionsForRegistarationDialog() {

        ListOptions listSettings = new ListOptions();
        ArrayList<ListMenuItem> sections = new ArrayList<ListMenuItem>();
        // Captured so the anonymous listeners can pass the activity as the Context for getString
        // and Prefs.
        final CommonList list = this;
        sections.add(new ListMenuItem(getString(R.string.start_register_device),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = list.getString(R.string.register_device_url);
                    Uri uri = Uri.parse(url);
                    // A null parse result skips the browser, but the activity still finishes.
                    if(uri != null){
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                    finish();
                }
            }));
        sections.add(new ListMenuItem(getString(R.string.start_ask_later),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "Ask later" keeps the prompt enabled, so the next
                    // showStartupRegistrationDialog call shows it again; "already registered"
                    // turns it off.
                    new Prefs(list).setRegistrationStartupDialogEnabled(true);
                    finish();
                }
            }));
        sections.add(new ListMenuItem(getString(R.string.start_already_registered),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Prefs(list).setRegistrationStartupDialogEnabled(false);
                    finish();
                }
            }));

        listSettings.listSections = sections;
        listSettings.listTitle = getString(R.string.start_title);
        
        return listSettings;
    }

    public static void showStartupRegistrationDialog(Activity activity) {
    	
    	// Does nothing when the activity is null or the preference is off.
    	if (activity != null){
	        Prefs prefs = new Prefs(activity);
	        if (prefs. isRegistrationStartupDialogEnabled()) {
	            Intent intent = new Intent(activity, CommonList.class);
	            // Sends the ordinal, which getListType maps back through values().
	            intent.putExtra(LIST_ACTIVITY_TYPE, AvailableListType.StartupRegistaration.ordinal());
	            activity.startActivity(intent);
	        }
    	}
    }
}
