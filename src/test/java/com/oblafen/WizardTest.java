/*
 * Drives the first-run wizard ScreenSlideActivity page by page, the way its action bar would, and
 * checks what the pages store in RadarSettings and how the alert sample on the sound page reacts
 * to page changes, Back and Home. Pages are SlidePageFragment instances found by their ARG_PAGE
 * argument and counted from 0, so page(slide, 2) is the third page. The sample player is read from
 * the fragment's private mediaPlayer field, where null means nothing plays. Tests that go through
 * MainActivity set showFirstScreen and reload settings before launch, build the wizard from the
 * intent MainActivity asked to start, and hand its result back by hand.
 */
package com.oblafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.oblafen.slider.ScreenSlideActivity;
import com.oblafen.slider.SlidePageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh AppRule for its
     * preferences, launch and idling.
     */
    @Rule
    public AppRule app = new AppRule();

    /** Job 2: the first start opens the wizard; its pages store the choices; Finish returns to the map for good. */
    @Test
    public void firstRunWizardStoresChoicesAndReturnsToMap() throws Exception {
        app.prefs().edit().putBoolean("showFirstScreen", true).commit();
        app.reloadSettings();
        MainActivity main = app.launch();

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScreenSlideActivity.class.getName(), started.intent.getComponent().getClassName());
        // MainActivity starts the wizard for a result with request code 77.
        assertEquals(77, started.requestCode);
        // setup runs the activity through create, start and resume, so page 0 exists at once.
        ActivityController<ScreenSlideActivity> wizard = Robolectric.buildActivity(ScreenSlideActivity.class, started.intent).setup();
        ScreenSlideActivity slide = wizard.get();
        assertNotNull(page(slide, 0));

        // page 2: the countries come from the server; the chosen ones are stored and shown
        next(slide);
        Button countries = (Button) page(slide, 1).findViewById(R.id.slider_choosen_countries);
        // Russia is preselected and shown by name; the last test shows the raw code RS when no
        // countries were loaded.
        assertEquals("Выбраны страны:Россия", countries.getText().toString());
        countries.performClick();
        // idle lets the click open the chooser dialog.
        AppRule.idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, chooser.getListView().getCount());
        // Checking Беларусь adds it to the preselected Russia.
        shadowOf(chooser).clickOnItem(indexOf(chooser, "Беларусь"));
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        String chosen = new RadarSettings(app.prefs()).getCountries();
        // The order of the stored codes is not fixed, so either order passes.
        assertTrue(chosen, chosen.equals("RS,BY") || chosen.equals("BY,RS"));
        // The label maps each stored code to its country name, in the stored order.
        assertEquals("Выбраны страны:" + chosen.replace("RS", "Россия").replace("BY", "Беларусь"), countries.getText().toString());

        // page 3: speed tolerance and alert sound; the play button plays the sound and stops it
        next(slide);
        View page3 = page(slide, 2);
        ((Spinner) page3.findViewById(R.id.set_spinner_radar_speed)).setSelection(5);
        ((Spinner) page3.findViewById(R.id.set_spinner_sound)).setSelection(4);
        // idle lets the spinners' selection listeners run; positions 5 and 4 are expected to come
        // back as tolerance 15 and sound whistle.
        AppRule.idle();
        Button play = (Button) page3.findViewById(R.id.set_playAlert_btn);
        play.performClick();
        // The first click starts a sample, and the button changes to Stop.
        assertTrue(player(slide, 2).isPlaying());
        assertEquals(slide.getString(R.string.set_stopAlert), play.getText().toString());
        play.performClick();
        // The second click stops the sample, clears the field and puts the Play label back.
        assertNull(player(slide, 2));
        assertEquals(slide.getString(R.string.set_playAlert), play.getText().toString());
        play.performClick();
        // A third click leaves a sample playing, kept here so the page change can be seen to end
        // it.
        MediaPlayer sample = player(slide, 2);

        // page 4: the three boxes; the sample stops as its page goes
        next(slide);
        // Moving on to page 4 ends the sample and resets the play button on page 3.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sample).getState());
        assertNull(player(slide, 2));
        assertEquals(slide.getString(R.string.set_playAlert), play.getText().toString());
        View page4 = page(slide, 3);
        // Each box starts checked and one click unchecks it, so all three are stored false.
        for (int id : new int[]{R.id.set_use_speech, R.id.set_always_warn, R.id.cb_sendTracks}) {
            assertTrue(((CheckBox) page4.findViewById(id)).isChecked());
            page4.findViewById(id).performClick();
        }

        next(slide);
        assertNotNull(page(slide, 4));
        // On the fifth page, index 4, the wizard is still open; the next Next acts as Finish.
        assertFalse(slide.isFinishing());
        next(slide); // Finish
        assertTrue(slide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(slide).getResultCode());

        RadarSettings stored = new RadarSettings(app.prefs());
        // Finish clears showFirstScreen.
        assertFalse(stored.isShowFirstScreen());
        assertEquals(15, stored.getRadarSpeedLimit());
        assertEquals("whistle", stored.getAlertSound());
        assertFalse(stored.isUseSpeech());
        assertFalse(stored.isAlwaysWarn());
        assertFalse(stored.isSendTracks());

        // back on the map: the wizard is not opened again
        wizard.pause();
        // The result goes to MainActivity with the intent it started and the wizard's result
        // intent, after the wizard is paused and before it is stopped and destroyed.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(slide).getResultIntent());
        wizard.stop().destroy();
        // Earlier starts are cleared, so only what the resume starts is seen below.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        app.main.pause().resume();
        AppRule.idle();
        // The static visible flag is false once the wizard is destroyed.
        assertFalse(ScreenSlideActivity.visible);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Any other activity, or none, passes; only a second wizard fails.
        assertTrue(next == null || !ScreenSlideActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** Back on the sound page stops the sample; the wizard opened again offers Play on that page. */
    @Test
    public void backStopsTheSample() throws Exception {
        app.prefs().edit().putBoolean("showFirstScreen", true).commit();
        app.reloadSettings();
        MainActivity main = app.launch();
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<ScreenSlideActivity> wizard = Robolectric.buildActivity(ScreenSlideActivity.class, first).setup();
        ScreenSlideActivity slide = wizard.get();
        next(slide);
        next(slide);
        // Two Next clicks reach the sound page, index 2.
        page(slide, 2).findViewById(R.id.set_playAlert_btn).performClick();
        MediaPlayer sample = player(slide, 2);
        assertTrue(sample.isPlaying());

        // Back on the sound page finishes the wizard.
        slide.onBackPressed();
        assertTrue(slide.isFinishing());
        wizard.pause();
        // The sample has ended by the time the wizard is paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sample).getState());
        // A cancel with no result data goes back to MainActivity.
        shadowOf(main).receiveResult(first, Activity.RESULT_CANCELED, null);
        wizard.stop().destroy();
        shadowOf(main.getApplication()).clearNextStartedActivities();
        app.main.pause().resume();
        AppRule.idle();

        // After the cancel, MainActivity starts the wizard again on resume.
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScreenSlideActivity.class.getName(), again.getComponent().getClassName());
        ScreenSlideActivity reopened = Robolectric.buildActivity(ScreenSlideActivity.class, again).setup().get();
        next(reopened);
        next(reopened);
        Button play = (Button) page(reopened, 2).findViewById(R.id.set_playAlert_btn);
        // This is a new wizard instance, so its sound page starts with no player and the Play
        // label.
        assertEquals("Прослушать", play.getText().toString());
        assertNull(player(reopened, 2));
    }

    /** Home on the sound page stops the sample; back in the wizard it plays again. */
    @Test
    public void theSampleStoppedByHomePlaysAgainOnReturn() throws Exception {
        // Built without an intent, to show the sound page works without MainActivity.
        ActivityController<ScreenSlideActivity> wizard = Robolectric.buildActivity(ScreenSlideActivity.class).setup();
        ScreenSlideActivity slide = wizard.get();
        next(slide);
        next(slide);
        Button play = (Button) page(slide, 2).findViewById(R.id.set_playAlert_btn);
        play.performClick();
        MediaPlayer sample = player(slide, 2);

        // Pause then stop is what Home does to the activity, and it ends the sample.
        wizard.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sample).getState());
        // Coming back through restart, start and resume plays the sample again and keeps the Stop
        // label.
        wizard.restart().start().resume();
        assertTrue(player(slide, 2).isPlaying());
        assertEquals(slide.getString(R.string.set_stopAlert), play.getText().toString());
    }

    /** Without countries from the server the chooser still offers Russia (RS); unchecking it stores none. */
    @Test
    public void chooserOffersRussiaWhenNoCountriesLoaded() {
        // No launch, so no countries were loaded from the server.
        ScreenSlideActivity slide = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        next(slide);
        Button countries = (Button) page(slide, 1).findViewById(R.id.slider_choosen_countries);
        // With nothing loaded, the label shows the stored code RS itself.
        assertEquals("Выбраны страны:RS", countries.getText().toString());
        countries.performClick();
        AppRule.idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getCount());
        // The single fallback entry is named Russia, in English, and starts checked.
        assertEquals("Russia", chooser.getListView().getItemAtPosition(0).toString());
        assertTrue(chooser.getListView().isItemChecked(0));
        // Clicking the entry unchecks it; confirming then stores an empty string and leaves only
        // the label prefix.
        shadowOf(chooser).clickOnItem(0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertEquals("", new RadarSettings(app.prefs()).getCountries());
        assertEquals("Выбраны страны:", countries.getText().toString());
    }

    /** Next / Finish as the action bar calls it, with the wizard's own menu item. */
    private static void next(ScreenSlideActivity slide) {
        // A fresh menu on each call; onCreateOptionsMenu fills it, so action_next is the item the
        // wizard itself defines.
        RoboMenu menu = new RoboMenu(slide);
        slide.onCreateOptionsMenu(menu);
        slide.onOptionsItemSelected(menu.findItem(R.id.action_next));
        // idle lets the page change and its fragment work finish before the next lookup.
        AppRule.idle();
    }

    private static SlidePageFragment fragment(ScreenSlideActivity slide, int page) {
        // The manager holds several page fragments at once, so a page is picked by its ARG_PAGE
        // argument, not by its place in the list.
        for (Fragment f : slide.getSupportFragmentManager().getFragments()) {
            if (f instanceof SlidePageFragment && f.getArguments().getInt(SlidePageFragment.ARG_PAGE) == page) {
                return (SlidePageFragment) f;
            }
        }
        // Asking for a page that was never created fails the test.
        throw new AssertionError("page " + page + " not created");
    }

    private static View page(ScreenSlideActivity slide, int page) {
        View view = fragment(slide, page).getView();
        // A page fragment that has no view fails the test here.
        assertNotNull(view);
        return view;
    }

    private static MediaPlayer player(ScreenSlideActivity slide, int page) throws Exception {
        // Reads the fragment's private mediaPlayer field by reflection; null means no sample
        // exists.
        Field field = SlidePageFragment.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(fragment(slide, page));
    }

    private static int indexOf(AlertDialog chooser, String title) {
        for (int i = 0; i < chooser.getListView().getCount(); i++) {
            // Matches the displayed item text, so country names must be given exactly as shown.
            if (title.equals(chooser.getListView().getItemAtPosition(i).toString())) {
                return i;
            }
        }
        throw new AssertionError(title + " not offered");
    }
}
