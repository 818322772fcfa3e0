/*
 * Builds the text for an order's QR code when a loyalty program is set up. generateQrCodeContent
 * zero-pads the order id, the current date and time and the order total into one digit string. It
 * encrypts that string with AES in CBC mode through encryptDecrypt, then wraps the Base64 result
 * with the four store-number characters and a trailing 0. The key and IV are read from
 * ProMainActivity.loyaltyProgram when the object is built, while the program's validity is checked
 * again on each call. Every call reuses the cipher and the key and IV buffers held by the
 * instance.
 */
package project.iobird.menutiumchef.controls;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.auth.AppHelpers;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.models.Order;

public class CryptLib {

    public enum EncryptMode {ENCRYPT, DECRYPT};

    /**
     * Reinitialised with the key and IV before each encryption, so calls on one instance must not
     * overlap.
     */
    private Cipher _cx;

    private final String KEY;
    private byte[] _key;
    private final String IV;
    private byte[] _iv;
    /**
     * Zero prefixes and suffixes used to pad the store number, order id and price parts to fixed
     * widths.
     */
    private final String stringZero = "0";
    private final String stringDoubleZero = "00";
    private final String stringTripleZero = "000";
    private final String stringQuadrupleZero = "0000";
    private final String charSetName = "UTF-8";
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");

    /**
     * ProMainActivity.loyaltyProgram must be non-null here, because the key and IV are read from it
     * at construction.
     */
    public CryptLib() throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.KEY = ProMainActivity.loyaltyProgram.getKey();
        this.IV = ProMainActivity.loyaltyProgram.getIv();
        this._cx = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // 32 bytes selects AES-256, and 16 bytes matches the AES block size that CBC needs for the
        // IV.
        this._key = new byte[32];
        this._iv = new byte[16];
    }

    // Only ENCRYPT is supported; any other mode yields an empty string
    private String encryptDecrypt(String source, String encryptionKey, EncryptMode mode, String iv) throws    UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        // A key longer than 32 bytes is cut to 32. A shorter one fills only the front of _key and
        // leaves the remaining bytes as they were. The IV is handled the same way with 16 bytes.
        int len = encryptionKey.getBytes(charSetName).length; // length of the key	provided
        if (encryptionKey.getBytes(charSetName).length > _key.length)
            len = _key.length;

        int ivLenth = iv.getBytes(charSetName).length;
        if ((iv.getBytes(charSetName).length > _iv.length))
            ivLenth = _iv.length;

        System.arraycopy(encryptionKey.getBytes(charSetName), 0, _key,0, len);
        System.arraycopy(iv.getBytes(charSetName), 0, _iv, 0, ivLenth);

        SecretKeySpec KS = new SecretKeySpec(_key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(_iv);
        String string = "";

        if (mode.equals(EncryptMode.ENCRYPT)) {
            // Encryption
            this._cx.init(Cipher.ENCRYPT_MODE, KS, ivParameterSpec);
            byte[] results = this._cx.doFinal(source.getBytes(charSetName));
            // Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline, and only that
            // final newline is cut. A 22-byte plaintext pads to 32 bytes, which gives 44 Base64
            // characters with no inner break.
            string = Base64.encodeToString(results, 0);
            if (string.endsWith("\n"))
                string = string.substring(0, string.length() - 1);
        }

        return string;
    }

    public String generateQrCodeContent(String orderId, Order order) {

        // Returns null without a valid loyalty program, or when the total is not above zero, which
        // also rejects NaN.
        if (ProMainActivity.loyaltyProgram == null || !ProMainActivity.loyaltyProgram.isLoyaltyProgramCorrect() || !(order.getTotalPrice() > 0))
            return null;

        String code = ProMainActivity.loyaltyProgram.getStoreNumber();
        // A total printed as 12.5 splits into "12" and "5". These are padded below to 00012 and
        // 500, so pay becomes 00012500.
        String[] payPart = Double.toString(AppHelpers.roundPriceToChosenScale(order.getTotalPrice(), 3)).split("\\.");

        // The store number and order id are left-padded to four digits, and longer values are kept
        // whole.
        switch (code.length()) {
            case 1:
                code = stringTripleZero + code;
                break;
            case 2:
                code = stringDoubleZero + code;
                break;
            case 3:
                code = stringZero + code;
                break;
            default:
                break;
        }
        switch (orderId.length()) {
            case 1:
                orderId = stringTripleZero + orderId;
                break;
            case 2:
                orderId = stringDoubleZero + orderId;
                break;
            case 3:
                orderId = stringZero + orderId;
                break;
            default:
                break;
        }

        String result;
        String date;
        String time;
        String pay;
        String price;

        final Date dateTime = new Date(System.currentTimeMillis());
        date = this.dateFormat.format(dateTime);
        time = this.timeFormat.format(dateTime);

        switch (payPart[0].length()) {
            case 1:
                payPart[0] = stringQuadrupleZero + payPart[0];
                break;
            case 2:
                payPart[0] = stringTripleZero + payPart[0];
                break;
            case 4:
                payPart[0] = stringZero + payPart[0];
                break;
            case 3:
                payPart[0] = stringDoubleZero + payPart[0];
                break;
            default:
                break;
        }
        switch (payPart[1].length()) {
            case 1:
                payPart[1] = payPart[1] + stringDoubleZero;
                break;
            case 2:
                payPart[1] = payPart[1] + stringZero;
                break;
            default:
                break;
        }
        pay = payPart[0] + payPart[1];

        result = orderId + date + time + pay;

        try {
            result = this.encryptDecrypt(result, KEY, EncryptMode.ENCRYPT, IV);

            char[] codeAsChar = code.toCharArray();
            // The result is the store number's first two characters, then the ciphertext, then its
            // third and fourth characters, then 0. An empty store number makes the indexing throw,
            // and the call returns null.
            price = " " + codeAsChar[0] + codeAsChar[1] + result + codeAsChar[2] + codeAsChar[3] + "0";

            return price.trim();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }
}
