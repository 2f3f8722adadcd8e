package com.elronix.softphonelib;

import Helper.ContactHelper;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

/**
 * Shows one starred contact's name, avatar and phone numbers. The contact comes from
 * SoftPhoneActivity.sFavouriteLookupKey and the name and photo from FavouriteListFragment's
 * statics. Tapping a number either dials it or fills the keypad.
 */
public class FavouriteDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * This holds one slot, matching the single "?" in SELECTION. onCreateLoader writes the lookup
	 * key into it before each query.
	 */
	private String []mSelectionArgs = {""};
	final int DETAILS_QUERY_ID = 0;
	private String mLookupKey;
	/**
	 * onLoadFinished walks these columns by index, so the order matters. MIMETYPE is column 1 and
	 * DATA1 to DATA3 are columns 2 to 4. For a phone row these hold the number, the type code and
	 * the custom label.
	 */
	private static final String[] PROJECTION =
	{
		Contacts._ID,
		Contacts.Data.MIMETYPE,
		Contacts.Data.DATA1,
		Contacts.Data.DATA2,
		Contacts.Data.DATA3,
		Contacts.Data.DATA4,
		Contacts.Data.DATA5,
		Contacts.Data.DATA6,
		Contacts.Data.DATA7,
		Contacts.Data.DATA8,
		Contacts.Data.DATA9,
		Contacts.Data.DATA10,
		Contacts.Data.DATA11,
		Contacts.Data.DATA12,
		Contacts.Data.DATA13,
		Contacts.Data.DATA14,
		Contacts.Data.DATA15
	};
	private static final String SELECTION =
		Contacts.LOOKUP_KEY + " = ?";
	private static final String SORT_ORDER =
		Contacts.Data.MIMETYPE;
	/**
	 * This list is static and shared. The loader clears and refills it, and the click listener
	 * reads it. Each entry has the form "number (label)".
	 */
	static final ArrayList<String> list = new ArrayList<String>();
	ArrayAdapter<String> adaptor;
	private ImageView avatarView;
	private TextView nameView;
	private ListView detailsListView = null;
	Animation slideDown;
	Animation slideSide;


	@Override
	 public void onActivityCreated(Bundle savedInstanceState)
	{
		// Always call the super method first
		super.onActivityCreated(savedInstanceState);
		// A query runs only once the list fragment has set a lookup key. Otherwise the list keeps
		// whatever it already holds.
		if (SoftPhoneActivity.sFavouriteLookupKey != null)
		{
			mLookupKey = SoftPhoneActivity.sFavouriteLookupKey;
			getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
		}
	}

	@SuppressLint("CutPasteId")
	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
	{
		FirebaseCrashlytics.getInstance().setCustomKey("view","favsDetail");
		int iChoose = 0;
		// Let's inflate that changable section
		View view = inflater.inflate(R.layout.favourite_details_fragmentf, container, false);
		// Get the main name view and start the animation
		nameView = (TextView) view.findViewById(R.id.contactOrNameText);
		slideSide = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_side);
		nameView.startAnimation(slideSide);
		// Get the avatar view and start the animation
		avatarView = (ImageView) view.findViewById(R.id.userOrContactAvatar);
		slideDown = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_down);
		avatarView.startAnimation(slideDown);
		// Get the list view and set its adaptor
		detailsListView = (ListView) view.findViewById(R.id.detailsListView);
		// Start the side animation for this view too
		slideSide = AnimationUtils.loadAnimation(getActivity(),R.anim.slide_side);
		detailsListView.startAnimation(slideSide);
		// Set its adaptor and attach that too
		adaptor = new DetailArrayAdapter(getActivity(),R.layout.details_list_item, list);
		detailsListView.setAdapter(adaptor);
		// Whenever the user clicks a details view item, we call the main activity to make the call
		detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
			int position, long id)
			{
				// The list is static and a reload clears it, so the tapped position can be out of
				// range.
				if (position < FavouriteDetailsFragment.list.size())
				{
					String str = FavouriteDetailsFragment.list.get(position);
					// Every entry ends in " (label)" and brackets inside labels were stripped. So
					// the last "(" always opens the suffix. Cutting there and keeping only 0-9 + *
					// # turns "+44 20-7946 (work)" into "+44207946".
					String dialNumber = str.substring(0,str.lastIndexOf("(")).replaceAll("[^0-9+*#]", "");
					if (dialNumber.length() > 0)
					{				
						if (SoftPhoneActivity.softphoneActivity != null)
						{
							// The keypad route needs MSN support on, more than one MSN, and MSN
							// selection enabled. In every other case the number is dialled
							// straight away.
							if ((SoftPhoneApplication.bMSNSupport) && (SoftphoneDialog.MSNIdx.size() > 1) && (SoftPhoneApplication.getAppContext().getSelectMSN()))
							{
								// There are at least two msns that we serve, so show the keypad with number filled in
								SoftPhoneActivity.keypad_number = dialNumber;
								SoftPhoneActivity.softphoneActivity.changeDisplay(R.layout.phone_keypada);
							}
							else
							{
								// Only one MSN we serve. Just make the call
								SoftPhoneActivity.softphoneActivity.makeCall(dialNumber);			
							}
						}
					}				
				}
			}
		});
		// Decide which image we're going to use for default
		String s = FavouriteListFragment.sName;
		// With no name, iChoose stays 0 and picture0 is used, unless a photo is present.
		if (s!=null)
			iChoose = ContactHelper.getIntPic(s);
		if (FavouriteListFragment.photo != null)
			avatarView.setImageBitmap(FavouriteListFragment.photo);
		else
		{
			// Remainders 0 to 5 pick picture0 to picture5. Any other remainder, including a
			// negative one from a negative getIntPic, falls to picture6.
			switch (iChoose % SoftPhoneActivity.rivNum)
			{
			case 0:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
				break;
			case 1:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
				break;
			case 2:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
				break;
			case 3:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
				break;
			case 4:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
				break;
			case 5:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
				break;
			default:
				avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
			    break;
			}							
		}
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
	{
		 // The list is cleared before each query so numbers from the previous contact never show.
		 list.clear();

		 switch (loaderId)
		 {
		 case DETAILS_QUERY_ID:
			 mSelectionArgs[0] = mLookupKey;
			 return new CursorLoader(
					 getActivity(),
					 ContactsContract.Data.CONTENT_URI,
					 PROJECTION,
					 SELECTION,
					 mSelectionArgs,
					 SORT_ORDER
					 );
		 default:
			 return null;
		 }
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// nameFlag and ph carry over from one column to the next. A column ending in "name" (not
		// "nickname") marks the next column as the display name. "phone_v2" marks the next column
		// as a number.
		int column = 0;
		String str = null;
		String typeValue = null;
		String type = null;
		int nameFlag = 0;
		int ph = 0;
		// Try and clean the display stuff

		list.clear();
		// After the contacts list has loaded, then load the rest of this stuff
		switch (loader.getId())
		{
		case DETAILS_QUERY_ID:
			if (cursor.moveToFirst())
			{
				do
				{
					column = 0;
					// Walk the columns of this row until an empty one is met
					do
					{
						str = cursor.getString(column);
						column++;
						if (nameFlag == 1)
						{
							if (str != null)
								nameView.setText(str);
							nameFlag = 0;
						}
						else if (ph == 1)
						{
							if (str != null)
							{
								typeValue = cursor.getString(column);
								column++;
								// Interpret the type of the phone number and display
								boolean bType = true;
								if (typeValue != null)
								{
									// The codes follow ContactsContract.CommonDataKinds.Phone TYPE
									// values: 0 is custom, 1 to 19 are built-in kinds, and 20 is
									// mms.
									if (typeValue.length() == 1)
									{
										switch (typeValue.charAt(0))
										{
											case '0':
												// Custom type, its label is in the next column
												typeValue = cursor.getString(column);
												column++;
												if (typeValue != null)
												{
													// Brackets are removed so that the click handler's
													// lastIndexOf("(") finds the suffix. For example,
													// the label "Desk (2)" becomes " (Desk 2)".
													typeValue =  typeValue.replace("(", "").replace(")", "");
													type = " (".concat(typeValue).concat(")");
												}
												else
													bType = false;
												break;
											case '1':
												type = " (home)";
												break;
											case '2':
												type = " (mobile)";
												break;
											case '3':
												type = " (work)";
												break;
											case '4':
												type = " (work fax)";
												break;
											case '5':
												type = " (home fax)";
												break;
											case '6':
												type = " (pager)";
												break;
											case '7':
												type = " (other)";
												break;
											case '8':
												type = " (callback)";
												break;
											case '9':
												type = " (car)";
												break;
											default:
												bType = false;
										}								
									}
									else if (typeValue.length() == 2)
									{
										if (typeValue.charAt(0) == '1')
										{
											switch (typeValue.charAt(1))
											{
												case '0':
													type = " (company main)";
													break;
												case '1':
													type = " (isdn)";
													break;
												case '2':
													type = " (main)";
													break;
												case '3':
													type = " (other fax)";
													break;
												case '4':
													type = " (radio)";
													break;
												case '5':
													type = " (telex)";
													break;
												case '6':
													type =  " (tty ttd)";
													break;
												case '7': 
													type = " (work mobile)";
													break;
												case '8':
													type = " (work pager)";
													break;	
												case '9':
													type = " (assistant)";
													break;
												default:
													bType = false;
											}						
										}
										else if ((typeValue.charAt(0) == '2') && (typeValue.charAt(1) == '0'))
											type = " (mms)";
										else
											bType = false;
									}
									else
										bType = false;
								}
								else
									bType = false;
								// Now to add to the list, unless the same digits are already there
								String newDigits = str.replaceAll("[^0-9]", "");
								// Duplicates are detected by digits alone. Digits in an existing
								// entry's label count too, so "123 (Desk 2)" compares as "1232".
								boolean bAddIt = true;
								for (int iLoop=0;iLoop<FavouriteDetailsFragment.list.size();++iLoop)
								{
									String listedDigits = FavouriteDetailsFragment.list.get(iLoop);
									listedDigits = listedDigits.replaceAll("[^0-9]", "");
									if ((listedDigits.equals(newDigits)))
									{
										bAddIt = false;
										break;
									}
								}
								if (bAddIt)
								{
									if (bType)
										FavouriteDetailsFragment.list.add(str.concat(type));
									else
										FavouriteDetailsFragment.list.add(str.concat(" (unknown)"));
								}
								// Carry on with the type or label column just read
								str = typeValue;
							}
							ph = 0;
						}
						if (str!= null)
						{
							// This matches the structured-name mimetype, whose DATA1 is the
							// display name. Nickname rows are excluded.
							if ((str.endsWith("name")) && (!str.endsWith("nickname")))
								nameFlag = 1; // We want this next one to be the name
							else
								nameFlag = 0;
							if (str.endsWith("phone_v2"))
								ph = 1; // We want this next one to be the phone number
							else
								ph = 0;
						}
					} while (str != null);
				} while (cursor.moveToNext());
			}
			break;
        default:
            break;
        }
		// Making sure it is set could refresh the adaptor
		adaptor.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The cursor is only read inside onLoadFinished and is not kept, so nothing needs
		// releasing here.
		loader.getId();
	}
}
