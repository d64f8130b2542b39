/*
 * Builds the help and about screen: a version line, an overview paragraph with an inline loop
 * icon, a quick reference section, and links for email, community, docs, sharing, the store
 * listing and the terms page. onCreate fills the views and wires the email span and community
 * button, each of which reports an Analytics event before leaving the screen. setUpQuickReference
 * is static and takes any Activity plus a root view, so it can fill the same section ids inside
 * another layout. The options menu handles up navigation and the external links, and onResume and
 * onPause report this screen's foreground and background state to Analytics.
 */
package com.lorlatia.materialcue.ui.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Analytics;
import com.lorlatia.materialcue.common.Links;
import com.lorlatia.materialcue.ui.common.UiHelper;

public class HelpActivity extends AppCompatActivity
{
    private static final String THIS_SCREEN_NAME = "Help & about";

    /**
     * Uses the caller's context to launch this screen, so callers need no Intent of their own.
     */
    public static void start( Context ctx )
    {
        ctx.startActivity( new Intent( ctx, HelpActivity.class ) );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_help_about );
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, where
        // it finishes this activity.
        UiHelper.setupToolbar( this, R.string.action_help_about, R.dimen.actionBarElevation )
                .setDisplayHomeAsUpEnabled( true );

        TextView versionInfoTextView = (TextView) findViewById( R.id.version_info );
        versionInfoTextView.setText( getString( R.string.version_info, "0.9.1" ) );

        TextView overviewCopyTextView = (TextView) findViewById( R.id.overview_copy_2 );
        VectorDrawableCompat loopDrawable = VectorDrawableCompat.create( getResources(), R.drawable.ic_loop_vector, null );
        // mutate gives this drawable its own state, so the tint and alpha set next do not change
        // other users of the same vector resource.
        loopDrawable.mutate();
        loopDrawable.setTint( Color.BLACK );
        // Alpha 0xc0 is 192 of 255, roughly 75 percent opaque.
        loopDrawable.setAlpha( 0xc0 );
        // Bounds keep the intrinsic size but place the bottom edge at 0 and the top at minus the
        // height, for example 0,-24,24,0 for a 24 by 24 image.
        loopDrawable.setBounds( 0, -loopDrawable.getIntrinsicHeight(), loopDrawable.getIntrinsicWidth(), 0 );
        ImageSpan loopImageSpan = new ImageSpan( loopDrawable, ImageSpan.ALIGN_BASELINE );
        // The string resource holds HTML markup, which fromHtml turns into styled text before
        // UiHelper.applyImageSpan puts the icon span into it.
        CharSequence overviewText = Html.fromHtml( getString( R.string.overview_copy_2 ) );
        CharSequence overviewTextWithReplacedChar = UiHelper.applyImageSpan( overviewText, loopImageSpan );
        overviewCopyTextView.setText( overviewTextWithReplacedChar );

        setUpQuickReference( this, findViewById( android.R.id.content ) );

        TextView gettingHelpCopyTextView = (TextView) findViewById( R.id.getting_help_copy );
        UiHelper.setClickableText( gettingHelpCopyTextView, new ClickableSpan()
        {
            @Override
            public void onClick( View widget )
            {
                Analytics.from( getApplication() ).sendEvent( "Seeking help", "Email to developer clicked" );
                // ACTION_SENDTO with the contact URI goes only to apps that handle that URI; the
                // subject extra pre-fills the message.
                Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Links.contactUri );
                emailIntent.putExtra( Intent.EXTRA_SUBJECT, "Material Cue feedback" );
                // resolveActivity returns null when no installed app can take the intent, and the
                // toast is shown instead of starting it, since startActivity would throw in that
                // case.
                if ( emailIntent.resolveActivity( getPackageManager() ) != null ) {
                    startActivity( Intent.createChooser( emailIntent, getString( R.string.getting_help_email_to_dev ) ) );
                } else {
                    Toast.makeText( HelpActivity.this, R.string.getting_help_email_to_dev_no_apps, Toast.LENGTH_LONG )
                            .show();
                }
            }
        } );

        Button communityButton = (Button) findViewById( R.id.mc_community );
        communityButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Analytics.from( getApplication() ).sendEvent( "Seeking help", "Navigated to community" );
                Intent communityIntent = new Intent( Intent.ACTION_VIEW, Links.communityUri );
                startActivity( communityIntent );
            }
        } );
    }

    /**
     * Sets up the quick reference section: the clickable docs link and the paragraphs of cheat sheet entries.
     */
    public static void setUpQuickReference( final Activity activity, View rootView )
    {
        // Resources and all views come from the passed activity and rootView, so rootView must
        // contain cheat_sheet_copy_3 and quick_reference_section.
        final Resources res = activity.getResources();

        TextView cheatSheetTextView = (TextView) rootView.findViewById( R.id.cheat_sheet_copy_3 );
        // getText keeps the resource's styling spans; UiHelper.replaceUrlSpan receives that text
        // together with a span that logs the click and opens the wiki link.
        cheatSheetTextView.setText( UiHelper.replaceUrlSpan( res.getText( R.string.quick_reference_copy_2 ),
                new ClickableSpan()
                {
                    @Override
                    public void onClick( View widget )
                    {
                        Analytics.from( activity.getApplication() ).sendEvent( "Seeking help", "Docs link clicked" );
                        Intent wikiIntent = new Intent( Intent.ACTION_VIEW, Links.wikiUri );
                        activity.startActivity( wikiIntent );
                    }
                } ) );
        // Without LinkMovementMethod the TextView does not deliver taps to the ClickableSpan.
        cheatSheetTextView.setMovementMethod( LinkMovementMethod.getInstance() );

        ViewGroup contentView = (ViewGroup) rootView.findViewById( R.id.quick_reference_section );
        CharSequence[] quickReferenceEntries = res.getTextArray( R.array.cheat_sheet_entries );
        LayoutInflater inflater = activity.getLayoutInflater();
        // Each string of the cheat_sheet_entries array goes to UiHelper.addTextViews along with
        // the paragraph item layout and the section container.
        UiHelper.addTextViews( inflater, R.layout.item_reference_paragraph, contentView, quickReferenceEntries );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.menu_help, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        switch ( id ) {
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                // Fetched once here and shared by every non-home branch below.
                Analytics analytics = Analytics.from( getApplication() );
                if ( id == R.id.action_share ) {
                    analytics.sendEventWithLabel( "Engagement", "Share clicked", "From help & about page" );
                    // The share intent is text/plain with the share text, offered through the chooser.
                    ShareCompat.IntentBuilder.from( this ).setType( "text/plain" ).setText( getString( R.string.share_text ) ).startChooser();

                } else if ( id == R.id.action_play_store ) {
                    analytics.sendEvent( "Seeking help", "Navigated to Play Store" );
                    String appPackage = "com.lorlatia.materialcue";
                    // The market URI opens the store app directly; FLAG_ACTIVITY_NEW_TASK runs it
                    // in its own task.
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackage ) );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    // If no activity matches the market URI, the data is swapped for the web store
                    // link, so the same intent then opens in a browser.
                    if ( getPackageManager().resolveActivity( intent, PackageManager.MATCH_DEFAULT_ONLY ) == null ) {
                        intent.setData( Links.playStoreUri );
                    }
                    startActivity( intent );

                } else if ( id == R.id.action_privacy_policy ) {
                    analytics.sendEvent( "Seeking help", "Opened Terms of Service / Privacy Policy" );
                    Intent termsIntent = new Intent( Intent.ACTION_VIEW, Links.termsUri );
                    startActivity( termsIntent );

                } else if ( id == R.id.action_open_source_licenses ) {
                    analytics.sendEvent( "Seeking help", "Opened open source licenses" );

                } else {
                    // Unknown items go to the superclass and its result is returned; every handled
                    // item breaks out and returns true.
                    return super.onOptionsItemSelected( item );
                }
                break;
            }
        }

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Pairs with enterBackground in onPause, so Analytics sees this screen only while it is in
        // the foreground.
        Analytics.from( getApplication() ).enterForeground( THIS_SCREEN_NAME );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Analytics.from( getApplication() ).enterBackground();
    }
}
