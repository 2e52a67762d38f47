/*
 * Keeps the list of PVR recordings fetched through JSONLogin and decides when it next needs
 * refreshing. Update first replaces the list with the recording configurations, then asks for a
 * playback URL for each recording that has already ended, sums the lengths into
 * TotalRecordingSeconds and schedules the next refresh. The next refresh comes 30 seconds after a
 * failed step, 3 minutes while any recording is still unavailable, and 8 minutes otherwise.
 * NeedUpdate compares the clock against that schedule and SetNeedUpdate makes it due at once. Each
 * PVRecording keeps both the raw strings it was built from and their parsed numbers.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PVRecordings {
	
	public String user;
	public String pass;
	public int TotalRecordingSeconds;
	public boolean simulator;
	
	public static class PVRecording {
		/**
		 * The parsing steps run in order inside one try, so a bad value stops at that field and
		 * leaves the later ones at their defaults. For example, a non-numeric endT leaves endtime
		 * and channelId at 0, isAvailable false and URL null, and no error reaches the caller.
		 */
		public PVRecording(String id, String channelid, String startT, String endT, String showname, String options) {
			try {
				this.id = id;
				this.channel = channelid;
				this.show = showname;
				this.startT = startT;
				this.endT = endT;
				entryid = Integer.parseInt(id);
				starttime = Long.parseLong(startT);
				endtime = Long.parseLong(endT);
				channelId = Integer.parseInt(channelid);
				this.options = Integer.parseInt(options);
				isAvailable = false;
				URL = "";
			} catch (Exception ex) {
			}
		}
		/**
		 * Times are epoch seconds, so the result is in seconds, and a reversed or empty span gives
		 * 0. For example, start 1000 and end 900 give 0.
		 */
		public long GetRecordingLength() {
			long len = endtime - starttime;
			if (len <= 0)
				len = 0;
			return len;
		}
		public void delete() {
			JSONLogin.DeleteRecording(id);
		}
		/**
		 * The start shows weekday and day only when its day of year differs from today's, so it
		 * reads like "Mon 05 09:00" or just "09:00". The end always shows hour, minute and the
		 * AM/PM marker.
		 */
		public String GetTimeString() {
			Date d = new Date(starttime * 1000);
			Date d2 = new Date(endtime * 1000);
			
			SimpleDateFormat sdf;
			
			final Calendar cal = Calendar.getInstance();
			int todays_day = cal.get(Calendar.DAY_OF_YEAR);
			
			cal.setTime(d);
			int day = cal.get(Calendar.DAY_OF_YEAR);
			
			if (day != todays_day)
				sdf = new SimpleDateFormat("EEE dd hh:mm", Locale.US);
			else
				sdf = new SimpleDateFormat("hh:mm", Locale.US);
			
			SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mmaaa", Locale.US);
			
			String time = show + " (" + sdf.format(d) + "-" + sdf2.format(d2) + ")";
			return time;
		}
		public int channelId;
		public long starttime;
		public long endtime;
		
		public String show;
		public String channel;
		public String id;
		public String startT;
		public String endT;
		public int entryid;
		public int options;
		public boolean isAvailable;
		public String URL;
	}
	
	public List<PVRecording> recordings;
	private long timerUpdate;
	
	/**
	 * timerUpdate starts at 0, so the first call returns true.
	 */
	public boolean NeedUpdate() {
		boolean ret = false;
		if (timerUpdate < System.currentTimeMillis()) {
			ret = true;
		}
		return ret;
	}
	
	public void SetNeedUpdate() {
		timerUpdate = 0;
	}
	
	public PVRecordings(boolean simulator) {
		this.simulator = simulator;
	}
	
	public void SetCredentials(String user, String pass) {
		this.user = user;
		this.pass = pass;
	}
	
	/**
	 * Either step failing schedules a retry in 30 seconds and skips the totals.
	 */
	public boolean Update() {
		boolean ret = false;
		if (GetConfigurations() == false) {
			timerUpdate = System.currentTimeMillis() + 30 * 1000;
			return ret;
		}
		if (GetListOfRecordings() == false) {
			timerUpdate = System.currentTimeMillis() + 30 * 1000;
			return ret;
		}
		ret = true;
		// The total is reset before summing, so it reflects only the list just fetched.
		if (recordings != null) {
			TotalRecordingSeconds = 0;
			for (int i = 0; i < recordings.size(); i++) {
				PVRecording r = recordings.get(i);
				TotalRecordingSeconds += r.GetRecordingLength();
			}
		}
		// One recording that is still unavailable is enough to poll again in 3 minutes, so its URL
		// is picked up soon after it ends.
		if (recordings != null) {
			for (int i = 0; i < recordings.size(); i++) {
				PVRecording r = recordings.get(i);
				if (r.isAvailable == false) {
					timerUpdate = System.currentTimeMillis() + 3 * 60 * 1000; // update every 3 minutes
					return ret;
				}
			}
		}
		timerUpdate = System.currentTimeMillis() + 8 * 60 * 1000; // update every 8 minutes
		return ret;
	}
	
	/**
	 * A recording matches only on the same channel id and the exact same start second.
	 */
	public boolean FindRecording(int channelid, long startime) {
		
		boolean ret = false;
		if (recordings != null) {
			for (int i = 0; i < recordings.size(); i++) {
				PVRecording r = recordings.get(i);
				if (r.channelId == channelid && r.starttime == startime)
					return true;
			}
		}
		return ret;
	}
	
	/**
	 * The whole list is replaced, so availability flags and URLs from the previous list are
	 * dropped until GetListOfRecordings fills them again.
	 */
	public boolean GetConfigurations() {
		
		recordings = JSONLogin.GetRecordingConfigs();
		
		return recordings != null;
	}
	
	/**
	 * Only recordings whose end time is already past (in seconds) are looked up with
	 * JSONLogin.GetPVRRecording, and the rest are marked unavailable. The result is true whenever
	 * a list exists, whatever each lookup returns.
	 */
	public boolean GetListOfRecordings() {
		boolean ret = false;
		
		Long ts = System.currentTimeMillis();
		
		if (recordings != null) {
			
			for (int i = 0; i < recordings.size(); i++) {
				PVRecording r = recordings.get(i);
				if (r.endtime < ts / 1000) {
					
					JSONLogin.GetPVRRecording(r);
				}
				else {
					r.isAvailable = false;
				}
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Removes only the first entry with this entryid, and only from the local list.
	 */
	public void RemoveRecording(int id) {
		if (recordings != null) {
			for (int i = 0; i < recordings.size(); i++) {
				PVRecording r = recordings.get(i);
				if (r.entryid == id) {
					recordings.remove(i);
					return;
				}
			}
		}
	}
}
