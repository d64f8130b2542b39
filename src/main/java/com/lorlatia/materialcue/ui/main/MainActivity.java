/*
 * Runs the main screen, a grid of overlay tiles fed from the overlay content provider, and ties it
 * to the overlay services, Firebase sign-in, the remote session button and remote config. A
 * CursorLoader loads overlays ordered by display_order into TileAdapter, and the adapter reports
 * taps back through the TileListener methods here, which start services, editors or settings
 * screens. onStart registers the auth listener and the status listener and binds
 * MaterialCueOverlayService, and onStop removes each of them. Two fields, currentUser from
 * onAuthStateChanged and remoteActive from onToggle, decide whether the remote FAB shows, how much
 * bottom padding the list gets and how the special tile is drawn.
 */
package com.lorlatia.materialcue.ui.main;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.lorlatia.materialcue.MaterialCueApplication;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.common.Preferences;
import com.lorlatia.materialcue.data.MaterialCueContract;
import com.lorlatia.materialcue.dto.Overlay;
import com.lorlatia.materialcue.rhythm.OverlayRhythmCache;
import com.lorlatia.materialcue.service.CueDatabaseService;
import com.lorlatia.materialcue.service.FlagListener;
import com.lorlatia.materialcue.service.MaterialCueOverlayService;
import com.lorlatia.materialcue.ui.common.UiHelper;
import com.lorlatia.materialcue.ui.editor.OverlayEditorActivity;
import com.lorlatia.materialcue.ui.help.HelpActivity;
import com.lorlatia.materialcue.ui.main.components.TileAdapter;
import com.lorlatia.materialcue.ui.settings.SettingsActivity;
import com.lorlatia.materialcue.ui.signin.SignInActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, FlagListener,
TileAdapter.TileListener, FirebaseAuth.AuthStateListener
{
    /**
     * Package-private and set in onCreate; the anonymous listeners below use it for their events.
     */
    Analytics analytics;
    private static final int REQ_GRANT_PERMISSION = 1;
    /**
     * Public so other classes can use this request code; onActivityResult pairs it with
     * RESP_SHOW_FIRST_DELETE_SNACKBAR.
     */
    public static final int REQ_NEW_OVERLAY = 2;
    /**
     * Checked in onActivityResult only together with REQ_NEW_OVERLAY.
     */
    public static final int RESP_SHOW_FIRST_DELETE_SNACKBAR = 3;

    private static final String SCREEN_NAME = "Main screen";

    private FirebaseAuth firebaseAuth;

    private FirebaseUser currentUser;

    private RecyclerView overlayList;
    private MaterialCueOverlayService overlayService;

    private FloatingActionButton startRemoteFab;

    private TileAdapter overlayAdapter;
    private OverlayServiceConnection serviceConnection = new OverlayServiceConnection();
    /**
     * Last state reported through onToggle; false until the first report, and passed to every
     * refreshSpecialTile call.
     */
    private boolean remoteActive;
    /**
     * Counts consecutive -2 tile taps; an overlay tile click resets it to 0.
     */
    private int previewUnlockClicks;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Window features must be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // One-time set up stuff
        PreferenceManager.setDefaultValues( this, R.xml.settings, false );

        int lastVersion = Preferences.getLastVersion( this );
        // A stored value of 0 skips saving the last version; any other value, including -1, is
        // saved.
        if ( lastVersion != 0 ) {
            Preferences.saveLastVersion( this );
        }
        // Only when the stored value was -1 is the try_preview announcement dismissed with the
        // count 10.
        if ( lastVersion == -1 ) {
            Preferences.dismissAnnouncementFor( this, "try_preview", 10 );
        }

        analytics = Analytics.from( getApplication() );
        firebaseAuth = FirebaseAuth.getInstance();

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_main );

        ActionBar actionBar = UiHelper.setupToolbar( this, R.string.app_name, 0 );

        // Set up recycler view
        overlayList = (RecyclerView) findViewById( R.id.recycler );

        UiHelper.ToolbarElevationListener scrollListener;
        scrollListener = new UiHelper.ToolbarElevationListener();
        float elevation = getResources().getDimension( R.dimen.actionBarElevation );
        scrollListener.actionBar = actionBar;
        scrollListener.elevation = elevation;
        // The listener starts out elevated only if the action bar already has a non-zero
        // elevation.
        scrollListener.elevated = actionBar.getElevation() != 0.0F;
        scrollListener.anchorOffset = getResources().getDimensionPixelSize( R.dimen.oneDip );
        overlayList.addOnScrollListener( scrollListener );
        // The adapter, the scroll listener and the item animator share the same scrollListener
        // instance.
        overlayAdapter = new TileAdapter( this, this, OverlayRhythmCache.getInstance( this ), scrollListener );

        overlayList.setAdapter( overlayAdapter );
        overlayList.setItemAnimator( new UiHelper.AnimationEndCallbackAnimator( scrollListener ) );
        overlayList.setHasFixedSize( true );
        GridLayoutManager lm = (GridLayoutManager) overlayList.getLayoutManager();
        TileAdapter.TileSpanSizeLookup spanSizeLookup = overlayAdapter.spanSizeLookup;
        // Sets the lookup's spanSize to the gridColumns resource before the layout manager uses
        // it.
        spanSizeLookup.spanSize = getResources().getInteger( R.integer.gridColumns );
        lm.setSpanSizeLookup( spanSizeLookup );

        // Set up FAB
        startRemoteFab = (FloatingActionButton) findViewById( R.id.fab_start_remote );
        startRemoteFab.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // If no Internet, show an alert dialog saying so
                ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so both checks are
                // needed before treating the device as connected.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                if ( !isConnected ) {
                    new AlertDialog.Builder( MainActivity.this )
                            .setTitle( R.string.remote_no_internet_title )
                            .setMessage( R.string.remote_no_internet_message )
                            .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    dialog.dismiss();
                                }
                            } )
                            .show();
                    analytics.sendEvent( "Heartbeat", "No Internet reported" );
                } else {
                    // Otherwise connect the remote session
                    MaterialCueOverlayService.connectRemote( MainActivity.this );
                    analytics.sendEvent( "In-app overlay management", "Remote session connected" );
                }
            }
        } );
        startRemoteFab.setOnLongClickListener( new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick( View v )
            {
                Toast toast = Toast.makeText( MainActivity.this, R.string.remote_start_session, Toast.LENGTH_SHORT );
                // The toast sits above the bottom edge by the eightyEightDips offset, the same
                // dimension used for the list's bottom padding.
                toast.setGravity( Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                        0, getResources().getDimensionPixelOffset( R.dimen.eightyEightDips ) );
                toast.show();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        } );

        // Fetch remote config
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The fetch is asynchronous; this listener can run after onStart has already drawn the
        // special tile once.
        config.fetch().addOnCompleteListener( new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete( Task<Void> task )
            {
                // On success config.activateFetched() runs first, then the special tile is redrawn with the
                // current remote state. A failure is only logged.
                if ( task.isSuccessful() ) {
                    config.activateFetched();
                    // Refresh the special tile with the fetched config
                    overlayAdapter.refreshSpecialTile(remoteActive);
                    Log.d( "t", "Remote config fetch succeeded" );
                } else {
                    Log.d( "t", "Remote config fetch failed: " + task.getException() );
                }
            }
        } );

        // Set up loader
        getLoaderManager().initLoader( 1, null, this );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_home, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() ) {
            case R.id.action_add_overlay: {
                OverlayEditorActivity.startNewOverlay( this );
                break;
            }
            case R.id.action_settings: {
                SettingsActivity.start( this );
                break;
            }
            case R.id.action_help_about: {
                HelpActivity.start( this );
                break;
            }
            default: {
                return super.onOptionsItemSelected( item );
            }
        }

        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each registration here has a counterpart in onStop: removeAuthStateListener, removeStatusListener
        // and unbindService.
        firebaseAuth.addAuthStateListener(this);
        ( (MaterialCueApplication) getApplication() ).addStatusListener( this );
        bindService( new Intent( this, MaterialCueOverlayService.class ),
                serviceConnection, BIND_AUTO_CREATE );

        // Draws the special tile with the last known remoteActive, which onToggle corrects when a
        // new state arrives.
        overlayAdapter.refreshSpecialTile(remoteActive);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        firebaseAuth.removeAuthStateListener(this);
        ( (MaterialCueApplication) getApplication() ).removeStatusListener( this );
        // overlayService is null when the binding never connected or the service dropped, so the
        // call is skipped then.
        if ( overlayService != null ) {
            // Undoes the setVisible(true) made in onServiceConnected before the service is
            // unbound.
            overlayService.setVisible( false );
        }
        unbindService( serviceConnection );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        analytics.enterForeground( SCREEN_NAME );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        analytics.enterBackground();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Only this request and result code pair shows the discard snackbar; other results are
        // ignored.
        if ( requestCode == REQ_NEW_OVERLAY && resultCode == RESP_SHOW_FIRST_DELETE_SNACKBAR ) {
            // The snackbar shows 250 ms after the result arrives, posted on a Handler bound to the
            // calling thread's looper.
            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    Snackbar.make( overlayList, R.string.new_overlay_discarded, Snackbar.LENGTH_SHORT ).show();
                }
            }, 250L );
        }
    }

    @Override
    public final void onAuthStateChanged( FirebaseAuth firebaseAuth )
    {
        // currentUser is null when signed out, which hides the FAB and sets the small padding in
        // updateRemoteFabAndPadding.
        currentUser = firebaseAuth.getCurrentUser();
        updateRemoteFabAndPadding();
    }

    @Override
    public final void onDisconnect()
    {
        MaterialCueOverlayService.requestStop( this );
        analytics.sendEvent( "In-app overlay management", "Remote session disconnected" );
    }

    @Override
    public final void onToggle( boolean isRemoteActive )
    {
        // Stored so later refreshSpecialTile calls and updateRemoteFabAndPadding use the same
        // state.
        remoteActive = isRemoteActive;
        overlayAdapter.refreshSpecialTile(isRemoteActive);
        updateRemoteFabAndPadding();
    }

    private void updateRemoteFabAndPadding()
    {
        // Show or hide remote FAB
        boolean showFab = currentUser != null && !remoteActive;
        if ( showFab ) {
            startRemoteFab.show();
        } else {
            startRemoteFab.hide();
        }

        // Show bottom padding so that last item can actually be scrolled to show the content above the FAB
        int newBottomPadding = getResources().getDimensionPixelOffset(
                ( currentUser != null ) ? R.dimen.eightyEightDips : R.dimen.oneDip );
        // The padding is reset only when its value changes.
        if ( newBottomPadding != overlayList.getPaddingBottom() ) {
            overlayList.setPadding( overlayList.getPaddingLeft(), overlayList.getPaddingTop(),
                    overlayList.getPaddingRight(), newBottomPadding );
        }
    }

    @Override
    public final void onOverlayClick( Overlay overlayData )
    {
        // Without overlay permission no overlay starts. The click reports, shows a toast, and
        // scrolls the list back to the permission primer at the top.
        if ( !Preferences.hasOverlayPermission( this ) ) {
            analytics.sendEvent( "Heartbeat", "Clicked overlay tile without granting permission" );
            Toast.makeText( this, R.string.error_grant_permission_first, Toast.LENGTH_SHORT ).show();

            // Position 0 is the top of the list.
            overlayList.smoothScrollToPosition( 0 );
            return;
        }
        // start overlay service with the chosen overlay
        MaterialCueOverlayService.startSetOverlay( this, overlayData );
        // stop service if overlayData is null
        if ( overlayData == null ) {
            MaterialCueOverlayService.stop( this );
        }
        analytics.selectOverlay( overlayData );
        // Any overlay tile click restarts the seven-tap count toward bringing back the preview
        // announcement.
        previewUnlockClicks = 0;
    }

    @Override
    public final void onTileClick( int tileAction )
    {
        // Tile action -2 clears the current overlay and stops the service, the same path
        // onOverlayClick takes for null data but without the permission check.
        if ( tileAction == -2 ) {
            MaterialCueOverlayService.startSetOverlay( this, null );
            MaterialCueOverlayService.stop( this );
            analytics.selectOverlay( null );
            previewUnlockClicks++;
            // Only the seventh tap fires, because the counter keeps rising after 7; taps 8 and
            // later do nothing until an overlay click resets it.
            if ( previewUnlockClicks == 7 ) {
                // Bring back the preview announcement
                Preferences.dismissAnnouncementFor( this, "try_preview", 0 );
                overlayAdapter.refreshSpecialTile(remoteActive);
                analytics.sendEvent( "Heartbeat", "Join Preview brought back by 7 clicks" );
            }

        } else if ( tileAction == -3 ) {
            OverlayEditorActivity.startNewOverlay( this );
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onPrimerAction()
    {
        // ACTION_MANAGE_OVERLAY_PERMISSION exists only from API level 23, hence the TargetApi
        // annotation.
        Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION );
        // The package URI opens the settings page for this app instead of the full list.
        intent.setData( Uri.parse( "package:com.lorlatia.materialcue" ) );
        startActivityForResult( intent, REQ_GRANT_PERMISSION );
    }

    @Override
    public final void onMainAction()
    {
        SignInActivity.start( this );
    }

    @Override
    public final void onActionRequested( String action )
    {
        // Dismiss announcements
        Preferences.dismissAnnouncement( this, action );
        // The tile is redrawn right away so the dismissed announcement disappears.
        overlayAdapter.refreshSpecialTile( remoteActive );
        if ( "try_preview".equals( action ) ) {
            Analytics.from( this ).sendEvent( "Engagement", "Join Preview offer declined" );
        }
    }

    @Override
    public final void onOverlayToggle( Overlay overlay )
    {
        // Toggles bit 0 of flags on the instance (cleared when pinned, set otherwise) and then
        // passes the new flags with the id to startToggle.
        if ( overlay.isPinned() ) {
            // Example: when isPinned is true and flags is 5, flags becomes 4; when it is false and
            // flags is 4, flags becomes 5.
            overlay.flags &= ~1;
            analytics.sendEventWithLabel( "In-app overlay management", "Overlay deactivated",
                    Analytics.overlayLabel( overlay ) );
        } else {
            overlay.flags |= 1;
            analytics.sendEventWithLabel( "In-app overlay management", "Overlay activated",
                    Analytics.overlayLabel( overlay ) );
        }
        // Only the id and the new flags go to the database service; the list updates through the
        // loader.
        CueDatabaseService.startToggle( this, overlay.id, overlay.flags );
    }

    @Override
    public final void onOverlayEdit( Overlay overlay )
    {
        OverlayEditorActivity.startEditOverlay( this, overlay );
    }

    @Override
    public final void onOverlayClone( Overlay overlay )
    {
        OverlayEditorActivity.startCloneOverlay( this, overlay );
    }

    @Override
    public final void onOverlayDelete( final Overlay overlay )
    {
        // Deletion starts before the snackbar, so undo has to restore the row from the captured
        // Overlay object.
        CueDatabaseService.startDelete( this, overlay.id );
        analytics.sendEventWithLabel( "In-app overlay management", "Overlay deleted", "Custom" );
        Snackbar snackbar = Snackbar.make( overlayList, getString( R.string.overlay_deleted, overlay.title ), Snackbar.LENGTH_LONG );
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Restores the same Overlay instance captured when the delete began.
                CueDatabaseService.startRestore( MainActivity.this, overlay );
                analytics.sendEventWithLabel( "In-app overlay management", "Overlay restored", "Custom" );
            }
        };
        snackbar.setAction( R.string.undo, onClickListener );
        int actionTextColor = getResources().getColor( R.color.accentLight );
        snackbar.setActionTextColor( actionTextColor );
        snackbar.show();
    }

    // Database Loader methods

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        // Queries every column of the overlays table, sorted by display_order ascending, and the
        // loader delivers the result to onLoadFinished.
        return new CursorLoader( this, MaterialCueContract.Overlays.CONTENT_URI,
                MaterialCueContract.OverlayColumns.ALL_COLUMNS, null, null, "display_order ASC" );
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data )
    {
        overlayAdapter.swapCursor( data );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        // A null cursor makes the adapter drop its reference to the old cursor before the loader
        // closes it.
        overlayAdapter.swapCursor( null );
    }

    /**
     * Holds the bound service reference in overlayService for as long as the binding stays
     * connected.
     */
    private final class OverlayServiceConnection implements ServiceConnection
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // The cast assumes the service returns its own LocalBinder, which is only so when it
            // runs in this process.
            MaterialCueOverlayService.LocalBinder binder = (MaterialCueOverlayService.LocalBinder) service;
            overlayService = binder.getService();
            if ( overlayService != null ) {
                // Shows the service while this screen is started; onStop turns it back off.
                overlayService.setVisible( true );
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Cleared so onStop does not call setVisible on a service that has gone away.
            overlayService = null;
        }
    }
}
