package com.sollavo.core.models;

/**
 * One station of the app: its id, name, strapline and logos.
 */
public class StationInfo {

    private final String id;
    private final String name;
    private final String strapline;
    private final String logoUri;
    private final int stationLogoResourceId;

    /**
     * @param logoUri the logo's URI or path, "" for none
     * @param stationLogoResourceId the logo drawable, 0 for none
     */
    public StationInfo(String id, String name, String strapline, String logoUri, int stationLogoResourceId) {
        this.id = id;
        this.name = name;
        this.strapline = strapline;
        this.logoUri = logoUri;
        this.stationLogoResourceId = stationLogoResourceId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStrapline() {
        return strapline;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public int getStationLogoResourceId() {
        return stationLogoResourceId;
    }
}
