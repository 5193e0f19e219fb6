// Stand-in for the sign-in SDK (not served): the one local account it signs in (fixed id and name)
// and the current profile once signed in. Its picture is drawn here, so no outside host is called.
package com.facebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Profile {
    public static final String LOCAL_USER_ID = "100000000000001";
    public static final String LOCAL_FIRST_NAME = "Local";
    public static final String LOCAL_LAST_NAME = "User";

    private static Profile currentProfile;

    private final String id;
    private final String firstName;
    private final String lastName;

    public Profile(String id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    // A PNG of the given size in the app's cache folder showing the initials, drawn on first use
    public Uri getProfilePictureUri(int width, int height) {
        File file = new File(FacebookSdk.getApplicationContext().getCacheDir(),
                "profile_" + id + "_" + width + "x" + height + ".png");
        if (!file.exists()) {
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(picture);
            canvas.drawColor(0xFF607D8B);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(height * 0.4f);
            String initials = firstName.substring(0, 1) + lastName.substring(0, 1);
            float baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText(initials, width / 2f, baseline, paint);
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.w("Profile", "Could not write the profile picture", e);
                file.delete();
            }
        }
        return Uri.fromFile(file);
    }
}
