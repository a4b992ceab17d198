/*
 * Shows the cards of one help section, passed in the intent as a serializable Identifier, in a
 * horizontal gallery, with a header above it that follows the selected card. For contact-us
 * sections it first runs XMLfunctions with this activity as parent, then reads pagesArray* and
 * loadDefaults, which the public setters setPages and setLoadDefaults can change. In custom mode
 * the language array chosen by the device locale (fr, es, else en) supplies one country header and
 * one help_contact card per entry. In default mode the headers come from the section's string
 * array and the cards from its layout ids. loadDefaults, h2 and cardW are all settled before the
 * adapter is attached, because the adapter and onContentLoaded read them on every call.
 */
package com.jalrabex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrabex.android.R;
import com.jalrabex.android.core.JalraBexApp;
import com.jalrabex.android.core.XMLfunctions;
import com.jalrabex.android.device.Identifier;

import java.util.Locale;

/**
 * Activity for the help section. It displays the different help screens on a gallery.
 */
public class HelpCardActivity extends Activity {
    protected static final String LOG_TAG = HelpCardActivity.class.getSimpleName();
    /**
     * Key under which callers put the Identifier extra; HelpChooserActivity writes it and onCreate
     * reads it back with getSerializable.
     */
    protected static final String EXTRA_HELP_SECTION = "HelpSectionIdentifier";
    
    /**
     * Gap in pixels between gallery cards, derived from 0 dip in onCreate.
     */
    private int cardSpace;
    /**
     * Headers indexed by card position, filled by showDefaultHelpSections or
     * showCustomHelpSections before setH2 can read them.
     */
    private String[] h2 = null;
    private Identifier section;
    private TextView txtH2;
    /**
     * Card width in pixels: the screen width minus 40 dip, applied to every card in getView.
     */
    private int cardW;
    private HelpGallery vCards;
    private LayoutInflater inflator;
    private String emailUrl;
    private String lang;
    /**
     * True selects the section's own layouts and string-array headers; false selects the parsed
     * contact items, all shown with the help_contact layout.
     */
    public boolean loadDefaults = true;
    /**
     * Parsed contact items per language, null until setPages stores them; only the array for the
     * device language is ever read.
     */
    public HelpCardItem[] pagesArrayEn = null;
    public HelpCardItem[] pagesArrayFr = null;
    public HelpCardItem[] pagesArrayEs = null;
    /**
     * These three point at the text views of the most recently built custom card and are
     * overwritten on each getView.
     */
    private TextView txtCallTime;
    private TextView txtTimeZone;
    private TextView txtPhoneNumber;

    /** Currently fixed set of layouts for the contacts section */
    public static final int[] contacts = new int[] { R.layout.help_q1_contact_01, R.layout.help_q1_contact_02, R.layout.help_q1_contact_03, R.layout.help_q1_contact_04,
        R.layout.help_q1_contact_05, R.layout.help_q1_contact_06
    };

    /**
     * The steps are ordered: the data source and h2 are fixed, then cardW is computed, and only
     * then is the adapter attached, so getView finds everything ready. The intent must carry
     * extras with an Identifier under EXTRA_HELP_SECTION.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Only the language code is compared; "fr" and "es" pick their arrays and any other
        // language falls back to the English one.
        lang = Locale.getDefault().getLanguage(); 
        
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_cards);
        
        // The Identifier drives the title, the icon, the default headers and the card layouts used
        // below.
        section = (Identifier) getIntent().getExtras().getSerializable(EXTRA_HELP_SECTION);
        
        if(section.getType() == Identifier.IDENTIFIER_TYPE_CONTACT_US) {
            XMLfunctions xmlfunc = new XMLfunctions();
            xmlfunc.setParent(this);
            // Parsing runs before the pages arrays and loadDefaults are read on the next lines.
            xmlfunc.parseXML();
            // If the array of the device's language is null or empty, force the default cards, even
            // if parsing turned defaults off.
            HelpCardItem[] pages = lang.equalsIgnoreCase("fr") ? pagesArrayFr : lang.equalsIgnoreCase("es") ? pagesArrayEs : pagesArrayEn;
            if(pages == null || pages.length == 0) {
                loadDefaults = true;
            }
        }
        
        // Outside the contact-us branch nothing here changes loadDefaults from its initial true,
        // so other sections always take the default branch.
        if(!loadDefaults) {
            showCustomHelpSections();
        } else {
            showDefaultHelpSections();
        }
        
        // Get the email URL from the JalraBexApp
        JalraBexApp app = (JalraBexApp) getApplication();
        emailUrl = app.getSupportedDevice().getEmailUrl();
        
        // Get a LayoutInflater to inflate views on demand
        inflator = LayoutInflater.from(this);
        
        // Bind controls
        ImageView icon = (ImageView) findViewById(R.id.vJalraBexLogoImage);
        icon.setVisibility(View.GONE);
        
        txtH2 = (TextView) findViewById(R.id.txtH2);
        vCards = (HelpGallery) findViewById(R.id.vCards);
        
        // Zero dip gives no gap, so neighbouring cards touch.
        cardSpace = JalraBexApp.dipToPixels(this, 0);
        vCards.setSpacing(cardSpace);
        // Selection callbacks keep firing during a fling, so the header updates while cards move
        // past.
        vCards.setCallbackDuringFling(true);
        vCards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setH2(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the first header is shown.
                setH2(0);
            }
        });

        // Title / Logo
        ImageView titleIcon = (ImageView) findViewById(R.id.imgIcon);
        titleIcon.setImageResource(section.getDrawableId_icon());
        
        TextView titleText = (TextView) findViewById(R.id.txtH1);
        titleText.setText(JalraBexApp.createGradientText(this.getResources(), section.getStringId_H1()));
        
        // Layout parameters
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // For example, if dipToPixels returns 60 for 40 dip, a 480-pixel-wide screen gives cards
        // 420 pixels wide.
        int padW = JalraBexApp.dipToPixels(this, 40);
        
        // Usable display space only
        cardW = dm.widthPixels - padW;
        
        // The adapter is attached last, after inflator, h2, loadDefaults and cardW are all set.
        vCards.setAdapter(new HelpCardsAdapter());
        
        // Show fade in effect for display
        Animation fade = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // The gallery fades in over 1000 ms.
        fade.setDuration(1000);
        vCards.startAnimation(fade);
    }

    /** Shows the default help sections for the specified device */
    public void showDefaultHelpSections() {
        // Headers come from the section's string array. If there are fewer headers than cards,
        // setH2 reuses the last header.
        h2 = this.getResources().getStringArray(section.getArrayId_H2());
    }

    /** Shows the custom help sections for the specified device */
    public void showCustomHelpSections() {
        
        // onCreate only takes this path when the chosen array is non-null and non-empty, so
        // pages.length is safe here; for example, three parsed items give three country headers.
        HelpCardItem[] pages = null;
        if(lang.equalsIgnoreCase("fr")) {
            pages = pagesArrayFr;
        } else if(lang.equalsIgnoreCase("es")) {
            pages = pagesArrayEs;
        } else {
            pages = pagesArrayEn;
        }
        
        // The headers are the countries parsed from the xml
        h2 = new String[pages.length];
        for(int i = 0; i < pages.length; i++) {
            h2[i] = pages[i].getCountry();
        }
        
    }
    
    /** To load the default help sections, or custom help sections from the xml */
    public void setLoadDefaults(boolean loadDef) {
        // The adapter reads this flag on every call, so changing it after the gallery is built
        // changes what the adapter reports.
        this.loadDefaults = loadDef;
    }
    
    /** Sets the loaded pages */
    public void setPages(HelpCardItem[] pagesArrEn, HelpCardItem[] pagesArrFr, HelpCardItem[] pagesArrEs) {
        // The arrays are stored as given and are read later by showCustomHelpSections, the adapter
        // and onContentLoaded.
        pagesArrayEn = pagesArrEn;
        pagesArrayFr = pagesArrFr;
        pagesArrayEs = pagesArrEs;
    }

    /** Sets the header depending on the position */
    private void setH2(int position) {
        // There may be more cards than headers, so clamp to the last header
        final int p = Math.min(h2.length - 1, position);
        // For example, with 4 headers and position 6, p = min(3, 6) = 3, so the last header is
        // shown.
        txtH2.setText(JalraBexApp.createGradientText(h2[p]));
    }

    /** Invoked whenever a card was instantiated */
    private void onContentLoaded(int layoutId, ViewGroup cardWrapper, int position) {
        
        // In default mode, buttons are bound only when the layout matches one of the six contact
        // layouts, each with its own phone-number string; any other layout gets no handlers.
        if(loadDefaults) {
            if (layoutId == contacts[0]) {
                setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), getResources().getString(R.string.help_q1_contact_01_phone_number));
                setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
            } else if (layoutId == contacts[1]) {
                setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), getResources().getString(R.string.help_q1_contact_02_phone_number));
                setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
            } else if (layoutId == contacts[2]) {
                setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), getResources().getString(R.string.help_q1_contact_03_phone_number));
                setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
            } else if (layoutId == contacts[3]) {
                setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), getResources().getString(R.string.help_q1_contact_04_phone_number));
                setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
            } else if (layoutId == contacts[4]) {
                setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), getResources().getString(R.string.help_q1_contact_05_phone_number));
                setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
            } else if (layoutId == contacts[5]) {
                setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), getResources().getString(R.string.help_q1_contact_06_phone_number));
                setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
            }
        } else {
        
            // findViewById on the wrapper looks only inside this card's views.
            txtCallTime = (TextView) cardWrapper.findViewById(R.id.help_contact_call_time);
            txtTimeZone = (TextView) cardWrapper.findViewById(R.id.help_contact_time_zone);
            txtPhoneNumber = (TextView) cardWrapper.findViewById(R.id.help_contact_phone_number);
    
            HelpCardItem[] pages = null;
            if(lang.equalsIgnoreCase("fr")) {
                pages = pagesArrayFr;
            } else if(lang.equalsIgnoreCase("es")) {
                pages = pagesArrayEs;
            } else {
                pages = pagesArrayEn;
            }
            
            // Position indexes the same language array that getCount measured, so it stays within
            // range.
            txtCallTime.setText(pages[position].getCallTime());
            txtTimeZone.setText(pages[position].getTimeZone());
            txtPhoneNumber.setText(pages[position].getPhoneNumber());
            // The call button dials the number parsed for this card rather than a string resource.
            setupCallButton(cardWrapper.findViewById(R.id.ImgBtnCallUs), pages[position].getPhoneNumber());
            setupEmailButton(cardWrapper.findViewById(R.id.ImgBtnEmailUs));
        }
    }
    
    /** Binds the email button onClick */
    private void setupEmailButton(View view) {
        // The view must be an ImageButton. emailUrl is read when the button is clicked and opened
        // with ACTION_VIEW.
        ImageButton btn = (ImageButton) view;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(emailUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    /** Binds the call button onClick */
    private void setupCallButton(View view, final String number) {
        // ACTION_CALL places the call directly. Any exception thrown while starting it, such as a
        // missing call permission, is caught and shown to the user as a long toast instead.
        ImageButton btn = (ImageButton) view;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // For example, number "123" becomes the URI tel:123.
                    intent.setData(Uri.parse("tel:" + number));
                    startActivity(intent);
                } catch (Exception e) {
                    // Click listeners already run on the UI thread, so the toast runnable runs at
                    // once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HelpCardActivity.this, "Unable to make the call, please try manually.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The adapter for the populating the gallery with the already defined help pages.
     */
    private class HelpCardsAdapter extends BaseAdapter {
        /**
         * In custom mode the count is the length of the language array; otherwise it is the number
         * of layout ids in the section.
         */
        @Override
        public int getCount() {
            
            if(!loadDefaults) {
                HelpCardItem[] pages;
                
                if(lang.equalsIgnoreCase("fr")) {
                    pages = pagesArrayFr;
                } else if(lang.equalsIgnoreCase("es")) {
                    pages = pagesArrayEs;
                } else {
                    pages = pagesArrayEn;
                }
                return pages.length;
            } else {
                return section.getLayoutIds_Cards().length;
            }
        }

        @Override
        public Object getItem(int position) {
            if(!loadDefaults) {
                // Every custom card uses the single help_contact layout, returned boxed; getView
                // unboxes it as the layout to inflate.
                return R.layout.help_contact;
            } else {
                return section.getLayoutIds_Cards()[position];
            }
        }

        @Override
        public long getItemId(int position) {
            if(!loadDefaults) {
                // The id is the layout id, so all custom cards share one id.
                return R.layout.help_contact;
            }
            return section.getLayoutIds_Cards()[position];
        }

        @Override
        public int getViewTypeCount() {
            // There is one view type per card, to match getItemViewType returning the position;
            // the count equals getCount, so every position has a valid type.
            if(!loadDefaults) {
                HelpCardItem[] pages;
                
                if(lang.equalsIgnoreCase("fr")) {
                    pages = pagesArrayFr;
                } else if(lang.equalsIgnoreCase("es")) {
                    pages = pagesArrayEs;
                } else {
                    pages = pagesArrayEn;
                }
                return pages.length;
            } else {
                return section.getLayoutIds_Cards().length;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused: a fresh wrapper is inflated each time, so
            // onContentLoaded binds every card anew.
            ViewGroup cardWrapper = (ViewGroup) inflator.inflate(R.layout.help_card_wrapper, null);

            ViewGroup content = (ViewGroup) cardWrapper.findViewById(R.id.vHelpContent);

            int layoutId = (Integer) getItem(position);
            // The card's layout is inflated into the wrapper's content group and attached to it.
            inflator.inflate(layoutId, content);

            // Each card is cardW wide and fills the gallery's height.
            Gallery.LayoutParams lp = new Gallery.LayoutParams(cardW, Gallery.LayoutParams.FILL_PARENT);
            cardWrapper.setLayoutParams(lp);

            // Binding runs after inflation, so the buttons and text views already exist inside the
            // wrapper.
            onContentLoaded(layoutId, cardWrapper, position);
            return cardWrapper;
        }
    }
}
