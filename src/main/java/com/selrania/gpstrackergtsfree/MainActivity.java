/*
 * Hosts the app's main screen: a navigation drawer switches the page shown in the R.id.Home
 * container. Each page goes in as a fragment with a fixed tag, which refreshFragments uses to find
 * the status, logging and location-data pages and redraw whichever is visible. A Timer built
 * around this activity fires a RefreshTask every 15 s; refreshOnUiThread moves work onto the UI
 * thread. Code prompts guard startup and the settings screen when a code is stored in preferences.
 * The timer is started in onCreate, restarted in onRestart and stopped before the map opens and in
 * onDestroy.
 */
package com.selrania.gpstrackergtsfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.launch.hooks.StartupHooks;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;

import java.util.Timer;

public class MainActivity
  extends Activity
{
  /**
   * Begun while the activity object is built; this single transaction is committed once in
   * onCreate to show the first page and is not reused.
   */
  FragmentManager fragmentManager = getFragmentManager();
  FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
  private Timer timer;
  /**
   * Runnable built around this activity that refreshOnUiThread posts to the main thread.
   */
  private Runnable updateRunnable = new MainActivityRefresher(this);
  
  StatusFragment statusFragment;
  
  LoggingFragment loggingFragment;
  
  LocationDataFragment locationDataFragment;
  
  /**
   * runOnUiThread runs the runnable at once when already on the UI thread and otherwise queues it
   * there, so callers on other threads, such as a Timer's, can touch views safely.
   */
  final void refreshOnUiThread()
  {
    runOnUiThread(updateRunnable);
  }
  
  private DrawerLayout drawerLayout;
  private ListView drawerList;
  private DrawerToggle drawerToggle;
  private String[] menuItems;
  
  private class DrawerToggle
    extends android.support.v4.app.ActionBarDrawerToggle
  {
    public DrawerToggle(Activity activity, DrawerLayout layout)
    {
      super(activity, layout, R.drawable.ic_drawerold, R.string.ns_menu_open, R.string.ns_menu_close);
    }
    
    // Drawer state callbacks of the support toggle: both reset the title and rebuild the menu.
    @Override
    public void onDrawerOpened(View view)
    {
      getActionBar().setTitle("GPSTrackerGTS Free");
      
      // invalidateOptionsMenu leads to onPrepareOptionsMenu, which hides the settings item while
      // the drawer is open.
      invalidateOptionsMenu();
    }
    
    @Override
    public void onDrawerClosed(View view)
    {
      getActionBar().setTitle("GPSTrackerGTS Free");
      

      invalidateOptionsMenu();
    }
  }
  
  private class DrawerItemClickListener
    implements ListView.OnItemClickListener
  {
    private DrawerItemClickListener() {}
    
    /**
     * Positions follow the adapter order built in setupDrawer, where the header is added before
     * the items; position 0 has no case, so tapping it only marks the row checked.
     */
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
      drawerList.setItemChecked(position, true);
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      switch (position)
      {
      case 1: 
        // refreshFragments finds pages by these exact tags, so changing a tag here stops that
        // page's periodic refresh.
        transaction.replace(R.id.Home, new StatusFragment(), "statusFragment");
        // The back-stack entry makes Back return to the previous page instead of leaving the
        // activity.
        transaction.addToBackStack(null);
        transaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 2: 
        // The map is a separate activity, so the refresh timer is stopped before leaving and
        // started again in onRestart.
        stopTimer();
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, MapActivity.class);
        startActivity(intent);
        







        break;
      case 3: 
        transaction.replace(R.id.Home, new LocationDataFragment(), "locationDataFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 4: 
        transaction.replace(R.id.Home, new LoggingFragment(), "loggingFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 5: 
        transaction.replace(R.id.Home, new ToolsFragment(), "toolsFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 6: 
        transaction.replace(R.id.Home, new HelpFragment(), "helpFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 7: 
        transaction.replace(R.id.Home, new AboutFragment(), "aboutFragment");
        transaction.addToBackStack(null);
        transaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
      }
    }
  }
  
  /**
   * Fills the drawer with one header, then one row per entry of ns_menu_items; each entry is a
   * resource name resolved at run time to a string id, paired with the drawable named at the same
   * index of ns_menu_items_icon.
   */
  private void setupDrawer()
  {
    DrawerMenuAdapter menuAdapter = new DrawerMenuAdapter(this);
    
    menuAdapter.addHeader(R.string.ns_menu_main_header);
    
    menuItems = getResources().getStringArray(R.array.ns_menu_items);
    String[] iconNames = getResources().getStringArray(R.array.ns_menu_items_icon);
    
    int i = 0;
    for (String itemName : menuItems)
    {
      int titleId = getResources().getIdentifier(itemName, "string", getPackageName());
      
      // The icon array is read in step with the item array, so it needs at least as many entries
      // or the loop throws ArrayIndexOutOfBoundsException; an unknown name resolves to id 0.
      int iconId = getResources().getIdentifier(iconNames[(i++)], "drawable", getPackageName());
      


      menuAdapter.addItem(new DrawerMenuItem(titleId, iconId));
    }
    drawerList = ((ListView)findViewById(R.id.drawer));
    if (drawerList != null) {
      drawerList.setAdapter(menuAdapter);
    }
    drawerList.setOnItemClickListener(new DrawerItemClickListener());
  }
  
  /**
   * A page that is not added or not visible is skipped, and any exception, such as a failed cast
   * on a reused tag, is logged instead of thrown.
   */
  final void refreshFragments()
  {
    try
    {
      statusFragment = ((StatusFragment)getFragmentManager().findFragmentByTag("statusFragment"));
      if ((statusFragment != null) && 
        (statusFragment.isVisible())) {
        statusFragment.refreshStatus();
      }
      loggingFragment = ((LoggingFragment)getFragmentManager().findFragmentByTag("loggingFragment"));
      if ((loggingFragment != null) && 
        (loggingFragment.isVisible())) {
        loggingFragment.updateDebugInfo();
      }
      locationDataFragment = ((LocationDataFragment)getFragmentManager().findFragmentByTag("locationDataFragment"));
      if ((locationDataFragment != null) && 
        (locationDataFragment.isVisible())) {
        locationDataFragment.refreshList();
      }
    }
    catch (Exception exception)
    {
      AppLogger.log("MainActivity", "Exeption " + exception.getMessage(), this, true);
    }
  }
  
  /**
   * Numeric code prompt opened at startup when PassCodeMain is set; PassCodeListener receives the
   * input field for the OK button.
   */
  public void showPassCodeDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(R.string.application_code);
    

    builder.setMessage(R.string.fill_in_application_code);
    
    builder.setIcon(R.drawable.ic_code);
    
    final EditText codeInput = new EditText(this);
    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    
    builder.setView(codeInput);
    
    builder.setPositiveButton(R.string.ok, new PassCodeListener(this, codeInput));
    

    builder.setNegativeButton(R.string.cancel, new AppCodeCancelListener(this));
    

    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard opens together with the dialog.
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    
    builder.show();
  }
  
  /**
   * Same numeric prompt for the settings menu, used when a PassCode preference is stored;
   * SettingsCodeOkListener receives the input field.
   */
  public void showSettingsCodeDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
    builder.setTitle(R.string.settings_code);
    

    builder.setMessage(R.string.fill_in_settings_code);
    
    builder.setIcon(R.drawable.ic_code);
    
    final EditText codeInput = new EditText(this);
    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    
    builder.setView(codeInput);
    
    builder.setPositiveButton(R.string.ok, new SettingsCodeOkListener(this, codeInput));
    

    builder.setNegativeButton(R.string.cancel, new SettingsCodeCancelListener(this));
    

    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    
    builder.show();
  }
  
  public void startTimer()
  {
    // Each call creates a new Timer thread; RefreshTask runs at once (delay 0) and then every
    // 15000 ms, that is 15 s. Calling this twice without stopTimer leaves the first timer running.
    timer = new Timer();timer.schedule(new RefreshTask(this), 0L, 15000L);
  }
  
  public void stopTimer()
  {
    try
    {
      // A cancelled Timer cannot be scheduled again, so startTimer always makes a fresh one. If no
      // timer was ever started, the NullPointerException is caught and logged.
      timer.cancel();
    }
    catch (Exception exception)
    {
      AppLogger.log("MainActivity", "Exeption " + exception.getMessage(), this, true);
    }
  }
  
  protected void onRestart()
  {
    super.onRestart();
    // Back from the map (or any other screen): one refresh timer runs again.
    stopTimer();
    startTimer();
  }
  
  protected void onDestroy()
  {
    // Cancels the timer before the activity goes, so its thread stops firing refreshes for a
    // destroyed screen.
    stopTimer();
    super.onDestroy();
  }
  
  public void onConfigurationChanged(Configuration configuration)
  {
    super.onConfigurationChanged(configuration);
    // The toggle must hear configuration changes to keep its drawer indicator in step.
    drawerToggle.onConfigurationChanged(configuration);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    // Order matters: the layout must be set before views are looked up, and setupDrawer must run
    // before the page cases use drawerList. Any exception skips the remaining steps, leaving the
    // timer unstarted, and is only logged.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_start);
    try
    {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      // A non-empty PassCodeMain preference means a code is stored, so the prompt opens on top of
      // the screen built below.
      if (!preferences.getString("PassCodeMain", "").equals("")) {
        showPassCodeDialog();
      }
      // EnableLandscape locks the screen to landscape; when it is false or unset, the screen is
      // locked to portrait.
      boolean enableLandscape = preferences.getBoolean("EnableLandscape", false);
      if (enableLandscape) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
      setTitle("GPSTrackerGTS Free");
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setHomeButtonEnabled(true);
      drawerLayout = ((DrawerLayout)findViewById(R.id.drawer_layout));
      
      AppLogger.log("MainActivity", "***MainActivity started***", this, true);
      
      drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_9, Gravity.START);
      
      setupDrawer();
      
      drawerToggle = new DrawerToggle(this, drawerLayout);
      
      drawerLayout.setDrawerListener(drawerToggle);
      // One-off check: the tracker registers for updates in its constructor, the settings dialog
      // appears only when GPS and network are both off, and stopUsingGPS removes the registration
      // at once.
      GPSTracker tracker = new GPSTracker(this);
      if (!tracker.canGetLocation) {
        tracker.showSettingsAlert(this);
      }
      tracker.stopUsingGPS();
      // The Fragment extra picks the first page by drawer position. The default 0 shows the status
      // page without a back-stack entry, so Back leaves the activity; 2 and any unknown value
      // commit nothing.
      int fragmentIndex = getIntent().getIntExtra("Fragment", 0);
      switch (fragmentIndex)
      {
      case 0: 
        StatusFragment defaultFragment = new StatusFragment();
        
        fragmentTransaction.replace(R.id.Home, defaultFragment, "statusFragment");
        fragmentTransaction.commit();
        
        break;
      case 1: 
        StatusFragment statusPage = new StatusFragment();
        
        fragmentTransaction.replace(R.id.Home, statusPage, "statusFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 3: 
        LocationDataFragment locationDataPage = new LocationDataFragment();
        
        fragmentTransaction.replace(R.id.Home, locationDataPage, "locationDataFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 4: 
        LoggingFragment loggingPage = new LoggingFragment();
        
        fragmentTransaction.replace(R.id.Home, loggingPage, "loggingFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 5: 
        ToolsFragment toolsPage = new ToolsFragment();
        
        fragmentTransaction.replace(R.id.Home, toolsPage, "toolsFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 6: 
        HelpFragment helpPage = new HelpFragment();
        
        fragmentTransaction.replace(R.id.Home, helpPage, "helpFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
        break;
      case 7: 
        AboutFragment aboutPage = new AboutFragment();
        
        fragmentTransaction.replace(R.id.Home, aboutPage, "aboutFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        
        drawerLayout.closeDrawer(drawerList);
      }
      startTimer();
      
      StartupHooks.initialize(this);
      StartupHooks.start(this);
    }
    catch (Exception exception)
    {
      AppLogger.log("MainActivity", "Exception " + exception.getMessage(), this, true);
    }
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    
    return super.onCreateOptionsMenu(menu);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The toggle handles the home button first, opening or closing the drawer, before menu items
    // are checked.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    switch (item.getItemId())
    {
    case R.id.action_settings: 
      // With no PassCode stored, settings open directly under request code 0; otherwise the code
      // dialog handles entry.
      if (PreferenceManager.getDefaultSharedPreferences(this).getString("PassCode", "").equals(""))
      {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SetPreferenceActivity.class);
        startActivityForResult(intent, 0);
        



        return true;
      }
      showSettingsCodeDialog();
      
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Syncs the drawer indicator after any saved state has been restored, which is why it runs
    // here rather than in onCreate.
    drawerToggle.syncState();
  }
  
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
    // drawerLayout and drawerList come from onCreate, so this relies on setup having reached them.
    menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
    return super.onPrepareOptionsMenu(menu);
  }
}
