// Stand-in for Google Play Games (play-services-games), which is not served here: answers the
// fixed test player.

package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    PlayersClient() {}

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player());
    }
}
