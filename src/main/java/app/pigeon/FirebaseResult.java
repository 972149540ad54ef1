/*
 * Subclass of FirebaseRequest, so resource options can be stored in instances alongside Dart-sent
 * ones.
 */
package app.pigeon;

/** The options that optionsFromResource reads from the app's resources. */
public final class FirebaseResult extends FirebaseRequest {
    public FirebaseResult(String apiKey, String appId, String messagingSenderId, String projectId) {
        super(apiKey, appId, messagingSenderId, projectId);
    }
}
