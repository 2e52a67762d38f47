package ca.syviro.elementrouterconfig.surfmediatv;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account, shared by every screen: its channels, the servers that carry them, the
 * guide data and the recordings. Commands go to the account service through Server's HTTPS code.
 */
public class JSONLogin {

	public static Context ctx;
	public static List<Channel> listChannels = new ArrayList<Channel>();
	public static List<Server> listServers = new ArrayList<Server>();
	public static PVRecordings recordings;
	/** 3 after a recording was scheduled, 4 after it failed; MainChannelList shows it and clears it. */
	public static int RecordingStatus;
	public static int MaxAllowedRecordingHours;

	static String error = "";
	private static Server service;
	private static String user, pass;

	/**
	 * Signs in at the service address (https://host) and builds the account's channels and
	 * servers, then loads the guide, the recordings and the channel logos. False with GetError()
	 * set when the service refuses.
	 */
	public static boolean SignIn(Context context, String address, String username, String password, boolean simulator) {
		ctx = context.getApplicationContext();
		user = username;
		pass = password;
		service = new Server(ctx, "0", address, "service", "", "", "", username, false);
		JSONObject res = Command("Login", new JSONObject());
		if (res == null)
			return false;
		try {
			String account = res.getString("id");
			List<Server> servers = new ArrayList<Server>();
			JSONArray a = res.getJSONArray("servers");
			for (int i = 0; i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				servers.add(new Server(ctx, s.getString("id"), s.getString("url"), s.getString("name"), s.getString("key"), s.getString("type"), account, username, simulator));
			}
			List<Channel> channels = new ArrayList<Channel>();
			a = res.getJSONArray("chan");
			for (int i = 0; i < a.length(); i++) {
				JSONObject c = a.getJSONObject(i);
				channels.add(new Channel(ctx, c.getString("id"), c.getString("name"), c.getString("desc"), c.getString("logo"), c.getString("largelogo"), c.getString("type"), c.getString("servers"), c.getString("num")));
			}
			MaxAllowedRecordingHours = res.getInt("maxhours");
			listServers = servers;
			listChannels = channels;
		} catch (Exception e) {
			error = e.toString();
			return false;
		}
		recordings = new PVRecordings(simulator);
		recordings.SetCredentials(username, password);
		UpdateEPG();
		recordings.Update();
		Channel.HTTPPath = address.replace("https://", "http://") + "/IPTVWebServices";
		for (Channel c : listChannels) {
			try {
				c.downloadIcon();
			} catch (Exception e) {
				Log.e("JSONLogin", "No logo " + c.logo + ": " + e);
			}
		}
		return true;
	}

	/** Posts one account command; the answer, or null with the error set. */
	private static JSONObject Command(String com, JSONObject cmd) {
		error = "No answer from " + service.url;
		try {
			cmd.put("ver", "1.00");
			cmd.put("com", com);
			cmd.put("user", user);
			cmd.put("pass", pass);
		} catch (JSONException e) {
			return null;
		}
		return service.PostCommand(service.url + "/IPTVWebServices/WebServices.php", cmd);
	}

	public static String GetError() {
		return error;
	}

	/** Loads every server's guide data, marking each server reachable or not. */
	public static void UpdateEPG() {
		for (Server s : listServers) {
			if (s.GetFullEPG())
				s.SetServerReachable();
		}
	}

	public static Channel GetChannel(int id) {
		for (Channel c : listChannels) {
			if (c.chanid == id)
				return c;
		}
		return null;
	}

	/** The channel's guide from the first reachable server that has it, by start time. */
	public static List GetEPG(Channel chan) {
		for (Server s : listServers) {
			List epg = s.IsReachable() ? s.GetEPG(chan.chanid) : null;
			if (epg != null) {
				Collections.sort(epg);
				return epg;
			}
		}
		return null;
	}

	public static String GetLiveURL(int chanid) {
		for (Server s : listServers) {
			if (s.IsReachable() && s.ServerHasChannel(chanid))
				return s.GetLiveUrl(chanid);
		}
		return null;
	}

	/**
	 * The selected show's URL: live, a finished show's recording, or "" for one not over. The
	 * guide data is cached first, as for a drawn row, since the row may not be drawn yet.
	 */
	public static String GetChannelEPGSelectedURL(int chanid) {
		Channel c = GetChannel(chanid);
		if (c == null)
			return "";
		c.CacheData();
		return c.GetURL(System.currentTimeMillis() / 1000, 0);
	}

	public static void SetChannelEPGSelected(int chanid, int index) {
		Channel c = GetChannel(chanid);
		if (c != null)
			c.SetChannelIndex(index);
	}

	public static String GetDialogDisplayString(int chanid, int buttonindex) {
		Channel c = GetChannel(chanid);
		return c == null ? "" : c.GetDialogDisplayString(buttonindex);
	}

	public static void EPGIndexMoveLeft(int chanid) {
		Channel c = GetChannel(chanid);
		if (c != null)
			c.MoveLeft();
	}

	public static void EPGIndexMoveRight(int chanid) {
		Channel c = GetChannel(chanid);
		if (c != null)
			c.MoveRight();
	}

	/** The recordings, refreshed first when asked and they are due. */
	public static PVRecordings GetRecordings(boolean update) {
		if (update && recordings != null && recordings.NeedUpdate())
			recordings.Update();
		return recordings;
	}

	public static void UpdateRecordings() {
		if (recordings != null)
			recordings.Update();
	}

	public static List<PVRecordings.PVRecording> GetRecordingConfigs() {
		JSONObject res = Command("GetRecordings", new JSONObject());
		if (res == null)
			return null;
		List<PVRecordings.PVRecording> list = new ArrayList<PVRecordings.PVRecording>();
		try {
			JSONArray a = res.getJSONArray("rec");
			for (int i = 0; i < a.length(); i++) {
				JSONObject r = a.getJSONObject(i);
				list.add(new PVRecordings.PVRecording(r.getString("id"), r.getString("chan"), r.getString("startT"), r.getString("endT"), r.getString("show"), r.getString("options")));
			}
		} catch (JSONException e) {
			error = e.toString();
			return null;
		}
		return list;
	}

	/** Asks the servers that carry the recording's channel for its URL. */
	public static boolean GetPVRRecording(PVRecordings.PVRecording recording) {
		for (Server s : listServers) {
			if (s.IsReachable() && s.ServerHasChannel(recording.channelId) && s.GetPVRRecording(recording))
				return true;
		}
		return false;
	}

	public static boolean DeleteRecording(String id) {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("rid", id);
		} catch (JSONException e) {
			return false;
		}
		return Command("DeleteRecording", cmd) != null;
	}

	public static boolean SetNewRecording(String channel, String starttime, String endtime, String show, String options) {
		JSONObject cmd = new JSONObject();
		try {
			cmd.put("chan", channel);
			cmd.put("startT", starttime);
			cmd.put("endT", endtime);
			cmd.put("show", show);
			cmd.put("options", options);
		} catch (JSONException e) {
			return false;
		}
		return Command("SetRecording", cmd) != null;
	}
}
