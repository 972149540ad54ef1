/*
 * Contract of the three Firebase core calls, plus setUp, which binds each call to a channel name
 * made of CHANNEL_PREFIX and the method name.
 */
package app.pigeon;

import java.util.List;
import java.util.Map;

/** The Firebase core host API that the Dart side calls. */
public interface HostApi {
    String CHANNEL_PREFIX = "dev.flutter.pigeon.firebase_core_platform_interface.FirebaseCoreHostApi.";

    FirebaseRequest initializeApp(String appName, FirebaseRequest request);

    List<Object> initializeCore();

    FirebaseResult optionsFromResource();

    /** Registers the API's three calls on messenger, as the plug-in does when it is attached. */
    static void setUp(Map<String, Object> messenger, HostApi api) {
        // Kinds 0, 1 and 2 select the call; a later setUp on the same messenger replaces these
        // entries, as Map.put does.
        messenger.put(CHANNEL_PREFIX + "initializeApp", new PigeonCallHandler(api, 0));
        messenger.put(CHANNEL_PREFIX + "initializeCore", new PigeonCallHandler(api, 1));
        messenger.put(CHANNEL_PREFIX + "optionsFromResource", new PigeonCallHandler(api, 2));
    }
}
