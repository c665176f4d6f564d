/*
 * Extends the Unity player activity to forward the data URI of the launch intent, and of any later
 * intent, as a string to the ReceiveDeepLinkFromAndroid method of the DeepLinkManager object.
 */
package com.fenrerix.norrinia;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidDeepLinkOverride extends UnityPlayerActivity
{
	@Override 
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);

        String str = "";
        if(getIntent() != null && getIntent().getDataString() != null){
            str = getIntent().getDataString();
        }
        if(!str.isEmpty())
        {
			UnityPlayer.UnitySendMessage("DeepLinkManager", "ReceiveDeepLinkFromAndroid", str);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes getIntent return this newest intent instead of the launch
        // one.
        setIntent(intent);
        String str = "";
        if(intent != null && intent.getDataString() != null)
            str = intent.getDataString();
        if(!str.isEmpty())
        {
            UnityPlayer.UnitySendMessage("DeepLinkManager", "ReceiveDeepLinkFromAndroid", str);
        }
    }
}
