/*
 * Opens the 7Digital mobile store page for a release in a WebView and saves tracks bought there
 * through the system DownloadManager into a subfolder of the public Music directory. onCreate
 * registers the completion receiver (Gingerbread and later only), sets up the WebView clients and
 * the download listener, then loads the page. When the last enqueued download finishes, the
 * receiver shows a toast and opens a MediaScannerConnection. Its connected callback scans the
 * saved file, and its completion callback disconnects. Pro users lose the bottom bar and the
 * upgrade menu entry.
 */
package nl.telsarex.musictop100hits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import nl.telsarex.androidMusicAppModel.DataManager;

import org.apache.http.util.ByteArrayBuffer;

public class BuyTrack extends Activity implements MediaScannerConnection.MediaScannerConnectionClient {
	RelativeLayout botbar;
	RelativeLayout rlWebViewLoader;
	TopBar topbar;
	WebView wv;

	MediaScannerConnection conn;
	File musicPath;
	String filename;
	/**
	 * A path relative to the public storage directory; this subfolder is created on demand and
	 * used as the download destination.
	 */
	String downloadPath = Environment.DIRECTORY_MUSIC + "/Music Top 100 Hits Downloads";

	/**
	 * Id returned by the most recent enqueue; only the completion of that download triggers the
	 * toast and the scan.
	 */
	long lastDownload;

	// utils
	Context ctx;
	DataManager data;

	/**
	 * Cleared only when the user dismisses the pre-Gingerbread dialog with OK.
	 */
	boolean downloadSupport = true;
	
	String releaseId;	

	DownloadManager mgr;

	TextView tvProgress;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}

	@Override
	protected void onStop() {
		super.onStop();		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered only in the branch that also sets mgr, so a non-null mgr
		// shows whether to unregister.
		if (mgr != null) unregisterReceiver(onComplete);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.buy_track);
		ctx = this;
		// DownloadManager needs API 9 (Gingerbread); older devices get an explanatory dialog
		// instead, and mgr stays null.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){


			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("It appears your device is running Android 2.2, " +
					"downloading tracks is not supported in this version of android. " +
					"You can however buy tracks and download them on the 7Digital Store or in the 7Digital App")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							downloadSupport = false;
						}
					});

			final AlertDialog alert = builder.create();
			alert.show();
		}else{
			mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

			downloadSupport = true;
		}

		
		wv = (WebView)findViewById(R.id.wv7DigitalStore);
		rlWebViewLoader = (RelativeLayout)findViewById(R.id.rlWebViewLoader);
		releaseId = getIntent().getExtras().getString("releaseId");
		
		topbar = new TopBar(this);
		topbar.setTitle("7Digital Store");
		topbar.setInfoButton(false);
		
		data = DataManager.getInstance();
		data.setActiveActivity(this);

		initProLite();

		wv.setBackgroundResource(R.drawable.bg);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Loads every link inside this WebView instead of handing it to another app;
				// returning true marks the URL as handled.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel(); // Refuse pages with invalid certificates
			}
		});

		wv.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(final WebView view, final int progress){

				// Shows the loader overlay while the page is below 100 percent and hides it once
				// loading completes.
				if(progress < 100)
					rlWebViewLoader.setVisibility(View.VISIBLE);

				if(progress == 100)
					rlWebViewLoader.setVisibility(View.INVISIBLE);

			}
		});

		wv.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				// The name is built from the URL, the Content-Disposition header and the MIME
				// type. It is kept in a field because the media scan later rebuilds the file path
				// from it.
				filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

				String state = Environment.getExternalStorageState();

				// When storage is mounted but downloadSupport is false, neither the read-only nor
				// the shared branch matches, so the unsupported-device toast further down is
				// shown.
				if (Environment.MEDIA_MOUNTED.equals(state) && downloadSupport) {
					// We can read and write the media

					Toast.makeText(ctx, "Download started: " + filename, Toast.LENGTH_LONG).show();
					final Uri uri = Uri.parse(url);


					// Creates the subfolder first so that the destination URI points into an
					// existing directory.
					Environment.getExternalStoragePublicDirectory(downloadPath).mkdirs();
					musicPath = Environment.getExternalStoragePublicDirectory(downloadPath);
					
					// Allows Wi-Fi and mobile data but not roaming, and writes directly to
					// musicPath/filename.
					DownloadManager.Request req = new DownloadManager.Request(uri)
                    .setAllowedNetworkTypes(
                            DownloadManager.Request.NETWORK_WIFI |
                            DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setDescription("Music Top 100 Hits")                                   
                            .setDestinationUri(Uri.fromFile(new File(musicPath, filename)));
					lastDownload = mgr.enqueue(req);
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					Toast.makeText(ctx, "Failed to download: " + filename + " because your music folder is not writable", Toast.LENGTH_LONG).show();
				} else if (Environment.MEDIA_SHARED.equals(state)) {
					// Cannot download
					Toast.makeText(ctx, "Failed to download: " + filename + " because your device is currently being used as USB Diskdrive", Toast.LENGTH_LONG).show();
				}
				else if(downloadSupport == false){
					Toast.makeText(ctx, "Downloading is not supported on your device (Android 2.2) ", Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(ctx, "Failed to download: " + filename + " ERROR: " + state, Toast.LENGTH_LONG).show();
				}
			}
		});

		loadStore();
	}

	/**
	 * Load the 7Digital store page for this release in the webview
	 */
	private void loadStore(){
		// Builds the store URL from the current country code in DataManager and the release id
		// taken from the intent.
		wv.loadUrl("http://m.7digital.com/" + data.getCurrentCountryCode() + "/releases/" + releaseId +"/?partner=PARTNER_ID");
	}
	
	BroadcastReceiver onComplete=new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			// Ignores completions of other downloads; -1 is the default when the broadcast carries
			// no id.
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != lastDownload) return;
			Toast.makeText(ctxt, "Download has been completed, it has been moved to: " + downloadPath, Toast.LENGTH_LONG).show();
			startScan();
			}
	  };

	/**
	 * Download files from url to a local parh
	 * @param imageURL
	 * @param fileName
	 * @return whether the file was written
	 */
	public boolean DownloadFromUrl(final String imageURL, final String fileName) {
		// Reads the whole response into memory one byte at a time, then writes it to fileName in
		// one call; any IOException makes the method return false.
		try {
			final URL url = new URL(imageURL);
			final File file = new File(fileName);

			final long startTime = System.currentTimeMillis();
			Log.d("ImageManager", "download begining");
			Log.d("ImageManager", "download url:" + url);
			Log.d("ImageManager", "downloaded file name:" + fileName);
			/* Open a connection to that URL. */
			final URLConnection ucon = url.openConnection();

			/*
			 * Define InputStreams to read from the URLConnection.
			 */
			final InputStream is = ucon.getInputStream();
			final BufferedInputStream bis = new BufferedInputStream(is);

			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			final ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			/* Write the bytes read to the file. */
			final FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
			// The elapsed time is in whole seconds by integer division, so 1999 ms is logged as 1.
			Log.d("ImageManager", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
			return true;
		} catch (final IOException e) {
			Log.d("ImageManager", "Error: " + e);
			return false;
		}
	}

	/*
	 * initialize the views for Pro and Lite
	 */
	private void initProLite(){

		// check sub-version (PRO)
		if(data.isPro()){

			// display pro
			botbar = (RelativeLayout)findViewById(R.id.botBar);
			// GONE also frees the space the bar took up in the layout.
			botbar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu (final Menu menu) {
		if (data.isPro()){
			menu.removeItem(R.id.cbUpgrade);
		}

		return true;
	}
	
	private void startScan() {
	    // Disconnects any earlier connection before opening a new one. connect returns before the
	    // connection is ready, so the scan waits for onMediaScannerConnected.
	    if (conn != null) conn.disconnect();
	    conn = new MediaScannerConnection(this, this);
	    conn.connect();
	}

	public void onMediaScannerConnected() {
		try {
			// Scans the file from the latest onDownloadStart, because each new download overwrites
			// musicPath and filename.
			conn.scanFile(musicPath + "/" + filename, null);
			System.out.println(Environment.DIRECTORY_MUSIC + "/" + filename);
		}
		catch (final IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void onScanCompleted(String path, Uri uri) {
	    Log.w("Media", path);
	    Log.w("Media", String.valueOf(uri));
		// Closes the connection once its single scan has finished.
		conn.disconnect();
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu){	
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.country_context, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item){

		if(item.getItemId() == R.id.cbInformation){

			// display sixpack information
			final Intent intentSixpackInfo = new Intent(this, SixPackInfo.class);
			startActivity(intentSixpackInfo);
		}
		else if (item.getItemId() == R.id.cbUpgrade) {
			final Intent intentUpgrade = new Intent(this, Upgrade.class);
			startActivity(intentUpgrade);
		}

		return true;
	}
}
