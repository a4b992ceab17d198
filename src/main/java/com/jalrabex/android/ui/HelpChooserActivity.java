/*
 * Lists the help sections of the app's supported device as tappable rows, each titled with the
 * section's H1 string, and gives each row a pressed highlight. On a tap with an English locale, it
 * parses XMLfunctions without a parent. If the section is one of the tutorial types and its link
 * is non-null, it opens that link with ACTION_VIEW and stops there. In every other case, a section
 * that has card layouts opens HelpCardActivity with the section as its extra, and a section
 * without card layouts does nothing.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jalrabex.android.R;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.XMLfunctions;
import com.jalrabex.android.device.Identifier;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity for the help section. It displays the different help sections as a list, and allows the user to choose one.
 */
public class HelpChooserActivity extends Activity {

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_chooser);

        // Titles
        TextView titleText = (TextView) findViewById(R.id.txtH1);
        titleText.setText(JalraBexApp.createGradientText(this.getResources(), R.string.help));

        // Get a LayoutInflater to inflate views on demand
        LayoutInflater inflator = LayoutInflater.from(this);

        // The parent group for all the section views
        ViewGroup root = (ViewGroup) findViewById(R.id.vHelpChooser);
        
        // Get the sections for the current device
        JalraBexApp app = (JalraBexApp) getApplication();
        // Rows are added in the order of this list.
        final ArrayList<Identifier> sections = app.getSupportedDevice().getSections();

        // Inflate the section views, add them to the group,
        // set up their content views, and bind their onClick method.
        for(int i = 0; i < sections.size(); i++) {
            View item = inflator.inflate(R.layout.help_chooser_item, null);
            root.addView(item);
            
            // Each listener below captures its own final section and h2.
            final Identifier section = sections.get(i);

            // The section header / text view
            final TextView h2 = (TextView) item.findViewById(R.id.txtH2);
            h2.setText(section.getStringId_H1());
            
            // Highlight the header while pressed, restore the original background on release
            final Drawable orig = h2.getBackground();
            // Returns false so the click listener still receives the tap. The background is
            // restored on ACTION_UP or ACTION_CANCEL.
            item.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) h2.setBackgroundResource(R.drawable.transparent_eighth);
                    else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) h2.setBackgroundDrawable(orig);
                    return false;
                }
            });

            // Set the item's onClick event, to start up the cards activity!
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The locale is checked at each click rather than when the rows are built, so
                    // a language change takes effect without recreating the list.
                    String lang = Locale.getDefault().getLanguage(); 
                    if(lang.equalsIgnoreCase("en")) {
                        // The XML is parsed again on every English tap; the parent is null because
                        // no card activity is involved.
                        XMLfunctions xmlfunc = new XMLfunctions();
                        xmlfunc.setParent(null);
                        xmlfunc.parseXML();
                        // Each tutorial type is read from its own link field. A null link falls
                        // through to the card check below rather than returning.
                        if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_Q1) {
                            if(xmlfunc.q1TutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.q1TutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                // Returning here keeps the cards activity from also opening.
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_Q2) {
                            if(xmlfunc.q2TutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.q2TutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_Q3) {
                            if(xmlfunc.q3TutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.q3TutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_CONNECT) {
                            if(xmlfunc.connectTutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.connectTutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_T1) {
                            if(xmlfunc.t1TutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.t1TutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_S3) {
                            if(xmlfunc.s3TutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.s3TutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_S4) {
                            if(xmlfunc.s4TutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.s4TutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_COMMUTE) {
                            if(xmlfunc.commuteTutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.commuteTutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        } else if(section.getType() == Identifier.IDENTIFIER_TYPE_TUTORIALS_RIBBON) {
                            if(xmlfunc.ribbonTutorialLink != null) {
                                Uri uri = Uri.parse(xmlfunc.ribbonTutorialLink);
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return;
                            }
                        }
                    }
                    // A section with no card layouts, and no link that matched, ignores the tap.
                    if(section.getLayoutIds_Cards() != null) {
                        Intent i = new Intent(HelpChooserActivity.this, HelpCardActivity.class);
                        i.putExtra(HelpCardActivity.EXTRA_HELP_SECTION, section);
                        startActivity(i);
                    }
                }
            });
        }
    }

}
