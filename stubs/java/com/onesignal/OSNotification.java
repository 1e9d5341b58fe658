// Stand-in for the OneSignal 4.x SDK's notification, which is not served here: the received
// push's values, built by whoever plays the push channel.
package com.onesignal;

public class OSNotification {

    private final String title;
    private final String body;
    private final String launchURL;
    private final String bigPicture;

    public OSNotification(String title, String body, String launchURL, String bigPicture) {
        this.title = title;
        this.body = body;
        this.launchURL = launchURL;
        this.bigPicture = bigPicture;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getLaunchURL() {
        return launchURL;
    }

    public String getBigPicture() {
        return bigPicture;
    }
}
