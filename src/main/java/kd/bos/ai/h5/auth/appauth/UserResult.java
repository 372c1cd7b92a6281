/*
 * Carries the signed-in user's id, name, phone and email as plain properties;
 * CloudUserFetch.UserData.convertUser fills it and the provider tests read it back.
 */
package kd.bos.ai.h5.auth.appauth;

/**
 * The signed-in user handed to the H5 page.
 */
public class UserResult {
    /**
     * Filled from the uid of the userinfo reply.
     */
    private String userId;
    private String userName;
    private String phone;
    private String email;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
