package com.dorvotix;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

/**
 * The game's activity; also gives the texts the downloader shows, from the string resources.
 */
public class AlbionActivity extends UnityPlayerActivity {

    /**
     * The string resource named as the key without its "@", or the key itself where there is none.
     */
    public static String GetLoca(String sKey) {
        Activity pActivity = UnityPlayer.currentActivity;
        int iId = pActivity.getResources().getIdentifier(sKey.replace("@", ""), "string", pActivity.getPackageName());
        if (iId == 0) {
            return sKey;
        }
        return pActivity.getString(iId);
    }

    public static String GetLocaFormat(String sKey, List<String> pArgs) {
        return String.format(GetLoca(sKey), pArgs.toArray());
    }
}
