/*
 * Shows and edits the timed on/off entries (at most 8) for the switch picked on the main screen,
 * and exchanges them with the device over Udp as a compact digit string. onCreate requests the
 * schedule, parses the reply into ListData entries held by the adapter, and shows the last
 * switching event. A tap opens timesetDialog to edit an entry, and the add button opens it with
 * 255 to create one; a long tap deletes an entry after a prompt. Every change sets the static
 * bSchUpdate flag. A confirmed dialog sends the whole list at once, while deletes and enable
 * toggles are sent when the screen is left with back. The list, adapter, activity and flag are
 * static so the static helpers, the nested dialog fragment and the adapter callbacks share them.
 */
package com.qualalor.smartplug;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gms.common.api.GoogleApiClient;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleActivity extends Activity {
	/**
	 * Only indexes 0..6 of a day array are used as weekdays. SCHEDULE_MAX is 8, which also sizes
	 * the day array so it matches the 8 bits of the hex day byte.
	 */
	public static final int WEEK = 7;			// Day of week
	public static final int SCHEDULE_MAX = 8;	// Maximum number of Schedule
	/**
	 * Static so the static helpers and the nested dialog fragment reach the current screen's list
	 * and adapter; onCreate replaces them each time.
	 */
	private static ListView mListView = null; 
	private static ListViewAdapter mAdapter = null;
	/**
	 * True while some edit has not been sent; the back paths send the full list when it is set,
	 * and a confirmed dialog sends and clears it.
	 */
	private static boolean bSchUpdate = false;	// schedule update flag
	private static int switchNo = 0;
	/**
	 * Holds the position for RemoveDialog's YES listener, which runs after RemoveDialog has
	 * returned.
	 */
	private static int mSn = 0;					// schedule number
	private static Activity mActivity;
    private static Udp UDP;
	private GoogleApiClient client;
	private GoogleApiClient client2;

	@TargetApi(23)
	@Override
	protected void onCreate(Bundle savedInstanceState){
		TextView title;
	    mActivity = this;
		super.onCreate(savedInstanceState);	
        UDP = new Udp(mActivity);
		setContentView(R.layout.activity_schedule);

	    ImageButton btnBack = findViewById(R.id.btn_back);
	    ImageButton btnAdd = findViewById(R.id.btn_addschd);
		title = findViewById(R.id.sched_title);
        mLine = findViewById(R.id.line);
		infoHist = findViewById(R.id.sched_info);

		// The main screen's selection picks the device name from Udp.devInfos and is the first
		// digit of every schedule string sent.
		switchNo = SmpMainActivity.switchNo;

        String sd = Udp.devInfos.get(switchNo).getDevName();
        title.setText(sd + " Schedule");

		// schedule update flag
		bSchUpdate = false;
			
		// back button
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Unsent deletes, enable toggles or a cancelled add go out as the full list before
				// closing.
				if (bSchUpdate){
					String sd = GetSchedule(switchNo);
					UDP.Send(mActivity, Udp.SET_GTW_SCHD+sd);
				}
				finish();
			}
		});

		// add schedule
		btnAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// 255 is the value timesetDialog reads as add mode rather than a list position.
				TimeSetDialog(255);
			}
		});

		mListView = findViewById(R.id.mList);
		mAdapter = new ListViewAdapter(this);
		mListView.setAdapter(mAdapter);	
		
		// get schedule information
		UDP.Send(mActivity, Udp.GET_GTW_SCHD+switchNo);
		// Parses whatever reply string Udp.mReceiveD1 holds after the request; a bad or short
		// reply leaves the list empty or partly filled.
		SetSchedule(Udp.mReceiveD1);
		// get history information
		PutHistory();
		
		// enable scrolling in list view
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Stops the enclosing view from taking the gesture so the list can scroll;
				// returning false still lets the list handle the event.
				mListView.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		// click list item 
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id){
				TimeSetDialog(position);
			}
		});
		
		// long click list item
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id){
			RemoveDialog(position);
			return true;
			}
		});

	}
	View mLine;
	TextView infoHist;
	
	/**
	 * Asks for the last switching event only when at least one entry is loaded. The reply needs 11
	 * digits: year, month, day, hour and minute as two-digit pairs, then a 0/1 state digit. Year
	 * 00 means there is no event, and non-numeric input or a month outside 1..12 shows nothing.
	 * For example month 02, hour 09, minute 05 and state 1 give "Switched ON at 09:05, February"
	 * followed by the day.
	 */
	private void PutHistory(){
		if (mAdapter.getCount()!=0){
			// get history information
			if (UDP.Send(mActivity, Udp.GET_GTW_HIST+switchNo)){
				if (Udp.mReceiveD1 == null || Udp.mReceiveD1.length() < 11) return;
				try {
					int y = Integer.parseInt(Udp.mReceiveD1.substring(0,2));
					if (y!=0){
						int m = Integer.parseInt(Udp.mReceiveD1.substring(2,4));
						int d = Integer.parseInt(Udp.mReceiveD1.substring(4,6));
						int h = Integer.parseInt(Udp.mReceiveD1.substring(6,8));
						int n = Integer.parseInt(Udp.mReceiveD1.substring(8,10));
						int on= Integer.parseInt(Udp.mReceiveD1.substring(10,11));
						DateFormatSymbols symbols = new DateFormatSymbols(Locale.US);
						String monthNames[] = symbols.getMonths();
						// Guards the monthNames[m-1] index.
						if (m < 1 || m > 12) return;
						String tms = "Switched ";
						if (on==0) tms += "OFF";
						else tms += "ON";
						tms += String.format(" at %02d:%02d, %s %d", h, n, monthNames[m-1], d); 
						infoHist.setText(tms);
					}
				} catch (NumberFormatException e) {
					// malformed history information is not shown
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		if (bSchUpdate){
			UDP.Send(mActivity,Udp.SET_GTW_SCHD+GetSchedule(switchNo));
		}
		super.onBackPressed();
	}

	@Override
	public void onRestart(){
		super.onRestart();
	}

	/**
	 * Decodes one 7-character entry. It is a decimal status digit whose bits 1, 2 and 4 mean
	 * enabled, ON and weekly, then a two-digit hex day mask with bit i for day i, then a two-digit
	 * hour and minute. For example "70A0730" gives enabled, ON, weekly, days 1 and 3, at 07:30.
	 * Returns false on bad digits or when the adapter already holds 8 entries.
	 */
	private static boolean SetScheduleEntry(int sn, String cmd){
		byte stat;
		byte day;

		if (cmd == null || cmd.length() < 7) return false;
		ListData ld = new ListData();
		try {
			stat = (byte)(Integer.parseInt(cmd.substring(0, 1)));
			day = (byte)Integer.parseInt(cmd.substring(1, 3), 16);				
			ld.hour = Integer.parseInt(cmd.substring(3, 5));
			ld.min = Integer.parseInt(cmd.substring(5, 7));
		} catch (NumberFormatException e) {
			return false;
		}
		ld.enable = ((stat & 1)!=0);
		ld.onoff = ((stat & 2)!=0);
		ld.every_week = ((stat & 4)!=0);
		for (int i=0; i<SCHEDULE_MAX; i++){
			// All 8 bits are kept, so bit 7, which no day button shows, survives a read and a
			// write back.
			ld.day[i] = (((1<<i) & day)!=0);
		}
		return mAdapter.addItem(ld);
	}

	// set schedule
	public static boolean SetSchedule(String cmd){
		boolean r;
		int  sn;

		r = false;
		// The string is a switch digit (skipped), an entry count from 1 to 8, then that many
		// 7-character entries; a count of 2 needs 16 characters. Parsing stops at the first bad
		// entry and keeps the entries already added. The result is that of the last entry tried.
		if (cmd == null || cmd.length() < 2) return r;
		try {
			sn = Integer.parseInt(cmd.substring(1, 2));
		} catch (NumberFormatException e) {
			return r;
		}
		int n = 2;
		if (sn<=0 || sn>SCHEDULE_MAX) return r;
		if (cmd.length() < n + sn*7) return r;
		for (int i=0; i<sn; i++){
			r = SetScheduleEntry(i, cmd.substring(n, n+7));
			if (!r) break;
			n += 7;
		}
		return r;
	}
	
	// get schedule string for transfer
	public static String GetSchedule(int dn){
		byte d, e;			
		String sch;

		// Builds the format SetSchedule reads from the whole adapter list. An empty list yields
		// only the two leading digits, e.g. "10" for switch 1 with no entries.
		int total = mAdapter.getCount();
		sch = String.format("%1d%1d", dn, total);
		if (total == 0 || total>SCHEDULE_MAX) return sch;
		for (int i =0; i<total; i++){
			ListData ld = mAdapter.getItem(i); 
			e = 0;
			e += (ld.enable)? 1:0;
			e += (ld.onoff)? 2:0;
			e += (ld.every_week)? 4:0;
			d = 0;
			for (int j=0; j<SCHEDULE_MAX; j++){
				// Bit 7 makes d negative as a byte; %02X prints a negative Byte as its value plus
				// 256, so it still gives two hex digits.
				d += (ld.day[j])? 1<<j:0;
			}
			byte h,m;
			h = (byte)ld.hour;
			m = (byte)ld.min;
			
			sch += String.format("%1d%02X%02d%02d", e, d, h, m);
		}
		return sch;
	}
	
	// item delete dialog
	public static void RemoveDialog(int sn){
		mSn = sn;
		AlertDialog.Builder ab = new AlertDialog.Builder(mActivity);
		
		ab.setTitle("DELETE")
		.setMessage("Are you sure you want to delete this schedule?")
		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deleting only marks the list changed; the device learns of it when the screen is
				// left with back.
				bSchUpdate = true;
				mAdapter.delItem(mSn);
			}
		})
		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
			}
		});
		ab.show();
		ab.create();	
	}
	
	// item set dialog
	public static void TimeSetDialog(int sn){
		// The position, or 255 for a new entry, travels in the fragment's arguments and is read in
		// onCreateDialog.
		timesetDialog ad = new timesetDialog();
		Bundle args = new Bundle();
		args.putInt("SN", sn);
		ad.setArguments(args);
		// show dialog
		ad.show(mActivity.getFragmentManager(), "TimeSetDialog");
	}
	
	// time setting dialog
	public static class timesetDialog extends DialogFragment{
		int mSn;
		boolean bAddSchd = false;
		int[] mDayBtnR = {R.id.btn_setday0, R.id.btn_setday1, R.id.btn_setday2, R.id.btn_setday3,
							R.id.btn_setday4, R.id.btn_setday5, R.id.btn_setday6};
		/**
		 * The controls edit mData; svData is its state when the dialog opened, and a confirm that
		 * matches it sends nothing.
		 */
		ListData mData, svData;
		Button[] mDayBtn = new Button[WEEK];	

		@Override
		public void onDismiss(DialogInterface dialog){
			super.onDismiss(dialog);
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			View v = getActivity().getLayoutInflater().inflate(R.layout.time_dialog, null);
			final ToggleButton btn_onoff = v.findViewById(R.id.btn_onoff);
			final CheckBox cb_week = v.findViewById(R.id.cb_week);
			final TimePicker timePicker = v.findViewById(R.id.timePicker);
			mSn = getArguments().getInt("SN");
			svData = new ListData();
			
			// new entry add mode
			if (mSn==255){
				// Add mode starts disabled, with no days, at the picker's current time.
				bAddSchd = true;
				mData = new ListData();
				mData.hour = timePicker.getCurrentHour();
				mData.min = timePicker.getCurrentMinute();
			}
			else{	// entry edit mode
				bAddSchd = false;
				// In edit mode mData is a copy of the list's entry, written back on confirm, so cancel
				// leaves the entry as it was. In add mode addItem stores a copy.
				mData = new ListData();
				mData.copy(mAdapter.getItem(mSn));
			}
			svData.copy(mData);
			
			// on/off button
			btn_onoff.setChecked(mData.onoff);
			btn_onoff.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					if (btn_onoff.isChecked()){
						mData.onoff = true;
					}else{
						mData.onoff = false;
					}
				}
			});
			
			// check box
			cb_week.setChecked(mData.every_week);
			cb_week.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mData.every_week = isChecked;
				}
			});

			// day button set
			for (int i=0; i<WEEK; i++){
				mDayBtn[i] = v.findViewById(mDayBtnR[i]);
				mDayBtn[i].setOnClickListener(DaySetListener);
			}
			
			// button text color
			for (int i=0; i<WEEK; i++){
				if (!mData.day[i]) mDayBtn[i].setTextColor(Color.BLACK);
				else mDayBtn[i].setTextColor(Color.GREEN);
			}
			
			// set time to time picker
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(mData.hour);
			timePicker.setCurrentMinute(mData.min);
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {   // time set            
				  @Override
				  public void onTimeChanged(TimePicker view, int hour, int min) {
		              mData.hour = hour;
		              mData.min = min;
		            }
		       });
			
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle("TIME SETTING")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					// Runs before the comparison, so an entry with no days gets one picked and
					// counts as a change.
					SetCurrentDay();
					if (!mData.compare(svData)){
						boolean pending = bSchUpdate;
						bSchUpdate = true;
						// Any confirmed change re-enables the entry, even one switched off in the
						// list.
						mData.enable = true;
						if (!bAddSchd) mAdapter.getItem(mSn).copy(mData);
						// A full list cancels the send; nothing is added, and a change made before
						// stays pending for the back button.
						if (bAddSchd && !mAdapter.addItem(mData)){
							bSchUpdate = pending;
							Do.ShowToast(mActivity, "You cannot add anymore schedule");
							return;
						}
						// auto updating if schedule is changed
						if (bSchUpdate){
							// Clearing the flag before the send means earlier unsent deletes and
							// toggles go out now with the full list, and back sends nothing more.
							bSchUpdate = false;
							String sd = GetSchedule(switchNo);
							UDP.Send(mActivity, Udp.SET_GTW_SCHD + sd);
							// Refreshes the rows after an in-place edit; addItem refreshes on its
							// own.
							mAdapter.dataChange();
						}
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
				}
			});
			
			ab.setView(v);
			return ab.create();
		}
		
		// day set button handler
		View.OnClickListener DaySetListener = new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				for (int i=0; i<WEEK; i++) {
					// Matches the clicked view's id to its day slot, flips that day and shows it
					// green when set.
					if (v.getId()==mDayBtnR[i]) {
						mData.day[i] = !mData.day[i];
			            if (!mData.day[i])
							mDayBtn[i].setTextColor(Color.BLACK);
			            else mDayBtn[i].setTextColor(Color.GREEN);
			        }
				}
			}
		};
		
		/**
		 * Leaves the days alone if any is set; otherwise it picks today, or tomorrow when the
		 * chosen time is not later than now. DAY_OF_WEEK runs from 1 (Sunday) to 7, so dw is 0 for
		 * Sunday. For example, on Saturday (dw 6) at 20:00 with 19:00 chosen, dw becomes 7 and
		 * wraps to 0, Sunday.
		 */
		void SetCurrentDay(){ 
			for (int i=0; i<WEEK; i++){
				if (mData.day[i]) return;
			}
			Calendar c = Calendar.getInstance();
			int dw = c.get(Calendar.DAY_OF_WEEK)-1; 
			int ctm = c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE);
			int stm = mData.hour*60 + mData.min;
			if (stm<=ctm){				// set next day
				dw++;
				if (dw>=WEEK) dw=0;
			}
			mData.day[dw] = true;
		}
	}
	
	// schedule data for entry
	public static class ListData{
		/**
		 * Sized 8 to hold every bit of the day byte; only the first 7 drive the UI.
		 */
		boolean[] day = new boolean[SCHEDULE_MAX];
		boolean enable,  onoff, every_week;
		int hour, min;

		public ListData(){
			enable = false;
			onoff = false;
			hour = 0;	// hour,min setting
			min = 0;
			every_week = false;
			for (int i=0; i<SCHEDULE_MAX; i++) day[i] = false;	// day setting
		}
		
		public void copy(ListData ld){
			enable = ld.enable;
			onoff = ld.onoff;
			every_week = ld.every_week;
			hour = ld.hour;
			min = ld.min;
			// Copies the elements, not the array reference, so the two entries never share a day
			// array.
			for (int i=0; i<SCHEDULE_MAX; i++) day[i] = ld.day[i];
		}
		
		/**
		 * True only when every field and all 8 day flags match.
		 */
		public boolean compare(ListData ld){
			if(enable == ld.enable && onoff == ld.onoff && every_week == ld.every_week 
				&& hour == ld.hour && min == ld.min){
				for (int i=0; i<SCHEDULE_MAX; i++){
					if(day[i]!=ld.day[i]) return false;
				}
			}else return false;
			return true;
		}
		
	}
	
	// schedule entry view for ListView
	private class ViewData{
		public ImageView OnOff;			// ON/OFF mark
		public TextView	Time;			// time text
		public TextView[] Date = new TextView[WEEK];		// date text
		public ToggleButton TBEnable;	// enable toggle button
	}
	
	// schedule entry base class for ListView
	private class ListViewAdapter extends BaseAdapter{
		private Context mContext = null;
		private Activity mActivity = null;
		private ArrayList<ListData> mListData = new ArrayList<ListData>();
		
		
		public ListViewAdapter(Activity activity){
			mContext = activity;
			mActivity = activity;
		}
		
		@Override
		public int getCount(){
			return mListData.size();
		}
		
		@Override
		public ListData getItem(int position){
			return mListData.get(position);
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
		/**
		 * Stores a copy, so later changes to the argument do not reach the list; with 8 entries
		 * already it returns false.
		 */
		public boolean addItem(ListData ld){
			ListData info = new ListData();
			if (getCount()>=SCHEDULE_MAX){ //schedule maximum check
				return false;
			}
			// add schedule
			info.copy(ld);
			mListData.add(info);
			dataChange();
			return true;
		}
		
		public boolean delItem(int sn){
			// A position past the end is ignored and returns false.
			if (sn>=getCount()) return false;
			mListData.remove(sn);
			dataChange();
			return true;
		}
		
		public void sort(){
			
		}
		
		// data changing
		public void dataChange(){

			// Refreshes the rows, then hides the separator and the history text once the list is
			// empty.
			mAdapter.notifyDataSetChanged();
            if (mAdapter.getCount()>0){
        		mLine.setVisibility(View.VISIBLE);
            }
            else {	// line & history info not visible while schedule is no one
        		mLine.setVisibility(View.INVISIBLE);
            	infoHist.setVisibility(View.INVISIBLE);
            }
		
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			final ViewData data;
			View v = convertView;

			// Inflates a row once and caches its views in a ViewData tag, which recycled rows
			// reuse.
			if (convertView==null){
				data = new ViewData();
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listview_item, null);
				data.OnOff = v.findViewById(R.id.ic_onoff);
				data.Time = v.findViewById(R.id.str_time);
				data.Date[0] = v.findViewById(R.id.str_date0);
				data.Date[1] = v.findViewById(R.id.str_date1);
				data.Date[2] = v.findViewById(R.id.str_date2);
				data.Date[3] = v.findViewById(R.id.str_date3);
				data.Date[4] = v.findViewById(R.id.str_date4);
				data.Date[5] = v.findViewById(R.id.str_date5);
				data.Date[6] = v.findViewById(R.id.str_date6);
				data.TBEnable = v.findViewById(R.id.toggle_onoff);
				v.setTag(data);

			}else{
				data = (ViewData)v.getTag();
			}
	
			ListData mData = getItem(position);
			int id;
			if (!mData.onoff) id = R.drawable.ic_power_off; 
			else id = R.drawable.ic_power_on;
			data.OnOff.setImageDrawable(getResources().getDrawable(id));
			
			String sd = String.format("%02d : %02d", mData.hour, mData.min);
			data.Time.setText(sd);
			
			for (int i=0; i<WEEK; i++){
				if(mData.day[i]) data.Date[i].setTextColor(Color.argb(150, 0, 255, 0));
				else data.Date[i].setTextColor(Color.argb(150, 0, 0, 0));
			}
			
			data.TBEnable.setChecked(mData.enable);
			// A new listener is set on each bind, capturing this row's position.
			data.TBEnable.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ListData md = getItem(position);
					// Marks the list changed without sending; the toggle reaches the device on
					// back or with the next confirmed dialog.
					bSchUpdate = true;
					md.enable = data.TBEnable.isChecked();
					if (md.enable){
						for (int i=0; i<WEEK; i++){
							if(md.day[i]) return;
						}
						// Enabling an entry that has no days always picks tomorrow, while
						// SetCurrentDay may pick today; disabling leaves the days unchanged.
						Calendar c = Calendar.getInstance();
						int dw = c.get(Calendar.DAY_OF_WEEK)-1; 
						dw++;					// set next day
						if (dw>=WEEK) dw=0;
						md.day[dw] = true;
						dataChange();
					}
				}
			});
			
			return v;
		}
	}
}
