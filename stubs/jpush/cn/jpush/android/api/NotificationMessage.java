// Stand-in for the JPush SDK class of the same name, which no package registry serves.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
