/*
 * Gson maps the login or token-verify answer into a nested Account and a flag saying whether this
 * device must be granted first. Callers turn the Account into an AccountEntity with toAccount.
 * They then overwrite its type and add the device-only fields themselves, because the answer holds
 * no local data.
 */
package com.dalvivex.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/** The game server's answer to a login or a token verify: the account, and whether this device must be granted first. */
public class PhoneLoginEntity {
    @SerializedName("account")
    private Account account;
    /**
     * Defaults to false when the answer lacks the field. Callers pass it unchanged to afterLogin.
     */
    @SerializedName("device_grant_required")
    private boolean deviceGrantRequired;

    public Account getAccount() { return account; }
    public void setAccount(Account account) { this.account = account; }
    public boolean isDeviceGrantRequired() { return deviceGrantRequired; }
    public void setDeviceGrantRequired(boolean deviceGrantRequired) { this.deviceGrantRequired = deviceGrantRequired; }

    /**
     * Field names follow the server's JSON keys through SerializedName. is_email_verify arrives as
     * a string, not a boolean.
     */
    public static class Account {
        @SerializedName("uid") public String uid;
        @SerializedName("name") public String name;
        @SerializedName("token") public String token;
        @SerializedName("type") public int type;
        @SerializedName("country") public String country;
        @SerializedName("email") public String email;
        @SerializedName("mobile") public String mobile;
        @SerializedName("identity_card") public String identityCard;
        @SerializedName("is_email_verify") public String emailVerify;
        @SerializedName("device_grant_ticket") public String deviceGrantTicket;
        @SerializedName("reactivate_ticket") public String reactivateTicket;
        @SerializedName("device_remind") public boolean deviceRemind;

        /**
         * Copies every server field into a new entity. The id keeps its default, and loginAccount
         * and thirdPartyToken stay null for the caller to supply.
         */
        public AccountEntity toAccount() {
            AccountEntity entity = new AccountEntity();
            entity.setUid(uid);
            entity.setName(name);
            entity.setToken(token);
            entity.setType(type);
            entity.setCountry(country);
            entity.setEmail(email);
            entity.setMobile(mobile);
            entity.setIdentityCard(identityCard);
            entity.setEmailVerify(emailVerify);
            entity.setDeviceGrantTicket(deviceGrantTicket);
            entity.setReactivateTicket(reactivateTicket);
            entity.setDeviceRemind(deviceRemind);
            return entity;
        }
    }
}
