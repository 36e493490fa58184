/*
 * Final screen of device setup: it sets the layout and action bar title, hides the custom progress
 * bar, and connects two buttons. The video button opens the video screen, returns result code 100
 * and closes this screen; the accounts button opens the accounts list and keeps this screen open,
 * so Back returns here.
 */
package com.cyroren.withbaby.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.activity.settings.account.AuthorizedAccountsActivity;
import com.cyroren.withbaby.ui.activity.video.BMVideoActivity;

/**
 * Shown at the end of a successful configuration of a baby monitor. It allows seeing the video streaming
 * associated with the device, and the associated accounts.
 * 
 * @see BMVideoActivity
 * @see AuthorizedAccountsActivity
 */
public class ConfigurationDoneActivity extends BaseFragmentActivity{
    
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_configuration_done);
        disableCustomProgressBar();
        
        
        final ActionBar actionbar = getSupportActionBar();
       
        actionbar.setTitle(R.string.CONFIG_END_TITLE);

        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
  
        
        Button accessToVideoButton = (Button)findViewById(R.id.accessToVideoButton);
        accessToVideoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ConfigurationDoneActivity.this, BMVideoActivity.class);
                startActivity(intent);
                // The result is set before finish so an activity that started this one for a
                // result receives code 100.
                setResult(100);
                ConfigurationDoneActivity.this.finish();
            }
        });

        
        Button seeAssociatedAccountsButton = (Button)findViewById(R.id.seeAssociatedAccountsButton);
        seeAssociatedAccountsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ConfigurationDoneActivity.this, AuthorizedAccountsActivity.class);
                startActivity(intent);
            }
        });
        
    }
}
