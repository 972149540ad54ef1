/*
 * Host side of the Firebase core API. Registrations live in the static instances map, shared by
 * every FirebaseHostApi and keyed by app name. initializeApp validates and registers explicit
 * options, and initializeCore adds the default app from string resources and lists all
 * registrations. optionsFromResource reads those resources through string, which looks each name
 * up at runtime.
 */
package app.pigeon;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Does the work of the Firebase core host API with the options that the app's resources hold. */
public final class FirebaseHostApi implements HostApi {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    /** The apps registered so far, by name. */
    public static final Map<String, FirebaseRequest> instances = new ConcurrentHashMap<>();

    public final Context context;

    public FirebaseHostApi(Context context) {
        this.context = context;
    }

    /**
     * Registers request under appName unless that name is registered already, and answers what is
     * registered under it. Like Firebase's own options, a request needs an app id and an API key.
     */
    @Override
    public FirebaseRequest initializeApp(String appName, FirebaseRequest request) {
        // Validation comes before registration, so a rejected request never enters instances, even
        // under a fresh name; appId is checked first.
        if (request.appId == null || request.appId.isEmpty()) {
            throw new IllegalStateException("ApplicationId must be set.");
        }
        if (request.apiKey == null || request.apiKey.isEmpty()) {
            throw new IllegalStateException("ApiKey must be set.");
        }
        // The first registration wins: registering "first" again with other options answers the
        // original object.
        FirebaseRequest registered = instances.putIfAbsent(appName, request);
        return registered != null ? registered : request;
    }

    /**
     * Registers the default app from the resources, when they hold its options and it is not
     * registered yet, and answers every registered app as a name=options entry.
     */
    @Override
    public List<Object> initializeCore() {
        // putIfAbsent still guards the gap between this check and the insert.
        if (!instances.containsKey(DEFAULT_APP_NAME) && string("google_app_id") != null) {
            instances.putIfAbsent(DEFAULT_APP_NAME, optionsFromResource());
        }
        return new ArrayList<>(instances.entrySet());
    }

    /** The options in the app's string resources; google_app_id must be there. */
    @Override
    public FirebaseResult optionsFromResource() {
        String appId = string("google_app_id");
        if (appId == null) {
            throw new IllegalStateException("The resources hold no google_app_id.");
        }
        return new FirebaseResult(string("google_api_key"), appId, string("gcm_defaultSenderId"), string("project_id"));
    }

    private String string(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier answers 0 for a missing resource, which becomes null here.
        return id == 0 ? null : context.getString(id);
    }
}
