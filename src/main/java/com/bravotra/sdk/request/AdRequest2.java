/*
 * Carries the parameters of an ad request (coordinates, language, API key, advertising id, user
 * id, keywords and an environment value) through plain accessors. String getters substitute an
 * empty string for an unset field, so they never return null.
 */
package com.bravotra.sdk.request;

public final class AdRequest2 {

    /**
     * Both coordinates start at 0 and are returned as stored, so an unset location reads the same
     * as one set to 0.
     */
    private double latitude = 0, longitude = 0;
    private String language, apiKey, advertisingId, userId, keywords;
    private com.bravotra.sdk.d environment;

    public final String getApiKey() {
        return apiKey == null ? "" : apiKey;
    }

    public final void setLatitude(double d) {
        latitude = d;
    }

    public final void setEnvironment(com.bravotra.sdk.d value) {
        environment = value;
    }

    public final void setApiKey(String str) {
        apiKey = str;
    }

    public final String getUserId() {
        return userId == null ? "" : userId;
    }

    public final void setLongitude(double d) {
        longitude = d;
    }

    public final void setUserId(String str) {
        userId = str;
    }

    public final String getAdvertisingId() {
        return advertisingId == null ? "" : advertisingId;
    }

    public final void setAdvertisingId(String str) {
        advertisingId = str;
    }

    public final com.bravotra.sdk.d getEnvironment() {
        // Reading stores LIVE into the field when it is null, so this returns LIVE even after
        // setEnvironment(null).
        if (environment == null)
            environment = com.bravotra.sdk.d.LIVE;
        return environment;
    }

    public final void setKeywords(String str) {
        keywords = str;
    }

    public final String getKeywords() {
        return keywords == null ? "" : keywords;
    }

    public final void setLanguage(String str) {
        language = str;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final String getLanguage() {
        return language == null ? "" : language;
    }
}
