/*
 * Robolectric tests launch the night-light activity through the manifest's launcher intent. They
 * check its window, the touch-timed button bar, the colour picker and fade, the flash toggle, what
 * pausing releases, and the ad calls it makes. setUp keeps one Camera.Parameters object that the
 * activity also gets, so setFlash must run before launch, and flash modes are read back from that
 * object after clicks. Ad calls are checked through the newest log line under the advertising tag,
 * and the activity's camera is read from its private field by reflection.
 */
package com.calvofen.torch;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NightLightTest {
    /**
     * The Robolectric application, whose package manager and default shared preferences the
     * activity also uses, so features and stored colours set here reach it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Flash modes set by the activity's clicks are read back from this object rather than from the
     * activity.
     */
    private Camera.Parameters cameraParameters;

    @Before
    public void setUp() {
        // Echoes log lines, the ad calls included, to standard output so a failing test shows what
        // was logged.
        ShadowLog.stream = System.out;
        // Camera 0's parameters stay for every later open, the activity's included.
        cameraParameters = Camera.open(0).getParameters();
        // Starting from auto makes a switch to torch or off visible, and lets the no-torch test
        // expect auto unchanged.
        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        // By default the device reports a flash and lists torch among its modes.
        setFlash(true, "auto", "on", "off", "torch");
    }

    /**
     * Sets both things the activity may check, the system flash feature and the supported modes;
     * with no modes given the list is empty.
     */
    private void setFlash(boolean hasFlash, String... modes) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        ShadowCamera.ShadowParameters shadowParameters = shadowOf(cameraParameters);
        shadowParameters.setSupportedFlashModes(modes);
    }

    /** Starts the manifest's launcher activity as Android would. */
    private ActivityController<NightLight> launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails here if the manifest's launcher is no longer this activity, instead of failing
        // later on a wrong cast.
        assertEquals(NightLight.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(NightLight.class, intent).setup();
    }

    private static int background(NightLight activity) {
        // The cast fails if the layout's background is ever set to something other than a
        // ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.nightLightLayout).getBackground()).getColor();
    }

    private static String lastAdLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdvertisingActivity");
        // Takes the newest line; throws if nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    private static Camera camera(NightLight activity) {
        // Looked up by field name, so renaming the activity's field breaks these tests.
        return ReflectionHelpers.getField(activity, "camera");
    }

    @Test
    public void startOpensFullScreenRedWithHiddenButtonsWakeLockAndPreview() {
        NightLight activity = launch().get();

        Window window = activity.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Opaque red, the colour used when no "color" preference is stored.
        assertEquals(0xffff0000, background(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.showButtons).getVisibility());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowCamera camera = shadowOf(camera(activity));
        assertTrue(camera.isPreviewing());
        // The surface is created as the screen shows; the camera gets it for its preview.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(holder, camera.getPreviewDisplay());
        // With no targeting stored, the interstitial is requested at start with an empty gender
        // and age -1.
        assertEquals("requestInterstitialAd packageName=com.calvofen.torch gender= age=-1 flag=false", lastAdLog());
    }

    @Test
    public void tapShowsButtonsUntilFiveSecondsAfterTheLastTap() {
        NightLight activity = launch().get();
        View layout = activity.findViewById(R.id.nightLightLayout);
        View buttons = activity.findViewById(R.id.showButtons);

        layout.performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.torchImageView).getVisibility());
        // Timeline: first tap at 0 s, second at 3 s, still visible at 7 s, gone by 8 s. The bar
        // hides five seconds after the last tap, not the first, so an earlier tap's hide must not
        // fire at 5 s.
        ShadowLooper.idleMainLooper(3, SECONDS);
        layout.performClick();
        ShadowLooper.idleMainLooper(4, SECONDS);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void tapHidesTheTorchButtonWithoutFlash() {
        // No flash feature and an empty list of modes.
        setFlash(false);
        NightLight activity = launch().get();

        activity.findViewById(R.id.nightLightLayout).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.showButtons).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.torchImageView).getVisibility());
    }

    private AlertDialog openPicker(NightLight activity) {
        activity.findViewById(R.id.nightLightLayout).performClick();
        // The colour button is taken as the bar's first child, so reordering the layout breaks
        // this.
        View colourButton = ((ViewGroup) activity.findViewById(R.id.showButtons)).getChildAt(0);
        colourButton.performClick();
        // Lets the dialog finish showing before it is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okSavesThePickedColourAndFadesTheBackgroundToIt() {
        NightLight activity = launch().get();
        AlertDialog dialog = openPicker(activity);

        assertEquals(context.getString(R.string.textViewStep1Description),
                shadowOf(dialog).getTitle().toString());
        assertEquals(R.style.PauseDialogAnimation, dialog.getWindow().getAttributes().windowAnimations);
        View oldColour = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_oldColor);
        // The picker opens with the current background, red, as its old colour.
        assertEquals(0xffff0000, ((ColorDrawable) oldColour.getBackground()).getColor());

        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        long now = SystemClock.uptimeMillis();
        // A press at mid-height of the hue bar moves the hue away from red's, which the assertion
        // below relies on.
        hue.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, hue.getHeight() / 2f, 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Taken right after OK, so the duration check measures the fade from the click.
        long okTime = SystemClock.uptimeMillis();
        // Runs the fade's frames, each moving the clock on by one frame.
        ShadowLooper.idleMainLooper();

        // Falls back to red, so an unsaved pick fails the next assertion.
        int picked = PreferenceManager.getDefaultSharedPreferences(context).getInt("color", 0xffff0000);
        assertNotEquals(0xffff0000, picked);
        assertEquals(picked, background(activity));
        // The fade takes at least 3100 ms of simulated clock.
        assertTrue(SystemClock.uptimeMillis() - okTime >= 3100);
        // A fresh launch reads the saved colour back from preferences.
        assertEquals(picked, background(launch().get()));
    }

    @Test
    public void cancelKeepsTheColour() {
        NightLight activity = launch().get();
        AlertDialog dialog = openPicker(activity);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs as long as a fade would, so a fade started by cancelling would have ended by now.
        ShadowLooper.idleMainLooper(3100, MILLISECONDS);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("color"));
        assertEquals(0xffff0000, background(activity));
    }

    @Test
    public void torchButtonSwitchesTheFlashToTorchAndBack() {
        View torch = launch().get().findViewById(R.id.torchImageView);

        // From auto, the first click gives torch, and later clicks alternate between off and
        // torch.
        torch.performClick();
        assertEquals("torch", cameraParameters.getFlashMode());
        torch.performClick();
        assertEquals("off", cameraParameters.getFlashMode());
        torch.performClick();
        assertEquals("torch", cameraParameters.getFlashMode());
    }

    @Test
    public void torchButtonLeavesAFlashWithoutTorchModeAsItWas() {
        // Torch is no longer a supported mode.
        setFlash(true, "auto", "on", "off");

        launch().get().findViewById(R.id.torchImageView).performClick();

        assertEquals("auto", cameraParameters.getFlashMode());
    }

    @Test
    public void leavingTurnsTheFlashOffReleasesEverythingAndShowsTheInterstitial() {
        ActivityController<NightLight> controller = launch();
        NightLight activity = controller.get();
        ShadowCamera camera = shadowOf(camera(activity));
        // The torch is turned on first so the check after pausing shows pause turns it off.
        activity.findViewById(R.id.torchImageView).performClick();

        // Pausing alone turns off the flash, stops the preview, releases the camera and wake lock,
        // and finishes the activity.
        controller.pause();

        assertEquals("off", cameraParameters.getFlashMode());
        assertFalse(camera.isPreviewing());
        assertTrue(camera.isReleased());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(activity.isFinishing());
        // The interstitial is shown only after stop and destroy have run.
        controller.stop().destroy();
        assertEquals("displayInterstitialAd", lastAdLog());
    }

    @Test
    public void adRequestsPassTheStoredTargetingOrTheirFallbacks() {
        NightLight activity = launch().get();

        // With nothing stored, the fallbacks are an empty gender, age -1 and coordinates -1.0.
        activity.displayLocalBannerAd();
        assertEquals("displayBannerAd packageName=com.calvofen.torch proUser=false mode=test placeholderId="
                + R.id.adPlaceholder + " gender= age=-1 latitude=-1.0 longitude=-1.0 flag=false", lastAdLog());

        // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the next ad call sees the
        // values.
        context.getSharedPreferences("MyPrefsFile", 0).edit().putString("gender", "f").putInt("age", 30)
                .putFloat("usersLatitude", 51.5f).putFloat("usersLongitude", -0.25f).commit();
        activity.displayLocalBannerAd();
        assertEquals("displayBannerAd packageName=com.calvofen.torch proUser=false mode=test placeholderId="
                + R.id.adPlaceholder + " gender=f age=30 latitude=51.5 longitude=-0.25 flag=false", lastAdLog());
        // The interstitial request takes only gender and age, not the coordinates.
        activity.requestLocalInterstitialAd();
        assertEquals("requestInterstitialAd packageName=com.calvofen.torch gender=f age=30 flag=false", lastAdLog());
    }
}
