// Stand-in for Google Play Games (play-services-games), which is not served here: the one fixed
// test player, without an icon.

package com.google.android.gms.games;

import android.net.Uri;

public class Player {

    Player() {}

    public String getPlayerId() {
        return "player-1";
    }

    public String getDisplayName() {
        return "Alex Player";
    }

    public String getName() {
        return "Alex Player";
    }

    public boolean hasIconImage() {
        return false;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
