/*
 * Plain data holder for one notification shown by NotificationAdapter.
 */
package com.obvevo.japandatingsite;

public class Notification {
    public String Text;
    public String ClickType;
    public String ClickValue;
    public String CreatedAt;
}
