package com.raldanix.twitchchat;

import org.junit.jupiter.api.Test;

class SmokeTest {
    @Test
    void chatConnects() throws Exception {
        Game.connect("streamer", "streamer");
        String id = Game.TWITCH.say("streamer", "viewer", "hello Kappa there");
        Game.awaitChat("hello");
        System.out.println(Game.chat());
    }
}
