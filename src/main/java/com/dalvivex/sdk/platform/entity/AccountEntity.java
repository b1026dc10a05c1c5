/*
 * Holds one account's server fields plus two device-only fields, loginAccount and thirdPartyToken,
 * through plain getters and setters. Entities built from a server answer lack the device-only
 * fields. setLocalData copies them from a stored row, and the login code also sets them directly
 * after a token verify. The getNotNull accessors return empty strings in place of null for the
 * contact fields.
 */
package com.dalvivex.sdk.platform.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * An MDK account as the game SDK keeps it in memory and in the local account table. type: 2 account,
 * 3 guest, 4 Google, 5 Facebook, 6 Twitter, 20 partner app, 24 after register.
 */
public class AccountEntity implements Serializable {
    /**
     * The row id. It stays 0 on entities built by PhoneLoginEntity.Account.toAccount, which never
     * sets it.
     */
    private long id;
    private String uid;
    private String name;
    private String token;
    /**
     * An account type code as listed in the class comment. The login code overwrites the server's
     * value with how the account was logged in here, for example 2 for account login and 3 for
     * guest.
     */
    private int type;
    private String country;
    private String email;
    private String mobile;
    private String identityCard;
    private String emailVerify;
    private String deviceGrantTicket;
    private String reactivateTicket;
    private boolean deviceRemind;
    // Local data: kept only on this device, never sent by the server.
    private String loginAccount;
    private String thirdPartyToken;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getIdentityCard() { return identityCard; }
    public void setIdentityCard(String identityCard) { this.identityCard = identityCard; }
    public String getEmailVerify() { return emailVerify; }
    public void setEmailVerify(String emailVerify) { this.emailVerify = emailVerify; }
    public String getDeviceGrantTicket() { return deviceGrantTicket; }
    public void setDeviceGrantTicket(String deviceGrantTicket) { this.deviceGrantTicket = deviceGrantTicket; }
    public String getReactivateTicket() { return reactivateTicket; }
    public void setReactivateTicket(String reactivateTicket) { this.reactivateTicket = reactivateTicket; }
    public boolean getDeviceRemind() { return deviceRemind; }
    public void setDeviceRemind(boolean deviceRemind) { this.deviceRemind = deviceRemind; }
    public String getLoginAccount() { return loginAccount; }
    public void setLoginAccount(String loginAccount) { this.loginAccount = loginAccount; }
    public String getThirdPartyToken() { return thirdPartyToken; }
    public void setThirdPartyToken(String thirdPartyToken) { this.thirdPartyToken = thirdPartyToken; }

    /**
     * These four never return null: a null field reads as an empty string, so callers can compare
     * or display it without checks.
     */
    public String getNotNullEmail() { return email == null ? "" : email; }
    public String getNotNullMobile() { return mobile == null ? "" : mobile; }
    public String getNotNullIdentityCard() { return identityCard == null ? "" : identityCard; }
    public String getNotNullEmailVerify() { return emailVerify == null ? "" : emailVerify; }

    /** Takes over the device-only data of the stored row where this entity has none. */
    public void setLocalData(AccountEntity stored) {
        // A null stored row changes nothing.
        if (stored == null) return;
        // Only empty fields are filled, so a value already set on this entity wins. If both sides
        // are empty, the field stays as it was.
        if (TextUtils.isEmpty(loginAccount)) loginAccount = stored.loginAccount;
        if (TextUtils.isEmpty(thirdPartyToken)) thirdPartyToken = stored.thirdPartyToken;
    }

    @Override
    public String toString() {
        // Prints only id, uid, name, type, country, email and mobile. The token, tickets, identity
        // card and device-only fields are left out.
        return "AccountEntity{id=" + id + ", uid=" + uid + ", name=" + name + ", type=" + type
                + ", country=" + country + ", email=" + email + ", mobile=" + mobile + "}";
    }
}
