/*
 * Keeps the SDK's cached data in two layers: in-memory fields for the current user, account, FAQs,
 * damage definitions and keys, and serialized files written through Utils into a storage folder
 * under the app's files directory. Each file is named by SecurityUtils.computeFileNameSHA512
 * applied to a string built from an environment-prefixed constant, SdkParameter.apiKey and an id,
 * login or language. The get and save methods for one kind of data build the same string, so a
 * saved file is found again by the matching get, which returns null when the file is missing or
 * empty. Bitmaps are stored separately, as files named after their URL in the files directory
 * root. One shared instance is created through getInstance.
 */
package be.valrania.mymove.sdk.service.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import be.valrania.mymove.sdk.ex.KeyzeeException;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamageDefinitions;
import be.valrania.mymove.sdk.service.pojo.KeyzeeFaq;
import be.valrania.mymove.sdk.service.pojo.internal.SdkAccount;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.utils.SecurityUtils;
import be.valrania.mymove.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * class to handle SDK's Caching
 * 
 * And singleton.
 * 
 * 
 */
final class CacheHandler {

    /**
     * Context from the first getInstance call that creates the instance; every path below is
     * resolved against its files directory, and later getInstance calls never replace it.
     */
    private Context ctx;

    /**
     * Suffixes mixed into the hashed file names, each prefixed with SdkParameter.ENV so caches of
     * different environments get different names.
     */
    private static final String SDK_USER = SdkParameter.ENV + "_user.myove";

    private static final String SDK_ACCOUNT = SdkParameter.ENV + "_account.myove";

    private static final String SDK_FAQ = SdkParameter.ENV + "_faq.myove";

    private static final String SDK_DAMAGE_DEFINITION = SdkParameter.ENV + "_damage_definition.myove";

    private static final String SDK_KEYS = SdkParameter.ENV + "_keys.myove";

    /**
     * Storage folder name, also environment prefixed; SDK_STORAGE_FOLDER adds the separator so
     * hashed names can be appended as a relative path under the files directory.
     */
    private static final String SDK_STORAGE_NAME_FOLDER = SdkParameter.ENV + "_keyzeeSdk";

    private static final String SDK_STORAGE_FOLDER = SDK_STORAGE_NAME_FOLDER + File.separator;

    /**
     * Shared instance, set once by the first getInstance call that receives a non-null context.
     */
    private static CacheHandler instance = null;

    /**
     * SDK Cache
     */
    private SdkAccount sdkAccount;

    /**
     * SDK Cache
     */
    private KeyzeeDamageDefinitions sdkDamageDefinitions;

    /**
     * SDK Cache
     */
    private List<KeyzeeFaq> sdkFaqs;

    /**
     * SDK Cache
     */
    private Map<Long, SdkKey> sdkKeys;

    /**
     * SDK Cache
     */
    private SdkUser sdkUser;

    /**
     * Constructor
     * 
     * @param ctx
     */
    private CacheHandler(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * singleton
     * 
     * @return Instance
     */
    static CacheHandler getInstance(Context ctx) {
        // The first call must pass a non-null ctx; afterwards ctx is ignored and the existing
        // instance is returned, so later callers may pass null.
        if (instance == null && ctx != null) {
            instance = new CacheHandler(ctx);
        }

        // create folder if not exist
        String path = instance.ctx.getFilesDir().getAbsolutePath() + File.separator
                + SDK_STORAGE_NAME_FOLDER;
        // The folder check runs on every call, and mkdir's boolean result is ignored.
        if (!instance.fileExist(path)) {
            File folder = new File(path);
            folder.mkdir();
        }

        return instance;
    }

    /**
     * verify if file already exist
     * 
     * @param fileName
     * @return boolean
     */
    public Boolean fileExist(String fileName) {
        // fileName is taken relative to the files directory: either SDK_STORAGE_FOLDER plus a
        // hashed name, or a bare image name.
        File file = new File(ctx.getFilesDir().getAbsolutePath() + File.separator + fileName);
        // A zero-length file counts as absent, so an empty cache file makes the getters return
        // null instead of reading it.
        return file != null && file.exists() && file.length() > 0 ? true : false;
    }

    /**
     * get keys from disk
     * 
     * @param user
     * @return Map<Long, SdkKey>
     */
    @SuppressWarnings("unchecked")
    public Map<Long, SdkKey> getSdkKeys(SdkUser user) {
        // Keys are stored per user, with the user id, then the API key, then SDK_KEYS as hash
        // input; saveSdkKeys and cleanKeyCache build the same string in the same order, and any
        // change to one must be mirrored in the others or they address a different file.
        String fileName = SDK_STORAGE_FOLDER
                + SecurityUtils.computeFileNameSHA512(user.getUser().getId() + SdkParameter.apiKey
                        + SDK_KEYS);
        // Unchecked cast: the file is assumed to hold the Map written by saveSdkKeys; null when no
        // non-empty file exists.
        return fileExist(fileName) ? (Map<Long, SdkKey>) Utils.readObjectFile(ctx, fileName) : null;
    }

    /**
     * save sdk keys
     * 
     * @throws KeyzeeException
     */
    public void saveSdkKeys() throws KeyzeeException {
        // Persists the in-memory keys for the in-memory user, so setSdkUser must have been called
        // first; with no user set, user.getUser() in the overload throws NullPointerException.
        saveSdkKeys(getSdkUser(), sdkKeys);
    }

    /**
     * save sdk keys
     * 
     * @param user
     * @param keys
     * @throws KeyzeeException
     */
    public void saveSdkKeys(final SdkUser user, final Map<Long, SdkKey> keys)
            throws KeyzeeException {
        String fileNameEncrypted = SecurityUtils.computeFileNameSHA512(user.getUser().getId()
                + SdkParameter.apiKey + SDK_KEYS);
        // The storage folder prefix is added here, giving the same full relative name that
        // getSdkKeys checks.
        Utils.writeObjectFile(ctx, SDK_STORAGE_FOLDER + fileNameEncrypted, keys);
    }

    /**
     * get keys
     * 
     * @return Map<Long, SdkKey>
     */
    public Map<Long, SdkKey> getSdkKeys() {
        // Returns only the in-memory map; it stays null until setSdkKeys is called, and clear or
        // cleanKeyCache reset it to null.
        return sdkKeys;
    }

    /**
     * set keys
     * 
     * @param keys
     */
    public void setSdkKeys(final Map<Long, SdkKey> keys) {
        this.sdkKeys = keys;
    }

    /**
     * get sdk damage definition
     * 
     * @param user
     * @param sdkAccount
     * @return KeyzeeDamageDefinitions, or null if not cached
     */
    public KeyzeeDamageDefinitions getSdkDamageDefinitions(SdkUser user, SdkAccount sdkAccount) {
        // Damage definitions are keyed by display language and account; for example, display
        // language "English" and account 42 hash "English" + apiKey + SDK_DAMAGE_DEFINITION +
        // "42", so a user whose language changes reads a different file and may get null.
        String fileName = SDK_STORAGE_FOLDER
                + SecurityUtils.computeFileNameSHA512(user.getUser().getLanguage()
                        .getDisplayLanguage()
                        + SdkParameter.apiKey
                        + SDK_DAMAGE_DEFINITION
                        + sdkAccount.getId().longValue());
        return fileExist(fileName) ? (KeyzeeDamageDefinitions) Utils.readObjectFile(ctx, fileName)
                : null;
    }

    /**
     * save damage definition
     * 
     * @param user
     * @param sdkAccount
     * @param damageDefinition
     * @throws KeyzeeException
     */
    public void saveSdkDamageDefinitions(final SdkUser user, final SdkAccount sdkAccount,
            final KeyzeeDamageDefinitions damageDefinition) throws KeyzeeException {
        // Must concatenate the same parts in the same order as getSdkDamageDefinitions(user,
        // account) for the saved file to be found again.
        String fileName = SecurityUtils.computeFileNameSHA512(user.getUser().getLanguage()
                .getDisplayLanguage()
                + SdkParameter.apiKey
                + SDK_DAMAGE_DEFINITION
                + sdkAccount.getId().longValue());
        Utils.writeObjectFile(ctx, SDK_STORAGE_FOLDER + fileName, damageDefinition);
    }

    /**
     * get damage definitions
     * 
     * @return KeyzeeDamageDefinitions
     */
    public KeyzeeDamageDefinitions getSdkDamageDefinitions() {
        // In-memory copy only, independent of the file written by saveSdkDamageDefinitions.
        return sdkDamageDefinitions;
    }

    /**
     * set damage definition
     * 
     * @param sdkDamageDefinitions
     */
    public void setSdkDamageDefinitions(KeyzeeDamageDefinitions sdkDamageDefinitions) {
        this.sdkDamageDefinitions = sdkDamageDefinitions;
    }

    /**
     * get faq
     * 
     * @param user
     * @param sdkAccount
     * @return List<KeyzeeFaq>
     */
    @SuppressWarnings("unchecked")
    public List<KeyzeeFaq> getSdkFaqs(SdkUser user, SdkAccount sdkAccount) {
        // Same keying as damage definitions with SDK_FAQ in its place, so FAQs and definitions for
        // one language and account never share a file.
        String fileName = SDK_STORAGE_FOLDER
                + SecurityUtils.computeFileNameSHA512(user.getUser().getLanguage()
                        .getDisplayLanguage()
                        + SdkParameter.apiKey
                        + SDK_FAQ
                        + sdkAccount.getId().longValue());
        // Unchecked cast to the list written by saveSdkFaqs; null when nothing is cached.
        return fileExist(fileName) ? (List<KeyzeeFaq>) Utils.readObjectFile(ctx, fileName) : null;
    }

    /**
     * save faqs
     * 
     * @param user
     * @param sdkAccount
     * @param faqs
     * @throws KeyzeeException
     */
    public void saveSdkFaqs(final SdkUser user, final SdkAccount sdkAccount, final List<KeyzeeFaq> faqs)
            throws KeyzeeException {
        String fileName = SecurityUtils.computeFileNameSHA512(user.getUser().getLanguage()
                .getDisplayLanguage()
                + SdkParameter.apiKey + SDK_FAQ + sdkAccount.getId().longValue());
        Utils.writeObjectFile(ctx, SDK_STORAGE_FOLDER + fileName, faqs);
    }

    /**
     * get faqs
     * 
     * @return List<KeyzeeFaq>
     */
    public List<KeyzeeFaq> getSdkFaqs() {
        return sdkFaqs;
    }

    /**
     * set faqs
     * 
     * @param faqs
     */
    public void setSdkFaqs(final List<KeyzeeFaq> faqs) {
        this.sdkFaqs = faqs;
    }

    /**
     * get account
     * 
     * @param accountId
     * @return SdkAccount
     */
    public SdkAccount getSdkAccount(Long accountId) {
        // accountId must be non-null; for example, id 42 gives "42" + apiKey + SDK_ACCOUNT, the
        // same string saveSdkAccount builds from getId(), since concatenating a Long and its long
        // value yields the same digits.
        String fileName = SDK_STORAGE_FOLDER
                + SecurityUtils.computeFileNameSHA512(accountId.longValue() + SdkParameter.apiKey
                        + SDK_ACCOUNT);

        return fileExist(fileName) ? (SdkAccount) Utils.readObjectFile(ctx, fileName) : null;
    }

    /**
     * save account
     * 
     * @param sdkAccount
     * @throws KeyzeeException
     */
    public void saveSdkAccount(SdkAccount sdkAccount) throws KeyzeeException {
        String fileName = SecurityUtils.computeFileNameSHA512(sdkAccount.getId() + SdkParameter.apiKey
                + SDK_ACCOUNT);
        Utils.writeObjectFile(ctx, SDK_STORAGE_FOLDER + fileName, sdkAccount);
    }

    /**
     * get account
     * 
     * @return the sdkAccount
     */
    protected SdkAccount getSdkAccount() {
        // Protected in-memory account, separate from the disk copy read by getSdkAccount(Long).
        return sdkAccount;
    }

    /**
     * set account
     * 
     * @param sdkAccount the sdkAccount to set
     */
    protected void setSdkAccount(SdkAccount sdkAccount) {
        this.sdkAccount = sdkAccount;
    }

    /**
     * get user.
     * 
     * @param login param login
     * @return SdkUser.
     */
    public SdkUser getUser(String login) {
        // A null or empty login returns null without touching disk. The user hash input starts
        // with SDK_USER, then the API key, then the login, unlike the other kinds, and saveSdkUser
        // uses the same order.
        if (!check(login)) {
            String fileName = SDK_STORAGE_FOLDER
                    + SecurityUtils.computeFileNameSHA512(SDK_USER + SdkParameter.apiKey + login);
            if (fileExist(fileName)) {
                return (SdkUser) Utils.readObjectFile(ctx, fileName);
            }
        }
        return null;
    }

    /**
     * save user
     * 
     * @param sdkUser
     * @throws KeyzeeException
     */
    public void saveSdkUser(SdkUser sdkUser) throws KeyzeeException {
        String fileName = SecurityUtils.computeFileNameSHA512(SDK_USER + SdkParameter.apiKey
                + sdkUser.getUser().getLogin());
        Utils.writeObjectFile(ctx, SDK_STORAGE_FOLDER + fileName, sdkUser);
    }

    /**
     * get user from SDK
     * 
     * @return the sdkUser
     */
    public SdkUser getSdkUser() {
        return sdkUser;
    }

    /**
     * set user to SDK
     * 
     * @param sdkUser the sdkUser to set
     */
    public void setSdkUser(SdkUser sdkUser) {
        this.sdkUser = sdkUser;
    }

    /**
     * clear cache
     */
    public void clear() {
        // Drops only the in-memory copies; files on disk stay, so the getters that take a user, id
        // or login can still return them.
        sdkUser = null;
        sdkAccount = null;
        sdkFaqs = null;
        sdkDamageDefinitions = null;
        sdkKeys = null;
    }

    /**
     * delete user's cache for keys.
     * 
     * @param user the user
     * @return false if user is null
     */
    public boolean cleanKeyCache(SdkUser user) {
        // Returns false and removes nothing for a null user; otherwise the hashed key file name,
        // without the folder prefix, is passed to Utils.removeFolderContent together with the
        // folder's absolute path, and the in-memory keys are reset.
        boolean isOK = true;
        if (user != null) {
            String fileName = SecurityUtils.computeFileNameSHA512(user.getUser().getId()
                    + SdkParameter.apiKey + SDK_KEYS);
            String folder = ctx.getFilesDir().getAbsolutePath() + File.separator
                    + SDK_STORAGE_NAME_FOLDER;
            Utils.removeFolderContent(ctx, folder, true, fileName);
            sdkKeys = null;
        } else {
            isOK = false;
        }
        return isOK;
    }

    /**
     * clean Cache.
     * 
     * @return true
     */
    public boolean cleanCache() {
        // Empties the storage folder and then the memory cache; the result is always true. Bitmaps
        // from writeBitmap sit in the files directory root, not in this folder.
        String folder = ctx.getFilesDir().getAbsolutePath() + File.separator
                + SDK_STORAGE_NAME_FOLDER;
        Utils.removeFolderContent(ctx, folder, true);
        clear();
        return true;
    }

    /**
     * load Bitmap
     * 
     * @param urlImage url
     * @return Bitmap
     */
    public Bitmap loadBitMap(String urlImage) {
        // Any exception, including one from a null urlImage, is printed and yields null, as does a
        // missing or empty image file.
        Bitmap bitmap = null;
        FileInputStream fileStream = null;
        try {
            if (ctx != null) {
                // Slashes become underscores to give a flat file name; for example,
                // "img/cars/7.png" is read from "img_cars_7.png" in the files directory root.
                String fileNameImage = urlImage.replace("/", "_");
                if (fileExist(fileNameImage)) {
                    fileStream = ctx.openFileInput(fileNameImage);
                    // writeBitmap wrote the bytes through an ObjectOutputStream, so they are read
                    // back through an ObjectInputStream, which consumes the stream header and
                    // returns the raw block data that IOUtils.copy gathers; reading the file
                    // directly would put the header in front of the PNG bytes.
                    ObjectInputStream inputStream = new ObjectInputStream(fileStream);
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    IOUtils.copy(inputStream, byteStream);
                    byte[] bitmapBytes = byteStream.toByteArray();

                    // decodeByteArray returns null when the bytes are not a decodable image, and
                    // that null is returned as is.
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                    inputStream.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closes the file stream even when reading or decoding threw.
            IOUtils.closeQuietly(fileStream);
        }
        return bitmap;
    }

    /**
     * write bitmap
     * 
     * @param urlImage name
     * @param bitmap the bitmap
     * @return name of file
     */
    public String writeBitmap(String urlImage, Bitmap bitmap) {
        // Returns the flat file name on success, or null when bitmap or ctx is null or when
        // compressing or writing fails.
        String nameReturn = null;
        if (bitmap != null && ctx != null) {
            FileOutputStream fos = null;
            try {
                String fileNameBitmap = urlImage.replace("/", "_");
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                byte[] bitmapBytes = byteStream.toByteArray();

                // MODE_PRIVATE replaces any earlier file of the same name, so writing the same URL
                // twice keeps only the latest image.
                fos = ctx.openFileOutput(fileNameBitmap, Context.MODE_PRIVATE);
                ObjectOutputStream outputStream = new ObjectOutputStream(fos);

                // The PNG bytes go out as block data inside the object stream, the layout
                // loadBitMap expects.
                outputStream.write(bitmapBytes, 0, bitmapBytes.length);
                outputStream.close();

                nameReturn = fileNameBitmap;

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
        return nameReturn;
    }

    /**
     * test string is null, or empty
     * 
     * @param value value to test.
     * @return true if null, empty.
     */
    boolean check(String value) {
        // Example: null and "" give true, while " " gives false because whitespace is not trimmed.
        return null == value || value.length() == 0;
    }
}
