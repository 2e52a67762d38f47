/*
 * Shows JSONLogin.listChannels as a dialog sorted by channel number, one row per channel with up
 * to five programme-guide slots, and passes the chosen channel to the owning PlayerActivity. Enter
 * and taps on a row's label or logo go through onSampleNumber: the first hit on a row only selects
 * it (selectedid, drawn in blue), and a second hit on the same row plays it. A slot button or a
 * click on the list row plays at once. Digit keys build channelSelect and arm a deadline, and
 * mStatusChecker polls every second through mHandler, calling runChannel once that deadline
 * passes. Playing from the list sets finishTimer, which, like onStop, ends the poll.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class ListChannelsDialog extends Dialog  {
 /**
  * Must be the PlayerActivity that opens this dialog, because StartPlayer casts it to hand over
  * the chosen channel.
  */
 public Context parent;
 /**
  * The chanid of the channel now playing; UpdateSampleAdapter selects its row when the dialog
  * opens.
  */
 int channelId;
 
 /**
  * Digits typed so far. stopTimer clears them only while the digit deadline is armed.
  */
 private String channelSelect="";



private boolean timer_set = false;
/**
 * Milliseconds of quiet after the last digit before the number is run. Because the poll ticks once
 * a second, the jump lands 2 to 3 seconds after the last key.
 */
private int CHANNEL_SELECT_TIMER=   2000;
/**
 * Absolute deadline in System.currentTimeMillis terms; it is read only while timer_set is true.
 */
private long channel_number_timeout =0L;
private long header_date_timeout = 0L;
private Handler mHandler;
ChannelListAdapter sampleAdapter;

/**
 * Adapter position of the highlighted row, shared by the key handler, the click handlers and
 * getView's blue highlight. A second activation of this same position is what plays a channel.
 */
int selectedid;
ProgressDialog dialog;


 public void StartPageTime()
 {
	 UpdateTimeOnPage();
 }
 
 /**
  * Called on every poll tick, and fires the pending channel number once the clock passes
  * channel_number_timeout. Example: a last digit at t=10000 gives a deadline of 12000, so the tick
  * at 12400 runs it.
  */
 public void UpdateTimeOnPage()
 {
	 long t = System.currentTimeMillis();
	 if (timer_set)
	 {
		 if (channel_number_timeout < t)
		 {
			 runChannel();
			 timer_set = false;
		 }
	 }
 }
 
 



 
 
 /**
  * Each digit restarts the full window, so typing 1 then 2 within two seconds waits for 12 instead
  * of jumping to channel 1. The overlay button echoes the digits typed so far.
  */
 public void startTimerChannelNumber()
 {
	 long t = System.currentTimeMillis();
	 channel_number_timeout = CHANNEL_SELECT_TIMER + t;
	 timer_set = true;
	 Button selectchannel= (Button)findViewById(R.id.selectchannel);
	 selectchannel.setVisibility(Button.VISIBLE);
	 selectchannel.bringToFront();
	 selectchannel.setText(channelSelect);
 }
 
 /**
  * Hides the digit overlay. It is called from the selection paths, so a tap or Enter cancels a
  * half-typed number.
  */
 public void stopTimer()
 {
	 if ( timer_set)
		 channelSelect="";
	 timer_set=false;
	 Button selectchannel= (Button)findViewById(R.id.selectchannel);
	 selectchannel.setVisibility(Button.INVISIBLE);	
	 selectchannel.setText("");
	 
 }
 



 
 public boolean runChannel()
 {
	 // channelSelect is built only from digit keys in onKeyUp. A value above Integer.MAX_VALUE
	 // matches no channel, and the entry is dropped.
	 if (channelSelect.length() >0)
	 {
		 int c;
		 try
		 {
			 c = Integer.parseInt(channelSelect);
		 }
		 catch (NumberFormatException e)
		 {
			 c = -1;
		 }
		 // A positive number moves to the row with that channelNum. onSampleNumber plays only a
		 // row that is already selected, so typing the highlighted channel's number starts it,
		 // while any other number just moves the highlight. An entry of 0 (for example "00") goes
		 // to the first row, and no match leaves the selection as it was.
		 if (c>0)
		 {
		 	 for (int i =0; i < sampleAdapter.getCount(); i++)
			 {
		 		 Object inst = sampleAdapter.getItem(i);
		 		 if (inst  instanceof Channel)
		 		 {
					 Channel item = (Channel)inst;

					 if (item.channelNum == c)
					 {
						 onSampleNumber(i);
						 break;
					 }
		 		 }
			 }

			 
		 }
		 else if (c == 0)
		 {
			 onSampleNumber(0);
		 }
	 }
	// Clears channelSelect when no row matched; when one did, the stopTimer call inside
	// onSampleNumber has already cleared it.
	stopTimer();
	return true;
 }
 
 
 
 
 
 
 
 

	/**
	 * Shared by the slot buttons, channel label and logo of each row. The view's tag carries the
	 * row position and slot index, which are read back through Channel's tag parsers.
	 */
	View.OnClickListener bunhandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean runNow = false;
			stopTimer();
			String data;
			// A slot button plays at once; the label and logo play only when their row is already
			// selected, and otherwise just select it.
			if (v instanceof Button)
			{
				data = (String) ((Button)v).getTag();
				runNow = true;
			}
			else if (v instanceof TextView)
			{
				data = (String) ((TextView)v).getTag();
			}
			else if (v instanceof ImageView)
			{
				data = (String) ((ImageView)v).getTag();
			}
			else
				return;
			
			if (data.length() >0)
			{
				int position=	Channel.ParseChannelTag_position(data);
				
				int index = Channel.ParseChannelTag_Index(data);
				if (selectedid == position)
					runNow= true;
				if (runNow)
				{
					Object inst = sampleAdapter.getItem(position);
					Channel  c = (Channel) inst;
					if (c != null)
					{
						// The tapped slot's index is applied to the channel before its display
						// string is built and before the channel is passed to StartPlayer.
						c.SetChannelIndex(index);
						String openString = c.GetDialogDisplayString(0);
						if(ShowChannelStartDialog(openString))
						{
							selectedid = position;
							// Unlike PlayList, this path leaves the dialog open and the poll
							// running.
							StartPlayer(c);
							
						}
					}
				}
				else
				{
					onSampleNumber(position);

				}
			}
				
			
		}
		}
	;
	
	/**
	 * A click on the row itself plays its channel straight away, with no select-first step.
	 */
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object obj = sampleAdapter.getItem(position);
		if (obj == null)
		{
			onSampleNumber(position);
			
		}
		else
		{
			stopTimer();
			Channel item = (Channel) obj;
			selectedid= position;
			PlayList(item);
		}
	}
	};
	
	
	
	
	
	/**
	 * The position comes from the Integer tag that getView puts on the row's << button. Redrawing
	 * through UpdateView also makes that row the selected one.
	 */
	View.OnClickListener leftHandler = new View.OnClickListener() {
		
			public void onClick(View v) {
				int position = (Integer)((Button)v).getTag();
				Object inst = sampleAdapter.getItem(position);
				Channel item = (Channel) inst;
				if (item !=null)
				{
					item.MoveLeft();
					UpdateView(position);
				}
			}
		}
		
		;
		
		

		
		/**
		 * Mirror of leftHandler for the >> button.
		 */
		View.OnClickListener rightHandler = new View.OnClickListener() {
			
			public void onClick(View v) {
				int position = (Integer)((Button)v).getTag();
				Object inst = sampleAdapter.getItem(position);
				Channel item = (Channel) inst;
				if (item != null)
				{
					item.MoveRight();
					UpdateView(position);
				}
			}
		}
		
		;
		
		
		
		
		
		

		 
		public ListChannelsDialog(Context context,  int CurrentChannelID)
		{
			super(context);
			parent= context;
			channelId =CurrentChannelID;
			
		}




		 /**
		  * Confirmation hook. It returns true unconditionally, so every start request proceeds.
		  */
		 public boolean ShowChannelStartDialog(String info)
		 {
			 return true;
		 }
		 
		 

		 
		 /**
		  * A negative position leaves the selection alone and only redraws. Every call redraws all
		  * rows, so the blue highlight follows selectedid.
		  */
		 public void UpdateView(int position)
		 {
			 if (position>=0)
			 {
				 selectedid = position;
				ListView sampleList = (ListView) findViewById(R.id.mainlist);
				sampleList.setSelection(position);
				
			 }
			 sampleAdapter.notifyDataSetChanged();
				
		 }
		 /**
		  * Clamps out-of-range positions to row 0. For example, Enter with nothing selected gives
		  * ListView.INVALID_POSITION, which is -1, and so lands on the first row. A header row is
		  * only ever selected; a channel row is played if it is already selected and is selected
		  * otherwise.
		  */
		 private void onSampleNumber(int position)
		{

			 stopTimer();
			int sampleNumber;
			if (position >= sampleAdapter.getCount())
			{
				sampleNumber = 0;
			}
			else if (position <0)
			{
				sampleNumber =0;
			}
			else
			{
				sampleNumber = position;
			}
			Object item = sampleAdapter.getItem(sampleNumber);
			if (item !=null)
			{
				if (item instanceof MainChannelList.Header)
				{
					if (selectedid != sampleNumber)
					{
						selectedid = sampleNumber;
						UpdateView(selectedid);
					}
					
				}
				else 
				{
					if (item instanceof Channel)
					{
						if (selectedid== sampleNumber)
						{
							onSampleSelected((Channel)item);
						}
						else
						{
							selectedid= sampleNumber;
							UpdateView(selectedid);
						}
					}
				}
				
				
			}
			else
			{
				selectedid= 0;
				UpdateView(selectedid);
			}
			
		}

		 /**
		  * Builds a fresh adapter and replaces any previous one, so the list matches
		  * JSONLogin.listChannels at the time of the call.
		  */
		 private void UpdateSampleAdapter()
		 {
			 ChannelListAdapter sadapt = new ChannelListAdapter(this,parent);
			 int currentPosition = 0;

			 List<Channel> channels = JSONLogin.listChannels;
			 
			 //ensure we always sort by channel 
			 int nextchannel = 0;
			 // Selection pass: each round adds the smallest channelNum strictly above the last one
			 // added. Example: numbers 5, 2, 9 go in as 2, 5, 9. Numbers of 0 or below, repeats of
			 // a number already added, and numbers at or above 0x0FFFFFFF are never added, so the
			 // list can be shorter than channels. The cost is n squared comparisons.
			 for (int i = 0; i < channels.size();i++ )
			 {
				 int highestchannel = 0x0FFFFFFF;
				 int chooseId =-1;
				 for (int j =0; j< channels.size(); j++)
				 {
					 Channel c = channels.get(j);
					 int channumber= c.channelNum;
					 if (  channumber > nextchannel)
					 {
						 if (channumber< highestchannel)
						 {
							 highestchannel = channumber;
						 	chooseId = j;
						 }
					 }
				 }
				 
				 // Once a round finds nothing, every later round finds nothing too, so i still
				 // equals the row index of the added channel and can serve as currentPosition.
				 if ((chooseId>=0) && (chooseId< channels.size()))
				 {
					 Channel c= channels.get(chooseId);
					 sadapt.add(c);
					 nextchannel= c.channelNum;
					 if (c.chanid == channelId)
					 {
						 currentPosition = i;
					 }
				 }
				 

				
			 }

			sampleAdapter= sadapt;

			ListView sampleList = (ListView) findViewById(R.id.mainlist);
			sampleList.setOnItemClickListener(listClickListener);
			sampleList.setChoiceMode(ListView.CHOICE_MODE_SINGLE); 
			sampleList.setAdapter(sampleAdapter);
			 // Selects the playing channel's row, or row 0 when that channel is not in the list.
			 UpdateView(currentPosition);

			 
		 }
		 
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
		    // requestWindowFeature has to come before setContentView. The content must exist
		    // before UpdateSampleAdapter and the overlay lookups call findViewById.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.layoutlistchanneldialog);
		    channelSelect ="";
			UpdateSampleAdapter();
			
			// mHandler must exist before the first run, because run reposts the checker through
			// it.
			mHandler = new Handler();
			mStatusChecker.run();
			 Button selectchannel= (Button)findViewById(R.id.selectchannel);
			 selectchannel.setVisibility(Button.INVISIBLE);	
			 selectchannel.setBackgroundResource(R.drawable.tvguidebutton);
			 selectchannel.setText("");
		}
		
		
		public void finishedRunningChannel()
		 {
			 if (dialog !=null)
			 {
		      dialog.dismiss();
		      dialog = null;
			 }

		 }
		 
		 
		 /**
		  * The poll is stopped first, whichever branch follows. A channel with a null URL is not
		  * started and the list stays open; otherwise the channel goes to the player and the
		  * dialog closes.
		  */
		 private void PlayList(Channel chan)
		 {

			finishTimer = true;
			 
				String dialogString = chan.GetDialogDisplayString(0);

			    if (chan.GetURL() == null)
			    {
			    	finishedRunningChannel();
			    }
			    else   if (ShowChannelStartDialog(dialogString))
				 {
				       StartPlayer(chan);
				       dismiss();
				 }
			 
			 
		 
		 }

	
		 
		 private void onSampleSelected(Channel sample)
		 {
			 stopTimer();
			 PlayList(sample);
		 }
		 
		 
	/**
	 * Hands the channel to the owning activity. parent must be a PlayerActivity or the cast throws
	 * ClassCastException.
	 */
	public  void StartPlayer(Channel c)
	  {
		  if (c!=null)
		  {
			 ((PlayerActivity)parent).DisplayChannel(c);
			  
		  }
	  }

		
		 public class ChannelListAdapter extends ArrayAdapter<Object> {
			
			private ListChannelsDialog  mv;
		    /**
		     * Passing 0 as the layout resource works because getView inflates list_single itself.
		     */
		    public ChannelListAdapter(ListChannelsDialog parent,Context context) {
		        super(context, 0);
		        mv = parent;
		    }
		    
		    @Override
		    public Object getItem(int position) {
		        return super.getItem(position);
		    }
		    
		    
		    /**
		     * Sets up one programme slot for guide index epgindex. Live and available slots become
		     * clickable buttons tagged with epgindex and position, and an empty slot is hidden.
		     * Any other slot shows its text on the tvguideempty background and ignores taps. The
		     * row's label and logo are reconfigured on each call, so after getView's five calls
		     * their clickability is whatever the slot 4 call set.
		     */
		    private void SetButtonText(int epgindex,Button t,int position, TextView txtChan,ImageView imageView,Object item)
		    {
		    	String tag;
	    		Channel chan = (Channel) item;
		    	if (chan.IsDisplayIndexLive(epgindex))
		    	{
		    		tag = chan.GenerateChannelTag( epgindex,  position);
		    		t.setText(chan.GetChannelString(epgindex));
		    		t.setBackgroundResource(R.drawable.tvguidebutton);
		    		t.setVisibility(Button.VISIBLE);
		    		t.setClickable(true);
		    		t.setTag(tag);
		    		t.setOnClickListener(mv.bunhandler);

		    		txtChan.setClickable(true);
		    		txtChan.setOnClickListener(mv.bunhandler);
		    		txtChan.setTag(tag);
		    		

		    		imageView.setClickable(true);
		    		imageView.setOnClickListener(mv.bunhandler);
		    		imageView.setTag(tag);
		    		
		    	}
		    	else if (chan.IsEPGEmpty( epgindex))
		    	{
		    		t.setText(chan.GetChannelString(epgindex));
		    		t.setVisibility(Button.INVISIBLE);
		    		t.setClickable(false);

		    		txtChan.setClickable(false);
		    		imageView.setClickable(false);

		    		
		    	}
		    	else if (chan.IsEPGAtIndexAvailable(epgindex))
		    	{
		    		tag = chan.GenerateChannelTag( epgindex,  position);
		    		t.setText(chan.GetChannelString(epgindex));
		    		t.setBackgroundResource(R.drawable.tvguidebutton);
		    		t.setVisibility(Button.VISIBLE);
		    		t.setClickable(true);
		    		t.setTag(tag);
		    		t.setOnClickListener(mv.bunhandler);
		    		
		    		txtChan.setClickable(true);
		    		txtChan.setOnClickListener(mv.bunhandler);
		    		txtChan.setTag(tag);
		    		

		    		imageView.setClickable(true);
		    		imageView.setOnClickListener(mv.bunhandler);
		    		imageView.setTag(tag);
		    		
		    		}
		    	else
		    	{
		    		t.setText(chan.GetChannelString(epgindex));
		    		t.setVisibility(Button.VISIBLE);

		    		t.setTag(chan.GenerateChannelTag( epgindex,  position));
		    		
		    		t.setBackgroundResource(R.drawable.tvguideempty);
				    

		    		t.setClickable(false);

		    		txtChan.setClickable(false);
		    		imageView.setClickable(false);
		    	}
		    }
		    
		    
		    
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent)
		    {
		        final Object item = getItem(position);
		        View rowView = convertView;
		        // Reuse views
		        if (rowView == null) {
		            LayoutInflater inflater = LayoutInflater.from(getContext());
		            rowView = inflater.inflate(R.layout.list_single, null, true);
		        }
		        
		        // Fill data
		        TextView txtChan =  (TextView) rowView.findViewById(R.id.channel);
		        TextView txtEPG =  (TextView) rowView.findViewById(R.id.txtEPG);
		        TextView txtDesc =  (TextView) rowView.findViewById(R.id.txtDesc);
		        TextView txtTitle =  (TextView) rowView.findViewById(R.id.txt);
		        ImageView imageView =(ImageView) rowView.findViewById(R.id.img);
		        
		        Button  bun1 = (Button) rowView.findViewById(R.id.button1);
		        Button  bun2 = (Button) rowView.findViewById(R.id.button2);
		        Button  bun3 = (Button) rowView.findViewById(R.id.button3);
		        Button  bun4 = (Button) rowView.findViewById(R.id.button4);
		        Button  bun5 = (Button) rowView.findViewById(R.id.button5);
		        Button  bun6 = (Button) rowView.findViewById(R.id.button6);
		           
		        if (item instanceof MainChannelList.Header)
		        {
		        	
		        	
		       		bun1.setVisibility(Button.GONE);

		       		bun2.setVisibility(Button.GONE);

		       		bun3.setVisibility(Button.GONE);

		       		bun4.setVisibility(Button.GONE);

		       		bun5.setVisibility(Button.GONE);
		       		bun6.setVisibility(Button.GONE);

		       		
		    		String tag ="0,PVR...,,,"+Integer.toString(position) +",0";
		    	    txtTitle.setVisibility(TextView.VISIBLE);	


		    	    txtTitle.setText("Search & PVR ...");
		    	    txtTitle.setTag(tag);
		    		
		    	    
		        	txtChan.setText("");
		        	txtDesc.setText("");
		        	txtEPG.setText("");
		        	imageView.setVisibility(ImageView.GONE);
		    		Button  left = (Button) rowView.findViewById(R.id.left);
		    		left.setVisibility(Button.GONE);
		        
		     		Button  right = (Button) rowView.findViewById(R.id.right);
		        	right.setVisibility(Button.GONE);
		        	
		        }
		        else
		        {
		    	    txtTitle.setVisibility(TextView.GONE);	

		    	
		    		
		    		
		        Channel chan = (Channel)item;
		        
		        
		        // CacheData runs before any of the channel's fields are read for display.
		        chan.CacheData();
		        txtChan.setText(chan.channum);
		        
		        if ((mv != null) && (mv.selectedid == position))
		        {
		        	
		        	txtChan.setTextColor(Color.BLUE);
		        }
		        else
		        {
		        	txtChan.setTextColor(Color.BLACK);
		        }
		        
		        
		        // The logo is looked up by name in the app's private files directory. INVISIBLE
		        // rather than GONE keeps the row layout aligned when the file is missing.
		        if (chan.logo != null)
		        {
		            File imgFile =  new File(getContext().getFilesDir(),chan.logo);
		            if(imgFile.exists()){

		                imageView.setImageURI(Uri.fromFile(imgFile));
		                imageView.setVisibility(ImageView.VISIBLE);

		            }
		            else
		            {
		            	 imageView.setVisibility(ImageView.INVISIBLE);
		            }
		        }
		        else
		        {
		        	imageView.setVisibility(ImageView.INVISIBLE);
		        }

		    		Button  left = (Button) rowView.findViewById(R.id.left);
		   			left.setText("<<");
		    		left.setTag(position);
		    		
		    		left.setOnClickListener(mv.leftHandler);
		        	left.setVisibility(Button.VISIBLE);
		        	// Both arrows start disabled and are enabled only if the guide has an entry
		        	// one step to that side, so a recycled row never keeps a stale enabled state.
		        	left.setEnabled(false);
		    		Button  right = (Button) rowView.findViewById(R.id.right);
		   			right.setText(">>");
		    		right.setTag(position);
		    		
		    		right.setOnClickListener(mv.rightHandler);
		        	right.setVisibility(Button.VISIBLE);	        	
		        	right.setEnabled(false);
		        	

		        	if (!(chan.IsEPGEmpty(1)))
		        	{
			        	right.setEnabled(true);

		        	}
		        	
		        	if (!(chan.IsEPGEmpty(-1)))
		        	{
			        	left.setEnabled(true);
		        	}
		        	
			
		        	// Guide slots 0 to 4 go to buttons 1 to 5.
		        	SetButtonText(0,bun1,position,txtChan,imageView,item);
		        	SetButtonText(1,bun2,position,txtChan,imageView,item);
		        	SetButtonText(2,bun3,position,txtChan,imageView,item);
		        	SetButtonText(3,bun4,position,txtChan,imageView,item);
		        	SetButtonText(4,bun5,position,txtChan,imageView,item);
			
		        	
		        	// The summary and the full description both show slot 0.
		        	txtEPG.setVisibility(TextView.VISIBLE);	
		        	txtEPG.setText(chan.GetEPGDesc(0));
		        	txtDesc.setText(chan.GetEPGDescFull(0));


		        }
		        return rowView;
		    } 
		   
		    @Override 
		    public int getItemViewType(int position)
		    {
		    	Object item = getItem(position);
		    	if (item instanceof Channel)
		        	return 1;
		    	else
		    		return 0;
		    }
		    
		    @Override 
		    public int getViewTypeCount()
		    {
		        return 1;
		    }
		    
		    
		}
		
		
		

			
		 
		    
		 
	
		 
		 

			 
			 
				 /**
				  * Poll period in milliseconds for mStatusChecker.
				  */
				 private int mInterval = 1000;
				 /**
				  * Stops the poll when set. mStatusChecker checks it before each tick and reposts
				  * only while it is false, and nothing here resets it, so once set the poll stays
				  * stopped.
				  */
				 public boolean finishTimer = false;
				 
				 
				 /**
				  * Runs on mHandler's thread: one tick of UpdateTimeOnPage, then it schedules
				  * itself mInterval later.
				  */
				 Runnable mStatusChecker = new Runnable() {
					 @Override 
					 public void run() {
						 {
							 if (!finishTimer)
							 {
								 StartPageTime();
									mHandler.postDelayed(mStatusChecker, mInterval);
							 }
						 }
						
					}
					 };

						
					 /**
					  * Closing the list, by back or a tap outside it too, ends the poll.
					  */
					 @Override
					 protected void onStop() {
						 finishTimer = true;
					 }

					@Override
					public boolean onKeyUp(int keyCode, KeyEvent event) {

						switch (keyCode)
						{

						case KeyEvent.KEYCODE_DPAD_UP:
							selectedid =selectedid -1 ;
							if (selectedid < 0)
								selectedid = sampleAdapter.getCount() -1;
							UpdateView(selectedid);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							selectedid =selectedid +1 ;
							if (selectedid >= sampleAdapter.getCount())
								selectedid = 0;
							UpdateView(selectedid);
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
						{
							Object inst = sampleAdapter.getItem(selectedid);
							if (inst  instanceof Channel)
							{
							Channel item = (Channel)inst;
							item.MoveLeft();
							 UpdateView(selectedid);

							}
						 return true;
						}
						case KeyEvent.KEYCODE_DPAD_RIGHT:
						{
							Object inst = sampleAdapter.getItem(selectedid);
							if (inst  instanceof Channel)
							{
								Channel item = (Channel)inst;
								item.MoveRight();
								 UpdateView(selectedid);
							}
						 return true;
						}
						case KeyEvent.KEYCODE_ENTER:
						{
					         ListView sampleList = (ListView) findViewById(R.id.mainlist);
					         // Enter reads the ListView's own selected position rather than
					         // selectedid.
					         int position = sampleList.getSelectedItemPosition();
					          onSampleNumber(position);
						 return true;
						}
						// Each digit appends to channelSelect and restarts the two-second window;
						// the number is run later from the poll, not here.
						case KeyEvent.KEYCODE_0: channelSelect=channelSelect + "0"; startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_1: channelSelect=channelSelect + "1"; startTimerChannelNumber();break;
						
						case KeyEvent.KEYCODE_2: channelSelect=channelSelect + "2"; startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_3: channelSelect=channelSelect + "3";  startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_4: channelSelect=channelSelect + "4"; startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_5: channelSelect=channelSelect + "5";  startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_6: channelSelect=channelSelect + "6"; startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_7: channelSelect=channelSelect + "7"; startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_8: channelSelect=channelSelect + "8"; startTimerChannelNumber();break;
						case KeyEvent.KEYCODE_9: channelSelect=channelSelect + "9";  startTimerChannelNumber();break;
						}


						
						return super.onKeyUp(keyCode, event);
					}
}
