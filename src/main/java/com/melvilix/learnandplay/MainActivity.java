/*
 * Hosts the Flutter app on Android: it registers a message channel and the Firebase core host API
 * on the engine, saves base64 images to the shared gallery, and drives a TextToSpeech engine.
 * Speech setup is asynchronous. configureFlutterEngine creates the engine, and onInit records
 * readiness, sets US English and speaks any text parked in pendingSpeech. onPause, onStop and
 * onDestroy stop playback and drop parked text, and onDestroy also shuts the engine down.
 */
package com.melvilix.learnandplay;

import io.flutter.embedding.android.FlutterActivity;

import app.bridge.DispatchHandler;
import app.pigeon.FirebaseHostApi;
import app.pigeon.HostApi;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity implements TextToSpeech.OnInitListener {
    public static final int STATUS_OK = TextToSpeech.SUCCESS;

    public final String channelName = "kids_world_education/app";
    public TextToSpeech tts;
    /**
     * Set only in onInit, so it stays false until the engine reports success.
     */
    public boolean ttsReady;
    /**
     * Text waiting for the engine to finish initialising. It is cleared on pause and stop, so
     * speech parked before either is dropped rather than played later.
     */
    public String pendingSpeech;

    /**
     * Saves a data URL's image to the shared Pictures/MelviLix gallery folder and returns the new
     * content URI as a string. Everything before "base64," is discarded without checking the
     * declared type. Throws if the marker is missing or the payload is not valid Base64.
     */
    public final String saveBase64Image(String imageData, String name, boolean addLogo) throws IOException {
        // The search is case-sensitive (ignoreCase false) and starts at index 0, so "BASE64,"
        // would not match and the first occurrence wins.
        int markerIndex = StringsKt.indexOf(imageData, "base64,", 0, false);
        if (markerIndex == -1) {
            throw new IllegalArgumentException("Image data is not a valid PNG.");
        }

        String base64 = imageData.substring(markerIndex + "base64,".length());
        // Base64.DEFAULT accepts line breaks in the payload, while malformed input throws
        // IllegalArgumentException.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        if (addLogo) {
            // Stamp the bundled logo onto the top-left corner of the image.
            try {
                Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (source != null) {
                    // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a
                    // mutable bitmap, and decoded bitmaps may be immutable.
                    Bitmap framed = source.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap logo;
                    try (InputStream logoStream = getAssets().open(
                            "flutter_assets/server_assets/source/shared_assets/main-logo.png")) {
                        logo = BitmapFactory.decodeStream(logoStream);
                    }
                    if (logo != null) {
                        // The logo width is 34% of the image width, capped at 126px, and its
                        // height keeps the logo's aspect ratio. For an 800px-wide image, 800*0.34
                        // = 272 is capped to 126, so a 500x250 logo becomes 126x63.
                        int logoWidth = Math.min((int) (framed.getWidth() * 0.34f), 126);
                        int logoHeight = (int) (logoWidth * (float) logo.getHeight() / logo.getWidth());
                        Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);
                        // The margin is 2.5% of the width but at least 8px: 800px gives 20, while
                        // 200px gives 5, so 8 is used.
                        float margin = Math.max(8f, framed.getWidth() * 0.025f);
                        new Canvas(framed).drawBitmap(scaledLogo, margin, margin,
                                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            // When the logo is drawn, the saved bytes are this full-quality PNG
                            // re-encoding rather than the decoded input.
                            framed.compress(Bitmap.CompressFormat.PNG, 100, output);
                            bytes = output.toByteArray();
                        }
                    }
                }
            } catch (Exception ignored) {
                // Keep the original image if the logo cannot be added.
            }
        }

        // The millisecond timestamp separates repeated saves under the same name; "cat" becomes
        // cat_<millis>.png.
        String fileName = name + "_" + System.currentTimeMillis() + ".png";
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        // On Android 10 and later, the row is placed through RELATIVE_PATH and marked pending so
        // the file stays hidden until its bytes are written. Older versions instead need the
        // folder created and an absolute path in the DATA column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MelviLix");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } else {
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MelviLix");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            values.put(MediaStore.MediaColumns.DATA, new File(directory, fileName).getAbsolutePath());
        }

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IllegalStateException("Could not create gallery image.");
        }

        OutputStream output = resolver.openOutputStream(uri);
        if (output == null) {
            throw new IllegalStateException("Could not write gallery image.");
        }
        // The try-with-resources block closes the stream returned by the resolver even when write
        // throws.
        try (OutputStream fileOutput = output) {
            fileOutput.write(bytes);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing the values first makes this update change only IS_PENDING, which publishes
            // the finished image.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }

        return uri.toString();
    }

    /**
     * Registers the app channel and the Firebase core host API on the engine's messenger, and
     * starts the speech engine, which calls onInit once it is ready.
     */
    @Override
    public final void configureFlutterEngine(Map<String, Object> messenger) {
        messenger.put(channelName, new DispatchHandler(0, this));
        // Passing this as the listener means onInit runs later and asynchronously, and ttsReady
        // stays false until then.
        tts = new TextToSpeech(this, this);
        HostApi.setUp(messenger, new FirebaseHostApi(this));
    }

    @Override
    public final void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Nulling the field after shutdown makes the null checks in onPause, onStop and onInit
        // skip the released engine.
        tts = null;
        super.onDestroy();
    }

    @Override
    public final void onInit(int status) {
        // Readiness is decided on each callback, and on failure any pendingSpeech stays parked.
        ttsReady = status == STATUS_OK;
        if (!ttsReady) {
            return;
        }
        if (tts != null) {
            tts.setLanguage(Locale.US);
        }
        String text = pendingSpeech;
        if (text != null) {
            pendingSpeech = null;
            if (ttsReady && tts != null) {
                // QUEUE_FLUSH discards anything still queued, so only the latest text is heard.
                // The utterance ID is a fixed string.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kids-world-word");
                return;
            }
            pendingSpeech = text;
        }
    }

    @Override
    public final void onPause() {
        if (tts != null) {
            tts.stop();
        }
        pendingSpeech = null;
        super.onPause();
    }

    @Override
    public final void onStop() {
        if (tts != null) {
            tts.stop();
        }
        pendingSpeech = null;
        super.onStop();
    }
}
