package com.sollavo.core.models.section;

import com.sollavo.core.models.TileModel;

/**
 * One slide of the home hero: an image with its title and subtitle. openList is the source of the
 * list it opens, which links it to the tile of that source.
 */
public class HeroItem {

    private String url;
    private String title;
    private String subtitle;
    private String openList;
    private TileModel relatedTile;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getOpenList() {
        return openList;
    }

    public void setOpenList(String openList) {
        this.openList = openList;
    }

    public TileModel getRelatedTile() {
        return relatedTile;
    }

    public void setRelatedTile(TileModel relatedTile) {
        this.relatedTile = relatedTile;
    }
}
