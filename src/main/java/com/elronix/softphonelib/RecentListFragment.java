/*
 * Shows the recent calls list, a keypad button and, while a call is on hold, a return button, and
 * records which row was tapped. The list adapter wraps SoftPhoneActivity.recentActivityCalls
 * directly and is kept in a static field so that updateAdaptor can refresh it from elsewhere. A
 * row tap stores the position as a string in sRecentLookupKey, which the details fragment parses
 * to find the same call, and then calls adapterDataSetChanged(0).
 */
package com.elronix.softphonelib;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

public class RecentListFragment extends Fragment
{
	ListView lv = null;
	Animation scaleUp;
	View v;

	/**
	 * Static so that updateAdaptor can reach it. It is null until the first onCreateView and is
	 * replaced each time the view is created.
	 */
	static ArrayAdapter<RecentCall> adaptor;

	public static void updateAdaptor()
	{
		if ( adaptor != null )
		{
			adaptor.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
      		Bundle savedInstanceState) {

		FirebaseCrashlytics.getInstance().setCustomKey("view", "recsFrag");

		v = inflater.inflate(R.layout.recent_list_button, container, false);

		final FragmentActivity act = getActivity();

		lv = (ListView ) v.findViewById(android.R.id.list);

		Button keypad1 = (Button) v.findViewById(R.id.keypad1);

		scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
		keypad1.startAnimation(scaleUp);

		keypad1.setOnClickListener(SoftPhoneActivity.softphoneActivity);

		// The return button exists only in some layouts, hence the null checks. While the current
		// app has a held call, the button shakes and toast1Count counts down toward zero;
		// otherwise the button is hidden.
		if ( SoftPhoneActivity.apps != null && SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp, AppStates.ST_HOLD, false) )
		{
			Button return1 = (Button) v.findViewById(R.id.return1);

			if ( return1 != null )
			{
				if ( SoftPhoneActivity.toast1Count > 0 )
					SoftPhoneActivity.toast1Count--;

				scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
				return1.startAnimation(scaleUp);

				return1.setOnClickListener(SoftPhoneActivity.softphoneActivity);
			}
		}
		else
		{
			Button return1 = (Button) v.findViewById(R.id.return1);
			if ( return1 != null )
				return1.setVisibility(View.GONE);
		}

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

		if ( swipeLayout != null )
		{
			swipeLayout.setOnRefreshListener(SoftPhoneActivity.softphoneActivity);

			// The spinner is shown while the adapter was cleared or missed calls are being
			// checked, and is switched off after 5000 ms whether or not the reload has finished.
			// The runnable looks the layout up again through the field v.
			if (SoftPhoneActivity.bRecentAdapterCleared || SoftPhoneApplication.bCheckMissedCalls)
			{
				swipeLayout.setRefreshing(true);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

						if ( swipeLayout != null )
						{
							swipeLayout.setRefreshing(false);
						}
					}
				}, 5000);
			}
			else
			{
				swipeLayout.setRefreshing(false);
			}
		}

		try
		{
			// The semaphore is held while the adapter is bound to the shared call list, so that
			// the binding does not overlap other code holding recentsem.
			SoftphoneDialog.recentsem.acquire();

			adaptor = new RecentArrayAdapter(act,
					R.layout.recent_list_item, SoftPhoneActivity.recentActivityCalls);
			lv.setAdapter(adaptor);

		}
		catch (InterruptedException e)
		{
			if (SoftPhoneApplication.bLog)
				Log.e("REC", "Recent exception");
		}

		SoftphoneDialog.recentsem.release();

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, final View view,
			        int position, long id)
			{
				// The key is the row position, and the details view reads recentActivityCalls at
				// that same index, so both must see the list in the same order.
				RecentCall oneCall = SoftPhoneActivity.recentActivityCalls.get(position);

				SoftPhoneActivity.sRecentLookupKey = Integer.toString(position);

				SoftPhoneActivity.adapterDataSetChanged(0);
			}
		};

		lv.setOnItemClickListener(listener);

		return v;
	}
	
	public static boolean bReturn = false;

}
