/*
 * Extends SimpleCursorAdapter: after the base class binds each row, it decides the row's
 * thumbnail. If the thumbnail has no drawable, it looks up the row's displayed name in
 * SoftphoneDialog's static contact lists while holding contactsem. It then shows one of four
 * things: a "selected" image, a generic round image, a remote profile picture loaded with Picasso,
 * or one of the rivBlank placeholders chosen from a hash of the name, each in a group or single
 * variant. If the thumbnail already holds a drawable, that drawable is passed through a
 * RoundedImageView set to oval.
 */
package com.elronix.softphonelib;

import Helper.ContactHelper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

public class ExtendedCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Overwritten on every getView call; these fields hold only the row currently being built.
	 */
	ImageView thumbnail = null;
    TextView nameView = null;
    Context localContext;
    public ExtendedCursorAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        localContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and binds the cursor columns, so the name text
        // is already filled before it is read below.
        View view = super.getView(position, convertView, parent);
        if(((thumbnail = (ImageView) view.findViewById(R.id.contact_thumbnail))).getDrawable()==null){
	        nameView = (TextView) view.findViewById(R.id.text_name);
	        String pic = null;
	        int iType = 0;
	        boolean bGrp = false;
	        if(nameView != null){
	        	String nameText = nameView.getText().toString();
	          	// Placeholder index from the name hash, e.g. getIntPic returning 17 with rivNum 7
	          	// gives 3, which selects rivBlank3. It is kept only when no lookup rule below
	          	// overrides it.
	          	iType = ContactHelper.getIntPic(nameView.getText().toString())%SoftPhoneActivity.rivNum;
	        	try {
					SoftphoneDialog.contactsem.acquire();
	          		if(SoftphoneDialog.internalContactIdx != null)
		          		for(int i=0; i<SoftphoneDialog.internalContactIdx.size(); i++){
		          			// Only the first entry with an equal name is used, because every path
		          			// inside this block breaks out of the loop.
		          			if(SoftphoneDialog.internalContactNames.get(i).equals(nameText)){
		          				// Types "4" and "5" choose the group variant. This is set before
		          				// the selected check, so selected group rows also get the group
		          				// image.
		          				if(SoftphoneDialog.internalContactType.get(i).equals("4")
		          				|| SoftphoneDialog.internalContactType.get(i).equals("5"))
		          					bGrp = true;
		          				// Selection wins over picture and type: -2 maps to rivBlankS or
		          				// rivBlankSg.
		          				if(SoftphoneDialog.internalContactSelected.get(i).equals("1")){
		          					iType = -2;
		          					break;
		          				}
		          				// Types "2" to "5" keep the hash index; any other type sets -1,
		          				// which shows rivRound.
		          				if(SoftphoneDialog.internalContactType.get(i).equals("2")
		          				|| SoftphoneDialog.internalContactType.get(i).equals("3")
		          				|| SoftphoneDialog.internalContactType.get(i).equals("4")
		          				|| SoftphoneDialog.internalContactType.get(i).equals("5")
		          						){
		          					// A picture is used only when picture support is on and the
		          					// stored name is longer than one character. The path segment
		          					// is the address up to its first dot: for "a.b.c" it is "a".
		          					// With no dot, pic stays null and a placeholder is shown.
		          					if(SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactPics.get(i).length()>1){
		          						String ipAddr = SoftPhoneApplication.getAppContext().getIpAddr1();
		          						int pos = ipAddr.indexOf('.');
		          						if(pos != -1){
		          							ipAddr = ipAddr.substring(0, pos);
		          							pic = "https://"+SoftPhoneApplication.getAppContext().getIpAddr1()+"/"+ipAddr+"/user_profiles/"+SoftphoneDialog.internalContactPics.get(i);
		          						}
		          					}
		          				}
		          				else{
		          					iType = -1;
		          					break;
		          				}
		          				break;
		          			}
		          		}
	        	 // If the wait is interrupted, nothing is released and iType keeps the hash value.
	        	 SoftphoneDialog.contactsem.release();
	        	} catch (InterruptedException e2) {
	        			if(SoftPhoneApplication.bLog) Log.e("EXT","Sema exception");
	        	}
	        	
	        	
	        }
	        else{
	        	// A row without a name view falls back to the round image.
	        	iType = -1;
	        }
	        
	        if (iType == -2){
				if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlankSg.getDrawable());
				else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlankS.getDrawable());
	        }
	        else if(iType != -1){
	        	if(pic == null){
	        	// Cases 0 to 5 map directly; any other index, including values of 6 or more when
	        	// rivNum is larger than 6, uses rivBlank6.
	        	switch(iType) {
	        	case 0: if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank0g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank0.getDrawable()); break;
	        	case 1: if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank1g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank1.getDrawable()); break;
	        	case 2: if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank2g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank2.getDrawable()); break;
	        	case 3: if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank3g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank3.getDrawable()); break;
	        	case 4: if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank4g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank4.getDrawable()); break;
	        	case 5: if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank5g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank5.getDrawable()); break;
	        	default:if(bGrp) thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank6g.getDrawable()); else thumbnail.setImageDrawable(SoftPhoneActivity.rivBlank6.getDrawable());
	        	}
	        	}
	        	else{
	        		// Picasso loads asynchronously and sets the image when the download finishes.
	        		Picasso.get().load(pic).into(thumbnail);
	        	}
	        }
	        else thumbnail.setImageDrawable(SoftPhoneActivity.rivRound.getDrawable());
        }
		else{
			// A drawable is already present, so it is wrapped in an oval RoundedImageView built on
			// the application context, and the resulting drawable replaces the original.
			Drawable mDrawable = thumbnail.getDrawable();
        	
        	// Initializing RIV
			RoundedImageView mImage = new RoundedImageView(SoftPhoneApplication.getAppContext());
			mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImage.setCornerRadius(10f);
			mImage.setBorderWidth(0f);
			mImage.setBorderColor(Color.DKGRAY);
			mImage.mutateBackground(true);
			mImage.setImageDrawable(mDrawable);
			mImage.setOval(true);

        	thumbnail.setImageDrawable(mImage.getDrawable());
		}
        return(view);
      }
	}
