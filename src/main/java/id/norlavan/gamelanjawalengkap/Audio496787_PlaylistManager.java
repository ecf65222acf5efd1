/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by intent action. Each step records a PlaylistLoadResult both in a
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * other components. Results go out as local broadcasts carrying the file name, playlist id or
 * status. The loaded or expanded playlist is kept in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist. Cancel intents are intercepted in onStartCommand on
 * the main thread, which flags the running loader or expander before the queued intent reaches the
 * worker.
 */
package id.norlavan.gamelanjawalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496787_PlaylistManager extends IntentService
{
	public static String getPrefix()
	{
		return "id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager.";
	}
	
	private static final String KEY_PREFIX=getPrefix();
	private static final String ACTION_CANCEL=KEY_PREFIX+"action.CANCEL";
	private static final String ACTION_LOAD=KEY_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND=KEY_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE=KEY_PREFIX+"action.SAVE";
	private static final String EXTRA_PREFIX="id.norlavan.gamelanjawalengkap.PlaylistManager.";
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS="STATUS";
	private static final String PREFS_NAME="id.norlavan.gamelanjawalengkap.Audio496787.PlaylistManager";
	/**
	 * Static, so the playlist is shared with callers outside the service and kept beyond any
	 * single service instance.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Holds the last value written by setStatus; broadcasts read it for their status extra.
	 */
	private volatile PlaylistLoadResult status=PlaylistLoadResult.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker; this class never clears
	 * it.
	 */
	private volatile boolean cancelled;
        private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy, on the main thread, cancel the
	 * loader or expander that the worker created.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;

	public Audio496787_PlaylistManager()
	{
		super("Audio496787_PlaylistManager");
	}

	/**
	 * A max age of 0 accepts the file whatever its timestamp. Without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context,String fileName)
	{
		Intent intent=new Intent(ACTION_LOAD,null,context,Audio496787_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	/**
	 * Opens the file, compares its stored timestamp with the time read just before opening, and
	 * loads only if the file is young enough. It returns null for a stale file, a missing file, an
	 * IOException, or a cancelled or failed open. A cancelled or failed open sets no status, so
	 * LOADING stays in place.
	 */
	private Playlist loadPlaylist(String fileName,long maxAgeMillisecs)
	{
		Playlist playlist=null;
		loader=new Playlist.Loader();
		if(loader!=null)
		{
			try
			{
				long currentTimeMillisecs=System.currentTimeMillis();
				loader.open(this,fileName);
				if(!loader.isCancelled()&&!loader.isFailed())
				{
					long ageMillisecs=currentTimeMillisecs-loader.timestamp;
					// A non-positive max age accepts any age. Otherwise a future timestamp, which
					// gives a negative age, counts as stale. For example, a max age of 86,400,000
					// and an age of 90,000,000 gives STALE.
					if(maxAgeMillisecs<=0L||(ageMillisecs>=0L&&ageMillisecs<=maxAgeMillisecs))
					{
						playlist=loader.load(this);
						setStatus(PlaylistLoadResult.FRESH);
						// The audio service is notified before onHandleIntent stores the playlist
						// and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistLoadResult.STALE);
					}
				}
			}
			catch(FileNotFoundException ex)
			{
				setStatus(PlaylistLoadResult.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistLoadResult.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call from any instance; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistLoadResult getStatus(ContextWrapper context)
	{
		PlaylistLoadResult status=PlaylistLoadResult.UNKNOWN;
		SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if(preferences!=null&&preferences.contains(KEY_STATUS))
		{
			status=PlaylistLoadResult.valueOf(preferences.getString(KEY_STATUS,PlaylistLoadResult.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist,String fileName)
	{
		if(playlist!=null&&fileName!=null&&!"".equals(fileName))
		{
			setStatus(PlaylistLoadResult.SAVING);
			loader=new Playlist.Loader(playlist);
			if(loader==null)
				return;
			try
			{
				loader.save(this,fileName);
				setStatus(PlaylistLoadResult.SAVED);
				Intent intent=new Intent();
				intent.setAction(KEY_PREFIX+"broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME,fileName);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistLoadResult.ERROR_SAVING);
		broadcastError(fileName,null);
	}

	/**
	 * commit writes the preference synchronously before returning, so the stored value is in place
	 * when the worker moves on.
	 */
	private void setStatus(PlaylistLoadResult newStatus)
	{
		status=newStatus;
		SharedPreferences preferences=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if(preferences!=null)
		{
			SharedPreferences.Editor editor=preferences.edit();
			if(editor!=null)
			{
				editor.putString(KEY_STATUS,newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read at call time, so each caller sets the failing status first.
	 */
	private void broadcastError(String fileName,String playlistId){
		Intent intent=new Intent();
		intent.setAction(KEY_PREFIX+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS,status.name());
		if(fileName!=null)
			intent.putExtra(EXTRA_FILENAME,fileName);
		if(playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * These helpers read shared preferences rather than the field, so any component holding a
	 * context can call them.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context)== PlaylistLoadResult.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistLoadResult status=getStatus(context);
		return status==PlaylistLoadResult.LOADING||status==PlaylistLoadResult.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistLoadResult status=getStatus(context);
		return status==PlaylistLoadResult.SAVING||status==PlaylistLoadResult.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone so the save can finish. Otherwise a
		// loader that is still loading or saving is marked cancelled.
		if(status!=PlaylistLoadResult.SAVING)
		{
			if(loader!=null)
			{
				if(loader.isLoading()||loader.isSaving())
					loader.state=Playlist.Loader.State.CANCELLED;
			}
		}
		if(expander!=null)
		{
			if(expander.isRunning()||expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			String action=intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistLoadResult.LOADING);
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the max age defaults to one day: 24*60*60*1000 = 86,400,000
				// ms.
				long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24L*60*60*1000);
				if(fileName!=null&&!"".equals(fileName))
				{
					Playlist playlist=loadPlaylist(fileName,maxAgeMilliSecs);
					// Cancellation is checked after loading, so a load that completed is still
					// reported as cancelled if a cancel arrived meanwhile.
					if(cancelled||(loader!=null&&loader.isCancelled())||(expander!=null&&expander.isCancelled()))
					{
						setStatus(PlaylistLoadResult.CANCELLED_LOADING);
						broadcastError(fileName,null);
					}
					else {
						if(playlist!=null)
						{
							Intent broadcast=new Intent();
							broadcast.setAction(KEY_PREFIX+"broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before the
							// broadcast goes out.
							currentPlaylist=playlist;
							broadcast.putExtra(EXTRA_FILENAME,fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							Intent broadcast=new Intent();
							broadcast.setAction(KEY_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra tells receivers why nothing loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS,status.name());
							broadcast.putExtra(EXTRA_FILENAME,fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					setStatus(PlaylistLoadResult.ERROR_LOADING);
					broadcastError(fileName,null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistLoadResult.EXPANDING);
				// Expansion builds on the shared current playlist; if there is none, it ends in
				// ERROR_EXPANDING with an error broadcast.
				Playlist originalPlaylist=currentPlaylist;
				if(originalPlaylist!=null)
				{
					Playlist playlist=null;
					String playlistId=originalPlaylist.id;
					// Each resource id is 0 when its extra is missing.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String fileName=intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a file name that is not empty. A null
					// name passes this test and ends in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding=!"".equals(fileName)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if(cancelled)
					{
						setStatus(PlaylistLoadResult.CANCELLED_EXPANDING);
						broadcastError(null,originalPlaylist.id);
						return;
					}
					else {
						if(originalPlaylist!=null)
						{
							Resources resources=getResources();
							if(resources!=null)
							{
								expander=new Playlist.Expander(originalPlaylist.id,originalPlaylist.title);
								if(expander!=null)
								{
									String[] files=resources.getStringArray(filesResId);
									String[] titles=resources.getStringArray(titlesResId);
									String[] descriptions=resources.getStringArray(descriptionsResId);
									String[] trackTypes=resources.getStringArray(trackTypesResId);
									// Index, repeat, shuffle and position are copied from the
									// original so the expanded playlist keeps its playback state.
									expander.currentIndex=originalPlaylist.currentIndex;
									expander.repeat=originalPlaylist.repeatMode;
									expander.shuffle=originalPlaylist.playlistMode;
									expander.position=originalPlaylist.position;
									playlist=expander.addTracks(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					}
					if(expander!=null&&expander.isCancelled())
					{
						setStatus(PlaylistLoadResult.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else {
						if(playlist!=null)
						{
							setStatus(PlaylistLoadResult.EXPANDED);
							// The audio service is told with the original playlist, before the
							// expanded one replaces it as current.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if(playlist!=null)
							{
								Intent broadcast=new Intent();
								broadcast.setAction(KEY_PREFIX+"broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Saving runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding)
								savePlaylist(playlist,fileName);
						}
						else {
							setStatus(PlaylistLoadResult.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistLoadResult.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves the shared current playlist; a null playlist or an empty or missing name
				// ends in ERROR_SAVING.
				setStatus(PlaylistLoadResult.SAVING);
				String fileName=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist,fileName);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if(intent!=null)
		{
			String action=intent.getAction();
			// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
			// load or expansion can be flagged while the worker is still busy with it.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled=true;
				if(loader!=null)
					loader.state=Playlist.Loader.State.CANCELLED;
				if(expander!=null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels anything still
				// running.
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent,flags,startId);
	}
}
