/*
 * Options screen: onCreate loads Settings from the "BridgePrefs" preferences into check boxes and
 * radio buttons, and onPause writes the widget states back. It also copies level save files from
 * app-private storage to a folder on external storage. It can swap the content view to a color
 * picker for custom colors, which are kept in fields until onPause stores them. Touches go to the
 * picker's palette, and the back key either leaves the picker view or finishes the activity.
 */
package com.cytaza.bridge.beta;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidPreferences;
import com.badlogic.gdx.utils.StreamUtils;
import com.cytaza.bridge.b.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Options extends Activity implements View.OnClickListener {
    
    CheckBox sfxCheckBox;
    CheckBox vibrateCheckBox;
    private RadioButton radioOption0;
    private RadioButton radioOption1;
    private RadioButton radioPresetDefault;
    private RadioButton radioPresetDark;
    private RadioButton radioCustom;
    
    /**
     * Colors taken from the picker; onPause writes them to Settings only when neither preset radio
     * is checked.
     */
    int customColor;
    int customAlpha;
    
    View layoutView;
    ColorPicker colorPicker = null;
    /**
     * True while the picker view is shown; each way back to layoutView sets it to false.
     */
    boolean inCustomUi;

    /**
     * The level id is appended to these prefixes, so level 3 reads the file "bridge_save3".
     */
    String saveFileName = "bridge_save";
    String facebookSaveFileName = "bridge_save_fb_";
    
    /**
     * Returns null when the file cannot be opened, such as a level with no save, so the caller can
     * skip that level.
     */
    private DataInputStream openStream(String fileName) {
        DataInputStream l_InputStream = null;
        
        try {
            FileInputStream fin = openFileInput(fileName);
            l_InputStream = new DataInputStream(fin);
        } catch (Exception e) {
            return null;
        }
        return l_InputStream;
    }

    
    /**
     * Reads until read returns -1 and writes only the bytes each read gave, so a short last chunk
     * is copied exactly; neither stream is closed here.
     */
    private static void copyStream(InputStream in, 
    OutputStream out) throws IOException {
       byte[] buffer = new byte[1024];
       int len;

       while((len = in.read(buffer)) != -1){
           out.write(buffer, 0, len);
       }
    }
    
    /**
     * The second prefix is copied even when the first fails, since &= always evaluates its right
     * side; the result is true only if both succeed.
     */
    private boolean copyRange(int min, int max) {
        boolean copied = copySaveFiles(min, max, saveFileName);
        copied &= copySaveFiles(min, max, facebookSaveFileName);
        return copied;
    }
    
    // Copies the private save files of the given levels to external storage
    private boolean copySaveFiles(int min, int max, String prefix) {
        DataInputStream dis;
        boolean copied = true;
        
        // Missing levels are skipped, and an error while copying one level is remembered while the
        // rest are still tried; the level's streams are closed either way.
        for (int levelID = min; levelID <= max; levelID++) {
            dis = openStream(prefix+levelID);
            
            if (dis == null)
                continue;
            
            DataOutputStream out = null;
            try {
                
                String localSaveFileName = prefix+levelID;
                    
                File extBaseDir = Environment.getExternalStorageDirectory(); 

                // Files go to a bridgearchitect folder at the external storage root, which is
                // created only when it is absent.
                File bridgeDir = new File(extBaseDir.getAbsolutePath() + "/bridgearchitect/");
    
                if (!bridgeDir.exists()) {
                    bridgeDir.mkdirs();
                }
                
                File localSave = new File(bridgeDir, localSaveFileName);
                
                // Opening the output replaces any existing file of the same name.
                FileOutputStream fout2 = new FileOutputStream(localSave);
                out = new DataOutputStream(fout2);
            
                copyStream(dis, out);
                dis.close();
                out.close();
            } catch (Exception e) {
                copied = false;
                // Either stream may still be open when the error happens, so both are closed here
                // without letting a close error escape.
                StreamUtils.closeQuietly(dis);
                StreamUtils.closeQuietly(out);
            }
        }
        
        return copied;
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonCopy) {
            // Levels 1 to 16 and 25 to 28 are copied; both ranges are always tried, and the toast
            // reports failure if any copy failed.
            boolean copied = copyRange(1,16);
            copied &= copyRange(25, 28);
            
            Toast toast = Toast.makeText(this, getResources().getText(copied ? R.string.optionsSCopied : R.string.optionsSCopyFailed), Toast.LENGTH_SHORT);
            toast.show();
        }
        
        if (v.getId() == R.id.buttonCustomUI) {
            inCustomUi = true;
            // The whole content view is swapped; layoutView keeps the main widgets and their
            // states so they can be shown again without inflating.
            setContentView(colorPicker.contentView);
        }
        
        // Clicks with id 10000 return to the main view without keeping the picked colors; id 10001
        // first keeps the palette's colors.
        if (v.getId() == 10000)
        {
            inCustomUi = false;
            setContentView(layoutView);
        }
        

        if (v.getId() == 10001)
        {
            inCustomUi = false;
            // These take effect only when onPause finds neither preset radio checked.
            customColor = colorPicker.palette.backColor;
            customAlpha = colorPicker.palette.drawColor;
            setContentView(layoutView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up fullscreen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        
        LayoutInflater li = LayoutInflater.from(this);
        layoutView = li.inflate(R.layout.options, null);
        setContentView(layoutView);
        
        
        sfxCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        vibrateCheckBox = (CheckBox) findViewById(R.id.checkBox2);
        
        radioOption0 = (RadioButton) findViewById(R.id.radio0);
        radioOption1 = (RadioButton) findViewById(R.id.radio1);
        
        final Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
        buttonCopy.setOnClickListener(this);
        
        // Settings are loaded before the widgets are set; the second check box shows forceLowRes
        // and radio1 shows saveToSd.
        Settings.loadFrom(new AndroidPreferences(getSharedPreferences("BridgePrefs", MODE_PRIVATE)));
        
        sfxCheckBox.setChecked(Settings.soundOn);
        vibrateCheckBox.setChecked(Settings.forceLowRes);
        
        radioOption0.setChecked(!Settings.saveToSd);
        radioOption1.setChecked(Settings.saveToSd);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // On a phone layout the low-res box is checked and locked, so onPause stores forceLowRes
        // as true there.
        if (AppPromoDialogs.isPhoneLayout(metrics)) {
            vibrateCheckBox.setEnabled(false);
            vibrateCheckBox.setChecked(true);
            vibrateCheckBox.setClickable(false);
        }

        final Button buttonCustomUi = (Button) findViewById(R.id.buttonCustomUI);
        buttonCustomUi.setOnClickListener(this);
        
        // The picker starts from the colors saved now.
        colorPicker = new ColorPicker(this, Settings.backColor, Settings.drawColor);
        inCustomUi = false;
        
        radioPresetDefault = (RadioButton) findViewById(R.id.radioc0);
        radioPresetDark = (RadioButton) findViewById(R.id.radioc1);
        radioCustom = (RadioButton) findViewById(R.id.radioc2);
        
        radioCustom.setOnClickListener(this);
        
        customColor = Settings.backColor;
        customAlpha = Settings.drawColor;
        
        // The preset radio is picked by matching the saved pair against the same fixed pairs that
        // onPause writes for the two presets; any other pair checks the custom radio.
        if (Settings.backColor == -13089140 &&
            Settings.drawColor == -1) {
            radioPresetDefault.setChecked(true);
            
        } else if (Settings.backColor == 0 &&
                Settings.drawColor == -1) {
            radioPresetDark.setChecked(true);
        
        } else    
            radioCustom.setChecked(true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down, so its action happens only in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves the picker view, dropping the colors not yet kept; from the main
            // view it finishes the activity.
            if (inCustomUi) {
                inCustomUi = false;
                setContentView(layoutView);
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onPause() {
        // Saving here means that leaving the screen by any route stores the current widget states.
        Settings.soundOn = sfxCheckBox.isChecked();
        Settings.forceLowRes = vibrateCheckBox.isChecked();
        Settings.saveToSd = !radioOption0.isChecked();
       
        if (radioPresetDefault.isChecked()) {
            Settings.backColor = -13089140;
            Settings.drawColor = -1;            
        } else if (radioPresetDark.isChecked()) {
            Settings.backColor = 0;
            Settings.drawColor = -1;
        } else {
            Settings.backColor = customColor;
            Settings.drawColor = customAlpha;
        }
        
        Settings.saveTo(new AndroidPreferences(getSharedPreferences("BridgePrefs", MODE_PRIVATE)));

        super.onPause();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colorPicker != null) {
            
            // Touch coordinates are shifted by the picker's offsets into palette space. Because
            // onCreate always creates colorPicker, touches reaching the activity go to the palette
            // and are reported handled, whichever view is shown.
            int x = (int)event.getX() - colorPicker.offsetX;
            int y = (int)event.getY() - colorPicker.offsetY;
            
            if (colorPicker.palette != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    colorPicker.palette.touchDown(x, y);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    colorPicker.palette.touchMove(x, y);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    colorPicker.palette.touchUp(x, y);                   
                }
            }
            
            return true;
        }
        return false;
    }
}
