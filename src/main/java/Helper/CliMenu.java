/*
 * Builds the context menu for choosing the outgoing caller id (CLI) and keeps the choice and a
 * list of recent choices in a private SharedPreferences file. Entries are labelled "Name (Number)"
 * from the parallel lists SoftphoneDialog.MSNName and MSNNumber, and MSNDefault is the index of
 * the default entry. The default is saved as "-1" rather than as its label. CreateMenu shows the
 * current CLI first. With more than 10 numbers it then shows recent picks and the default, and
 * after that the remaining numbers. SetSelectedOutgoingCLI updates the in-memory recent list,
 * which SaveRecentCLI and LoadRecentCLI store as an unordered set.
 */
package Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elronix.softphonelib.SoftPhoneApplication;
import com.vodafone.phone.R;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class CliMenu
{
    /**
     * Saved in place of a label when the default CLI is chosen. LoadOutgoingCLI also returns it
     * when nothing is saved, when sticky selection is off, or when the context is null.
     */
    public static final String DEFAULTMSNVALUE = "-1";
    public static final String OUTGOINGCLIKEY = "SavedOutgoingCLI";
    public static final String OUTGOINGSAVEDCLISHAREDPREFS = "OutgoingCliSharedPrefs";
    public static final String RECENTCLILISTKEY = "RecentCliLists";
    
    public static void CreateMenu(ContextMenu menu, MenuInflater inflater, Context context)
    {
    	menu.setHeaderTitle(R.string.selectoutgoingcli);
        Objects.requireNonNull(inflater).inflate(R.menu.user_caller_id_menu, menu);
        
        MenuItem item = menu.add(R.string.currentcli);
        item.setEnabled(false);
        String savedCli = LoadOutgoingCLI(context);
        
        // "-1" means the default, so its label is rebuilt from MSNDefault. If MSNDefault is not a
        // valid index, no current-CLI entry is added.
        if (savedCli.equals(DEFAULTMSNVALUE))
        {
        	for(int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++)
        	{
    			if(SoftphoneDialog.MSNDefault == i)
    			{
    	        	menu.add(SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")");	
    	        	break;
    			}
    		}
        
        }
        else
        {
        	menu.add(savedCli);
        }
        
        menu.add("   ---   ").setEnabled(false);
        
		// The recent and default sections appear only for more than 10 numbers; with 10 or fewer,
		// AddAllOutgoingCLIs lists every number anyway.
		if(SoftphoneDialog.MSNNumber.size() > 10)
		{
			if(SoftphoneDialog.RecentOutgoingClis != null && SoftphoneDialog.RecentOutgoingClis.size() > 0)
			{
				AddRecentCLIs(menu);
			}
			
			menu.add(R.string.defaultcli).setEnabled(false);
			
			for(int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++)
			{
				if(SoftphoneDialog.MSNDefault == i)
				{
	            	menu.add(SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")");	
	            	break;
				}
			}
		}
        // Example: with 12 numbers and MSNDefault 3, the default appears in its own section and
        // the other 11 here. With 4 numbers, all 4 are listed here.
        AddAllOutgoingCLIs(menu);
    }

    private static void AddAllOutgoingCLIs(ContextMenu menu)
    {
    	menu.add(R.string.alloutgoingcli).setEnabled(false);
    	for(int i =0; i<SoftphoneDialog.MSNNumber.size(); i++)
    	{
    		// The size test gives the same answer on every pass. Above 10 numbers the default is
    		// skipped because CreateMenu has already shown it.
    		if(SoftphoneDialog.MSNNumber.size() > 10)
    		{
    			if(SoftphoneDialog.MSNDefault != i)
    			{
	            	menu.add(SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")");
	            }
    		}
    		else
    		{
    			menu.add(SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")");
    		}
    	}
    }

    private static void AddRecentCLIs(ContextMenu menu)
    {
    	String defaultCli = "";
    	for(int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++)
		{
			if(SoftphoneDialog.MSNDefault == i)
			{
				defaultCli = SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")";
				break;
			}
		}
    	
    	// Adds no header when there is nothing to list, including when the only recent entry is
    	// the default.
    	if (SoftphoneDialog.RecentOutgoingClis == null || SoftphoneDialog.RecentOutgoingClis.size() == 0 || (SoftphoneDialog.RecentOutgoingClis.size() == 1 && (SoftphoneDialog.RecentOutgoingClis.get(0).equals(defaultCli))))
    	{
    		return;
    	}
    	
    	menu.add(R.string.recentoutgoingcli).setEnabled(false);
    	for(int i =0; i<SoftphoneDialog.RecentOutgoingClis.size(); i++)
    	{
			// The default is left out because CreateMenu lists it under its own heading.
			if(!SoftphoneDialog.RecentOutgoingClis.get(i).equals(defaultCli))
			{
				menu.add(SoftphoneDialog.RecentOutgoingClis.get(i));
			}
    	}
    }

    public static boolean SetSelectedOutgoingCLI(MenuItem item, boolean result)
    {
    	String defaultCli = "";
    	for(int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++)
		{
			if(SoftphoneDialog.MSNDefault == i)
			{
				defaultCli = SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")";
				break;
			}
		}
    	
    	// Choosing the default label sets the selected number to "-1". Other choices leave
    	// SelectedUsersMSNPhoneNumber unchanged here.
    	if (defaultCli.equals(item.getTitle().toString()))
    	{
    		SoftphoneDialog.SelectedUsersMSNPhoneNumber = "-1";
    	}

		// A new title is appended; if that makes 6 entries, the oldest at index 0 is removed. A
		// title already in the list is not moved. Unlike AddRecentCLIs, this assumes
		// RecentOutgoingClis is not null.
		if(!SoftphoneDialog.RecentOutgoingClis.isEmpty())
		{
			if(!SoftphoneDialog.RecentOutgoingClis.contains(item.getTitle().toString()))
			{
				SoftphoneDialog.RecentOutgoingClis.add(item.getTitle().toString());
			
				if(SoftphoneDialog.RecentOutgoingClis.size() > 5)
				{
					SoftphoneDialog.RecentOutgoingClis.remove(0);		
				}
			}
		}
		else
		{
			SoftphoneDialog.RecentOutgoingClis.add(item.getTitle().toString());
		}
		
    	return result;
    }
    
    public static void SaveOutgoingCLI(String outgoingCli, Context context)
    {
		if (context == null)
		{
			if (SoftPhoneApplication.bLog)
			{
				Log.e("SaveOutgoingCLI", "Context is null");
			}
			return;
		}
		
    	String selectedTitle = "";
    	for(int i = 0; i < SoftphoneDialog.MSNNumber.size(); i++)
		{
			if(SoftphoneDialog.MSNDefault == i)
			{
				selectedTitle = SoftphoneDialog.MSNName.get(i) + " (" + SoftphoneDialog.MSNNumber.get(i) + ")";
				break;
			}
		}
    	
    	// Saves "-1" instead of the default's label, so CreateMenu rebuilds the label from the
    	// current MSNDefault on load.
    	if (selectedTitle.equals(outgoingCli))
    	{
    		outgoingCli = DEFAULTMSNVALUE;
    	}
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(OUTGOINGSAVEDCLISHAREDPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedPrefs.edit();
		myEdit.putString(OUTGOINGCLIKEY, outgoingCli);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		myEdit.apply();
    }

    public static void SaveRecentCLI(ArrayList<String> outgoingCli, Context context)
    {
		if (context == null)
		{
			if (SoftPhoneApplication.bLog)
			{
				Log.e("SaveOutgoingCLI", "Context is null");
			}
			return;
		}

    	// The HashSet drops duplicates and the order of the list, so LoadRecentCLI returns the
    	// entries unordered.
    	Set<String> set = new HashSet<>(outgoingCli);
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(OUTGOINGSAVEDCLISHAREDPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor myEdit = sharedPrefs.edit();
		myEdit.putStringSet(RECENTCLILISTKEY, set);
		myEdit.apply();
    }

    public static String LoadOutgoingCLI(Context context)
    {
		if (context == null)
		{
			if (SoftPhoneApplication.bLog)
			{
				Log.e("LoadOutgoingCLI", "Context is null");
			}
			return DEFAULTMSNVALUE;
		}

    	// Sticky selection is read from the application context, not the context argument; when it
    	// is off, any saved CLI is ignored.
    	if (SoftPhoneApplication.getAppContext().getStickyMSN() == false)
    	{
    		return DEFAULTMSNVALUE;
    	}
    	SharedPreferences sharedPrefs = context.getSharedPreferences(OUTGOINGSAVEDCLISHAREDPREFS, Context.MODE_PRIVATE);
    	return sharedPrefs.getString(OUTGOINGCLIKEY, DEFAULTMSNVALUE);
    }

    public static Set<String> LoadRecentCLI(Context context)
    {
		if (context == null)
		{
			if (SoftPhoneApplication.bLog)
			{
				Log.e("LoadRecentCLI", "Context is null");
			}
			return null;
		}

    	SharedPreferences sharedPrefs = context.getSharedPreferences(OUTGOINGSAVEDCLISHAREDPREFS, Context.MODE_PRIVATE);
    	// Returns null if the set was never saved. Android's getStringSet result must not be
    	// modified in place.
    	return sharedPrefs.getStringSet(RECENTCLILISTKEY, null);
    }

    public static void delete_outgoingcli(Context context)
    {
    	// Clears both the saved CLI and the recent set, since both keys live in this one file;
    	// unlike the other methods, this one has no null-context check.
    	SharedPreferences sharedPreferences = context.getSharedPreferences(OUTGOINGSAVEDCLISHAREDPREFS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.clear();
    	editor.apply();
    }
}
