/*
 * Shows the scores saved on the device on a landscape, fullscreen tab screen: a Total tab and then
 * eight tabs of four levels each. Each level's results are read from the "BridgeScores" shared
 * preferences, under keys made of "L", the level id and a field name. The activity is its own
 * TabContentFactory, so createTabContent builds each tab's row of text cells when the TabHost asks
 * for it. One banner ad is shared: the first tab built takes it, and onTabChanged moves it to the
 * tab now shown.
 */
package com.cytaza.bridge.beta;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdView;

public class HighscoresLocal extends Activity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
    
    TabHost tabHost;
    
    // Banner ad and the tab layout currently holding it
    protected AdView adView;
    RelativeLayout adContainer;

    String localTitle;
    String localHeader;
    String levelLabel;
    String easyLabel;
    String normalLabel;
    String hardLabel;
    String noDataText;
    
    /**
     * Fills ten slots of res for one level: score, max load, breakages, three used/available part
     * pairs and difficulty; res needs at least ten entries. A score of -1 means there is no
     * result, either because the key is absent or because reading failed; the other fields default
     * to 0.
     */
    private void loadScore(int lev_id, int[] res) {
        String levelStr = "L" + lev_id;
        
        try {
            SharedPreferences preferences = getSharedPreferences("BridgeScores", MODE_PRIVATE);    
            res[0] = preferences.getInt(levelStr + "Score",-1);
            res[1] = preferences.getInt(levelStr + "maxLoad",0);
            res[2] = preferences.getInt(levelStr + "Breakages",0);
            res[3] = preferences.getInt(levelStr + "usedParts",0);
            res[4] = preferences.getInt(levelStr + "numParts",0);
            res[5] = preferences.getInt(levelStr + "usedParts2",0);
            res[6] = preferences.getInt(levelStr + "numParts2",0);
            res[7] = preferences.getInt(levelStr + "usedParts3",0);
            res[8] = preferences.getInt(levelStr + "numParts3",0);
            res[9] = preferences.getInt(levelStr + "Difficulty",0);
            
        } catch (Exception e) {
            // Only the score slot is reset here, because callers check only res[0] before using
            // the rest.
            res[0] = -1;
            Log.d("Error opening score file ", "BridgeScores");
        }        
    }
    
    /**
     * Adds up every field over the levels that have a score and shows how many such levels there
     * are, with the summed breakages, used-part counts and score.
     */
    private TextView createTotalCell() {
        
        int[] totals = new int[10];
        int[] scores = new int[10];
        int levelCount = 0;
       
        for (int i=0; i<10; i++)
            totals[i] = 0;
               
        // Ids 0 to 31 are scanned with a single scores array that each loadScore call fills again.
        for (int i=0; i<32; i++) {
            loadScore(i, scores);
            // Only levels with a score are added; two levels scoring 100 and 250 give totals[0] =
            // 350 and levelCount = 2.
            if (scores[0] !=-1) {
                for (int j = 0; j < 10; j++)
                    totals[j] += scores[j];
                levelCount++;
            }
        }
        
        TextView c = new TextView(this);
        c.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT, 1.0f));
        
        if (totals[0] !=-1) {

            String str_res = totals[2] + "\n" +
                             totals[3] + "\n" +
                             totals[5] + "\n" +
                             totals[7] + "\n" +
                             totals[0] + "\n";
            
            c.setText(levelCount + "/31\n" + str_res);
        } else {
            c.setText("N.A.");
        }
        
        c.setWidth(0);
        
        return c;
    }
    
    /**
     * One level's cell lists score, max load, breakages and the three used/available part pairs,
     * one per line, with a difficulty label only when the stored value is 1, 2 or 3. A level with
     * no score shows noDataText under its label.
     */
    private TextView createScoreCell(int lev_id) {

        TextView c = new TextView(this);
        c.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT, 1.0f));
        
        int[] scores = new int[10];
        loadScore(lev_id, scores);

        if (scores[0] !=-1) {

            String str_res = scores[0] + "\n" +
                             scores[1] + "\n" +
                             scores[2] + "\n" +
                             scores[3] + "/" + scores[4] + "\n" +
                             scores[5] + "/" + scores[6] + "\n" +
                             scores[7] + "/" + scores[8] + "\n";
            
            if (scores[9] == 1)
                str_res += easyLabel;
            if (scores[9] == 2)
                str_res += normalLabel;
            if (scores[9] == 3)
                str_res += hardLabel;
            
            
            c.setText(levelLabel + lev_id + "\n" + str_res);
        } else {
            c.setText(levelLabel + lev_id + "\n" + noDataText);
        }
        
        c.setWidth(0);
        
        return c;
    }
    
    private void attachAd(RelativeLayout v) {
        adContainer = v;
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        adContainer.addView(adView, params2);
        adView.setEnabled(true);
        adView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public View createTabContent(String tag) {
        
        RelativeLayout win = new RelativeLayout(this);
        RelativeLayout.LayoutParams winParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        
        LinearLayout l1 = new LinearLayout(this);
        win.addView(l1, winParams);

        // The ad is attached before the tag is parsed, so the first tab built takes it, whether it
        // is the total tab or a level tab.
        if (adContainer == null) {
            attachAd(win);
        }
        
        
        String index = tag.substring(3, tag.length());
        
        // "tab3" gives 3*4+1 = 13, so that tab shows levels 13 to 16.
        int first_level = Integer.parseInt(index) * 4 + 1;
        
        // The "tab-1" tag maps to -3: the totals tab
        if (first_level == -3)
        {
            // A title cell sits beside the totals cell; both use width 0 and weight 1, so they
            // split the row evenly.
            TextView title = new TextView(this);
            title.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT, 1.0f));
            title.setText(localTitle);
            title.setWidth(0);
            l1.addView(title);
            l1.addView(createTotalCell());
        } else {
        
            TextView c1 = createScoreCell(first_level);
            TextView c2 = createScoreCell(first_level+1);
            TextView c3 = createScoreCell(first_level+2);
            TextView c4 = createScoreCell(first_level+3);
            
            // The leading newline leaves the header's first line blank, level with the label line
            // of each score cell.
            TextView c0 = new TextView(this);
            c0.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.FILL_PARENT, 1.0f));
            c0.setText("\n" + localHeader);
            c0.setWidth(0);
            l1.addView(c0);
            
            l1.addView(c1);
            l1.addView(c2);
            l1.addView(c3);
            l1.addView(c4);
        }
        
        return win;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The texts are read before any tab is added, because adding the first tab can already
        // build its content.
        localTitle = getResources().getString(R.string.HighscoreLocal);
        localHeader = getResources().getString(R.string.HighscoreLocal2);
        levelLabel = getResources().getString(R.string.Level);
        easyLabel = getResources().getString(R.string.HighscoreEasy);
        normalLabel = getResources().getString(R.string.HighscoreNormal);
        hardLabel = getResources().getString(R.string.HighscoreHard);
        noDataText = getResources().getString(R.string.HighscoreLocal4);
        
        // Set up fullscreen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        setContentView(R.layout.scoretabs);
        
        adView = GameStarter.createAdMobBanner(this);
        adView.setEnabled(false);
        adContainer = null;

        tabHost = (TabHost)findViewById(R.id.tabhost);
        // A TabHost taken from a layout rather than from a TabActivity needs setup() before any
        // addTab call.
        tabHost.setup();

        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        
        // The Total tab is added first, so it is the tab shown at start and the first to take the
        // ad.
        spec = tabHost.newTabSpec("tab" + -1)
                .setIndicator("Total ", getResources().getDrawable(R.drawable.ic_trophy))
                .setContent(this);
        tabHost.addTab(spec);

        for (int i = 0; i < 8; i++)
        {
            int first_level = i*4 + 1;
            // Single-digit start levels get a leading space, so the labels read " 1-4", " 5-8", "
            // 9-12" and then "13-16".
            String start = "";
            if (first_level < 10)
                start = " ";
            
            spec = tabHost.newTabSpec("tab" + i)
                .setIndicator(start+(first_level) + "-" + (first_level + 3), getResources().getDrawable(R.drawable.ic_trophy))
                .setContent(this);
            tabHost.addTab(spec);
        }
        
        tabHost.setOnTabChangedListener(this);
    }
    
    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
    
    @Override
    public void onTabChanged(String tabId) {
        // The ad leaves its old layout before it joins the new one, because a view can have only
        // one parent.
        if (adContainer != null)
            adContainer.removeView(adView);
        
        View v2 = tabHost.getCurrentView();
        if (v2 instanceof RelativeLayout)
            attachAd((RelativeLayout) v2);
    }
    
}
