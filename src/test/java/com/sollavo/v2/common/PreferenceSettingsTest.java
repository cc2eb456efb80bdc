/*
 * Writes several values through the shared PreferenceSettings instance, then builds a second
 * instance by reflection and reads every value back from it. The values must therefore come from
 * storage, not from the first instance's fields.
 */
package com.sollavo.v2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sollavo.core.models.PostModel;
import com.sollavo.core.push.FirebaseKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingsTest {

    private static PreferenceSettings newInstance() throws Exception {
        // The no-argument constructor is not public, so setAccessible(true) is needed before
        // newInstance can call it.
        Constructor<PreferenceSettings> constructor = PreferenceSettings.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static PostModel post(String title) throws Exception {
        // A post with only a title and a click URL derived from it, so two posts with the same
        // title match in both fields.
        return new PostModel(new JSONObject().put("title", title).put("clickURL", "https://example.org/" + title));
    }

    @Test
    public void valuesSurviveANewInstance() throws Exception {
        PreferenceSettings settings = PreferenceSettings.getInstance();
        settings.setUserName("Maya");
        settings.saveShowPosition("http://stream/1.mp3", 42_000, 90_000);
        settings.setSubsToken("purchase-1");
        settings.savePrefRegId("token-1");
        FirebaseKeys keys = new FirebaseKeys(new JSONObject().put("firebase_api_key", "key").put("firebase_app_id", "app"));
        settings.setFirebaseKeys(keys);
        // Post one is written twice; reading back two entries with one first shows that a repeated
        // post is not duplicated and moves to the front.
        settings.writePostToRecentList(post("one"));
        settings.writePostToRecentList(post("two"));
        settings.writePostToRecentList(post("one"));

        PreferenceSettings again = newInstance();
        assertEquals("Maya", again.getUserName());
        assertEquals(42_000, again.getShowPosition("http://stream/1.mp3"));
        // A stream with no saved position reads as 0.
        assertEquals(0, again.getShowPosition("http://stream/2.mp3"));
        assertEquals("purchase-1", again.getSubsToken());
        assertEquals("token-1", again.getPrefRegId());
        assertEquals("key", again.getFirebaseKeys().getFirebaseApiKey());
        assertEquals(2, again.getRecentPosts().size());
        assertEquals("one", again.getRecentPosts().get(0).getTitle());
        // Nothing set a last played show, so it reads as null.
        assertNull(again.getLastPlayedShow());
    }
}
