// Stand-in for the platform's kinds of user flag.
package kd.bos.login.thirdauth.app;

public enum UserType {
    MOBILE_PHONE
}
