/*
 * Holds the signed-in user's account data: ids, names, session and CSRF values, gateway lists,
 * available statuses and identities, language, directory URL, image bytes and OAuth token fields.
 * Most members are plain accessors, and the logic sits in the two gateway setters that parse a
 * JSON object and in getLocale. GCM gateways are kept both as one value and as a list, while FMU
 * gateways have only the list.
 */
package com.calririo.connect.mobile.full.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * These strings start empty, while the other string fields start null until set.
     */
    private String mUserId = "";
    private String mUserName = "";
    private String mCSRFToken = "";
    private String mSession = "";
    private String mFullname;
    private String mGCMGateway = "";
    /**
     * The lists start empty and the JSON setters refill them in place, but setFMUGateways(List)
     * swaps in the caller's list object.
     */
    private List<String> mGCMGateways = new ArrayList<>();
    private List<String> mFMUGateways = new ArrayList<>();
    private String mFmuInstance;
    /**
     * phoneNumber, profile and the OAuth fields start null and print as the text null in toString.
     */
    private String phoneNumber;
    /**
     * LinkedHashMap keeps statuses and identities in insertion order; the getters hand out these
     * live maps, not copies.
     */
    private LinkedHashMap<String, String> mAvailableStatuses = new LinkedHashMap<>();
    private LinkedHashMap<String, String> mAvailableIdentities = new LinkedHashMap<>();
    private String mUEPDomain;
    private String mUEPImriNumber = "";
    private String mLanguage;
    private String mIdentity;
    private String mStatus;
    private String mDirectoryUrl;
    private byte[] imgData;
    private String profile;

    private String oAuthPath;
    private Long sessionExp;
    private String accessToken;
    private String refreshToken;
    private int expiresIn;

    public String getGCMGateway() {
        return mGCMGateway;
    }

    /**
     * Copies the list into a new array on each call, so changes to the array do not reach the
     * list.
     */
    public String[] getGCMGateways() {
        String[] gateways = new String[mGCMGateways.size()];
        return mGCMGateways.toArray(gateways);
    }

    public void setGCMGateway(String mGCMGateway) {
        this.mGCMGateway = mGCMGateway;
    }

    /**
     * Reads the GCM key either as an array or as a single value. An array replaces the list with
     * its entries, an empty array empties it, and mGCMGateway is left unchanged. Otherwise the
     * value becomes both mGCMGateway and the list's only entry; with no GCM key, optString yields
     * an empty string, so that empty string is what gets stored.
     */
    public void setGCMGateways(JSONObject gateways) {
        JSONArray array = gateways.optJSONArray("GCM");
        if (array != null) {
            mGCMGateways.clear();
            for (int i = 0; i < array.length(); i++) {
                try {
                    // An entry that can't be read as a string is printed and skipped, so the list
                    // can end up shorter than the array.
                    mGCMGateways.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String gateway = gateways.optString("GCM");
            Log.d("UMANAGER",  String.valueOf(gateways));
            if (gateway != null) {
                Log.d("UMANAGER",  String.valueOf(gateways));
                this.mGCMGateway = gateway;
                mGCMGateways.clear();
                mGCMGateways.add(0, gateway);
            }
        }
    }

    /**
     * Same shape as the GCM parser, but with no single-value field. A single value that is empty
     * or the text null leaves the existing list untouched. For example {"FMU":"gw1"} gives [gw1],
     * while {"FMU":""} keeps whatever list was there.
     */
    public void setFMUGateways(JSONObject gateways) {

        JSONArray array = gateways.optJSONArray("FMU");
        if (array != null) {
            mFMUGateways.clear();
            for (int i = 0; i < array.length(); i++) {
                try {
                    mFMUGateways.add(array.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String gateway = gateways.optString("FMU");
            if (gateway != null && !gateway.equals("null") && !gateway.isEmpty()) {
                mFMUGateways.clear();
                mFMUGateways.add(0, gateway);
            }
        }
    }

    public byte[] getImgData() {
        return imgData;
    }

    /**
     * Stores the caller's array itself, without copying it.
     */
    public void setImgData(byte[] byteArrays) {
        this.imgData = byteArrays;
    }

    public LinkedHashMap<String, String> getAvailableStatuses() {
        return mAvailableStatuses;
    }

    public void setAvailableStatuses(LinkedHashMap<String, String> availableStatuses) {
        this.mAvailableStatuses = availableStatuses;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }


    public LinkedHashMap<String, String> getAvailableIdentities() {
        return mAvailableIdentities;
    }

    public void setAvailableIdentities(LinkedHashMap<String, String> availableIdentities) {
        this.mAvailableIdentities = availableIdentities;
    }

    public String getIdentity() {
        return mIdentity;
    }

    public void setIdentity(String identity) {
        this.mIdentity = identity;
    }

    public String getFullname() {
        return mFullname;
    }

    public void setFullname(String fullname) {
        this.mFullname = fullname;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getCSRFToken() {
        return mCSRFToken;
    }

    public void setCSRFToken(String CSRFToken) {
        this.mCSRFToken = CSRFToken;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        this.mSession = session;
    }

    public String getUEPDomain() {
        return mUEPDomain;
    }

    public void setUEPDomain(String UEPDomain) {
        this.mUEPDomain = UEPDomain;
    }

    public String getUEPImriNumber() {
        return mUEPImriNumber;
    }

    public void setUEPImriNumber(String uepImriNumber) {
        this.mUEPImriNumber = uepImriNumber;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        this.mLanguage = language;
    }

    public String getDirectoryUrl() {
        return mDirectoryUrl;
    }

    public void setDirectoryUrl(String directoryUrl) {
        this.mDirectoryUrl = directoryUrl;
    }

    /**
     * Uses only the part before the first underscore, so en_US gives the locale en. Null, or two
     * or more underscores, falls back to English. An empty string splits into one empty part and
     * so gives an empty-language locale.
     */
    public Locale getLocale() {
        if (mLanguage == null)
            return Locale.ENGLISH;
        String[] values = mLanguage.split("_");
        if (values.length != 1 && values.length != 2)
            return Locale.ENGLISH;
        return new Locale(values[0]);
    }


    @Override
    public String toString() {
        return "User{" +
                "mUserId='" + mUserId + '\'' +
                ", mUserName='" + mUserName + '\'' +
                ", mCSRFToken='" + mCSRFToken + '\'' +
                ", mSession='" + mSession + '\'' +
                ", mFullname='" + mFullname + '\'' +
                ", mGCMGateway='" + mGCMGateway + '\'' +
                ", mGCMGateways=" + mGCMGateways +
                ", mFMUGateways=" + mFMUGateways +
                ", mFmuInstance='" + mFmuInstance + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", mAvailableIdentities=" + mAvailableIdentities +
                ", mAvailableStatuses=" + mAvailableStatuses +
                ", mUEPDomain='" + mUEPDomain + '\'' +
                ", mUEPImriNumber='" + mUEPImriNumber + '\'' +
                ", mLanguage='" + mLanguage + '\'' +
                ", mIdentity='" + mIdentity + '\'' +
                ", mStatus='" + mStatus + '\'' +
                ", mDirectoryUrl='" + mDirectoryUrl + '\'' +
                ", imgData=" + Arrays.toString(imgData) +
                ", profile='" + profile + '\'' +
                ", oAuthPath='" + oAuthPath + '\'' +
                ", sessionExp=" + sessionExp +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresIn=" + expiresIn +
                '}';
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getProfile() {
        return profile;
    }

    public void setoAuthPath(String oAuthPath) {
        this.oAuthPath = oAuthPath;
    }

    public String getoAuthPath() {
        return oAuthPath;
    }

    /**
     * Boxed Long, so the expiry is null until set, whereas expiresIn is an int that defaults to 0.
     */
    public Long getSessionExp() {
        return sessionExp;
    }

    public void setSessionExp(Long sessionExp) {
        this.sessionExp = sessionExp;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getFmuInstance() {
        return mFmuInstance;
    }

    public void setFmuInstance(String mFmuInstance) {
        this.mFmuInstance = mFmuInstance;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<String> getFMUGateways() {
        return mFMUGateways;
    }

    /**
     * Replaces the list with the caller's own object, so later changes by either side are shared.
     */
    public void setFMUGateways(List<String> fmuGateways) {
        this.mFMUGateways = fmuGateways;
    }
}
