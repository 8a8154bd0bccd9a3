/*
 * Runs a full-screen night light: the background shows a color kept in the default shared
 * preferences, and a tap reveals a button bar for five seconds with a color picker and, where a
 * camera flash exists, a torch toggle. onCreate takes a wake lock, builds the layout, requests an
 * interstitial ad and prepares the hide handler. onResume opens the camera and starts its preview.
 * onPause releases the lock, turns the torch off, frees the camera and finishes the activity, and
 * onDestroy then shows the interstitial. The torch works by setting the camera's flash mode to
 * torch through its parameters.
 */
package com.calvofen.torch;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class NightLight extends LocalAdvertisingActivity implements SurfaceHolder.Callback {
    private static final String COLOR_PREFERENCE_KEY = "color";
    /**
     * Hides the parent's field of the same name; the color itself lives in the default
     * preferences, not in this file.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Cached by getCamera; turnOnFlash does nothing while it is null and otherwise re-reads it
     * from the camera.
     */
    Camera.Parameters params;
    LinearLayout showButtons;
    /**
     * Records whether this activity set torch mode; selectTorch branches on it and turnOffFlash
     * clears it.
     */
    private boolean isFlashOn;
    /**
     * Lets startPreview and stopPreview call the camera only when the state actually changes.
     */
    private boolean previewOn;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private boolean hasFlash;
    private PowerManager.WakeLock wl;
    
    /**
     * Decided once in onCreate from the flash feature; when false, showButtons hides the torch
     * icon.
     */
    boolean showTorchOption;

    /**
     * Created in onCreate with the no-argument constructor, so it binds to the UI thread's looper
     * and the hide runnable runs there.
     */
    public Handler hideButtonsHandler;
    public Runnable hideButtonsRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The full wake lock keeps screen and CPU on; ACQUIRE_CAUSES_WAKEUP turns the screen on
        // when acquired, and ON_AFTER_RELEASE keeps it on briefly after release in onPause.
        wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                  PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "tag");
        wl.acquire();

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.nightlight);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        RelativeLayout rl = findViewById(R.id.nightLightLayout); 
        // Red is used until the user has saved a color through the picker.
        rl.setBackgroundColor(prefs.getInt(COLOR_PREFERENCE_KEY, Color.RED));     
        getWindow().getAttributes().windowAnimations = R.style.NightlightActivityAnimation;
        requestLocalInterstitialAd();
        
        showButtons = findViewById(R.id.showButtons);
        // The bar starts hidden; only a background click shows it.
        showButtons.setVisibility(View.GONE);
        
        // Must run before any showButtons call, since that method uses hideButtonsHandler and would
        // throw on null.
        startHideButtonsHandler();
        
        // Only the flash feature is checked here; a flash camera without torch mode still shows
        // the icon, and turnOnFlash then shows a toast.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);       
        if (!hasFlash) {
            showTorchOption = false;
        } else {
            showTorchOption = true;
        }
        isFlashOn = false;
        
    }
    
    public void userClickedBackground(View view) {
        // The buttons hide after 5 sec; each click restarts the count.
         showButtons();
    }
     
    /**
     * Opens the color picker at the given color; on OK the choice is saved and the background
     * either fades from the old color or is set at once, depending on the api_version string.
     * Cancel changes nothing.
     */
    public void onChooseColor(int color){
        // Kept in a final local because the listener's own parameter is also named color and would
        // shadow it.
        final int oldColor = color;
        
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, color, new OnAmbilWarnaListener() {
            
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // commit writes synchronously, so the next selectColor reads the new value.
                PreferenceManager.getDefaultSharedPreferences(NightLight.this).edit().putInt(COLOR_PREFERENCE_KEY, color).commit();
                // The level is parsed from a string resource, not read from the running device.
                if (Integer.parseInt(getString(R.string.api_version)) >= Build.VERSION_CODES.HONEYCOMB){
                    animateBackground(color, oldColor);
                } else {
                    RelativeLayout nightLightLayout = findViewById(R.id.nightLightLayout);
                    nightLightLayout.setBackgroundColor(color);
                }
            }
            
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
               
        });

        dialog.getDialog().setTitle(getString(R.string.textViewStep1Description));
        dialog.getDialog().getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.show(); 
        
    }
    
    /**
     * Fades the layout background from oldColor to newColor over 3100 ms by interpolating ARGB
     * values; any exception, including from parsing api_version, is caught and leaves the
     * background unchanged while the new color stays saved.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void animateBackground(int newColor, int oldColor) {
        
        try{
            if (Integer.parseInt(getString(R.string.api_version)) >= Build.VERSION_CODES.HONEYCOMB){
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), oldColor, newColor);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
    
                    // Looked up once when the listener is built rather than on every animation
                    // frame.
                    RelativeLayout nightLightLayout = findViewById(R.id.nightLightLayout);            
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        nightLightLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                    }
    
                });
                colorAnimation.setDuration(3100);
                colorAnimation.start(); 
            } 
        } catch (Exception e) {
            
        }
        
    }
      
    /**
     * Every pause ends the activity. The torch is turned off before the camera is released because
     * turnOffFlash needs the camera, and finish means a later launch goes back through onCreate.
     */
    @Override
    public void onPause(){
        super.onPause();
        wl.release();
        turnOffFlash();
        
        // The preview stops before release, and the callback is removed so surfaceCreated cannot
        // reach the released camera; nulling camera makes later null checks skip it.
        if ( camera != null ){
            stopPreview();
            camera.release();
            surfaceHolder.removeCallback(this);
            camera = null;    
        }
        finish();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Shows the interstitial that was requested in onCreate as the activity goes away.
        displayInterstitialAd();
    }
    
    public void onStart(Intent i, int startId){
        super.onStart();
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // If getCamera fails and leaves camera null, startPreview does nothing; the preview
        // display itself is attached later in surfaceCreated.
        getCamera();
        startPreview();
    }
    
    /**
     * Uses the same red default as onCreate, so the picker opens on the color currently shown.
     */
    public void selectColor(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int color = prefs.getInt(COLOR_PREFERENCE_KEY, Color.RED);
        onChooseColor(color);
    }

    /**
     * If turnOnFlash returns early, isFlashOn stays false and the next tap tries again.
     */
    public void selectTorch(View view) {
        System.out.println("torch");
        if (isFlashOn) {
            turnOffFlash();
        } else {
            System.out.println("torch2");
            turnOnFlash();
        }
    }
    
    /**
     * Each call hides the torch icon again when the device has no flash, then schedules the hide
     * for 5000 ms later.
     */
    public void showButtons(){
        showButtons.setVisibility(View.VISIBLE);
        if (!showTorchOption ) {
            ImageView torchImageView = findViewById(R.id.torchImageView);
            torchImageView.setVisibility(View.GONE);
        }
        
        // Remove any pending hideButtonsRunnable so that repeated clicks
        // leave only one hide request queued.
        hideButtonsHandler.removeCallbacks(hideButtonsRunnable);
        hideButtonsHandler.postDelayed(hideButtonsRunnable, 5000L); 
     }
    
  /**
   * Builds the runnable before the handler; the runnable reads hideButtonsHandler only when it
   * runs, by which time both fields are set.
   */
  public void startHideButtonsHandler() {
        
        hideButtonsRunnable = new Runnable() {
                    
            @Override
            public void run() {            
                // Drops any further queued copy before hiding the bar.
                hideButtonsHandler.removeCallbacks(hideButtonsRunnable);
                showButtons.setVisibility(View.GONE); 
                
            }
        };
        
        hideButtonsHandler = new Handler();  
    
        
   }
    
    /**
     * Opens the default camera once; if Camera.open throws, camera stays null and the error is
     * logged, and the flash and preview methods then return without effect.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
                // Attach the layout's surface view so the camera preview can run.
                surfaceView = findViewById(R.id.surfaceview);
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
                // Older Android versions need the push-buffers type for a camera preview surface;
                // newer ones set it on their own.
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            } catch (RuntimeException e) {
                Log.e("Camera Error. Failed to Open. Error:", ((e.getMessage()==null)?"Camera Error. Failed to Open. Error: ":e.getMessage()));
            }
        }
    }
    
    /**
     * Needs the camera and cached params; it re-reads the parameters for the current state and
     * sets torch mode only if the camera lists it. A toast appears when parameters or flash modes
     * are missing, torch is unsupported, or the camera throws.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            if (camera == null || params == null) {
                return;
            }

            try {
                params = camera.getParameters();
                if (params == null)
                {
                    Toast.makeText(this, "!", Toast.LENGTH_SHORT).show();
                    return;
                }
                List<String> FlashModes = params.getSupportedFlashModes();
                
                // Check if camera flash exists
                if (FlashModes == null) {
                    Toast.makeText(this, "!", Toast.LENGTH_SHORT).show();
                    return;
                }
                 
                // If torch mode is already set, nothing is written and isFlashOn stays false.
                String flashMode = params.getFlashMode();
                // Check if flash mode is already set to torch
                if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                    // Turn on the flash
                    if (FlashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        isFlashOn = true;
                    } else {
                        Toast.makeText(this, "!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

            } catch (RuntimeException ex) {
                Toast.makeText(this, "!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startPreview() {
        if (!previewOn && camera != null) {
            camera.startPreview();
            previewOn = true;
        }
    }

    private void stopPreview() {
        if (previewOn && camera != null) {
            camera.stopPreview();
            previewOn = false;
        }
    }
    
    /**
     * Clears isFlashOn first, so the flag reads off even when the camera is gone or refuses; it
     * then sets off mode only if the camera lists it and is not already off.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            isFlashOn = false;
            if (camera == null) {
                return;
            }
            // Switch the camera's flash mode off
            Camera.Parameters parameters = camera.getParameters();
            if (parameters == null) {
                return;
            }
            List<String> FlashModes = parameters.getSupportedFlashModes();
            // Check if flash is turned on
            String flashMode = parameters.getFlashMode();
            if (FlashModes != null) {
                if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                    // Turn off the flash
                    if (FlashModes.contains(Parameters.FLASH_MODE_OFF)) {
                        parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }
                }
            }
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        
    }

    /**
     * camera is not null-checked here because this callback is only added once Camera.open has
     * succeeded in getCamera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The preview only runs once the camera has a surface to draw on.
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Log.e("Camera Error", "No preview surface", e);
        }
    }
   
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }
}
