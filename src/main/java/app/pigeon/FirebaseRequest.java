/*
 * Plain holder of a Firebase app's options, sent by the Dart side and stored in
 * FirebaseHostApi.instances. Any field may be null, and initializeApp checks only appId and
 * apiKey. toString prints all four fields, as {apiKey=key, appId=id, messagingSenderId=42,
 * projectId=kids}.
 */
package app.pigeon;

/** A Firebase app's options, as the Dart side sends them to initializeApp and gets them back. */
public class FirebaseRequest {
    public final String apiKey;
    public final String appId;
    public final String messagingSenderId;
    public final String projectId;

    public FirebaseRequest(String apiKey, String appId, String messagingSenderId, String projectId) {
        this.apiKey = apiKey;
        this.appId = appId;
        this.messagingSenderId = messagingSenderId;
        this.projectId = projectId;
    }

    @Override
    public String toString() {
        return "{apiKey=" + apiKey + ", appId=" + appId + ", messagingSenderId=" + messagingSenderId
                + ", projectId=" + projectId + "}";
    }
}
