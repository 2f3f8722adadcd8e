package com.elronix.softphonelib;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The number rows of the contact, favourite and user details screens, one string per row in the
 * TextView of details_list_item.
 */
public class DetailArrayAdapter extends ArrayAdapter<String> {
	public DetailArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}
}
