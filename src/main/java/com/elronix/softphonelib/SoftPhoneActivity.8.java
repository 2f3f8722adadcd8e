package com.elronix.softphonelib;
import Helper.CliMenu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import dialog.SoftphoneDialog;
import java.util.Objects;


public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static boolean bSearchUse = false;
    public static boolean bSearchCon = false;
    public static SoftPhoneActivity softphoneActivity = null;
    public static Toolbar myToolbar = null;
    private Context context;
    // viewpager
    static ViewPagerAdapter vAdapter;
    ViewPager vPager = null;
    SlidingTabLayout vTabs = null;

    /**
     * Set by other code to pre-fill the keypad; it is consumed by setKeypadViewElements.
     */
    public static String keypad_number = "";



    public static int iPagerPrimaryPosition = 0; // current tab position

    /*********************** Keypad *******************************/
    Animation slideDown;
    Animation slideSide;
    Animation scaleUp;
    static boolean bSetMainViewPager = true, bSetMainViewTabs = true;

    /**
     * Binds the toolbar, keypad buttons and call button, and moves any pending keypad_number into
     * the field.
     */
    private void setKeypadViewElements(){
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (myToolbar != null){
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            ImageView logo = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (logo != null) {
                if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                    if (SoftPhoneApplication.bDND)
                        logo.setImageResource(R.drawable.dnd);
                    else
                        logo.setImageResource(R.drawable.fwd);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo.setVisibility(View.GONE);
                }
            }

            Button b;
            b = (Button) myToolbar.findViewById(R.id.logoXmarks3);
            if (b != null) {
                // The add chat button is shown only on tab 0 with chat support. Its clicks go to
                // the static softphoneActivity, so they are handled by whichever instance is
                // stored there.
                if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) {
                    b.setBackgroundResource(R.drawable.chat_add);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(softphoneActivity);
                } else {
                    b.setVisibility(View.GONE);
                }
            }
        } else {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "myToolbar null in setKeypadViewElements");
            DBG_LOG("myToolbar null in setKeypadViewElements");
        }

        EditText phonenumberS;
        Button b;
        // process views
        phonenumberS = (EditText) findViewById(R.id.linenum);
        if (phonenumberS != null) {
            // Digits come from the on screen keypad buttons, so the system keyboard is kept from
            // opening on focus.
            phonenumberS.setShowSoftInputOnFocus(false);
            slideDown = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
            phonenumberS.startAnimation(slideDown);
        }


        // Only backspace, 1 and 0 also get long press handling; the other keys react to plain
        // clicks only.
        b = (Button) findViewById(R.id.backspace);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        // A new Animation is loaded for each button, so each view runs its own instance.
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit1);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit2);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit3);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit4);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit5);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit6);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit7);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit8);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit9);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digit0);
        b.setOnClickListener(this);
        b.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digits);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        b = (Button) findViewById(R.id.digith);
        b.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_side);
        b.startAnimation(slideSide);

        Button makecallbutton = (Button) findViewById(R.id.makecallButton);
        TextView makecalltext = (TextView) findViewById(R.id.makecallText);
        if (makecalltext != null){
            // The label is cleared first, so a stale number never stays shown when the chooser is
            // not offered.
            makecalltext.setText("");
        }
        makecallbutton.setOnClickListener(this);

        // internal extensions (types 3, 4, 5) are dialled without choosing an outgoing number
        boolean isInternalExtn = false;
        // keypad_number holds a number waiting to be placed in the keypad field. It is cleared
        // only once the field exists, so otherwise it stays pending for the next call.
        if (keypad_number.length() > 0){
            for (int i=0; i<SoftphoneDialog.internalContactIdx.size(); i++){
                // Contact types are compared as strings; only "3", "4" and "5" count as internal.
                if (SoftphoneDialog.internalContactExtns.get(i).equals(keypad_number) && (SoftphoneDialog.internalContactType.get(i).equals("3") || SoftphoneDialog.internalContactType.get(i).equals("4") || SoftphoneDialog.internalContactType.get(i).equals("5"))){
                    isInternalExtn = true;
                    break;
                }
            }
            phonenumberS = (EditText) findViewById(R.id.linenum);
            if (phonenumberS != null) {
                phonenumberS.setText(keypad_number);
                keypad_number = "";
            }
        }
        // The outgoing number chooser is offered only when multiple numbers are supported, more
        // than one is configured, the target is not an internal extension, and selection is
        // enabled.
        if (SoftPhoneApplication.bMSNSupport && SoftphoneDialog.MSNIdx.size()>1 && !isInternalExtn && SoftPhoneApplication.getAppContext().getSelectMSN()){
            makecallbutton.setBackground(SoftPhoneApplication.getAppContext().getResources().getDrawable(R.drawable.seekbarthumbmsn));
            // "-1" means no outgoing number has been picked. In that case the label shows the
            // default entry's name and number, but only when there are at most 10 numbers;
            // otherwise it stays empty after the reset above.
            if(!SoftphoneDialog.SelectedUsersMSNPhoneNumber.equals("-1") && makecalltext != null){
                makecalltext.setText(SoftphoneDialog.SelectedUsersMSNPhoneNumber);
            } else if (SoftphoneDialog.MSNNumber.size() <= 10){
                for (int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++) {
                    if (SoftphoneDialog.MSNDefault == i) {
                        makecalltext.setText((String) SoftphoneDialog.MSNName.get(i) + " (" + (String) SoftphoneDialog.MSNNumber.get(i) + ")");
                        break;
                    }
                }
            }
            // The context menu is registered, opened and unregistered right away, so it appears
            // only from this long press and is not left attached to the button.
            makecallbutton.setOnLongClickListener(v -> {
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                return true;
            });
        }
        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
        makecallbutton.startAnimation(scaleUp);

        Button buttontobind = (Button) findViewById(R.id.keypad3);
        buttontobind.setOnClickListener(this);
        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.zoom_in);
        buttontobind.startAnimation(scaleUp);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Without multiple number support the menu stays empty and only a notice is shown.
        if(!SoftPhoneApplication.bMSNSupport){
            Toast.makeText(this, "Multiple Numbers is not supported", Toast.LENGTH_LONG).show();
            super.onCreateContextMenu(menu, v, menuInfo);
            return;
        }

        super.onCreateContextMenu(menu, v, menuInfo);

        CliMenu.CreateMenu(menu,  getMenuInflater(), context);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen menu item's title is stored as the outgoing number before the keypad is
        // checked, so it is kept even when nothing is dialled.
        SoftphoneDialog.SelectedUsersMSNPhoneNumber = item.getTitle().toString();
        EditText linenum  = (EditText) findViewById(R.id.linenum);
        // The choice is saved, and recent numbers are stored, only when the keypad field holds a
        // number.
        if(linenum!=null && !linenum.getText().toString().equals("")) {
            CliMenu.SaveOutgoingCLI(SoftphoneDialog.SelectedUsersMSNPhoneNumber, this);
            CliMenu.SetSelectedOutgoingCLI(item,super.onContextItemSelected(item));
            if(!SoftphoneDialog.RecentOutgoingClis.isEmpty()){
                CliMenu.SaveRecentCLI(SoftphoneDialog.RecentOutgoingClis,this);
            }
            return super.onContextItemSelected(item);
        }
        else{
            Log.e("SoftPhoneActivity", "Empty  Or Null Phone Number To Call ");
            Toast.makeText(context,"Empty Phone Number", Toast.LENGTH_SHORT).show();
            return super.onContextItemSelected(item);
        }
    }


    /************************* end keypad ******************************/

    private void setMainViewElements(boolean autorestart)
    {
        // The first tab is "CHAT" when chat is supported and favourites otherwise. Both arrays
        // hold 4 titles, matching Numboftabs.
        String Titles[] = null;
        if (SoftPhoneApplication.bChatSupport) {
            Titles = new String[] {"CHAT",getResources().getString(R.string.recents),getResources().getString(R.string.contacts), getResources().getString(R.string.colleagues)};
        } else {
            Titles = new String[]{getResources().getString(R.string.favs), getResources().getString(R.string.recents), getResources().getString(R.string.contacts), getResources().getString(R.string.colleagues)};
        }
        int Numboftabs = 4;
        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "setMainViewElements");

        // hide search if present
        if ((bSearchCon)||(bSearchUse)) {
            if (softphoneActivity != null) {
                if (softphoneActivity.getSupportActionBar() != null)
                    Objects.requireNonNull(softphoneActivity.getSupportActionBar()).setDisplayShowCustomEnabled(false);
            }
        }
        bSearchCon = false;
        bSearchUse = false;

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (!(myToolbar == null))
        {
            setSupportActionBar(myToolbar);
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            setTitle(SoftPhoneApplication.sTitle);
            ImageView logo = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (logo != null) {
                if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD){
                    if (SoftPhoneApplication.bDND)
                        logo.setImageResource(R.drawable.dnd);
                    else
                        logo.setImageResource(R.drawable.fwd);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    logo.setVisibility(View.GONE);
                }

            }

            Button b;
            b = (Button) myToolbar.findViewById(R.id.logoXmarks3);
            if (b != null) {
                if (iPagerPrimaryPosition == 0 && SoftPhoneApplication.bChatSupport) {
                    b.setBackgroundResource(R.drawable.chat_add);
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(softphoneActivity);
                } else {
                    b.setVisibility(View.GONE);
                }
            }
        } else {
            Log.e("SoftPhoneActivity", "myToolbar null in setMainViewElements");
            // The restart happens only when the caller asks for it; otherwise setup continues
            // without a toolbar.
            if (autorestart)
                restartAppImmediate();
        }

        // The adapter is static and built only once, so the tab titles and tab count from the
        // first build stay in use until vAdapter is set back to null, even if chat support
        // changes.
        if (vAdapter == null) {
            // Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
            vAdapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Numboftabs);
        }
        // Assigning ViewPager View and setting the adapter
        vPager = (ViewPager) findViewById(R.id.pager);
        // bSetMainViewPager and bSetMainViewTabs record whether binding succeeded. An early return
        // here leaves the tabs unbound.
        if (vPager == null) {
            if (autorestart)
                restartAppImmediate();
            bSetMainViewPager = false;
            return;
        } else {
            bSetMainViewPager = true;
        }
        vPager.setAdapter(vAdapter);
        // iPagerPrimaryPosition is static, so the last selected tab is restored when the activity
        // is rebuilt.
        vPager.setCurrentItem(iPagerPrimaryPosition);

        // Assiging the Sliding Tab Layout View
        vTabs = (SlidingTabLayout) findViewById(R.id.sTabs);
        if (vTabs == null) {
            if (autorestart)
                restartAppImmediate();
            bSetMainViewTabs = false;
            return;
        } else {
            bSetMainViewTabs = true;
        }
        vTabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting the ViewPager For the SlidingTabsLayout
        vTabs.setViewPager(vPager);

        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "iPagerPrimaryPosition " + iPagerPrimaryPosition);
        try {
            EditText ET = (EditText) findViewById(R.id.linenum);
            if (ET != null)
                ET.setShowSoftInputOnFocus(false);
        } catch (Exception ez) {
            Log.e("SoftPhoneActivity", "setMainViewElements Exception " + ez.getMessage());
            ez.printStackTrace();
        }
        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "exit setMainViewElements");
    }

    /**
     * Restarts the whole app: pause 200 ms, finish this activity, start a fresh instance in a new
     * task, then end the process with exit(0). Every static field here is reset by the process
     * exit. The new task flag is needed because the start goes through the stored context rather
     * than the activity itself.
     */
    private void restartAppImmediate()
    {
        try {   
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // restart the app in a new task, then end this process
            finish();
            Intent i = new Intent(this.context,
                    SoftPhoneActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(i);
            Runtime.getRuntime().exit(0);
        } catch (Exception e) {
            if (SoftPhoneApplication.bLog)
                Log.e("SoftPhoneActivity", "Exception " + e);

        }
    }

    /**
     * Only rebuilds the tab strip; the adapter and the pager position are left as they are.
     */
    private void updateMainViewElements() {
        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "updateMainViewElements");

        vTabs = (SlidingTabLayout) findViewById(R.id.sTabs);
        if (vTabs != null) {
            vTabs.rePopulateTabStrip();
        }

        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity", "exit updateMainViewElements");
    }

    /**
     * Matches running services by fully qualified class name. Integer.MAX_VALUE places no limit on
     * how many entries are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
