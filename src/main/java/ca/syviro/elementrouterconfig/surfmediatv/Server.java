/*
 * Represents one streaming server: its credentials, whether it is reachable, its latency, and its
 * per-channel stream paths and EPG lists. GetFullEPG fills these tables with generated data in
 * simulator mode, or else with data from DownloadFullEPG. DownloadFullEPG reads an unexpired cache
 * file or posts a GetEPG command, and CheckResponse validates the answer. Every post goes through
 * postDataPrivate, which trusts only the CA certificate bundled in the app assets and records the
 * latency. Downloaded EPG lists are merged into the existing ones by MergeEPGList. A failed
 * download sets order to -1, which IsReachable reports.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {
	/**
	 * id must be a decimal number, because it is parsed into index. order starts at 0, which
	 * IsReachable counts as reachable.
	 */
	public Server(Context ctx, String id, String url, String name, String key, String type, String AccountID, String Username, boolean simulator) {
		this.ctx = ctx;
		this.type = type;
		this.key = key;
		this.name = name;
		this.url = url;
		this.id = id;
		index = Integer.parseInt(id);
		
		order = 0;
		
		this.AccountID = AccountID;
		this.Username = Username;
		this.simulator = simulator;
	}
	
	Context ctx;
	public String type;
	public String id;
	public String url;
	public int index;
	public String name;
	public String key;
	public String AccountID;
	public String Username;
	public boolean simulator;
	
	public long GetLatency() {
		return latency;
	}
	
	public void SetServerUnreachable() {
		order = -1;
	}
	
	public void SetServerReachable() {
		order = 1;
	}
	
	/**
	 * order is -1 for unreachable, 0 until tested and 1 for reachable, so only -1 makes this
	 * false.
	 */
	public boolean IsReachable() {
		return (order >= 0);
	}
	
	public long latency;
	public int order;
	/**
	 * Both tables are keyed by boxed Integer channel ids. listUrls maps to a path string, and
	 * listEPG maps to a List of Channel.ChannelEPG.
	 */
	public Hashtable listUrls;
	public Hashtable listEPG;
	
	public boolean ServerHasChannel(int channelid) {
		boolean ret = false;
		
		if (listUrls != null) {
			Object c = listUrls.get(channelid);
			if (c != null)
				ret = true;
		}
		
		return ret;
	}
	
	public List GetEPG(int channelid) {
		
		return listEPG == null ? null : (List) listEPG.get(channelid);
	}
	
	/**
	 * Joins the server url and the channel path with "/" and rewrites an https scheme to http. The
	 * result is null when url is null.
	 */
	public String GetLiveUrl(int channelid) {
		
		String path = (String) listUrls.get(channelid);
		
		String fullurl = null;
		
		if (url != null) {
			fullurl = url + "/" + path;
			fullurl = fullurl.replace("https://", "http://");
		}
		
		return fullurl;
	}
	
	/**
	 * Sends the recording's raw channel and time strings. Only an answer with the expected secret
	 * and "success" sets URL to the server base (as http) plus the returned link. Otherwise the
	 * result is false and the recording is left unchanged, without setting JSONLogin's error.
	 */
	public boolean GetPVRRecording(PVRecordings.PVRecording recording) {
		
		boolean ret = false;
		JSONObject jsonObj = new JSONObject();
		String networkResponse;
		try {
			jsonObj.put("ver", "1.00");
			jsonObj.put("com", "GetPVRRecording");
			jsonObj.put("id", AccountID);
			jsonObj.put("sec", key);
			
			jsonObj.put("user", Username);
			jsonObj.put("chan", recording.channel);
			jsonObj.put("startT", recording.startT);
			jsonObj.put("endT", recording.endT);
			
			networkResponse = postDataPrivate(url + "/IPTVWebServices/WorkerWebServices.php", jsonObj.toString());
			
			if (networkResponse == null) {
				return false;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		try {
			JSONObject Obj = new JSONObject(networkResponse);
			String expectedSecret = "SERVER_SECRET_PLACEHOLDER";
			String sec;
			sec = Obj.getString("sec");
			if (sec.equals(expectedSecret)) {
				String sta;
				sta = Obj.getString("sta");
				if (sta.equals("success")) {
					String link;
					link = Obj.getString("url");
					String ser = url.replace("https://", "http://");
					recording.URL = ser + link;
					recording.isAvailable = true;
					ret = true;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
	
	
	/**
	 * Builds a keystore whose only entry is "ca.crt" from the assets, so only chains to that CA
	 * validate. On any exception it logs and returns null.
	 */
	private HttpsURLConnection setUpHttpsConnection(String urlString) {
		HttpsURLConnection urlConnection = null;
		try {
			// Load the CA certificate bundled in the assets
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = new BufferedInputStream(ctx.getAssets().open("ca.crt"));
			Certificate ca = cf.generateCertificate(caInput);
			System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			
			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			
			// Tell the URLConnection to use a SocketFactory from our SSLContext
			URL url = new URL(urlString);
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setSSLSocketFactory(context.getSocketFactory());
			
		} catch (Exception ex) {
			Log.e("HTTPURLS", "Failed to establish SSL connection to server: " + ex.toString());
		}
		
		return urlConnection;
	}
	
	/**
	 * The body is "json=" followed by the raw JSON text.
	 */
	private String postDataPrivate(String server, String data) throws IOException {
		URL url;
		
		String response = "";
		
		long BeforeTime = System.currentTimeMillis();
		
		HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		url = new URL(server);
		HttpsURLConnection urlConnection = setUpHttpsConnection(server);
		urlConnection.setHostnameVerifier(hostnameVerifier);
		
		// The connect and read steps each wait up to 8 seconds.
		urlConnection.setReadTimeout(8000);
		urlConnection.setConnectTimeout(8000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		OutputStream os = urlConnection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		writer.write("json=" + data);
		writer.flush();
		
		long AfterTime = System.currentTimeMillis();
		
		// The timing starts before the connection is set up and ends once the body is flushed,
		// before the response is read.
		latency = AfterTime - BeforeTime;
		
		int responseCode = urlConnection.getResponseCode();
		// Any status other than 200 gives an empty string, which CheckResponse then fails to
		// parse.
		if (responseCode == HttpsURLConnection.HTTP_OK) {
			
			StringBuilder sb = new StringBuilder();
			InputStream is = urlConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// readLine drops line breaks, so the body lines are joined without separators.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			
			response = sb.toString();
		}
		writer.close();
		return response;
	}
	
	public JSONObject DownloadFullEPG(String uri, String key, String userID) {
		
		// GetEPGCache returns "" when there is no valid cache, so saved is never null.
		String saved = GetEPGCache();
		
		String networkResponse = saved;
		if (networkResponse == null || networkResponse.length() == 0) {
			
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("ver", "1.00");
				jsonObj.put("com", "GetEPG");
				jsonObj.put("id", userID);
				jsonObj.put("sec", key);
				
				jsonObj.put("user", Username);
				
				networkResponse = postDataPrivate(uri + "/IPTVWebServices/WorkerWebServices.php", jsonObj.toString());
				
				if (networkResponse == null) {
					return null;
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			
		}
		
		JSONObject Obj = CheckResponse(networkResponse);
		// Only a fresh download is saved, because saved is empty only then. A cached answer
		// therefore never extends its own expiry.
		if (Obj != null && saved.length() == 0)
			SaveEPGCache(networkResponse);
		
		return Obj;
	}
	
	/**
	 * Posts a command in the json= form. Gives the answer, or null with JSONLogin's error set.
	 */
	public JSONObject PostCommand(String uri, JSONObject cmd) {
		try {
			return CheckResponse(postDataPrivate(uri, cmd.toString()));
		} catch (Exception ex) {
			JSONLogin.error = ex.toString();
			return null;
		}
	}
	
	/**
	 * The answer when it carries the expected secret and success, else null; a failure's own
	 * message goes to JSONLogin's error.
	 */
	private JSONObject CheckResponse(String networkResponse) {
		JSONObject Obj = null;
		try {
			Obj = new JSONObject(networkResponse);
			
			String sec;
			String expectedSecret = "SERVER_SECRET_PLACEHOLDER";
			sec = Obj.getString("sec");
			if (!sec.equals(expectedSecret)) {
				Obj = null;
			}
			else {
				String sta;
				sta = Obj.getString("sta");
				if (!sta.equals("success")) {
					// Uses the server's "err" text when present, otherwise the status value
					// itself.
					JSONLogin.error = Obj.optString("err", sta);
					Obj = null;
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			Obj = null;
		}
		
		return Obj;
	}
	
	/**
	 * Entries are matched by startT in three passes. First it drops old entries from the front
	 * until one also appears in the new list. Then it refreshes availB on old entries that are
	 * unavailable. Last it appends new entries from the front until one already exists. For
	 * example, old starts [10,20,30] and new [20,30] end as [20,30]: 10 is dropped, pass one stops
	 * at 20, and pass three finds 20 at once. The result is always true.
	 */
	private boolean MergeEPGList(List old_list, List new_list) {
		// search thru old_list and eliminate all expired EPGs
		for (int i = 0; i < old_list.size(); i++) {
			Channel.ChannelEPG oldEPG = (Channel.ChannelEPG) old_list.get(i);
			boolean found = false;
			for (int j = 0; j < new_list.size(); j++) {
				Channel.ChannelEPG newEPG = (Channel.ChannelEPG) new_list.get(j);
				if (newEPG.startT == oldEPG.startT) {
					oldEPG.availB = newEPG.availB;
					found = true;
					break;
				}
			}
			if (found)
				break;
			else {
				old_list.remove(i);
				i--;
			}
		}
		
		// search thru old_list and update all availability of entries
		for (int i = 0; i < old_list.size(); i++) {
			Channel.ChannelEPG oldEPG = (Channel.ChannelEPG) old_list.get(i);
			if (oldEPG.availB == false) {
				for (int j = 0; j < new_list.size(); j++) {
					Channel.ChannelEPG newEPG = (Channel.ChannelEPG) new_list.get(j);
					if (newEPG.startT == oldEPG.startT) {
						oldEPG.availB = newEPG.availB;
						break;
					}
				}
			}
		}
		
		// add new_list entries to old_list until reaching one that old_list already has
		for (int i = 0; i < new_list.size(); i++) {
			Channel.ChannelEPG newEPG = (Channel.ChannelEPG) new_list.get(i);
			boolean found = false;
			for (int j = 0; j < old_list.size(); j++) {
				Channel.ChannelEPG oldEPG = (Channel.ChannelEPG) old_list.get(j);
				if (newEPG.startT == oldEPG.startT) {
					oldEPG.availB = newEPG.availB;
					found = true;
					break;
				}
			}
			if (found)
				break;
			else
				old_list.add(newEPG);
		}
		return true;
	}
	
	public void SaveEPGCache(String response) {
		// The file is servercache plus the server id plus ".xml" in the app files directory, found
		// through JSONLogin's context.
		String filename = JSONLogin.ctx.getFilesDir().getAbsolutePath() + File.separator + "servercache" + id + ".xml";
		try {
			File file = new File(filename);
			
			file.createNewFile();
			
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			
			Long ts = System.currentTimeMillis() / 1000;
			// The first line stores an expiry of now plus 4 hours in epoch seconds, and the raw
			// response follows it.
			ts += 4 * 60 * 60;
			String timestamp = Long.toString(ts);
			bufferedWriter.write(timestamp);
			bufferedWriter.newLine();
			bufferedWriter.write(response);
			
			bufferedWriter.close();
			
		} catch (IOException e) {
			System.out.println("Error writing to file '" + filename + "'");
		}
	}
	
	/**
	 * Returns "" when the file is missing, empty, expired or unreadable. Otherwise it returns the
	 * lines after the expiry, joined without separators.
	 */
	public String GetEPGCache() {
		String line = "";
		String filename = JSONLogin.ctx.getFilesDir().getAbsolutePath() + File.separator + "servercache" + id + ".xml";
		
		try {
			File file = new File(filename);
			if (file.exists() == false)
				return line;
			
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			
			String timestamp = bufferedReader.readLine();
			
			if (timestamp == null) {
				bufferedReader.close();
				return "";
			}
			
			long ts = Long.parseLong(timestamp);
			long t = System.currentTimeMillis() / 1000;
			
			if (ts < t) {
				bufferedReader.close();
				return "";
			}
			
			String buf;
			while ((buf = bufferedReader.readLine()) != null) {
				line += buf;
			}
			bufferedReader.close();
			return line;
		} catch (FileNotFoundException ex) {
			System.out.println("Unable to open file '" + filename + "'");
		} catch (IOException ex) {
			System.out.println("Error reading file '" + filename + "'");
		}
		return "";
	}
	
	public boolean GetFullEPG() {
		
		boolean ret = false;
		
		// Simulator mode fills 100 channels with the same stream path. Every seventh channel (0,
		// 7, 14…) gets an empty EPG, and the others get 20 generated entries.
		if (simulator) {
			if (listUrls != null)
				listUrls.clear();
			else
				listUrls = new Hashtable();
			
			Channel.ChannelEPG nc;
			for (int i = 0; i < 100; i++) {
				String url = "rtmp://edge33.cloud4me.org:1635/static/CCTV9";
				listUrls.put(i, url);
			}
			
			if (listEPG != null)
				listEPG.clear();
			else
				listEPG = new Hashtable();
			
			for (int i = 0; i < 100; i++) {
				if (i % 7 == 0) {
					List nEPG = new ArrayList(0);
					listEPG.put(i, nEPG);
				} else {
					List nEPG = new ArrayList(20);
					for (int j = 0; j < 20; j++) {
						
						long n = System.currentTimeMillis() / 1000;
						n += 4 * 60 * 60; // add 4 hours
						
						// Each entry lasts one hour, stepping back from now plus 4 hours. For
						// example, j=0 covers n to n+3600 and j=1 covers n-3600 to n, and j=0, 7
						// and 14 are marked unavailable.
						long s = n - (j) * 60 * 60;
						long e = n - (j - 1) * 60 * 60;
						String url = "rtmp://edge33.cloud4me.org:1635";
						String urlpath = "/static/CCTV9";
						String available = "true";
						if (j % 7 == 0)
							available = "false";
						nc = new Channel.ChannelEPG("C " + Integer.toString(i) + "EPG" + Integer.toString(j), Long.toString(s), Long.toString(e), "Channel" + Integer.toString(i) + " Desc " + Integer.toString(j), "Drama,Comedy,", urlpath, available, url, i);
						nEPG.add(nc);
					}
					listEPG.put(i, nEPG);
				}
			}
			ret = true;
		} else {
			try {
				Hashtable temp_listUrls = new Hashtable();
				Hashtable temp_listEPG = new Hashtable();
				
				JSONObject res = DownloadFullEPG(url, key, AccountID);
				
				if (res == null) {
					SetServerUnreachable();
					return ret;
				}
				
				Channel.ChannelEPG nc;
				// "chan" lists channel ids in order, and "url" and "rl" are parallel arrays, so
				// position i in each belongs to orderChannels[i].
				JSONArray cs = res.getJSONArray("chan");
				List orderChannels = new ArrayList(1000);
				if (cs != null && cs.length() > 0) {
					for (int i = 0; i < cs.length(); i++) {
						Integer id = Integer.parseInt(cs.getString(i));
						orderChannels.add(id);
					}
				}
				cs = res.getJSONArray("url");
				if (cs != null && cs.length() > 0) {
					for (int i = 0; i < cs.length(); i++) {
						String url = cs.getString(i);
						int id = (int) orderChannels.get(i);
						Channel c = JSONLogin.GetChannel(id);
						// Channels that JSONLogin.GetChannel does not know are left out of both
						// tables.
						if (c != null)
							temp_listUrls.put(id, url);
					}
				}
				
				cs = res.getJSONArray("rl");
				if (cs != null && cs.length() > 0) {
					String urlpath = url.replace("https://", "http://");
					for (int i = 0; i < cs.length(); i++) {
						Object epg = cs.get(i);
						// A boolean in "rl" means the channel has no EPG, and it is stored as an
						// empty list.
						if (epg instanceof Boolean) {
							List nEPG = new ArrayList(0);
							int id = (int) orderChannels.get(i);
							Channel c = JSONLogin.GetChannel(id);
							if(c != null)
								temp_listEPG.put(id, nEPG);
						} else if (epg instanceof JSONArray) {
							int chanid = (int) orderChannels.get(i);
							JSONArray c = (JSONArray) epg;
							
							List nEPG = new ArrayList(c.length());
							for (int j = 0; j < c.length(); j++) {
								JSONObject item = c.getJSONObject(j);
								String name = item.getString("name"); // EPG Name
								// Commas in the name and the description become semicolons before
								// the entry is built.
								if(name.contains(","))
									name = name.replaceAll(",",";");
								String start = item.getString("start");
								String end = item.getString("end");
								String desc = item.getString("desc");
								if(desc.contains(","))
									desc = desc.replaceAll(",",";");
								String url = item.getString("url");
								String available = item.getString("avail");
								String type = "";
								if(item.has("type"))
									type = item.getString("type");
								nc = new Channel.ChannelEPG(name, start, end, desc, type, url, available, urlpath, chanid);
								nEPG.add(nc);
							}
							Channel ch = JSONLogin.GetChannel(chanid);
							if(ch != null)
								temp_listEPG.put(chanid, nEPG);
						}
					}
				}
				
				// The tables are replaced only when both downloads are non-empty; otherwise the
				// old tables stay and the result is still true. Channels missing from the download
				// keep their old EPG.
				if (temp_listEPG.size() > 0 && temp_listUrls.size() > 0) {
					if (listEPG == null)
						listEPG = temp_listEPG;
					else {
						// merge the EPG, don't lose showing EPGs in case pulling short list; a channel
						// that is new to the list takes its downloaded EPG
						Iterator<Integer> itr = temp_listEPG.keySet().iterator();
						while (itr.hasNext()) {
							Integer channelKey = itr.next();
							List list_old = (List) listEPG.get(channelKey);
							List list_new = (List) temp_listEPG.get(channelKey);
							if (list_old == null)
								listEPG.put(channelKey, list_new);
							else
								MergeEPGList(list_old, list_new);
						}
					}
					listUrls = temp_listUrls;
				}
				ret = true;
			} catch (Exception e) {
				System.out.println(e.toString());
				// server is down sadly
				SetServerUnreachable();
				ret = false;
			}
		}
		
		return ret;
	}
	
	
}
