package com.elronix.softphonelib;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The four rows of the recent call details screen: number, add contact, delete entry and copy
 * number, in that order.
 */
public class RecDetailArrayAdapter extends ArrayAdapter<String> {
	public RecDetailArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}
}
