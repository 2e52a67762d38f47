/*
 * Holds one TV channel's details plus a movable window over its program guide. In that guide list,
 * EPGWatchStart marks the entry airing now and EPGDisplayIndex marks the first entry shown.
 * Callers pass a button offset that is added to EPGDisplayIndex. CacheData stores the guide list
 * and calls SetLiveIndex to recompute both indices, and the move and play methods shift
 * EPGDisplayIndex within 0..EPGMax. Per-offset getters build button titles, descriptions, playback
 * URLs and comma-separated tags that the static ParseChannelTag_* methods split back apart. Guide
 * lists and live URLs come from JSONLogin; downloadIcon saves the logo into app storage, and
 * ConfigureRecording asks for a recording on a background task.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Channel {

	public final String name;
	public final String servers;
	public final String id;
	public final String description;
	public final String datatype;
	public final String logo;
    public final String largelogo;
	public final String channum;
	int channelNum;
	public int chanid;
	
	int type;
	/**
	 * Base address for logo downloads; downloadIcon appends "/" and the logo file name.
	 */
	static String HTTPPath="http://www.media-host.example/IPTVWebServices";
	Context ctx;
	
	/**
	 * Cached guide set by CacheData; GetEPGDesc, GetEPGDescFull, GetChannelString and
	 * GetDialogDisplayString read this cache, while the other getters fetch JSONLogin.GetEPG
	 * afresh.
	 */
	public List epgList;
	public int EPGWatchStart;
	/**
	 * Starts at -1, which SetLiveIndex treats as "follow the live entry" and IsDisplayIndexLive
	 * treats as live.
	 */
	public int EPGDisplayIndex;
	/**
	 * Last valid guide index, or 0 for an empty list, so 0 is also the bound when there is no
	 * guide.
	 */
	public int EPGMax;
	/**
	 * Set true by SetLiveIndex when it meets an available entry and never cleared there; MoveLeft,
	 * MoveRight and IsEPGAtIndexAvailable do nothing useful while it is false.
	 */
	public boolean recording;
	public String liveUrl;
	public long ForceRefresh;
	
	public static class ChannelEPG implements Comparable<ChannelEPG>
	{
		public final String name;
		private final String start;
		private final String end;
		public final String desc;
		private final String url, available,path;
		public final int chanid;
		public long startT,endT;
		public final String showtype;
		public boolean availB;
		public String recordingUrl;
		String formattedStart, formattedEnd, formattedDesc, formattedEPG;
		Date d,d2;
		
		
		/**
		 * Returns only the sign of the long start difference, so sorting orders entries by startT
		 * ascending and equal starts tie.
		 */
		public int compareTo(ChannelEPG f) {
	    	long diff= this.startT-f.startT;
	    	
	    	return diff>0?1:diff<0?-1:0;
		    	                            
		    }
		
		public ChannelEPG(String name, String start, String end, String description,String showtype, String url, String available,String path,int chanid)
		{
		      // Names are cut to 25 characters before any formatted text is built from them.
		      if(name.length()>25)
		    	  name=name.substring(0, 25);
		      this.name=name;
	          this.showtype=showtype;
	          this.desc=description; 
		      this.start=start;
		      this.end=end;
		      this.url=url;
		      this.chanid=chanid;
		      this.available=available;
		      // Start and end are Unix seconds as decimal text; non-numeric text throws
		      // NumberFormatException from the constructor.
		      this.startT=Integer.parseInt(start);
		      this.endT=Integer.parseInt(end);
		      
		      // Only the exact text "false" marks an entry unavailable; anything else, including
		      // an empty string, counts as available.
		      if (this.available.equals("false"))
		    	  this.availB=false;
		      else
		    	  this.availB=true;
		      this.path=path;
		      this.recordingUrl=path+"/"+url;
		      
	          d = new Date(startT*1000);
	          d2= new Date(endT*1000);
	          SimpleDateFormat sdf;
	          
	          
	         
	              // The start's day of year is compared with today's to pick the format: a show
	              // starting today prints as "08:30", one on another day as "Tue 14 08:30".
	              Calendar cal = Calendar.getInstance();
	              int todays_day = cal.get(Calendar.DAY_OF_YEAR);
	              cal.setTime(d);
	              int day = cal.get(Calendar.DAY_OF_YEAR); 
	              if(day != todays_day)
	              	sdf = new SimpleDateFormat("EEE dd hh:mm", Locale.US);
	              	else
	              	sdf = new SimpleDateFormat("hh:mm", Locale.US);
	  
	          
	          // End times always carry an AM/PM marker, for example "09:00PM".
	          SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mmaaa", Locale.US);
	          formattedStart=sdf.format(d);
	          formattedEnd=sdf2.format(d2);
	          
	          // Commas in the show type become spaces inside brackets, so "news,live" gives "[
	          // news live]".
	          String showType="";
	          if (this.showtype.length()>0)
	          {
	        	  showType="[ "+this.showtype.replace(",", " ") +"]";
	          }
	          
	          // All branches build the same formattedEPG; an available entry with an empty name
	          // sets neither field, so both stay null.
	          if (this.availB)
	          {
	        	  if (this.name.length()>0)
	        	  {
	        		  if (this.desc.length()>0)
	        		  {
		        		    this.formattedEPG=formattedStart+"-"+formattedEnd+" "+this.name ;
		        		    this.formattedDesc= showType+ " "+ this.desc;
	        		  }
	        		  else
	        		  {
	        			    this.formattedEPG=formattedStart+"-"+formattedEnd+" "+this.name ;
		        		    this.formattedDesc=showType;
	        		  }
	        		  
	        	  }
	        	  
	          }
	          else
	          {
	        	  if (this.desc.length()>0)
	        	  {
	        		    this.formattedEPG=formattedStart+"-"+formattedEnd+" "+this.name ;
	        		    this.formattedDesc=showType+" "+this.desc;
	        	  
	        	  }
	        	  else
	        	  {
	        		    this.formattedEPG=formattedStart+"-"+formattedEnd+" "+this.name ;
	        		    this.formattedDesc=showType;
	        	  }
	          }
		}
	}
	
	public void SetLiveIndex(List nEPG)
	{
		// A null list leaves every index as it was.
		if (nEPG==null)
			return;
		
		long unixTime = (System.currentTimeMillis() / 1000L);
        ChannelEPG e;
        boolean setindextolive;
        boolean found=false;
        int i;        
        if (nEPG.size()>0)
        	EPGMax=nEPG.size()-1;
        else
        	EPGMax=0;
        
        // Decided before EPGWatchStart is overwritten: a viewer on the live entry, or not yet
        // positioned, follows the new live entry, otherwise their scroll position is kept.
        if ((this.EPGDisplayIndex==this.EPGWatchStart)||(this.EPGDisplayIndex==-1))
        {
        	setindextolive=true;		
        }
        else
        {
        	setindextolive=false;
        }
        
        // Falls back to the last entry when no entry spans the current time.
        this.EPGWatchStart=this.EPGMax;
        
        for (i=0;i<nEPG.size();i++)
        {
          e=(ChannelEPG)nEPG.get(i);
          if (e.availB)
          {
        	  this.recording=true;
          }
          
    		      
          // Stops at the first entry with start <= now < end; with now=1000 and entries [0,600)
          // and [600,1200), EPGWatchStart becomes 1.
          if (e.startT<=unixTime && e.endT>unixTime )
          {
        	  this.EPGWatchStart=i;        	  
        	  found=true;
        	  break;
          }
        }
        
        if ((found) && (setindextolive))
        	this.EPGDisplayIndex=this.EPGWatchStart;
        
        // Covers the unpositioned -1 when no live entry was found: both indices drop to 0,
        // overriding the EPGMax fallback.
        if (this.EPGDisplayIndex<0)
        {
        	this.EPGDisplayIndex=0;
        	this.EPGWatchStart=0;
        	
        }
		
	}
	
	/**
	 * id and channum must be integer text, since both are parsed here and a bad value throws
	 * NumberFormatException.
	 */
	public Channel(Context ctx,String id, String name,String description,String logo,String largelogo,String type, String servers, String channum)
	{
		this.name=name;
		this.id=id;
		this.description=description;
		this.servers=servers;
		this.datatype=type;
		this.logo=logo;
		this.largelogo=largelogo;
		this.type=2;
		this.ctx=ctx;
		this.channum=channum;
		this.recording=false;
		this.channelNum=Integer.parseInt(channum);
		this.chanid=Integer.parseInt(id);
		this.EPGDisplayIndex=-1;
		
		
	}
	
	/**
	 * Steps back one entry only while recording and the previous entry exists in the freshly
	 * fetched guide, clamped at 0.
	 */
	public void MoveLeft()
	{
		if (this.recording)
		{
			if (IsEPGAtIndexAvailable(-1))
			{
				this.EPGDisplayIndex--;
				if (this.EPGDisplayIndex<0)
					this.EPGDisplayIndex=0;
				
			}
		}
	}

	/**
	 * Steps forward one entry under the same checks, clamped at EPGMax.
	 */
	public void MoveRight()
	{
		if (this.recording)
		{
			if (IsEPGAtIndexAvailable(1))
			{
				this.EPGDisplayIndex++;
				if (this.EPGDisplayIndex>this.EPGMax)
						this.EPGDisplayIndex=this.EPGMax;
				
			}
		}
	}
	
	/**
	 * Entries at or before the live one count as recorded; with display 3 and watch start 5,
	 * offset 2 gives 5 and returns true.
	 */
	public boolean IsIndexRecorded(int index)
	{
		int d=this.EPGDisplayIndex+index;
		
		if (d<=this.EPGWatchStart)
			return true;
		else
			return false;
	}
	
	/**
	 * True only while recording and display index plus offset falls in [0, size) of a freshly
	 * fetched guide.
	 */
	public boolean IsEPGAtIndexAvailable(int index)
	{
		boolean b=false;

		if (this.recording)
		{

		int d=this.EPGDisplayIndex+index;
		List tlist=JSONLogin.GetEPG(this);
		
		if ((tlist!=null) && (d<tlist.size()) && (d>=0))
		{
			b=true;
		}
		
		}
		return b;
	}

	/**
	 * Tags follow GenerateChannelTag's field order; each parser still parses field 0 as an int and
	 * reads four fields, so a tag with a non-numeric id or too few fields throws.
	 */
	public static String ParseChannelTag_show(String buffer)
	{
		String [] abufferParts = buffer.split(",");		
		int chanid=Integer.parseInt(abufferParts[0]);
		String show=abufferParts[1];
		String url=abufferParts[2];
		String name=abufferParts[3];
		return show;
	}

	
	public static String ParseChannelTag_url(String buffer)
	{
		String [] abufferParts = buffer.split(",");		
		int chanid=Integer.parseInt(abufferParts[0]);
		String show=abufferParts[1];
		String url=abufferParts[2];
		String name=abufferParts[3];
		return url;
	}

	public static String ParseChannelTag_name(String buffer)
	{
		String [] abufferParts = buffer.split(",");		
		int chanid=Integer.parseInt(abufferParts[0]);
		String show=abufferParts[1];
		String url=abufferParts[2];
		String name=abufferParts[3];
		return name;
	}

	/**
	 * Needs all six fields, since positions 4 and 5 are parsed as ints.
	 */
	public static int ParseChannelTag_Index(String buffer)
	{
		String [] abufferParts = buffer.split(",");		
		int chanid=Integer.parseInt(abufferParts[0]);
		String show=abufferParts[1];
		String url=abufferParts[2];
		String name=abufferParts[3];
		int position=Integer.parseInt(abufferParts[4]);
		int index=Integer.parseInt(abufferParts[5]);
		return index;
	}
	
	public static int ParseChannelTag_position(String buffer)
	{
		String [] abufferParts = buffer.split(",");		
		int chanid=Integer.parseInt(abufferParts[0]);
		String show=abufferParts[1];
		String url=abufferParts[2];
		String name=abufferParts[3];
		int position=Integer.parseInt(abufferParts[4]);		
		return position;
	}
	
	public static int ParseChannelTag_ID(String buffer)
	{
		String [] abufferParts = buffer.split(",");		
		int chanid=Integer.parseInt(abufferParts[0]);
		String show=abufferParts[1];
		String url=abufferParts[2];
		String name=abufferParts[3];

		return chanid;
	}

	/**
	 * Field order must match the parser indices: id 0, display text 1, URL 2, channel name 3,
	 * position 4, and the absolute guide index 5.
	 */
	public String GenerateChannelTag(int buttonindex,int position)
	{
		int d=this.EPGDisplayIndex+buttonindex;						
		String liveURL=this.GetURL(buttonindex);
		// commas in the show or channel name become ";", as in the EPG, so the tag keeps its fields
		String tag = id+"," + this.GetDisplayString(buttonindex).replace(",", ";")+","+liveURL+","+name.replace(",", ";")+","+Integer.toString(position)+","+Integer.toString(d);
    	
		return tag;
	}
	
	/**
	 * Out-of-range indices are ignored rather than clamped.
	 */
	public void SetChannelIndex(int index)
	{
		if ((index>this.EPGMax) || (index<0) )
			return;
		
		this.EPGDisplayIndex=index;
	}
	
	/**
	 * Advances one entry only if it stays within EPGMax and the freshly fetched guide holds a
	 * non-null entry there.
	 */
	public boolean PlayNextIndex()
	{
		boolean ptrue=false;
		
		int d=this.EPGDisplayIndex+1;
		if ((d>this.EPGMax) || (d<0) )
			return false;
		
		List tlist=JSONLogin.GetEPG(this);
		
		if ((tlist!=null) && (d<tlist.size()))
		{
		    ChannelEPG e=(ChannelEPG)tlist.get(d);
		    if (e==null)
		      return false;
		    this.EPGDisplayIndex=d;
		    ptrue= true;
		}
		
		return ptrue;
	}
	
	/**
	 * Checks EPGMax only, not the list, so with an empty guide offset 0 at display 0 reports not
	 * empty.
	 */
	public boolean IsEPGEmpty(int buttonindex)
	{
		int d=this.EPGDisplayIndex+buttonindex;
		if ((d>this.EPGMax) || (d<0) )
			return true;
		else
		{
			return false;
		}
	
	}
	
	/**
	 * Must run before the cached-list getters return content; it also refreshes the live and
	 * display indices.
	 */
	public void CacheData()
	{
		this.epgList=JSONLogin.GetEPG(this);
		this.SetLiveIndex(this.epgList);
		
	}

	/**
	 * Returns the entry's formattedDesc, or empty when both name and description are empty or the
	 * offset is out of range.
	 */
	public String GetEPGDescFull(int buttonindex)
	{
				
	    ChannelEPG e;
	    String desc="";

		int d=this.EPGDisplayIndex+buttonindex;
		
		if (this.epgList==null)
			return "";
		
		if (d>=this.epgList.size())
			return "";
		
		if ((d<0))
			return "";
			

		
	    e=(ChannelEPG)this.epgList.get(d);
				    
        desc=e.formattedDesc;
	    if ((e.desc.length()>0) || (e.name.length()>0))
        {        	
        	
        }
        else
        {
        	desc="";
        }	
        
	    return desc;
	}
	
	/**
	 * Same as GetEPGDescFull but returns the time-and-name line formattedEPG.
	 */
	public String GetEPGDesc(int buttonindex)
	{
				
	    ChannelEPG e;
	    String desc="";
		int d=this.EPGDisplayIndex+buttonindex;
		
		if (this.epgList==null)
			return "";
		
		if (d>=this.epgList.size())
			return "";
		
		if (d<0)
			return "";
			

		
	    e=(ChannelEPG)this.epgList.get(d);
				    
        desc=e.formattedEPG;
	    if ((e.desc.length()>0) || (e.name.length()>0))
        {        	
        	
        }
        else
        {
        	desc="";
        }	
        
	    return desc;
	}

	
	/**
	 * Builds a button title: "Live" when there is no guide, "Live\n<name>" for the live entry, and
	 * "<start>\n<name>" with the name cut to 18 characters otherwise; a nameless non-live entry or
	 * an out-of-range offset gives "".
	 */
	public String GetChannelString(int buttonindex)
	{
		int d=this.EPGDisplayIndex+buttonindex;
		String title;
		
	    ChannelEPG e;
	    
		if (this.epgList==null)
			return "Live";
		
		if (this.epgList.size()==0)
		    return "Live";
		
		if (d>=this.epgList.size())
			return "";
		
		if (d<0)
			return "";
			

		
	    e=(ChannelEPG)this.epgList.get(d);
				    
	    if (e.name.length()>18)
	       title=e.name.substring(0, 18);
	    else
	    	title=e.name;
	    
	    String time=e.formattedStart;
	    
	    if (d==this.EPGWatchStart) //LIVE
	    {	    	
	    	if ((title==null) || (title.length()<=0))    		
	    		title="Live";	    		
	    	else
	    		title="Live\n"+title;
	    	return title;
	    		
	    }
	    else if (title.length()>0)
	    {	    	
	        title=time+"\n"+title;	    	
	    }
	    else
	    {	    	
	    	return "";	    	
	    }
                   
	    return title;
	}
	
	/**
	 * Builds the "opening" message from the cached guide; the live check comes before the size
	 * check, so the live entry wins even in an empty list.
	 */
	public String GetDialogDisplayString(int buttonindex)
	{
		String display="Opening ";
		
		String base="";
		int d=this.EPGDisplayIndex+buttonindex;
		List tlist=this.epgList;
		
		if (this.epgList==null)
			return "";
		
		
		if (d==this.EPGWatchStart) //live
		{			
			base=this.name+":live...";
    		return base;
		}
    	else if ((tlist.size()==0) && (buttonindex==0))
    	{	    		    				
    		base="Opening "+this.name+"- Live...";
    		return base;    	
    	}

		
		
		if (d>=tlist.size())
			return "";
		else
		{
		    ChannelEPG e=(ChannelEPG)tlist.get(d);
		    if (e.name.length()>0)
		    {
		    		base=e.name;			    
		    }
		    else
		    {
		    		String time=e.formattedStart+"-"+e.formattedEnd;	    		
		    		base=time+"\nrecorded...";			    	
		    }
		    
		    base=display+this.name+"-"+base+"...";			    
		}
		
		return base;
		
	}
	
	/**
	 * Uses a freshly fetched guide; a non-live entry that is unavailable yields "", and a nameless
	 * available one shows its time span followed by "recorded...", for example
	 * "Chan:08:30-09:00PM\nrecorded...".
	 */
	public String GetDisplayString(int buttonindex)
	{
		String base="";
		int d=this.EPGDisplayIndex+buttonindex;
		
		List tlist=JSONLogin.GetEPG(this);
		if (tlist==null)
		{
			return "";
		}
				
		if (d<0)
		{
			return "";
		}
		

		if (d==this.EPGWatchStart) //live
		{			
			base=this.name+":live...";
    		return base;
		}
		else if (tlist.size()==0)
    	{	    		    				
    		if (buttonindex==0)
    		 	base=this.name+": Live...";
    		return base;    	
    	}
		
		
		if (d>=tlist.size())
		{
			return "";
		}
		else
		{	
		
		    ChannelEPG e=(ChannelEPG)tlist.get(d);
		    if (e.availB==true)
		    {
			    if (e.name.length()>0)
			    {			    			    	
			    		base=e.name;
			    		if (d==this.EPGWatchStart)
			    		{
			    			base=base+" live...";
			    		}
			    }
			    else
			    {
			    		String time=e.formattedStart+"-"+e.formattedEnd;	    		
			    		base=time+"\nrecorded...";			    	
			    }
			    
			    base=this.name+":"+base;	    	
		    }
		}
		

		
		return base;
		
	}
	
	/**
	 * Returns true when the display index is not yet positioned, otherwise whether the offset
	 * lands on the live entry.
	 */
	public boolean IsDisplayIndexLive(int index)
	{
		boolean rval=true;
		if (this.EPGDisplayIndex<0)
		{
			System.out.println("test");
		}
		else if (this.EPGDisplayIndex+index!=this.EPGWatchStart) 
		{
			rval=false;
		}
		
		return rval;
	}
	
	/**
	 * Live returns JSONLogin's live URL; a recording is returned only if it ended before
	 * epoch_time, else "". Any https prefix in the result is rewritten to http.
	 */
	public String GetURL(long epoch_time, int buttonindex)
	{
		String rval=null;
		
		int d=this.EPGDisplayIndex+buttonindex;
		
		
		if (d==this.EPGWatchStart) //live
		{
			rval=JSONLogin.GetLiveURL(this.chanid);
		}		
	    else if (IsEPGAtIndexAvailable(buttonindex))
		{
			List tlist=JSONLogin.GetEPG(this);
			ChannelEPG e=(ChannelEPG)tlist.get(d);
			if (e.endT<epoch_time)
			{
				rval=e.recordingUrl;
			}

		}
			
		if (rval==null)
			rval="";			
		else
			rval=rval.replace("https://", "http://");
			
		return rval;

	}

	
	/**
	 * Like the epoch variant but returns any available recording's URL without checking its end
	 * time.
	 */
	public String GetURL(int buttonindex)
	{
		String rval=null;
		
		int d=this.EPGDisplayIndex+buttonindex;
		
		if (d==this.EPGWatchStart) //live
		{
			rval=JSONLogin.GetLiveURL(this.chanid);
		}		
	    else if (IsEPGAtIndexAvailable(buttonindex))
		{
			List tlist=JSONLogin.GetEPG(this);
			ChannelEPG e=(ChannelEPG)tlist.get(d);
			rval=e.recordingUrl;			
		}
			
		if (rval==null)
			rval="";			
		else
			rval=rval.replace("https://", "http://");
			
		return rval;

	}
	
	/**
	 * When the current entry is neither live nor available, falls back to the live URL and also
	 * moves the display index to the live entry.
	 */
	public String GetURL()
	{
		String rval=null;
		
		
		if (this.EPGDisplayIndex==this.EPGWatchStart) //live
		{
			rval=JSONLogin.GetLiveURL(this.chanid);
		}		
	    else if (IsEPGAtIndexAvailable(0))
		{
			List tlist=JSONLogin.GetEPG(this);
			ChannelEPG e=(ChannelEPG)tlist.get(this.EPGDisplayIndex);
			rval=e.recordingUrl;			
		}
	    else
	    {
	    	rval=JSONLogin.GetLiveURL(this.chanid);
	    	this.EPGDisplayIndex=this.EPGWatchStart;
	    	
	    }

		if (rval==null)
			rval="";			
		else
			rval=rval.replace("https://", "http://");
			
		return rval;

	}

	
	/**
	 * Returns true at once if the logo file already exists with more than 500 bytes; refuses a
	 * logo path that resolves outside the app's files directory.
	 */
	public boolean downloadIcon() throws Exception {

	    File file = new File(ctx.getFilesDir(), logo);	   
	    
	    if (!isInsideFolder(ctx.getFilesDir(), file))
	    	return false;
	    
	    if (file.exists())
	      if (file.length()>500)
	      {
	    	return true;
	     }
	    
	    URL url = new URL(this.HTTPPath+"/"+logo);
	    URLConnection connection = url.openConnection();

	    connection.connect();

	    // input stream to read file - with 8k buffer
	    InputStream input = new BufferedInputStream(url.openStream(), 8192);

	    // Output stream to write file
	    OutputStream output = new FileOutputStream(file);

	    byte data[] = new byte[1024];

	    long total = 0;
	    int count;
	    
	    while ((count = input.read(data)) != -1) {
	        total += count;
   
	        output.write(data, 0, count);
	    }

	    output.flush();

	    // closing streams
	    output.close();
	    input.close();
	    
	    return true;
	    
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops a sibling
	 * like "/data/files2" matching "/data/files".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * EPGDisplayIndex must lie within the fetched guide, since List.get throws otherwise; the
	 * entry's channel, start, end and name become the recording request.
	 */
	public void ConfigureRecording()
	{
		List tlist;
		tlist=JSONLogin.GetEPG(this);
			
		  if (tlist!=null)
		  {
		  ChannelEPG e=(ChannelEPG)tlist.get(this.EPGDisplayIndex);
		  if (e!=null)
		  {
			 
				  String channel="";
				  String starttime="";
				  String endtime	="";
				  String show="";
				  String soptions="";
				  
				  channel=Integer.toString(this.chanid);
				  starttime=Long.toString(e.startT);
				  endtime=Long.toString(e.endT);
				  show=e.name;
				  soptions=Integer.toString(0);
				  
				  // AsyncTask runs doInBackground off the UI thread, then onPostExecute on the UI
				  // thread.
				  SetRecording task=new SetRecording(channel,starttime,endtime,show,soptions);
				  task.execute((Void) null);
						
			 
		  }
		  }    	  
	}
	
	 public class SetRecording extends AsyncTask<Void, Void, Boolean> {
		 
		 	String channel,starttime,endtime,show,options;
		 	String Response;
		 	
		 	SetRecording(String channel,String starttime,String endtime,String show,String options)
		 	{
		 		this.channel=channel;
		 		this.starttime=starttime;
		 		this.endtime=endtime;
		 		this.show=show;
		 		this.options=options;
		 	}
		 		 	
	        @Override
	        protected Boolean doInBackground(Void... params) {

	            try {
	            	// Refreshes the server's recordings first and reports success without a new
	            	// request when one already exists for this channel and start time.
	            	PVRecordings p=JSONLogin.recordings;
		 		 	int c;
		 		 	long st;
		 		 	boolean rval;
		 		 	c=Integer.parseInt(this.channel);
					st=Long.parseLong(this.starttime);
					
					 //get the current recordings from the server
					if (p!=null)
					{
						p.GetConfigurations();						
						if (p.FindRecording(c, st)==true)
						{
							return true;
						}
				 	
					}

					
		    		 	// On failure the server's error text is kept in Response; on success the
		    		 	// local recordings list is refreshed.
		    		 	if (JSONLogin.SetNewRecording(this.channel, this.starttime, this.endtime, this.show, this.options)==false)
		    		 	{
		    		 		 rval=false;	
		    		 		 
		    		 	 	Response=JSONLogin.GetError();
		    		 		return rval;
		    		 	}
		    		 	else
		    		 	{
		    		 		rval=true;
		    		 		JSONLogin.UpdateRecordings();
		    		 		
		    		 	}	
	            } catch (Exception e) {
	                // Any exception, including unparseable channel or start text, is reported as
	                // failure.
	                return false;
	            }

				return true;
	        }

	        @Override
	        protected void onPostExecute(final Boolean success) {
	        	// The result is published only through JSONLogin.RecordingStatus: 3 after success,
	        	// 4 after failure.
	        	if (success) {
	        		JSONLogin.RecordingStatus=3;
	            } 
	        	else
	        	{
	        		JSONLogin.RecordingStatus=4;
	        	}
	            
	        	
	        }

	        @Override
	        protected void onCancelled() {
	            
	        }
	    }

}
