/*
 * Checks the help and about screen: its copy and quick reference, every link and menu action, and
 * that its body text sits on a baseline grid. Links are checked through the intents the activity
 * starts, which Robolectric records rather than runs, and through toasts. The email link is
 * clicked twice, before and after a mail app is made to resolve the contact intent, so both
 * branches run.
 */
package com.lorlatia.materialcue.ui.help;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlatia.materialcue.Device;
import com.lorlatia.materialcue.R;
import com.lorlatia.materialcue.common.Links;
import com.lorlatia.materialcue.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help & about screen, its links and its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HelpActivityTest {

    @Test
    public void helpScreenShowsItsCopyAndOpensEachLink() {
        Device device = new Device();
        // The help screen is reached from the main screen's menu by launching the intent main
        // started.
        MainActivity main = device.launch(MainActivity.class, device.launcherIntent()).get();
        shadowOf(main).clickMenuItem(R.id.action_help_about);
        HelpActivity help = device.launch(HelpActivity.class, shadowOf(main).getNextStartedActivity()).get();

        assertEquals("Version 0.9.1", ((TextView) help.findViewById(R.id.version_info)).getText().toString());
        // The last image span in the overview copy is checked to carry a VectorDrawableCompat.
        Spanned overview = (Spanned) ((TextView) help.findViewById(R.id.overview_copy_2)).getText();
        ImageSpan[] icons = overview.getSpans(0, overview.length(), ImageSpan.class);
        assertTrue(icons[icons.length - 1].getDrawable() instanceof VectorDrawableCompat);
        assertEquals(help.getResources().getTextArray(R.array.cheat_sheet_entries).length,
                ((ViewGroup) help.findViewById(R.id.quick_reference_section)).getChildCount());

        TextView email = help.findViewById(R.id.getting_help_copy);
        // The first clickable span in the getting-help copy is the email link.
        ClickableSpan emailLink = ((Spanned) email.getText()).getSpans(0, email.length(), ClickableSpan.class)[0];
        // With nothing able to handle the SENDTO intent, the click shows a toast and starts no
        // activity.
        emailLink.onClick(email);
        assertEquals(help.getString(R.string.getting_help_email_to_dev_no_apps), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(help).getNextStartedActivity());
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Links.contactUri);
        // Registering a resolver for an intent equal to the one the link builds makes the package
        // manager report a mail app. After that the link starts a chooser wrapping the contact
        // intent.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        shadowOf(help.getPackageManager()).addResolveInfoForIntent(sendTo, mailApp);
        emailLink.onClick(email);
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Links.contactUri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

        // The community button opens the community address directly, without a chooser.
        help.findViewById(R.id.mc_community).performClick();
        assertEquals(Links.communityUri, shadowOf(help).getNextStartedActivity().getData());

        // Share goes through a chooser whose inner intent is plain text carrying the share copy.
        shadowOf(help).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(help.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(help).clickMenuItem(R.id.action_play_store);
        assertEquals(Links.playStoreUri, shadowOf(help).getNextStartedActivity().getData());
        shadowOf(help).clickMenuItem(R.id.action_privacy_policy);
        assertEquals(Links.termsUri, shadowOf(help).getNextStartedActivity().getData());
        // Opening the open source licences starts no activity. The check is that the latest entry
        // logged under that tag carries the event text.
        shadowOf(help).clickMenuItem(R.id.action_open_source_licenses);
        assertNull(shadowOf(help).getNextStartedActivity());
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("AnalyticsStandIn");
        assertTrue(hits.get(hits.size() - 1).msg.contains("&ea=Opened open source licenses"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bodyCopyLiesOnTheBaselineGrid() {
        // The activity is launched with a null intent, and native graphics give real text metrics
        // for the baseline checks.
        HelpActivity help = new Device().launch(HelpActivity.class, null).get();
        TextView overview = help.findViewById(R.id.overview_copy_2);
        Layout layout = overview.getLayout();
        // Three or more lines ensure the loop checks at least two gaps between baselines.
        assertTrue(layout.getLineCount() > 2);
        // The first baseline, measured from the view's top including extended top padding, must
        // equal bodyFirstLineLeading. Each following baseline must lie exactly bodyLeading below
        // the one before.
        assertEquals(help.getResources().getDimensionPixelSize(R.dimen.bodyFirstLineLeading),
                overview.getExtendedPaddingTop() + layout.getLineBaseline(0));
        int leading = help.getResources().getDimensionPixelSize(R.dimen.bodyLeading);
        for (int line = 1; line < layout.getLineCount(); line++) {
            assertEquals(leading, layout.getLineBaseline(line) - layout.getLineBaseline(line - 1));
        }

        // The same metrics set on a view made in code.
        com.lorlatia.aligned.TextView made = new com.lorlatia.aligned.TextView(help);
        made.setText("One\nTwo");
        made.setFirstLineLeading(40);
        made.setLeading(30);
        // The view is measured at exactly 500 px wide with free height, then laid out so getLayout
        // is built. With two lines, the first baseline lands at 40 px and the second 30 px below
        // it.
        made.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        made.layout(0, 0, 500, made.getMeasuredHeight());
        assertEquals(40, made.getExtendedPaddingTop() + made.getLayout().getLineBaseline(0));
        assertEquals(30, made.getLayout().getLineBaseline(1) - made.getLayout().getLineBaseline(0));
    }
}
