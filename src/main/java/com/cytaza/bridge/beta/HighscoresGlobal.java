/*
 * Shows online high scores on a landscape, fullscreen screen with eight tabs of four consecutive
 * levels each. The activity is its own TabContentFactory, so createTabContent builds each tab's
 * row of cells when the TabHost asks for it, fetching each level's text through ScoreClient. One
 * banner ad is shared by all tabs: onCreate builds it disabled and unattached, the first tab built
 * takes it, and onTabChanged moves it to the tab now shown.
 */
package com.cytaza.bridge.beta;

import android.app.TabActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdView;
import com.cytaza.bridge.b.ScoreClient;

public class HighscoresGlobal extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
    
    TabHost tabHost;
    
    // Banner ad and the tab layout currently holding it
    protected AdView adView;
    RelativeLayout adContainer;

    /**
     * Localized texts used by the cell builders; onCreate reads them before any tab is added.
     */
    String errorText;
    String lostText;
    String levelLabel;
    
    /**
     * Placeholder for a level whose fetch returned null; width 0 with weight 1 makes the four
     * cells split the row evenly.
     */
    private TextView createLostCell() {
        TextView c = new TextView(this);
        c.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT, 1.0f));
        c.setText(lostText);
        c.setWidth(0);
        return c;
    }
    
    /**
     * Returns a cell holding the level label, the level number and the fetched text, or null when
     * the fetch gives null; createTabContent uses that null to pick the error view or a lost cell.
     */
    private TextView createScoreCell(int idx) {

        TextView c = new TextView(this);
        c.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.FILL_PARENT, 1.0f));

        String resultString = ScoreClient.fetchLevelScores(idx);
        
        if (resultString != null) {
            c.setText(levelLabel + idx + "\n" + resultString);
            c.setWidth(0);
        } else c = null;
           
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
        
        // Tags are "tab" plus the tab index, so dropping three characters leaves the index; "tab2"
        // gives 2*4+1 = 9, so the tab shows levels 9 to 12.
        String index = tag.substring(3, tag.length());
        int first_level = Integer.parseInt(index) * 4 + 1;
        
        TextView c1 = createScoreCell(first_level);
        
        // Only the tab built while no container holds the ad takes it here; later tabs get it
        // through onTabChanged.
        if (adContainer == null) {
            attachAd(win);
        }
        
        // If the first level's fetch fails, the tab shows only the error text and the other three
        // levels are never fetched.
        if (c1 == null) {
            TextView err = new TextView(this);
            err.setText(errorText);
            l1.addView(err);
            return win;
        }
        
        TextView c2 = createScoreCell(first_level+1);
        TextView c3 = createScoreCell(first_level+2);
        TextView c4 = createScoreCell(first_level+3);
        
        l1.addView(c1);
        
        // Later levels that fail are filled with lost cells, so the row still has four columns.
        if (c2 == null)
            c2 = createLostCell();
        if (c3 == null)
            c3 = createLostCell();
        if (c4 == null)
            c4 = createLostCell();
        
        l1.addView(c2);
        l1.addView(c3);
        l1.addView(c4);
        
        return win;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The texts are read before the tabs are added, because adding the first tab can already
        // build its content.
        errorText = getResources().getString(R.string.SSInternetServerError);
        lostText = getResources().getString(R.string.HighscoreOnlineLost);
        levelLabel = getResources().getString(R.string.Level);
        
        // Set up fullscreen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        adView = GameStarter.createAdMobBanner(this);
        adView.setEnabled(false);
        // A null container is what lets the first createTabContent call attach the ad.
        adContainer = null;

        tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab

        // i = 0 gives the label 1-4 and i = 7 gives 29-32; the tag "tab" + i is the one
        // createTabContent parses.
        for (int i = 0; i < 8; i++)
        {
            int first_level = i*4 + 1;
            
            spec = tabHost.newTabSpec("tab" + i)
                .setIndicator((first_level) + "-" + (first_level + 3), getResources().getDrawable(R.drawable.ic_trophy))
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
        // The ad is removed from its old layout first, because a view can have only one parent and
        // adding it again while attached would throw.
        if (adContainer != null)
            adContainer.removeView(adView);
        
        View v2 = tabHost.getCurrentView();
        // Only a RelativeLayout, the kind createTabContent returns, takes the ad.
        if (v2 instanceof RelativeLayout)
            attachAd((RelativeLayout) v2);
    }
    
}
