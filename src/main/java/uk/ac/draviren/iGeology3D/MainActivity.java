/*
 * Shows a geology map drawn with OpenGL on top of a live camera preview, positioned either by the
 * device's location providers or by coordinates passed in the launching intent. onCreate builds
 * the camera and GL views, two tile caches (geology bitmaps at zoom 15 and elevation data at zoom
 * 12) and the location and orientation listeners. onResume and onPause start and stop the camera,
 * location updates, sensors and a delayed task on the shared handler. Locations flow through
 * onLocationReceived into the renderer, tile requests pass cached tiles to the renderer and
 * advance the loading dialog, and pending flags make the splash, welcome, GPS-settings and
 * GPS-waiting dialogs appear one after another.
 */
package uk.ac.draviren.iGeology3D;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import uk.ac.draviren.MapTileCache.GeologyInfo;
import uk.ac.draviren.MapTileCache.InfoTask;
import uk.ac.draviren.MapTileCache.TileBytes;
import uk.ac.draviren.MapTileCache.TileCacheManager;

public class MainActivity extends Activity 
{
	/**
	 * Provider name given to locations built from intent coordinates, so applyPreferences,
	 * onLocationReceived and updateTitle can tell a fixed position from a live fix.
	 */
	static private String STATIC_PROVIDER_NAME = "IGEOLOGY3D STATIC";
	/**
	 * Static, so it outlives one activity instance: onCreate queues the welcome dialog only while
	 * this is still true and storage is mounted, then clears it.
	 */
	static private boolean firstLaunch = true;

	// Preferences
	private SharedPreferences preferences;
    /**
     * Set by applyPreferences from string preferences, then pushed to the renderer and shown in
     * the title.
     */
    private int heightAboveGround;
    private float transparency;
    /**
     * Boxed so that null means no preference read yet; applyPreferences uses that null to force
     * its first assignment and the restart of location updates.
     */
    private Boolean gpsOn;
    private Boolean cameraOn;
    private float motion;
	
	// Display
	private CameraPreview cameraView;
    private GLSurfaceView glView;
	MapRenderer mapRenderer;
    private Bitmap blankMapBitmap;
    
    // Map tiles
    TileCacheManager mapTileCache;
    private TileViewListener geologyTileLoader;

    // DEM tiles
    TileCacheManager demTileCache;
    private TileDownloadListener demTileLoader;

    // Location services
    Location myLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
	/**
	 * Best accuracy seen so far in metres; onLocationReceived only lowers it with Math.min, and
	 * the 10000 start value stands for no fix yet in the waiting dialog text.
	 */
	private float accuracyMetres = 10000;
    /**
     * Set once the first location from the GPS provider arrives; after that requestGpsUpdates
     * registers only the GPS provider, with time and distance thresholds.
     */
    private boolean hasGpsFix = false;
    
    // Sensors
    private OrientationSensor orientationSensor;
	
    // State variables
    Handler handler = new Handler();
	Dialog splashDialog;
    ProgressDialog loadingDialog;
    private ProgressDialog retrievingDialog;
    private ProgressDialog gpsDialog;
    /**
     * Set when the recentre dialog is offered automatically, so onLocationReceived offers it at
     * most once per activity instance.
     */
    boolean recentreOffered = false;
    /**
     * These four flags order the startup dialogs: showStartupDialog and showGpsWaiting defer a
     * dialog while an earlier one is pending, and showNextStartupDialog shows the first still
     * pending.
     */
    boolean splashPending = false;
    boolean welcomePending = false;
    boolean gpsDialogPending = false;
    boolean gpsWaitPending = false;
	private String baseTitle = null;
	/**
	 * Counts tiles delivered; onTileLoaded compares it with the loading dialog's maximum.
	 */
	int tilesLoaded = 0;
	int tilesTotal = 0;
	boolean networkDialogShown = false;    
	/**
	 * Quarter-turn index from 0 to 3, recomputed in onResume from the display rotation and passed
	 * to the renderer.
	 */
	private int baseOrientation = 0;
	
    // Resources
    Bitmap unknownBitmap;
    Bitmap loadingBitmap;
    TileBytes blankDemTile;

	// Geology identification
	GeologyInfo geologyInfo;
    private InfoTask identifyTask;
    private GeologyInfoCallback geologyIdentifier;
    private Runnable refreshTask = new PeriodicRefreshTask(this);
	
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		// Only the latitude extra is checked here; an intent carrying it shows a fixed place, so
		// the splash is skipped.
		if (!getIntent().hasExtra("uk.ac.draviren.igeology3d.latitude"))
		{
			// Show splash screen at startup.
			showStartupDialog(9);
		}
		
		// With readAgain false the XML defaults are written only when they have not been set
		// before, so stored user values are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Start with no location.
		myLocation = null;
		
		// Set up window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout and preview sizing below assume landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The title text is kept as the prefix that updateTitle extends with height and GPS
		// status.
		baseTitle = (String) getTitle();
		// The display size bounds the preview size chosen next and is used to centre the views.
		int maxWidth = getWindowManager().getDefaultDisplay().getWidth();
		int maxHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		// Set up camera.
        Camera.Size cameraRes = CameraPreview.chooseBestPreviewSize(maxWidth, maxHeight);
		cameraView = new CameraPreview(this, cameraRes);
		// The camera surface stays below; glView is set as a media overlay further down so the map
		// draws above the preview.
		cameraView.setZOrderMediaOverlay(false);
		
		// Set up map view.
        glView = new GLSurfaceView(getApplicationContext());
        glView.setGLWrapper(new GlWrapFactory(this));
        // Eight bits for each of red, green, blue and alpha with a 16-bit depth buffer and no
        // stencil; the alpha channel together with the translucent format lets the camera show
        // through the map.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        // Load bitmaps from resources.
	    Bitmap blankMapLoader = BitmapFactory.decodeResource(getResources(), R.drawable.blankmap);
	    // A mutable ARGB_8888 copy is kept for the renderer and the decoded original is recycled
	    // at once; the copy is recycled in onDestroy.
	    blankMapBitmap = blankMapLoader.copy(Bitmap.Config.ARGB_8888, true);
        blankMapLoader.recycle();
        Bitmap markBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.infoicon2);
        
        // Set up renderer.
		mapRenderer = new MapRenderer(baseOrientation, blankMapBitmap, markBitmap);
        // At this point the preference fields still hold their initial values; applyPreferences
        // pushes the stored values to the renderer whenever it runs.
        mapRenderer.setCameraHeight(heightAboveGround);
        mapRenderer.setOpacity(transparency);
        mapRenderer.setSmoothing(motion);
        glView.setRenderer(mapRenderer);
        glView.setZOrderMediaOverlay(true);
        
		// Overlay both views (depends on the order added) and center both views horizontally.  
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cameraRes.width, cameraRes.height);
		// Both views share one LayoutParams so the map lies exactly over the preview; for example
		// a 1280-pixel-wide screen and a 1024-pixel preview give a left margin of (1280 - 1024) /
		// 2 = 128.
		if (cameraRes.width < maxWidth)
		{
			// If camera preview less than max screen width,
			// centre horizontally using layout margins.
			lp.setMargins((maxWidth - cameraRes.width) / 2, 0, 0, 0);
		}
		// The camera view is added first, so the GL view added after it sits on top.
		addContentView(cameraView, lp);
		addContentView(glView, lp);
        
        // Placeholders passed to getTile: the loading image while a tile is on its way, the
        // unknown image as the fallback.
        unknownBitmap = BitmapFactory.decodeResource(getResources(), R.raw.mapunknown);
        loadingBitmap = BitmapFactory.decodeResource(getResources(), R.raw.maploading);

        // Start map tile loading.
        geologyTileLoader = new TileViewListener(this);
        // Geology bitmap tiles, delivered to geologyTileLoader; requestMapTiles queries this cache
        // at zoom 15.
        mapTileCache = new TileCacheManager(
        		geologyTileLoader,
                "http://tiles.maps.example/AR_UK",
                "ARGeology",
                500,
                16,
                TileCacheManager.bitmapCodec);

        // Start DEM tile loading.
        blankDemTile = new TileBytes();
        // Used as the fallback tile in requestDemTiles, which counts it as loaded but never draws
        // it.
        blankDemTile.valid = true;
        demTileLoader = new TileDownloadListener(this);
        demTileCache = new TileCacheManager(
        		demTileLoader,
                "http://tiles.maps.example/AR_UK_DTM",
                "DEM",
                200,
                4,
                TileCacheManager.demCodec);
        
        // Start location services.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // One listener serves both the GPS and network providers and hands each fix to
        // onLocationReceived.
        locationListener = new LocationUpdateListener(this);
        
        // Start sensors.
        orientationSensor = new OrientationSensor();
        // The renderer reads the device orientation from this listener; it only receives readings
        // after onResume registers it with the sensor manager.
        mapRenderer.setOrientationSensor(orientationSensor);
		
		// Make sure SD or emulated SD is available.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{	
			// No SD card, show warning dialog.
			showDialog(1);
		}
		else
		{		
			// Wait until SD storage is prepared before
			// calling applyStartIntent() for the first time.
			applyStartIntent(getIntent());
			// The welcome dialog is queued behind the splash by showStartupDialog, so it only
			// appears once the splash is no longer pending.
			if (firstLaunch)
			{
				showStartupDialog(8);
				firstLaunch = false;
			}
		}
    }

    /**
     * A new intent re-runs applyStartIntent, so coordinates delivered to a running activity
     * recentre the map.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);	
		applyStartIntent(intent);
    }
    
    /**
     * Builds a fixed location from intent extras or falls back to the last known GPS location,
     * writes the matching gpson preference and feeds any location to onLocationReceived; returns
     * that location, which may be null.
     */
    private Location applyStartIntent(Intent intent)
    {
		// Use static location from Intent, suppress GPS?
		Location startLocation = null;
		// -1000 is below any valid latitude or longitude, so a missing extra fails the test below;
		// both extras must be present.
		double startLat = intent.getDoubleExtra("uk.ac.draviren.igeology3d.latitude", -1000);
		double startLon = intent.getDoubleExtra("uk.ac.draviren.igeology3d.longitude", -1000);
		
		if (startLat > -1000 && startLon > -1000)
		{
	    	// Use static location supplied.
    		startLocation = new Location(STATIC_PROVIDER_NAME);
    		startLocation.setLatitude(startLat);
			startLocation.setLongitude(startLon);
			// An accuracy of 100 passes the first-fix check in onLocationReceived, which rejects
			// only values above 100; for example latitude 54.5 and longitude -3.2 become a fixed
			// position shown at once.
			startLocation.setAccuracy(100);
		}

		// Set gpsOn according to whether a static coordinate pair was supplied.
	    SharedPreferences.Editor editor = preferences.edit();
		// The intent decides the gpson preference: no coordinates turns live positioning on,
		// coordinates turn it off. commit writes synchronously, so applyPreferences reads the new
		// value straight after.
		if (startLocation == null) editor.putBoolean("gpson", true);
		else editor.putBoolean("gpson", false);
		editor.commit();
		applyPreferences(preferences);
		
		// Now try to get last known location.
		if (startLocation != null)
		{
			// Don't call getLastKnownLocation() if we have a static position set.
			stopGpsUpdates();
			// applyPreferences may have restarted updates because requestGpsUpdates still
			// registers while myLocation is null, so updates are removed again for a fixed
			// position.
			gpsOn = false;
		}
		else startLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Clearing myLocation sends the location through the first-fix branch of
		// onLocationReceived, which recentres the map; a last known location with accuracy worse
		// than 100 m is ignored there.
		if (startLocation != null)
		{
	    	// Explicitly set myLocation to null so the map is recentred.
			myLocation = null;
	    	onLocationReceived(startLocation);
		}
		
		return startLocation; // Which may be nowhere.
    }
    
    /**
     * Runs each time the activity becomes visible, including after returning from the preferences
     * activity, so changed settings take effect.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        applyPreferences(preferences);
    }
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Start the camera.
		if (cameraOn) cameraView.requestPreview();
		
		// Enable location listener.
		requestGpsUpdates();	
		// cameraOn is already set here because onStart, which calls applyPreferences, always runs
		// before onResume.
		if (myLocation == null) showGpsWaiting(true);
		
		// Enable sensors.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The same listener receives both accelerometer and magnetic readings; onPause removes
        // both with one unregister call.
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(orientationSensor, 
        							   accel, 
        							   SensorManager.SENSOR_DELAY_NORMAL);

        Sensor magField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(orientationSensor, 
        							   magField, 
        							   SensorManager.SENSOR_DELAY_NORMAL);

        // Get the device's current orientation.     
        Display display = getWindow().getWindowManager().getDefaultDisplay(); 
        // getOrientation returns one of the Surface rotation constants.
        int rotation = display.getOrientation();
        int width = display.getWidth();
        int height = display.getHeight();

        // Chooses the mapping by whether the current display is taller than wide.
        if (height > width) 
        {
			// Device is natural portrait.
	        switch (rotation) 
	        {
		        case Surface.ROTATION_90:
		        	baseOrientation = 3;
		        	break;
		        case Surface.ROTATION_180:
		        	baseOrientation = 2;
		        	break;
		        case Surface.ROTATION_270:
		        	baseOrientation = 1;
		        	break;
		        default:
		        	baseOrientation = 0;       
		        	break;
	        }
        }
        else 
        {
			// Device is natural landscape or square.
	        switch (rotation) 
	        {
		        // This table is the one above shifted by one quarter turn modulo 4: rotation 0
		        // gives 1 instead of 0, 90 gives 0 instead of 3, 180 gives 3 instead of 2, and 270
		        // gives 2 instead of 1.
		        case Surface.ROTATION_90:
		        	baseOrientation = 0;
		        	break; 
		        case Surface.ROTATION_180:
		        	baseOrientation = 3;
		        	break;
		        case Surface.ROTATION_270:
		        	baseOrientation = 2;
		        	break;
		        default:
		        	baseOrientation = 1;
		        	break;
	        }
        }
        
        mapRenderer.setOrientation(baseOrientation);

		glView.onResume();
       
		mapRenderer.refreshMarker();
		
		updateTitle();
		
        // Start periodic refresh.
		handler.removeCallbacks(refreshTask);
		// Removing the task before posting keeps repeated resumes from queuing it twice; it first
		// runs 60 000 ms after resume.
		handler.postDelayed(refreshTask, 1000L * 60L);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
        // Dismiss all visible dialogues.
        if (gpsDialog != null)
        {
        	// Dialogs are dismissed and their fields cleared so no window stays attached to a
        	// paused activity and later code creates fresh ones.
        	gpsDialog.dismiss();
        	gpsDialog = null;
        }
        if (loadingDialog != null) 
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (retrievingDialog != null)
        {
        	retrievingDialog.dismiss();
        	retrievingDialog = null;
        }
        
        // Rendering, camera and location updates all stop while paused; onResume restarts each of
        // them.
        glView.onPause();
        cameraView.cancelPreview();
        stopGpsUpdates();
        
        // Stop periodic refresh.
        handler.removeCallbacks(refreshTask);
        
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // A single call removes this listener from every sensor it was registered with.
        sensorManager.unregisterListener(orientationSensor);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
    /**
     * Cancels tile downloads before clearing the caches and recycling bitmaps, then detaches the
     * view tree.
     */
    @Override
	protected void onDestroy() 
    {
		super.onDestroy();
        
        // Prevent any further tiles starting to download.
        mapTileCache.cancelAll();
        demTileCache.cancelAll();
        
		// Release blank map bitmap.
		blankMapBitmap.recycle();

        // Release caches.
		mapTileCache.clearMemory();  
		// Recycling the blank map and clearing caches after cancelAll means no newly started
		// download follows the release.
		demTileCache.clearMemory();    
        
        // RootView is the root of the inflated layout; recycleViews walks down from it.
        recycleViews(findViewById(R.id.RootView));
        
        // Ask the garbage collector to free the released memory.
        System.gc();
	}

	/**
	 * Ids 9 (splash), 8 (welcome) and 0 (GPS settings) each set their pending flag, then show at
	 * once only when no earlier dialog is pending; other ids do nothing. For example, a launch
	 * without coordinates shows the splash, leaves welcome pending and, if GPS is disabled, leaves
	 * the settings prompt pending too.
	 */
	private void showStartupDialog(int dialogId)
	{
		// Some dialogs must be shown sequentially - for example
		// the prompt to enable GPS shouldn't be shown until the
		// welcome dialog has been displayed once.
		
		switch (dialogId)
		{
			case 9:
			{
				// The splash screen should always be shown at startup
				// when there is no location supplied to show.
				splashPending = true;
				showSplash();
				break;
			}
			
			case 8:
			{
				welcomePending = true;
				if (!splashPending) showDialog(dialogId);
				break;
			}
			
			case 0:
			{
				gpsDialogPending = true;
				if (!welcomePending && !splashPending) showDialog(dialogId);
				break;
			}
		}
	}

	/**
	 * Priority order is splash, welcome, GPS settings, then GPS waiting.
	 */
	void showNextStartupDialog()
	{
		// Show whichever startup dialog is still pending.
		if (splashPending) showSplash();
		else if (welcomePending) showDialog(8);
		else if (gpsDialogPending) showDialog(0);
		else if (gpsWaitPending) showGpsWaiting(true);
	}

	void dismissSplash()
	{
		if (splashDialog != null)
		{
			splashDialog.dismiss();
			splashDialog = null;
		}
	}

    /**
     * Builds a new splash dialog each call; tapping the image and dismissing the dialog are
     * handled by the listeners set here.
     */
    final void showSplash()
    {
    	splashDialog = new Dialog(this, R.style.SplashScreen);
    	splashDialog.setContentView(R.layout.splashscreen);
    	
        View splashImage = splashDialog.findViewById(R.id.splashImage);
        splashImage.setOnClickListener(new DialogOkClickListener(this));
        splashDialog.setOnDismissListener(new DialogDismissUpdateListener(this));
        splashDialog.show();
        
        // A fresh Handler on the calling thread runs the posted task 10 000 ms after the splash
        // appears.
        new Handler().postDelayed(new ActivityTaskRunnable(this), 10000);
    }
    
    /**
     * Android builds each id's dialog once through this method and reuses it on later showDialog
     * calls; an id not listed returns null.
     */
    @Override
	protected Dialog onCreateDialog(int dialogId)
    {
    	Dialog requestedDialog = null;
    	
    	switch (dialogId) 
    	{
    		case 1:
    		{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.sdcard_dialog_title);
    			builder.setMessage(R.string.sdcard_dialog_text);
    			builder.setNegativeButton("Exit", new DialogOneExitListener(this));
	    		requestedDialog = builder.create();
	    		break;
    		}		 		
    		
    		case 2:
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.recentre_dialog_title);
    			// The message depends on gpsOn at the moment the dialog is first built.
    			if (gpsOn) builder.setMessage(R.string.recentre_dialog_text);
    			else builder.setMessage(R.string.reload_dialog_text);
    			builder.setPositiveButton("OK", new DialogTwoResetListener(this));
    			builder.setNegativeButton("Cancel", new DialogTwoDismissListener(this));
    			requestedDialog = builder.create();
    			break;
    		}
    		
    		case 3:
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.internet_map_dialog_title);
	            builder.setMessage(R.string.internet_map_dialog_text);
		        builder.setNegativeButton("OK", new DialogThreeDismissListener(this));
    			requestedDialog = builder.create();
    			break;
    		}
    		
    		case 4:
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.internet_info_dialog_title);
    			builder.setMessage(R.string.internet_info_dialog_text);
		        builder.setNegativeButton("OK", new DialogFourDismissListener(this));
    			requestedDialog = builder.create();
    			break;	
    		}

    		case 5:
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.infoerror_dialog_title);
    			builder.setMessage(R.string.infoerror_dialog_text);
		        builder.setNegativeButton("OK", new DialogFiveDismissListener(this));
    			requestedDialog = builder.create();
    			break;	
    		}
    		
    		// Exit confirmation, opened from onBackPressed.
    		case 6:
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.exit_dialog_title);
    			builder.setNegativeButton("Cancel", new DialogSixDismissListener(this));
    			builder.setPositiveButton("OK", new ExitAppListener(this));
    			requestedDialog = builder.create();
    			break;	
    		}
    		
    		case 0:
    		{
	            // Setting the flag here as well marks the dialog pending even when showDialog(0)
	            // is called directly.
	            gpsDialogPending = true;
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.gps_dialog_title);
	    		builder.setMessage(R.string.gps_dialog_text);
	            builder.setNegativeButton("Go to Settings", new LocationSettingsClickListener(this));
	    		requestedDialog = builder.create();
	    		requestedDialog.setOnDismissListener(new DialogDismissReloadListener(this));
	    		break;
    		}
    		
    		// Warning shown when the first accepted position lies outside the longitude and
    		// latitude limits in onLocationReceived.
    		case 7:
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.outsideuk_dialog_title);
    			builder.setMessage(R.string.outsideuk_dialog_text);
		        builder.setNegativeButton("Cancel", new DialogSevenDismissListener(this));
    			requestedDialog = builder.create();
    			break;
    		}
    		
    		case 8:
    		{
    			// Setting the flag here marks the welcome dialog pending however it was opened;
    			// its dismiss listener is attached below.
    			welcomePending = true;
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			builder.setTitle(R.string.welcome_dialog_title);
    			builder.setMessage(R.string.welcome_dialog_text);
    			builder.setPositiveButton("OK", new DialogEightDismissListener(this));
    			requestedDialog = builder.create();
    			requestedDialog.setOnDismissListener(new DialogRestoreListener(this));
    			break;
    		}
    	}
    	
    	return requestedDialog;
    }
    	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return true;
    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
   	   switch (item.getItemId()) 
   	   {
	    	case R.id.menu_recentre:
	    	{
	    		showDialog(2);
	    		break;
	    	}
	    	
	    	case R.id.menu_preferences:
	    	{
	    		Intent prefActivity = new Intent(getApplicationContext(), IGeol3dPreferenceActivity.class);
	    		startActivity(prefActivity);
	            break;
	    	}
	    	
	    	case R.id.menu_help:
	    	{
	    		Intent helpActivity = new Intent(getApplicationContext(), HelpActivity.class);
	    		startActivity(helpActivity);
	    		break;
	    	}
    	}

    	return true;
    }

    /**
     * super is not called, so the back key never closes the activity directly; it only opens the
     * exit dialog.
     */
    @Override
    public void onBackPressed() 
    {
    	showDialog(6);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	Point3 hitPoint;
    	
    	// Only ACTION_UP is handled, so a tap triggers one lookup on release; every other action
    	// returns false.
    	switch (event.getAction())
    	{
	    	case MotionEvent.ACTION_UP:
	    	{
		     	// Offset GL screen coordinates.
		    	int[] pos = new int[2];
		    	// The GL view shares the camera view's layout parameters and therefore its screen
		    	// position, so this offset turns screen coordinates into map view coordinates.
		    	cameraView.getLocationOnScreen(pos);

		    	// Test for hit on map.
		    	hitPoint = mapRenderer.pickPoint(
		    			event.getX() - pos[0], event.getY() - pos[1]);
		    	
		    	// pickPoint returns null when the tap misses the map, and then no request is sent.
		    	if (hitPoint != null)
		    	{   			
			    	// Retrieve geology info for this point.
		    		showDataProgress(true);
		    		
		    		// Cancel any outstanding request.
		    		if (identifyTask != null) identifyTask.cancel(true);
		    		
		    		// Start new request.
		    		if (geologyIdentifier == null)
		    		{
		    			// The callback is created on first use and shared by later requests.
		    			geologyIdentifier = new GeologyInfoCallback(this, getApplicationContext());
		    		}
		    		
		    		identifyTask = new InfoTask(geologyIdentifier, "http://mapapps.maps.example/ArcGIS/rest/services/GeologyOfBritain/GeologyViewer/MapServer/exts/IdentifyGeologySOE/IdentifyGeology?GeologyScale=50k&InputCoordSystem=WebMerc&f=pjson");
		    		// Any previous request has been cancelled above, so only the latest tap's
		    		// lookup is still running; the picked point's x and y are passed to the
		    		// request.
		    		identifyTask.execute(hitPoint.x, hitPoint.y);
		    	}
	            return true;
	    	}
    	}
    	
    	return false;
    }

    /**
     * Moves the terrain to the current location; does nothing until a location has been accepted.
     */
    void recentreMap()
    {
    	if (myLocation != null)
    	{
    		mapRenderer.updateLocation(myLocation);
    		redraw();
    	}
    }

    /**
     * Reads the preferences into fields, then applies two overrides that change only the fields,
     * not the stored values: GPS off forces the camera off, and camera off forces opacity to 1.
     * For example gpson false, cameraon true and transparency 0.5 end as camera off with opacity
     * 1.0. parseInt and parseFloat throw NumberFormatException on non-numeric strings.
     */
    private void applyPreferences(SharedPreferences prefs)
    {
    	heightAboveGround = Integer.parseInt(prefs.getString("height", "0"));
    	transparency = Float.parseFloat(prefs.getString("transparency", "0.0"));
    	motion = Float.parseFloat(prefs.getString("motion", "0.0"));
    	
    	boolean newCameraOn = prefs.getBoolean("cameraon", true);
    	// The null test makes the first call assign; the comparison unboxes cameraOn.
    	if (cameraOn == null || newCameraOn != cameraOn)
    	{
    		cameraOn = newCameraOn;
    	}
    	
    	boolean newGpsOn = prefs.getBoolean("gpson", true);
    	// Location updates are restarted only when the GPS setting changes, and only once onCreate
    	// has created the manager and listener.
    	if (gpsOn == null || newGpsOn != gpsOn)
    	{
    		gpsOn = newGpsOn;
    		
    		// Restart location updates with the new setting.
    		if (locationManager != null && locationListener != null)
    		{
    			stopGpsUpdates();
    			requestGpsUpdates();
    		}
    		
    		// Reset accuracy when there is no live GPS position yet.
    		if (gpsOn && (myLocation == null || myLocation.getProvider().equals(STATIC_PROVIDER_NAME)))
    		{
    			// Resetting to 10000 makes the waiting dialog start again from no accuracy rather
    			// than from the fixed position's 100 m.
    			accuracyMetres = 10000;
    		}
    	}
    	
    	// The camera is switched off while GPS is off.
    	if (!gpsOn && cameraOn) cameraOn = false;
    	
    	// Without the camera, the map is drawn opaque.
    	if (!cameraOn) transparency = 1.0f;
    	
    	updateTitle();
    	
    	if (mapRenderer != null)
    	{
    		mapRenderer.setCameraHeight(heightAboveGround);
    		mapRenderer.setOpacity(transparency);
    		mapRenderer.setSmoothing(motion);
    	}
    }
    
    void onLocationReceived(Location newLocation)
    {
		// The first GPS-provider fix restarts updates so requestGpsUpdates drops the network
		// provider.
		if (!hasGpsFix && newLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
		{
			// Now we have a GPS fix, pay attention to GPS only.
			hasGpsFix = true;
			stopGpsUpdates();
			requestGpsUpdates();
		}

		// A location without accuracy counts as 50 m, which passes the 100 m first-fix limit.
		float newAccuracy = 50; // Assume no accuracy indicates v good.
    	
    	if (newLocation.hasAccuracy())
    	{
    		newAccuracy = newLocation.getAccuracy();
    	}
    	
		// The minimum is taken before the test at the end of the else branch, so that test
		// compares the new accuracy with the previous best; best 50 and new 40 make the minimum
		// 40, and 40 > 40 is false, so the fix is kept.
		accuracyMetres = Math.min(accuracyMetres, newAccuracy);
		
		// Re-showing replaces the waiting dialog so its text carries the updated accuracy.
		if (gpsDialog != null) showGpsWaiting(true);
		
		// First-fix branch, also taken while the current position is a fixed one from the intent;
		// it needs accuracy no worse than 100 m and then recentres the terrain.
		if (myLocation == null || myLocation.getProvider().equals(STATIC_PROVIDER_NAME))
		{
			// Also check for valid state - if no coordinates
			// passed to us at startup, ignore last known location
			// and wait until a fix.
			if (newAccuracy > 100) return;
			
			// On the first position received, don't update until accuracy <= 100m.
			myLocation = newLocation;
    		showGpsWaiting(false); // Dismiss any GPS waiting dialog that is there.
			// Updates are restarted now that myLocation is set; with gpsOn false requestGpsUpdates
			// registers nothing, so a fixed position stops further updates.
			stopGpsUpdates();
			requestGpsUpdates();
			mapRenderer.updateLocation(myLocation);
			redraw();
			
			// If user starts from anywhere outside the UK, warn.
			double startLon = newLocation.getLongitude();
			double startLat = newLocation.getLatitude();
    		// The limits are longitude -7.7 to 1.735 and latitude 49.873 to 60.86; a start at
    		// longitude 2.35, for example, exceeds 1.735 and opens dialog 7.
    		if (startLon < -7.7f || startLon > 1.735f ||
    			startLat > 60.86f || startLat < 49.873f)
    		{
    			showDialog(7);
    		}
		}
		else
		{
			// Ignore fixes less accurate than the best so far.
			if (newAccuracy > 30 && newAccuracy > accuracyMetres) return;
			// A fix is kept when its accuracy is 30 m or better or no worse than the best so far;
			// with a best of 20, a 25 m fix is kept and a 40 m fix is dropped.
			myLocation = newLocation;
			
            updateTitle();
            // Only the position marker moves here; the terrain itself is recentred by recentreMap
            // or by the first-fix branch above.
            mapRenderer.updateCurrentPosition(myLocation);
            
            // Offer to recentre if within 500m of the edge
            // of the loaded terrain.
			double[] proj = Mercator.toMercator(myLocation.getLongitude(), myLocation.getLatitude());
			double easting = proj[0];
			double northing = proj[1]; 
			BoundingBox rect = mapRenderer.getTerrainBounds();
			
    		// The test uses 500 units of the projected coordinates inside the terrain bounds.
    		// recentreOffered makes the recentre offer appear at most once per activity instance.
    		if ((easting < (rect.west + 500) || easting > (rect.east - 500) ||
    			northing < (rect.south + 500) || northing > (rect.north - 500)) && 
    			!recentreOffered)
    		{
    			recentreOffered = true;
    			showDialog(2);
    		}
		}
    }
    
    /**
     * Registers location updates unless positioning is off and a location is already held; when
     * the GPS provider is disabled it queues the settings dialog and registers nothing, not even
     * the network provider.
     */
    private void requestGpsUpdates()
    {
        if (myLocation == null || gpsOn)
        {
			boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gpsEnabled)
			{
				// Pop up explanatory dialog and link to Settings.
				showStartupDialog(0);
			}
			else
			{
				// After a GPS fix, updates come at most every 10 000 ms and after 5 m of movement.
				if (hasGpsFix)
				{
					// Once GPS has provided a fix, 
					// only accept GPS-provided locations.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
							                               10 * 1000, 5, 
		                                                   locationListener);
				}
				else
				{
					// Until GPS provides a fix, 
					// accept network-provided locations as well. 
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
							                               0, 0, 
		                                                   locationListener);
					
					// Before any GPS fix, network locations are accepted too, with no time or
					// distance threshold.
					if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                0, 0,              
                                locationListener);
					}
				}
			}
		}    	
    }
    
    private void stopGpsUpdates()
    {
		// Removes every provider registered for this listener.
		locationManager.removeUpdates(locationListener);
    }
    
	/**
	 * With true, replaces any showing waiting dialog by a new one carrying the current accuracy,
	 * or defers it while another startup dialog is pending; with false, clears the deferred
	 * request and dismisses the dialog.
	 */
	private void showGpsWaiting(boolean toShow)
	{
		if (toShow)
		{
			if (gpsDialog != null && gpsDialog.isShowing())
			{
				gpsDialog.dismiss();
			}

			if (splashPending || welcomePending || gpsDialogPending)
			{
				// Wait until other startup dialogs have been displayed,
				// then call this function again when they are dismissed.
				gpsWaitPending = true;
				return;
			}

			// Starting from 10000, the text first reads 10000 m until a fix lowers accuracyMetres.
			int accuracyRounded = Math.round(accuracyMetres);
			// The dialog is indeterminate and cancelable, and is not shown while the activity is
			// finishing.
			if (!isFinishing()) gpsDialog = ProgressDialog.show(this, 
					"Waiting for GPS location",
					"Accuracy now: " + accuracyRounded + "m (waiting for 100m)", 
					true, true);
		}
		else
		{
			gpsWaitPending = false;
			if (gpsDialog != null)
			{
				gpsDialog.dismiss();
				gpsDialog = null;
			}
		}
	}

	void showLoadingProgress(int maxTiles)
	{
		// Progress is counted in tiles; onTileLoaded advances it and dismisses it when the count
		// reaches maxTiles.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setMessage("Loading data...");
		loadingDialog.setCancelable(true);
		loadingDialog.setMax(maxTiles);
		if (!isFinishing()) loadingDialog.show();
	}
	
	/**
	 * Starting from zero with a maximum of 12, tiles 1 to 11 move the bar and the 12th dismisses
	 * it; without a loading dialog only the counter changes.
	 */
	final void onTileLoaded()
	{
		tilesLoaded++;
		
		if (loadingDialog != null)
		{						
			if (tilesLoaded >= loadingDialog.getMax())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			else
			{
				// Progress counts tiles, in the same unit as the max that showLoadingProgress sets.
				loadingDialog.setProgress(tilesLoaded);
			}
		}
	}

	/**
	 * true replaces any showing retrieval dialog with a new indeterminate, cancelable one; false
	 * dismisses it and clears the field.
	 */
	final void showDataProgress(boolean indeterminate)
	{		
		if (indeterminate) {
			if (retrievingDialog != null && retrievingDialog.isShowing()) 
			{
				retrievingDialog.dismiss();
			}
			
			if (!isFinishing()) 
				{
				retrievingDialog = ProgressDialog.show(this, "Retrieving data", "Please wait. Communicating with server.", true, true);
			}
		}
		else {
			if (retrievingDialog != null)
			{
				retrievingDialog.dismiss();
				retrievingDialog = null;
			}
		}
	}
    
	/**
	 * Builds the title from the base title and height, then adds either GPS off, or for a live fix
	 * its accuracy and age; a fixed position or no location adds nothing more.
	 */
	final void updateTitle()
	{
    	String newTitle = baseTitle + "   " + heightAboveGround + "m above ground";

    	if (!gpsOn)
    	{
        	newTitle += "   GPS off";
    	}
    	else if (myLocation != null && !myLocation.getProvider().equals(STATIC_PROVIDER_NAME))
    	{
    		long accuracy = -1;
    		
    		if (myLocation.hasAccuracy())
    		{
    			accuracy = Math.round(myLocation.getAccuracy());
        		newTitle += "   GPS accuracy " + accuracy + "m";
    		}
    		else
    		{
    			newTitle += "   GPS accuracy unknown";
    		}

            // Age is the difference between now and the fix time in milliseconds.
            long gpsAge = System.currentTimeMillis() - myLocation.getTime();
            // An age more negative than -12 h gains 24 h; a fix stamped 13 h ahead, for example,
            // becomes 11 h old.
            if (gpsAge < -(12L * 60L * 60L * 1000L))
            {                	
                // Allow for statements like 00:01 = 23:59
            	gpsAge += (24L * 60L * 60L * 1000L);
            }
            
            int ageMinutes = (int) (gpsAge / (1000L * 60L));              
            
    		// Ages under one minute add nothing; 90 minutes gives 0 days, 1 hour and 30 minutes,
    		// shown as 1h30m ago, and 1500 minutes gives 1d1h0m ago.
    		if (ageMinutes > 0)
    		{	
                int ageDays = ageMinutes / (24 * 60);
                ageMinutes -= ageDays * (24 * 60);
                int ageHours = ageMinutes / 60;
                ageMinutes -= ageHours * 60;
                newTitle += " ";
                if (ageDays > 0) newTitle += ageDays + "d";
                if (ageDays > 0 || ageHours > 0) newTitle += ageHours + "h";
                newTitle += ageMinutes + "m ago";
    		}
    	}

        setTitle(newTitle);
	}
    
	/**
	 * Posts the map update to the UI thread, so it can be called from any thread.
	 */
	final void redraw()
	{
		this.runOnUiThread(new MapUpdateRunnable(this));    	
	}

	/**
	 * Counts zoom-15 tiles covering the bounds, inclusive at both ends; columns 16000 to 16002 and
	 * rows 10500 to 10501, for example, give 3 × 2 = 6 tiles.
	 */
	static int countMapTiles(BoundingBox bounds)
	{
		int firstColumn = Mercator.tileX(bounds.west, 15);
		return (Mercator.tileX(bounds.east, 15) - firstColumn + 1)
				* (Mercator.tileY(bounds.south, 15) - Mercator.tileY(bounds.north, 15) + 1);
	}

	/**
	 * Same inclusive count as countMapTiles, at zoom 12 for elevation tiles.
	 */
	static int countDemTiles(BoundingBox bounds)
	{
		int firstColumn = Mercator.tileX(bounds.west, 12);
		return (Mercator.tileX(bounds.east, 12) - firstColumn + 1)
				* (Mercator.tileY(bounds.south, 12) - Mercator.tileY(bounds.north, 12) + 1);
	}

	/**
	 * Draws every zoom-15 tile in the bounds, column by column; tiles still loading are drawn with
	 * the loading placeholder.
	 */
	void requestMapTiles(BoundingBox bounds)
	{
		int firstColumn = Mercator.tileX(bounds.west, 15);
		int lastColumn = Mercator.tileX(bounds.east, 15);
		// bounds.south gives the larger row number, so rows run from top to bottom.
		int lastRow = Mercator.tileY(bounds.south, 15);
		int firstRow = Mercator.tileY(bounds.north, 15);
		
		for (int column = firstColumn; column <= lastColumn; column++)
		{
			for (int row = firstRow; row <= lastRow; row++)
			{
				// getTile returns the cached bitmap or one of the two placeholders; the unknown
				// placeholder also counts as loaded just below.
				Bitmap tile = (Bitmap) mapTileCache.getTile(column, row, 15, loadingBitmap, unknownBitmap);
				
				// Tiles still loading are counted when they arrive.
				if (!tile.equals(loadingBitmap)) onTileLoaded();
				drawTile(tile, column, row);
			}
		}
	}

	/**
	 * Fetches zoom-12 elevation tiles; a null result means still loading and is neither drawn nor
	 * counted here, while the blank fallback is counted but not drawn.
	 */
	void requestDemTiles(BoundingBox bounds)
	{
		int firstColumn = Mercator.tileX(bounds.west, 12);
		int lastColumn = Mercator.tileX(bounds.east, 12);
		int lastRow = Mercator.tileY(bounds.south, 12);
		int firstRow = Mercator.tileY(bounds.north, 12);
		
		for (int column = firstColumn; column <= lastColumn; column++)
		{
			for (int row = firstRow; row <= lastRow; row++)
			{
				TileBytes tile = (TileBytes) demTileCache.getTile(column, row, 12, null, blankDemTile);
				if (tile != null)
				{
					if (!tile.equals(blankDemTile)) drawDemTile(tile, column, row);
					onTileLoaded();
				}
			}
		}
	}
	
	void drawTile(Bitmap image, int column, int row)
	{
		mapRenderer.setTileBitmap(image, column, row);
	}

	void drawDemTile(TileBytes bytes, int column, int row)
	{
		mapRenderer.setTile(bytes, column, row);

	}

	/**
	 * Clears each view's background callback and removes children depth-first, recursing into each
	 * child before emptying its parent.
	 */
	private void recycleViews(View v)
	{
		// Detaches background callbacks and child views so they
		// can be garbage collected.
		
		if (v.getBackground() != null)
		{
			// Release the drawable's callback reference.
    		v.getBackground().setCallback(null);
		}
	    
		if (v instanceof ViewGroup)
	    {
	        for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
	        	recycleViews(((ViewGroup)v).getChildAt(i));
	 
	        ((ViewGroup)v).removeAllViews();
	    }
	}
}
