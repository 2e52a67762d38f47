/*
 * Keeps a local mirror of an HLS stream in the app cache folder. A handler poll repeats every
 * interval and downloads the remote playlist into a temp file. Parsem3u8 then scans that file for
 * segment names and fetches each new segment on a thread-pool task. Once every tracked segment has
 * finished, DownloadFinished renames the temp playlist to the local playlist name and asks the
 * owner to start the player, once per Start. Config must run before Start, because it creates the
 * handler, the cache folder and the temp file.
 */
package ca.syviro.elementrouterconfig.surfmediatv;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HLSCache {

    public String url;
    public String urlPrefix;
    public String urlFileName;
    public String m3u8file;
    /**
     * Path made by ClearCache; every playlist download is written here, and DownloadFinished
     * recognises a playlist completion by an exact match with this path.
     */
    public String tempfile;
    public String cachedir;

    /**
     * Segment downloads started but not yet reported finished; it is clamped so it never goes
     * below zero.
     */
    public int    OutStandingDownloads;
    /**
     * Largest gap in whole seconds between a segment's start and finish, e.g. started at 100 and
     * finished at 103 gives 3.
     */
    public long   highest_latency;
    public boolean isCancelled;
    /**
     * Armed when a parse starts at least one new segment, and cleared after the rename.
     */
    public boolean RenameMain;
    public boolean PlayerStarted;
    public boolean ReadyToPlayer;

    private Handler mHandler;

    Context context;
    MainChannelList parent;

    /**
     * Holds Item objects only; every read casts back to Item.
     */
    ArrayList<Object> lst = new ArrayList<Object>();

    /**
     * Generation number of the latest parse; items tagged with an older value are candidates for
     * cleanup.
     */
    private int counter = 1;
    private int mInterval = 10000;

    // channel info
    Channel channel;

    /**
     * Leaves everything unset; Config must be called before Start or Stop.
     */
    HLSCache() {
    }

    public void Config(Context c, MainChannelList owner) {
        context = c;
        parent  = owner;
        // The handler binds to the calling thread's looper, so the polls run on that thread.
        mHandler = new Handler();
        File dir = c.getCacheDir();
        cachedir = dir.getPath() + "/stream";
        isCancelled = false;

        ClearCache();
    }

    /**
     * Empties the stream folder, or replaces a plain file of that name with a folder, then creates
     * a fresh temp file. If anything throws, the error is swallowed and tempfile keeps its
     * previous value.
     */
    public void ClearCache() {
        try {
            File tempdir = new File(cachedir);

            if (tempdir.exists()) {
                if (!tempdir.isDirectory()) {
                    tempdir.delete();
                    tempdir.mkdirs();
                } else {
                    String children[] = tempdir.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(cachedir, children[i]).delete();
                    }
                }
            } else
                tempdir.mkdirs();

            File tempFile = File.createTempFile("temp", "m3u8", tempdir);
            tempfile = tempFile.getPath();
        } catch (Exception e) {
        }
    }


    /**
     * Local playlist path, which exists only after DownloadFinished has renamed the temp file to
     * it.
     */
    public String GetPath() {
        return cachedir + "/" + m3u8file;
    }

    /**
     * The flag stops the poll from rescheduling itself and makes running download loops return
     * early; then every cached file is deleted, the temp playlist included.
     */
    public void Stop() {
        isCancelled = true;
        // a Start within one interval must not find the old poll still waiting
        mHandler.removeCallbacks(mStatusChecker);

        File tempdir = new File(cachedir);

        if (tempdir.exists()) {
            if (!tempdir.isDirectory()) {
                tempdir.delete();
                tempdir.mkdirs();
            } else {
                File filenames[] = tempdir.listFiles();
                for (File tmpf : filenames)
                    tmpf.delete();
            }
        }
    }

    public void SetPlayerData(Channel chan) {
        channel = chan;
    }

    /**
     * Resets all per-stream state and runs the first poll directly, which also schedules the next
     * one. The two player flags are reset afterwards; the first download reports back later
     * through onPostExecute.
     */
    public void Start(String _url) {

        lst.clear();
        highest_latency = 0;
        counter = 0;
        isCancelled = false;
        url = _url;
        OutStandingDownloads = 0;

        // The url must contain a slash and ".m3u8" after it; otherwise substring throws.
        urlPrefix = url.substring(0, url.lastIndexOf("/"));
        urlFileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".m3u8"));
        m3u8file = url.substring(url.lastIndexOf("/") + 1);

        mStatusChecker.run();

        PlayerStarted = false;
        ReadyToPlayer = false;
    }

    /**
     * The playlist path and the segment path meet here. A finished playlist is parsed and may arm
     * RenameMain. A finished segment is marked done and its latency recorded, and then, if armed
     * and no item is still pending, the temp playlist becomes the local playlist.
     */
    private void DownloadFinished(String filename) {
        try {
            if (!filename.equals(tempfile)) {
                for (int c = 0; c < lst.size(); c++) {
                    Item item = (Item) lst.get(c);
                    // Matches by segment name; the break stops at the first match, so only one
                    // item is updated.
                    if (item != null && item.status >= 1 && item.filename.equals(filename)) {
                        item.ts_end = System.currentTimeMillis() / 1000;
                        item.status = 2;
                        long s = item.ts_start;
                        long e = item.ts_end;

                        long latency = (e - s);

                        if (highest_latency < latency) {
                            highest_latency = latency;
                            Log.d("HighestLatency", Long.toString(highest_latency));
                        }

                        Log.d("Download", "Finished file " + filename);

                        // we are ready to start the player
                        ReadyToPlayer = true;
                        OutStandingDownloads--;
                        if (OutStandingDownloads < 0)
                            OutStandingDownloads = 0;
                        break;
                    }
                }

                if (RenameMain) {
                    boolean rename = true;
                    for (int c = 0; c < lst.size(); c++) {
                        Item item = (Item) lst.get(c);
                        // Any item still at status 1, from this parse or an earlier one, holds the
                        // rename back.
                        if (item != null && item.status < 2) {
                            rename = false;
                            break;
                        }
                    }
                    if (rename == true) {
                        File f = new File(tempfile);
                        File to = new File(cachedir + "/" + m3u8file);
                        // After the rename no file exists at tempfile, and the next playlist
                        // download creates it again.
                        boolean success = f.renameTo(to);

                        if (success == false) {
                            Log.d("DownloadFinished", "Error renaming file");
                        }

                        Log.d("DownloadFinished", "Successfully renamed file");

                        // Needs at least one finished segment and no earlier start since the last
                        // Start.
                        if ((PlayerStarted == false) && (ReadyToPlayer))
                        {
                            // start player

                            PlayerStarted = true;
                            // Uses the channel given through SetPlayerData, which must be set
                            // before this point.
                            parent.StartPlayer(channel.GetURL(), channel.chanid);
                        }

                        RenameMain = false;

                    }
                }
            } else {
                // A result of 0 (nothing new) or -1 (failure) leaves the rename unarmed.
                int ret = Parsem3u8(tempfile);
                if (ret > 0)
                    RenameMain = true;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Uses the parallel pool instead of the default serial executor, so segment downloads and
     * playlist polls overlap.
     */
    @TargetApi(11)
    void startMyTask(AsyncTask asyncTask) {
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    private void Update() {
		/* fetch the playlist into the temporary file */
        AsyncTask downloadTask = new DownloadFile(this, url, tempfile, tempfile);
        startMyTask(downloadTask);
    }

    /**
     * Each run starts one playlist download and reposts itself mInterval ms later. The chain ends
     * when a run finds isCancelled set or Stop removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            if (!isCancelled) {
                Update();
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Returns how many new segments it started, or -1 on any exception. A name is read from each
     * occurrence of urlFileName through the next "ts" inclusive, so with urlFileName chan the text
     * chan_001.ts yields chan_001.ts.
     */
    public int Parsem3u8(String file) {
        int ret = 0;
        try {
            String data = getStringFromFile(file);
            int s = 0;

            // increment counter
            counter++;

            while (true) {
                int i = data.indexOf(urlFileName, s);
                // The scan ends once no match lies strictly after s; s moves to the previous "ts"
                // position after each name.
                if (i <= s)
                    break;
                int e = data.indexOf("ts", i);
                boolean found = false;
                String filename = data.substring(i, e + 2);

                // skip segment names that would resolve outside the cache folder
                if (!isInCacheDir(new File(cachedir, filename))) {
                    s = e;
                    continue;
                }

                // check if the item is already in the list
                for (int c = 0; c < lst.size(); c++) {
                    Item item = (Item) lst.get(c);
                    // Refreshing the generation tag keeps a segment the playlist still lists out
                    // of the cleanup below.
                    if ((item.status >= 1) && item.filename.equals(filename)) {
                        found = true;
                        item.unique = counter;
                        break;
                    }
                }

                if (found == false) {

                    Item item = new Item();

                    item.filename = filename;
                    item.ts_start = System.currentTimeMillis() / 1000;
                    item.status = 1;
                    item.unique = counter;

                    lst.add(item);

                    // lets download the file
                    String full = urlPrefix + "/" + filename;
                    String to   = cachedir + "/" + filename;

                    AsyncTask downloadTask = new DownloadFile(this, full, to, filename);

                    startMyTask(downloadTask);
                    // Counted here, then counted down in DownloadFinished.
                    OutStandingDownloads++;

                    Log.d("Download", "Started download file " + filename);
                    ret++;
                }
                s = e;
            }

            // now check for items that are no longer in the index file
            for (int c = 0; c < lst.size(); c++) {
                Item item = (Item) lst.get(c);
                int u = item.unique;
                if ((u != counter) && (item.status > 1)) {
                    File f = new File(cachedir + "/" + item.filename);
                    f.delete();
                    lst.remove(c);
                    c--;
                }
            }
        } catch (Exception e) {
            ret = -1;
        }
        return ret;
    }

    /**
     * One HTTP GET whose body is written to path. The id goes back to DownloadFinished: the
     * playlist task passes tempfile and segment tasks pass the bare segment name.
     */
    public class DownloadFile extends AsyncTask<Void, Void, Boolean> {

        HLSCache parent;
        String url;
        String path;
        String id;

        DownloadFile(HLSCache _parent, String _url, String _path, String _id) {
            parent =_parent;
            url = _url;
            path = _path;
            id = _id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            InputStream input = null;
            OutputStream output =  null;
            HttpURLConnection connection = null;

            try {

                URL _url = new URL(url);
                connection = (HttpURLConnection) _url.openConnection();
                connection.connect();

                Log.d("DownloadFile", "connect");

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("DownloadFile", "Response False");
                    return false;
                }

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                Log.d("DownloadFile", "filelength = " +  Integer.toString(fileLength));

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(path);

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // stop if the cache was cancelled
                    if (isCancelled)
                    {
                        input.close();
                        return false;
                    }

                    total += count;
                    output.write(data, 0, count);
                }
                return true;

            } catch (Exception e) {
                return false;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only successful downloads are reported; a failed segment keeps status 1, and
            // Parsem3u8 treats it as already present.
            if (result) {
                parent.DownloadFinished(id);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs only if the task is cancelled through AsyncTask; it sets the shared flag, which
            // also halts polling.
            parent.isCancelled = true;
        }

    }

    /**
     * Rejoins lines with "\n", so every line, the last included, ends with a newline.
     */
    public String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }

    /**
     * Canonical paths resolve ".." and symlinks. A name such as ../x.ts is rejected, and the
     * separator check also rejects the folder itself and siblings whose names merely start with
     * the same text.
     */
    private boolean isInCacheDir(File f) throws IOException {
        String base = new File(cachedir).getCanonicalPath();
        String target = f.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    public String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }
    /**
     * status 1 means downloading and 2 means finished; unique holds the generation of the last
     * parse that listed the segment.
     */
    class Item
    {
        public String filename;
        public long ts_start;
        public long ts_end;
        public long status;
        public int unique;
    }

}
