/*
 * Parses the home feed JSON into a list of heroes, the hero's type, image and ratio, and a list of
 * tiles. setJSONObject rebuilds both lists from scratch on every call, so a missing array gives an
 * empty list rather than null.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.models.section.HeroItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home feed: its heroes and its tiles.
 */
public class FeedModel extends Model {

    public static final Parcelable.Creator<FeedModel> CREATOR = new Parcelable.Creator<FeedModel>() {
        @Override
        public FeedModel createFromParcel(Parcel parcel) {
            return new FeedModel(parcel);
        }

        @Override
        public FeedModel[] newArray(int size) {
            return new FeedModel[size];
        }
    };

    /** What the hero at the top of the feed shows. */
    public enum HeroType {
        SHOW, SONG, IMAGE
    }

    private static final String HEROES_KEY = "heroes";
    private static final String HERO_URL_KEY = "url";
    private static final String HERO_TITLE_KEY = "title";
    private static final String HERO_SUBTITLE_KEY = "subtitle";
    private static final String HERO_OPEN_LIST_KEY = "openList";
    private static final String HERO_TYPE_KEY = "heroType";
    private static final String HERO_IMAGE_KEY = "heroImage";
    private static final String HERO_RATIO_KEY = "heroRatio";
    private static final String TILES_KEY = "tiles";

    private List<HeroItem> heroes;
    private HeroType heroType;
    private String heroImage;
    private float heroRatio;
    private List<TileModel> tiles;

    public FeedModel(JSONObject json) throws JSONException {
        super(json);
    }

    protected FeedModel(Parcel parcel) {
        super(parcel);
    }

    @Override
    protected String generateIdentifier() {
        // The whole JSON text, so two feeds share an identifier only when their JSON text is
        // identical.
        return _json.toString();
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);
        heroes = new ArrayList<>();
        JSONArray heroesJson = json.optJSONArray(HEROES_KEY);
        // The null check sits in the loop condition, so a missing heroes array skips the loop; an
        // element that is not an object makes getJSONObject throw JSONException.
        for (int i = 0; heroesJson != null && i < heroesJson.length(); i++) {
            JSONObject heroJson = heroesJson.getJSONObject(i);
            HeroItem hero = new HeroItem();
            // nullifyIfNull turns both a missing key and a JSON null into null for each of the
            // four hero fields.
            hero.setUrl(nullifyIfNull(heroJson.optString(HERO_URL_KEY, null)));
            hero.setTitle(nullifyIfNull(heroJson.optString(HERO_TITLE_KEY, null)));
            hero.setSubtitle(nullifyIfNull(heroJson.optString(HERO_SUBTITLE_KEY, null)));
            hero.setOpenList(nullifyIfNull(heroJson.optString(HERO_OPEN_LIST_KEY, null)));
            heroes.add(hero);
        }
        String type = json.optString(HERO_TYPE_KEY, null);
        // valueOf needs the exact constant name, e.g. "SHOW"; "show" or any other text throws
        // IllegalArgumentException, while a missing key leaves heroType null.
        heroType = type != null ? HeroType.valueOf(type) : null;
        heroImage = nullifyIfNull(json.optString(HERO_IMAGE_KEY, null));
        // optDouble falls back to 0 for a missing or non-numeric value, which getHeroRatio reports
        // as unknown; the double is then narrowed to float.
        heroRatio = (float) json.optDouble(HERO_RATIO_KEY, 0);
        tiles = new ArrayList<>();
        JSONArray tilesJson = json.optJSONArray(TILES_KEY);
        for (int i = 0; tilesJson != null && i < tilesJson.length(); i++) {
            TileModel tile = new TileModel(tilesJson.getJSONObject(i));
            // Each tile records its position in the tiles array, e.g. the third tile gets
            // visualIndex 2.
            tile.visualIndex = i;
            tiles.add(tile);
        }
    }

    public List<HeroItem> getHeroesList() {
        return heroes;
    }

    /** Null when the feed has no hero. */
    public HeroType getHeroType() {
        return heroType;
    }

    public String getHeroImage() {
        return heroImage;
    }

    /** Width over height of the hero image; 0 when unknown. */
    public float getHeroRatio() {
        return heroRatio;
    }

    public List<TileModel> getTiles() {
        return tiles;
    }
}
