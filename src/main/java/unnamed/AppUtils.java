/*
 * Static helpers used across the app: number rounding, a tri-state Boolean-to-int mapping, bitmap
 * decoding and scaling, dp/sp conversion, date-to-millis in the Paris zone, input checks, chunked
 * logging, AES encryption to Base64 strings, keyboard and ripple helpers, local broadcasts, screen
 * metrics, a daily code and a media-store lookup. The methods share no state except the formats,
 * the Calendar used by toTimeMillis and the list of sample rates. The bitmap decoders call
 * calculateInSampleSize between a bounds-only decode and the real decode. encryptWithIv and
 * decryptWithIv share one layout, a 16-byte IV followed by the ciphertext, and decryptWithIv reads
 * that IV back with readIv.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {
    /**
     * SimpleDateFormat keeps mutable state, so these shared instances must not be used from
     * several threads at once.
     */
    public static final SimpleDateFormat fileTimestampFormat
            = new SimpleDateFormat("ddMMyyyy_HH-mm-ss-SSS", Locale.getDefault());
    public static final SimpleDateFormat dateTimeFormatUs = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    public static final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    /**
     * The quoted escape puts a real newline in the pattern, so the time is printed on a second
     * line below the day and date.
     */
    public static final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("EEEE dd/MM/yy '\n'HH:mm:ss", Locale.getDefault());


    /*****************************
     *  ROUND DECIMAL NUMBERS
     *****************************/

    public static double roundDecimal(double num, int decimalPlacesMax) {
        // Builds 10^decimalPlacesMax by repeated multiplication; for example, 3.14159 with 2
        // places uses 100, rounds 314.159 to 314 and divides back to 3.14.
        int roundingNum = 1;
        for (int i=0; i<decimalPlacesMax; i++) {
            roundingNum = roundingNum * 10;
        }

        return (Math.round(num * roundingNum))
                / (double)roundingNum;
    }


    /*****************************
     *  CONVERT
     *****************************/

    public static int booleanToInt(Boolean boolValue) {
        // Null is encoded as 2, giving three states that intToBoolean maps back.
        if (boolValue == null) return 2;
        return (boolValue) ? 1 : 0;
    }

    public static Boolean intToBoolean(int intValue) {
        switch (intValue) {
            case 1:
                return true;
            case 0:
                return false;

            // Any value other than 0 or 1, including the 2 written for null, reads back as null.
            default:
                return null;
        }
    }


    /*****************************
     *          BITMAPS
     *****************************/

    /**
     * Given original bitmap dimension (width, height), and a desired dimension, this
     * will calculate the inSampleSize, which is a power of 2
     *
     * @param reqHeight desired height in pixels
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height, width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 4000x3000 image with a requested 1000x750 has halves 2000x1500; 2 is reached
        // because 1500 > 750 and 2000 > 1000, then 750 > 750 fails, so 2 is returned and the
        // decode is 2000x1500.
        int inSampleSize = 1;

        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap getDrawableBitmap(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Below API 21 the drawable is wrapped and mutated so that later changes do not alter the
        // shared resource instance.
        if (Build.VERSION.SDK_INT < 21) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // The bitmap takes the drawable's intrinsic size, so drawables that report no intrinsic
        // size (-1) make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap decodeResourceScaled(Resources res, int resourceId,
                                              Integer reqWidth, Integer reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resourceId, options);

        // Calculate inSampleSize
        final double ratio = (double) options.outHeight / (double) options.outWidth;

        // When both sizes are null, inSampleSize keeps its default and the resource is decoded at
        // full size.
        if (reqWidth != null && reqHeight != null) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        } else if (reqWidth == null && reqHeight != null) {
            reqWidth = (int) ((double) reqHeight / ratio);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        } else if (reqWidth != null && reqHeight == null) {
            reqHeight = (int) ((double) reqWidth * ratio);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resourceId, options);
    }

    public static Bitmap decodeFileScaled(String pathName,
                                          Integer reqWidth, Integer reqHeight) {
        // A null path returns null before any decode.
        if (pathName == null) return null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        final double ratio = (double) options.outHeight / (double) options.outWidth;

        if (reqWidth != null && reqHeight != null) {
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        } else if (reqWidth == null && reqHeight != null) {
            reqWidth = (int) ((double) reqHeight / ratio);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        } else if (reqWidth != null && reqHeight == null) {
            reqHeight = (int) ((double) reqWidth * ratio);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, Integer reqWidth, Integer reqHeight,
                                     boolean filter) {
        // Width divided by height; the missing side is derived from it, so at least one of the two
        // sizes must be non-null or unboxing fails.
        float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
        if (reqWidth == null) {
            // Example: a 400x200 bitmap with reqHeight 100 gets reqWidth round(100 * 2.0) = 200.
            reqWidth = (int) Math.round(reqHeight * ratio);
        }
        if (reqHeight == null) {
            reqHeight = (int)  Math.round(reqWidth / ratio);
        }

        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, filter);
    }



    /*****************************
     *   DIMENSION CONVERSIONS
     *****************************/

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // The float result is truncated, so 1.5 dp at density 1 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int spToPx(Context context, int sp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }



    /*****************************
     *         DATE TIME
     *****************************/

    private static Calendar calendar = new GregorianCalendar(parisTimeZone());
    /**
     * Uses one shared Calendar in the Paris zone, which is why the method is synchronized. Month
     * is zero-based, as in Calendar, and milliseconds are cleared so equal arguments always give
     * the same value.
     */
    public static synchronized long toTimeMillis(int year, int month, int date, int hourOfDay, int minute, int second) {
        calendar.set(year, month, date, hourOfDay, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        long timeInMillis = calendar.getTimeInMillis();
        return timeInMillis;
    }



    /*****************************
     *           OTHER
     *****************************/

    public static boolean isValidEmail(CharSequence target) {
        // Matches the whole sequence against the platform's email pattern; a null argument is not
        // handled here.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isValidPassword(CharSequence pwd, int minLength,
                                          boolean needAlphabet, boolean needLowerCharacter, boolean needUpperCharacter,
                                          boolean needDigit, boolean needSpecialCharacter) {
        // Null or too-short input fails before any pattern is built.
        if (pwd == null || pwd.length() < minLength) return false;

        String expression = "^";
        // needAlphabet takes precedence: when it is set, the separate lowercase and uppercase
        // flags are ignored.
        if (needAlphabet) expression += "(?=.*[a-zA-Z])";
        else {
            if (needLowerCharacter) {
                expression += "(?=.*[a-z])";
            }
            if (needUpperCharacter) {
                expression +="(?=.*[A-Z])";
            }
        }

        if (needDigit) {
            expression += "(?=.*[0-9])";
        }

        if (needSpecialCharacter) {
            // \W matches any non-word character, so a space or punctuation counts as a special
            // character.
            expression += "(?=.*\\W)";
        }

        // Each requirement is a lookahead anchored at the start. With no flags set the pattern is
        // just "^", which always matches, so only the length check applies.
        Pattern PASSWORD_PATTERN = Pattern.compile(expression);
        java.util.regex.Matcher matcher = PASSWORD_PATTERN.matcher(pwd);
        return matcher.find();
    }

    /**
     * Rates tried in ascending order by initAudioRecord.
     */
    private static int[] sampleRates = new int[]{8000, 11025, 22050, 44100};

    public static void logInfo(String msg) {
        android.util.Log.i("SIDBB", msg);
    }
    public static void logInfoTagged(String tag, String msg) {
        android.util.Log.i("SIDBB_" + tag, msg);
    }

    /**
     * Splits messages into 4000-character chunks, because logcat truncates longer entries; 9000
     * characters are logged as 4000, 4000 and 1000.
     */
    public static void logInfoLong(String tag, String msg) {
        if (msg.length() > 4000) {
            android.util.Log.i("SIDBB_" + tag, msg.substring(0, 4000));
            logInfoLong(tag, msg.substring(4000));
        } else {
            android.util.Log.i("SIDBB_" + tag, msg);
        }
    }

    public static void logErrorLong(String tag, String msg) {
        if (msg.length() > 4000) {
            android.util.Log.e("SIDBB_error_" + tag, msg.substring(0, 4000));
            logErrorLong(tag, msg.substring(4000));
        } else {
            android.util.Log.e("SIDBB_error_" + tag, msg);
        }
    }

    public static void logError(String msg) {
        android.util.Log.e("SIDBB_error", msg);
    }

    public static void logErrorTagged(String tag, String msg) {
        android.util.Log.e("SIDBB_" + tag, msg);
    }

    public static void logException(String msg, Throwable t) {
        android.util.Log.e("SIDBB_error", msg, t);
    }

    public static void logExceptionTagged(String tag, String msg, Throwable t) {
        android.util.Log.e("SIDBB_error_" + tag, msg, t);
    }

    /**
     * Tries every rate, then 8-bit before 16-bit, then mono before stereo, and returns the first
     * record that reaches STATE_INITIALIZED. It is returned in a one-entry SparseArray keyed by
     * its minimum buffer size, and the caller owns and must release it. Returns null when no
     * combination works.
     */
    public static SparseArray<AudioRecord> initAudioRecord() {
        SparseArray<AudioRecord> sparseArray = new SparseArray<AudioRecord>();
        AudioRecord audioRecord = null;
        for (int rate : sampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT,
                    AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.CHANNEL_IN_STEREO }) {
                    try {
                        logInfoTagged("audio", "Attempting rate " + rate + "Hz, bits: " + audioFormat
                                + ", channel: " + channelConfig);

                        int minBufferSize = AudioRecord.getMinBufferSize(rate, channelConfig,
                                audioFormat);
                        // ERROR_BAD_VALUE means the device rejects this combination, so no record
                        // is created for it.
                        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate,
                                    channelConfig, audioFormat, minBufferSize);

                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                logInfoTagged("audio", "bufferSize  = "+minBufferSize);
                                sparseArray.put(minBufferSize, audioRecord);
                                return sparseArray;
                            } else {
                                // Records that fail to initialize are released at once so that
                                // they do not hold the audio input.
                                audioRecord.release();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception only skips this combination, and the loop goes on to the
                        // next one.
                        logExceptionTagged("audio ", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }


    public static TimeZone parisTimeZone() {
        return TimeZone.getTimeZone("Europe/Paris");
    }

    public static void removeFromParent(View view) {
        // Views with no parent, or whose parent is not a ViewGroup, are left as they are.
        if (view.getParent() != null
                && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static String encryptAes(byte[] key, byte[] initializationVector,
                                  String plainMessage) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // Any null argument gives null rather than an exception.
        if (key == null || initializationVector == null || plainMessage == null) return null;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        if (initializationVector == null) {
            //initialization vector not specified, revert to ECB mode?
            cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        } else {
            // CBC requires the IV to match the AES block size of 16 bytes, and the key must be 16,
            // 24 or 32 bytes, or init throws.
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(initializationVector));
        }

        // The plaintext is encoded with the platform default charset, and decryptAes decodes with
        // the same default.
        byte[] encrypted = cipher.doFinal(plainMessage.getBytes());
        byte[] encode = Base64.encode(encrypted, Base64.NO_WRAP);
        return new String(encode);
    }

    public static String decryptAes(byte[] key, byte[] initializationVector,
                                  String encrypedMessage) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        if (key == null || initializationVector == null || encrypedMessage == null) return null;
        // This undoes encryptAes in reverse order: Base64 decoding first, then decryption with the
        // same key and IV.
        byte[] encodedDecrypted = Base64.decode(encrypedMessage.getBytes(), Base64.NO_WRAP);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        if (initializationVector == null) {
            //initialization vector not specified, revert to ECB mode?
            cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        } else {
            cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(initializationVector));
        }
        byte[] decrypt = cipher.doFinal(encodedDecrypted);

        return new String(decrypt);
    }

    /**
     * Each call draws fresh random bytes, so two encryptions of the same text produce different
     * IVs.
     */
    public static IvParameterSpec generateIv(int bytesLenght) {
        byte[] iv = new byte[bytesLenght];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static IvParameterSpec readIv(int bytesLenght, InputStream encryptedBytes) throws IOException {
        byte[] iv = new byte[bytesLenght];

        int bytesToRead = iv.length;
        int totalBytesRead = 0;
        // read may return fewer bytes than asked for, so it loops until the IV is full; hitting
        // the end of the stream first throws.
        while (totalBytesRead < bytesToRead) {
            int bytesRead = encryptedBytes.read(iv, totalBytesRead, bytesToRead - totalBytesRead);
            if (bytesRead == -1) {
                throw new IOException("Too few bytes for IV in input stream");
            } else {
                totalBytesRead += bytesRead;
            }
        }

        return new IvParameterSpec(iv);
    }

    public static String encryptWithIv(byte[] key, String plainMessage) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Null key or message gives null.
        if (key == null || plainMessage == null) return null;

        byte[] textBytes  = plainMessage.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        // A new 16-byte IV is made for every call and written first, so the output is Base64 of IV
        // followed by ciphertext, and decryptWithIv depends on this layout.
        IvParameterSpec ivSpec = generateIv(16);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try {
            baos.write(ivSpec.getIV());
            byte[] encrypted = cipher.doFinal(textBytes);
            baos.write(encrypted);
            baos.flush();
            return new String(Base64.encode(baos.toByteArray(), Base64.NO_WRAP));
        } finally {
            baos.close();
        }
    }

    /**
     * Returns null for null input. Any failure, including bad Base64, a short IV, a wrong key or
     * bad padding, is rethrown unchecked through sneakyThrow, so callers are not forced to catch
     * checked exceptions.
     */
    public static String decryptWithIv(byte[] key, String encrypedMessage) {
        try {
            if (key == null || encrypedMessage == null) return null;
            byte[] encodedDecrypted = Base64.decode(encrypedMessage.getBytes(), Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedDecrypted);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            try {
                // The message starts with the 16-byte IV
                IvParameterSpec ivSpec = readIv(16, bais);

                byte[] buf = new byte[1024];
                int bytesRead;
                // Everything after the IV is the ciphertext and is copied whole before decryption.
                while ((bytesRead = bais.read(buf)) != -1) {
                    baos.write(buf, 0, bytesRead);
                }
                baos.flush();
                byte[] recoveredBytes = baos.toByteArray();

                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivSpec);
                byte[] textBytes  = cipher.doFinal(recoveredBytes);

                return new String(textBytes, StandardCharsets.UTF_8);
            } finally {
                bais.close();
                baos.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void hideKeyboard(FragmentActivity activity) {
        // The window token is taken from the focused view; if nothing has focus, nothing is
        // hidden.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(final Context context, final EditText editText) {
        // The runnable is posted to the EditText's own handler and runs 500 ms later, after which
        // focus is requested and the soft keyboard shown.
        editText.postDelayed(new Runnable() {

            @Override
            public void run() {

                if (context == null || editText == null) {
                    return;
                }

                editText.requestFocus();

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {

                    imm.showSoftInput(editText, 0);
                }
            }
        }, 500);
    }

    public static void sendBroadcast(final Context mContext, final String action,
                                     Handler handler, final Bundle bundle) {
        // Without a handler, the broadcast is sent right away from the calling thread.
        if (handler == null) {
            Intent intent = new Intent(action);
            if (bundle != null) intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            logInfo("action_broadcast  sendBroadcast "+action);
            return;
        }

        // With a handler, the same intent is built and sent from that handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(action);
                if (bundle != null) intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                logInfo("action_broadcast  sendBroadcast "+action);
            }
        });
    }

    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The Point is filled in by the display and returned in pixels.
        display.getSize(size);
        return size;
    }

    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        // Looks up the platform dimension by name; when it is not found the id is 0 and the method
        // returns 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void showRipple(View v) {
        showRippleForDuration(v, 200);
    }

    public static void showRippleForDuration(View v, int duration) {
        Drawable background = v.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            final RippleDrawable rippleDrawable = (RippleDrawable) background;
            // Setting pressed and enabled triggers the ripple; the empty state set later releases
            // it.
            rippleDrawable.setState(new int[] {
                    android.R.attr.state_pressed,
                    android.R.attr.state_enabled
            });
            // The Handler is bound to the calling thread's Looper, so this must run on a thread
            // that has one, normally the UI thread.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rippleDrawable.setState(new int[]{});
                }
            }, duration);
        }

    }

    /**
     * The algorithm is whatever name the caller passes, despite the variable name, and the input
     * is encoded with the platform default charset.
     */
    public static String hashString(String s, String hashAlgorithm) {
        MessageDigest md5 = null;
        byte[] hashedData = null;

        byte[] data = s.getBytes();

        try {
            // Create hash
            md5 = MessageDigest.getInstance(hashAlgorithm);
            hashedData = md5.digest(data);
        } catch (NoSuchAlgorithmException nsae) {
            throw new Error("no MD5 support in this VM");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Convert the digest to a hexadecimal string
        StringBuffer signature = new StringBuffer();
        String tmp;

        // toHexString of a negative byte gives eight digits, so only the last two are kept, and
        // single digits get a leading zero: -1 becomes "ff" and 10 becomes "0a".
        for (int i = 0; i < hashedData.length; i++) {
            tmp = (Integer.toHexString(hashedData[i]));
            if (tmp.length() == 1)
                signature.append('0').append(tmp.charAt(tmp.length() - 1));
            else
                signature.append(tmp.substring(tmp.length() - 2));
        }

        return signature.toString();
    }


    public static String generateDailyCode() {
        // Computed in the Paris zone, so every device gets the same code on the same day there.
        Calendar cal = Calendar.getInstance(AppUtils.parisTimeZone());
        String year = cal.get(Calendar.YEAR)+"";
        year = year.substring(year.length()-2);
        int month = cal.get(Calendar.MONTH)+1;
        int days = cal.get(Calendar.DAY_OF_MONTH);

        // The product is two-digit year x 8888 x month (1 to 12) x day, which stays below the int
        // limit.
        int codeNum = Integer.parseInt(year)*8888*month*days;
        String code = codeNum+"";
        // The result is padded or cut to exactly six digits: 44440 becomes 044440, and 3199680
        // keeps its last six digits, 199680.
        while (code.length()<6) {
            code = "0"+code;
        }

        if (code.length()>6) {
            code = code.substring(code.length()-6, code.length());
        }
        return code;
    }

    public static Spanned toSpanned(String text) {
        Spanned sp;
        // From API N the flags overload is used; older versions fall back to the single-argument
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sp =   Html.fromHtml(text, 63);
        } else {
            sp = Html.fromHtml(text);
        }

        return sp;
    }


    public static DeviceType getDeviceType(WindowManager windowManager) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm );
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        float density=dm.density;
        // Smallest screen side in dp
        float smallestWidthDp = Math.min(width / density, height / density);

        if (smallestWidthDp >= 720f) {
            AppUtils.logInfo("Tablette 10 pouces");
            return DeviceType.TABLETTE_10;

        } else if (smallestWidthDp >= 550f) {
            AppUtils.logInfo("Tablette 7 pouces");
            return DeviceType.TABLETTE_7;

        } else {
            AppUtils.logInfo("SMARTPHONE");
            return DeviceType.SMARTPHONE;
        }
    }


    public static Uri getMediaUriForFile(Context context, File file) {
        String filePath = file.getAbsolutePath();
        // Looks up the image row whose DATA column equals the absolute path.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        // On a match the id is appended to the images content URI; the cursor is closed on both
        // branches.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // A file that exists but is unknown to the media store gets a FileProvider URI under
            // the authority package name plus ".fileprovider"; a missing file gives null.
            if (file.exists()) {
                // The media store no longer takes a file path (_data) from an app; a file it doesn't
                // know is shared through the app's file provider instead.
                return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            } else {
                return null;
            }
        }
    }

    public static void openYoutubeVideo(Context context, String youtubeVideoId) {
        // The app scheme is tried first, and the web URL is only used when no activity handles it;
        // if neither is handled, the second start still throws.
        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:" + youtubeVideoId));
        Intent intent1=new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(intent1);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass through
        // undeclared; the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
