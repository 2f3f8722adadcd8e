/*
 * Shows the details of one recent call and handles taps on its four action rows. onCreateView
 * turns the position string in SoftPhoneActivity.sRecentLookupKey into an index into
 * recentActivityCalls. It then picks an avatar: a stored photo URI, else a remote profile picture
 * found in SoftphoneDialog's internal contact lists, else a bundled drawable chosen by a
 * remainder. Last, it fills the static list with the number and three action labels. onItemClick
 * looks up the same entry again and branches on the tapped position, so the row order in list must
 * match those branches.
 */
package com.elronix.softphonelib;

import Helper.ContactHelper;
import Helper.CopyToClipboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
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

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class RecentDetailsFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private ListView listView = null;
	private ImageView userOrContactAvatarImageView;
    private TextView contactOrNameTextView;
	Animation sideSlideAnimation;
	Animation slideDownAnimation;
    /**
     * Static, so every instance shares it; onCreateView clears it before refilling. Its order
     * (number, add contact, delete, copy) is the position order that onItemClick relies on.
     */
    static final ArrayList<String> list = new ArrayList<String>();
    ArrayAdapter<String> adaptor;

	/**
	 * Displays the details of the selected recent call with its actions.
	 */

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		FirebaseCrashlytics.getInstance().setCustomKey("view", "recsDetail");

		View v = inflater.inflate(R.layout.recent_details_fragmentf, container, false);

        contactOrNameTextView = (TextView) v.findViewById(R.id.contactOrNameText);
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        contactOrNameTextView.startAnimation(sideSlideAnimation);

        userOrContactAvatarImageView = (ImageView)v.findViewById(R.id.userOrContactAvatar);
        slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        userOrContactAvatarImageView.startAnimation(slideDownAnimation);

        listView = (ListView) v.findViewById(R.id.detailsListView);
        sideSlideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        listView.startAnimation(sideSlideAnimation);

        adaptor = new RecDetailArrayAdapter(getActivity(),
                R.layout.details_list_item, list);

        // Clearing after setAdapter still works because the adapter was given this same list
        // object. Without it, the previous call's rows would stay in front of the new ones.
        list.clear();

        listView.setAdapter(adaptor);

        listView.setOnItemClickListener(this);

		// The key is a position string written by a tap in the recents list; with no key, index
		// stays 0 and the first recent call is shown. A negative index, or one past the end of
		// recentActivityCalls, returns the bare layout with no rows and no name.
		int index = 0;
		
		if ( SoftPhoneActivity.sRecentLookupKey != null) 
			index = Integer.parseInt (SoftPhoneActivity.sRecentLookupKey);
		
		if (index < 0)
			return v;
		
		RecentCall oneCall = null;
		
		try 
		{
		    	oneCall = SoftPhoneActivity.recentActivityCalls.get(index);
		} 
		catch (IndexOutOfBoundsException e) 
		{
			if (SoftPhoneApplication.bLog)
				Log.e("RDF2", "recent call exception: " + e);
			return v;
		}

		String contactPhotoUrl = oneCall.getPhoto();

		// A stored photo URI takes priority; only without one is a remote profile picture or a
		// bundled drawable used.
		if ( contactPhotoUrl != null ) 
		{
			Uri photo_uri = Uri.parse(contactPhotoUrl);
			userOrContactAvatarImageView.setImageURI(photo_uri);
		} 
		else 
		{
			Bitmap one;

			// Stays -1 when the call has no name, so the remainder below is negative and lands in
			// the default case; for any rivNum above 1, -1 % rivNum is -1.
			int rivBase = -1;

			String name = null;

			if ( oneCall.getName() != null)
			{
				name = oneCall.getName();
				rivBase = ContactHelper.getIntPic(name);
			}

			String stringUrl = null;

			if ( SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactIdx != null )
			{
				// The internal contact lists are read in parallel by the same index. The first
				// entry whose name and extension both match the call ends the search, whether or
				// not it has a picture.
				for ( int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++ )
				{
					if ( SoftphoneDialog.internalContactNames.get(i).equals(oneCall.getName()) && SoftphoneDialog.internalContactExtns.get(i).equals(oneCall.getNumber()))
					{
						// A picture name of one character or less counts as none, which leaves
						// stringUrl null.
						if (SoftphoneDialog.internalContactPics.get(i).length() > 1)
						{
							String ipAddress = SoftPhoneApplication.getAppContext().getIpAddr1();

							// The text before the first dot of the address becomes the first path
							// segment of the URL. An address with no dot builds no URL, so the
							// drawable fallback is used.
							int f = ipAddress.indexOf('.');

							if ( f != -1 ) 
							{
								String part_of_ip_address = ipAddress.substring(0, f);
								stringUrl = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + part_of_ip_address + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(i);
							}
						}
						break;
					}
				}
			}

			if ( stringUrl != null )
			{
				// Picasso loads in the background, so the view keeps whatever image it had until
				// the download completes.
				Picasso.get().load(stringUrl).into(userOrContactAvatarImageView);
			}
			else
			{
				// The switch maps remainders 0 to 5 to picture0 through picture5, and every other
				// value, negatives included, to picture6.
				int rivKey = rivBase % SoftPhoneActivity.rivNum;

				switch (rivKey) 
				{
					case 0:
						one = BitmapFactory.decodeResource(getResources(), R.drawable.picture0);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
					case 1:
						one = BitmapFactory.decodeResource(getResources(), R.drawable.picture1);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
					case 2:
						one= BitmapFactory.decodeResource(getResources(), R.drawable.picture2);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
					case 3:
						one= BitmapFactory.decodeResource(getResources(), R.drawable.picture3);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
					case 4:
						one= BitmapFactory.decodeResource(getResources(), R.drawable.picture4);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
					case 5:
						one= BitmapFactory.decodeResource(getResources(), R.drawable.picture5);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
					default:
						one= BitmapFactory.decodeResource(getResources(), R.drawable.picture6);
						userOrContactAvatarImageView.setImageBitmap(one);
						break;
				}
			}
		}

		// The order of these four adds sets the row positions 0 to 3 that onItemClick handles.
		String num = oneCall.getNumber();
		list.add(num);

		String add_contact = SoftPhoneApplication.getAppContext().getResources().getString(R.string.add_contact);
		list.add(add_contact);

		String del_entry = SoftPhoneApplication.getAppContext().getResources().getString(R.string.del_entry);
		list.add(del_entry);

		String copy_number = SoftPhoneApplication.getAppContext().getResources().getString(R.string.copy_number);
		list.add(copy_number);

		contactOrNameTextView.setText(oneCall.getName());

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,	int position, long id) {

		// Repeats the lookup from onCreateView so that a tap acts on the entry the key names at
		// the time of the tap.
		int index = 0;

		if (SoftPhoneActivity.sRecentLookupKey != null)
			index = Integer.parseInt(SoftPhoneActivity.sRecentLookupKey);

		if (index < 0)
			return;

		RecentCall oneCall = null;

		try
		{
			oneCall = SoftPhoneActivity.recentActivityCalls.get(index);
		}
		catch (IndexOutOfBoundsException e)
		{
			if (SoftPhoneApplication.bLog)
				Log.e("RDF1", "recent call exception: " + e);
			return;
		}

		// Row 0 is the number. With MSN support on, more than one MSN entry and MSN selection
		// enabled, the number is put on the keypad screen instead of being dialed; otherwise it is
		// dialed directly. Nothing happens when the activity is null or the number is ten zeros.
		if (position == 0)
		{
			String numberToCall = oneCall.getNumber();
			if (SoftPhoneActivity.softphoneActivity != null)
				if (!numberToCall.equals("0000000000"))
				{
					if (SoftPhoneApplication.bMSNSupport && SoftphoneDialog.MSNIdx.size() > 1 && SoftPhoneApplication.getAppContext().getSelectMSN())
					{
						SoftPhoneActivity.keypad_number = numberToCall;
						SoftPhoneActivity.softphoneActivity.changeDisplay(R.layout.phone_keypada);
					}
					else
					{
						SoftPhoneActivity.softphoneActivity.makeCall(numberToCall);
					}
				}
		}
		else if (position == 1)
		{
			String number = oneCall.getNumber();
			String name = oneCall.getName();
			// Opens the system insert-contact screen, prefilled with the number, and with the name
			// only when the call has one.
			Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
			addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			if ( name != null )
			{
				addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);  
			}
			startActivity(addContactIntent);
		}
		else if (position == 2)
		{
			// This only marks the entry and raises the shared bCheckDelete flag; the entry is not
			// removed from recentActivityCalls here, and a second tap changes nothing.
			if (!oneCall.getDelete())
			{
				oneCall.setDelete(true);
				SoftPhoneActivity.bCheckDelete = true;
			}
		}
		else if (position == 3)
		{
			CopyToClipboard.CopyText(getContext(), oneCall.getNumber());
		}
	}
}
