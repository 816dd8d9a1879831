package be.valrania.mymove.sdk.service.impl;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.util.Log;

import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.ex.ModuleException;
import be.valrania.mymove.sdk.ex.StateModule;
import be.valrania.mymove.sdk.service.bluetooth.handler.DeviceHandler;
import be.valrania.mymove.sdk.service.listener.KeyCheckingListener;
import be.valrania.mymove.sdk.service.listener.KeyFunctionListener;
import be.valrania.mymove.sdk.service.listener.KeyLocationListener;
import be.valrania.mymove.sdk.service.listener.KeyStageListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeGeoPoint;
import be.valrania.mymove.sdk.service.pojo.internal.SdkCommand;
import be.valrania.mymove.sdk.service.pojo.internal.SdkDamage;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;
import be.valrania.mymove.sdk.service.pojo.internal.SdkReservationInformation;
import be.valrania.mymove.sdk.service.pojo.internal.SdkTransaction;
import be.valrania.mymove.sdk.service.pojo.internal.SdkUser;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommand;
import be.valrania.mymove.sdk.service.pojo.internal.SdkVirtualKeyCommandState;
import be.valrania.mymove.sdk.utils.LogUtils;
import be.valrania.mymove.sdk.utils.TypeOfDevice;
import be.valrania.mymove.sdk.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class DataWriter {

    //------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------- Static Final parameter ---------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------
    //          ---- CST ----
    private static final String TAG = "DataWriter";

    /**
     * Files of at least this size are written to the module with a pause between two chunks.
     */
    private static final int MAX_SIZE_FILE_TO_WRITE_WITHOUT_SLEEP = 250;
    /**
     * Geo Point parameter on module is multiplied by this value.
     */
    protected static final int DIVIDE_GEO_POINT = 100000;
    /**
     * Command allowing the module to reconnect automatically to this phone.
     */
    private static final SdkCommand AUTO_RECO = new SdkCommand("JS{ADDRESS}\r\n".replace("{ADDRESS}", BluetoothAdapter.getDefaultAdapter().getAddress().replace(":", "")), 1, false);
    /**
     * Command to clear the automatic reconnection on the module side.
     */
    private static final SdkCommand CLEAR_AUTO_RECO = new SdkCommand("JX\r\n", 1, false);
    /**
     * This parameter is the max time to wait the end of all operations.
     */
    protected static final int WAIT_ALL_OPERATION_ENDING_MAX_TIME =  15 * 1000;
    //          ---- GENERAL FILE PARAMETER ----
    protected static final String SEPARATOR = "-";
    protected static final String FILE_SEPARATOR = ";";
    protected static final String GEO_POINT_SEPARATOR = ",";
    protected static final String FILE_SEPARATOR_STATE = "&#&";
    protected static final String FILE_SEPARATOR_LINE = "\r\n";
    protected static final String FILE_END_CARACTERE = "|&|";
    protected static final String GEO_SEPARATOR = " ";
    protected static final int GEO_NBR_PARAMETER = 6;
    //-------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------- Dialog File parameter ---------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------
    //          ---- STATE FILE ----
    /**
     * Index on State file where we find Transaction part
     */
    protected static final int FILE_STATE_TRANSACTION_PART = 0;
    /**
     * Index on State file where we find Damage part
     */
    protected static final int FILE_STATE_DAMAGE_PART = 1;
    //-------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------- Date, for format parameter ---------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------
    /**
     * Date formatters of the module date format.
     */
    protected static final DateTimeFormatter dateModuleFormat = DateTimeFormat.forPattern("HH:mm:ss  dd/MM/yyyy").withZoneUTC();
    /**
     * The two module formats differ only in having one or two spaces between time and date. All
     * three formatters use UTC.
     */
    protected static final DateTimeFormatter dateModuleFormatTen = DateTimeFormat.forPattern("HH:mm:ss dd/MM/yyyy").withZoneUTC();
    /**
     * This date formatter is use to convert Joda DateTime to String that can be send to the module.
     */
    protected static final DateTimeFormatter dateForModuleFormat = DateTimeFormat.forPattern("yyyy-MM-dd-HH:mm:ss").withZoneUTC();
    /**
     * Prefix of the module file names taken from SdkParameter.ENV, so each environment uses its
     * own files. QA gives "QA_state.txt", while PRODUCTION and any other value give plain
     * "state.txt". The file names are fixed at class loading, so ENV must be set before that, and
     * later changes are not seen.
     */
    private static String baseFile(){
        String base;
        switch (SdkParameter.ENV) {
            case PRODUCTION:
                base = "";
                break;
            case QA:
                base = "QA_";
                break;
            case SANDBOX:
                base = "SAND_";
                break;
            case DEV:
                base = "D_";
                break;
            case TEST:
                base = "T_";
                break;
            default:
                base = "";
                break;
        }
        return base;
    }
    //-------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------- FILE NAME ---------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------
    //          ---- STATE FILE ----
    /**
     * Filename where all transactions and damages are saved;
     */
    protected static final String STATE_FILE = baseFile()+"state.txt";
    protected static final String INFO_FILE =  baseFile()+"info.txt";
    protected static final String TEMP_STATE_FILE = baseFile()+"tstate.txt";
    protected static final String TEMP_INFO_FILE =  baseFile()+"tinfo.txt";

    //-------------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------- Class Variable ---------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------------
    protected SdkKey key;
    protected List<AsyncPool> asyncPool;
    protected DeviceHandler logger;
    protected String mbFirmware;
    protected String cbFirmware;
    protected boolean doOperationFromServer;
    protected CacheHandler cache = CacheHandler.getInstance(null);
    protected boolean flagOperationInProgress;

    //          ---- Abstract METHOD ----
    public abstract void checkResultXz(String resultXz) throws ModuleException;

    public abstract void checkResultXa(String resultXa) throws ModuleException;

    public abstract KeyzeeGeoPoint checkResultG(String resultG) throws ModuleException;

    public abstract double checkResultGd(String resultGd) throws ModuleException;

    public abstract DateTime checkResultD(String resultD) throws ModuleException;

    public abstract void checkResultJS(String resultJS) throws ModuleException;

    public abstract void checkResultJX(String resultJX) throws ModuleException;

    public abstract int checkResultOj(String result) throws ModuleException;

    public abstract void checkResultOb(String result) throws ModuleException;

    public abstract void checkResultOr(String result) throws ModuleException;

    public abstract void checkResultOv(String result) throws ModuleException;

    public abstract void checkResultCo(String result) throws ModuleException;

    public abstract void checkResultCommand(String result) throws ModuleException;

    /**
     * Constructor
     *
     * @param key _ The key
     */
    public DataWriter(SdkKey key, DeviceHandler logger, String mbFirmware, String cbFirmware, boolean doOperationFromServer) {
        this.key = key;
        this.logger = logger;
        this.mbFirmware = mbFirmware;
        this.cbFirmware = cbFirmware;
        this.doOperationFromServer = doOperationFromServer;
        // Tasks are queued from the main thread and from inside running tasks.
        this.asyncPool = Collections.synchronizedList(new ArrayList<AsyncPool>());
    }


    /**
     * create the string value of one transaction line that will be send to the state file of the device.
     *
     * @param id           the transaction id
     * @param date         the date from the module
     * @param locationData the position of the module
     * @param distance     the distance from the module
     * @param checkIn      true for a check in, false for a check out
     * @return the transaction line
     */
    private String formatTransaction(long id, DateTime date, KeyzeeGeoPoint locationData, Double distance, boolean checkIn) {
        /**ID Booking;
         ID Transaction;
         User ID;
         User Email;
         Terms of Services Accepted _ ID;
         Vehicle Group ID;
         Version;
         MB Firmware;
         CB Firmware;
         MobileDeviceType;
         Date;
         Start KM /(km * 10);
         End KM/(km * 10);
         IsCheckIn;
         Longitude -Latitude;
         Damages*/
        SdkUser user = cache.getSdkUser();
        Long idVehicleGroup = key.getReservation().getVehicle().getId();
        StringBuilder transaction = new StringBuilder();
        transaction.append(idVehicleGroup).append(SEPARATOR).append(id).append(FILE_SEPARATOR);                            //ID Booking ex: 3-20;
        transaction.append(key.getReservation().getId()).append(FILE_SEPARATOR);                                            //ID Transaction
        transaction.append(user.getUser().getId()).append(FILE_SEPARATOR);                                                   //User ID
        transaction.append(user.getUser().getId()).append(FILE_SEPARATOR);                                                   //User Email
        transaction.append(user.getUser().getTermsAndConditions().getId()).append(FILE_SEPARATOR);                          //Terms of Services Accepted _ ID
        transaction.append(idVehicleGroup).append(FILE_SEPARATOR);                                                           //Vehicle Group ID
        transaction.append(SdkParameter.getAppVersion()).append(FILE_SEPARATOR);                                          //Version
        transaction.append(mbFirmware).append(FILE_SEPARATOR);                                                               //MB Firmware
        transaction.append(cbFirmware).append(FILE_SEPARATOR);                                                               //CB Firmware
        transaction.append(TypeOfDevice.ANDROID).append(FILE_SEPARATOR);                                                    //MobileDeviceType
        transaction.append(dateForModuleFormat.print(date)).append(FILE_SEPARATOR);                                             //Date
        transaction.append(distance).append(FILE_SEPARATOR);                                                                 //Start KM
        transaction.append(0.0).append(FILE_SEPARATOR);                                                                      //End KM
        transaction.append(checkIn).append(FILE_SEPARATOR);                                                                  //IsCheckIn
        transaction.append(locationData.getLongitude()).append(SEPARATOR).append(locationData.getLatitude()).append(FILE_SEPARATOR);    //Longitude -Latitude
        return transaction.toString();
    }

    /**
     * create one damage from the split fields of a damage line of the device file
     *
     * @param newDamage the split damage line
     * @return the damage.
     */
    protected KeyzeeDamage createDamageFromModule(String[] newDamage) {
        // Expects a split damage line of at least 7 fields, in the order written by formatDamage.
        // Field 1, the transaction id, is not read. A non-numeric id throws NumberFormatException,
        // and too few fields throw ArrayIndexOutOfBoundsException.
        KeyzeeDamage damage = new KeyzeeDamage();
        damage.setUuid(newDamage[0]);
        damage.setAreaId(Long.valueOf(newDamage[2]));
        damage.setZoneId(Long.valueOf(newDamage[3]));
        damage.setPartId(Long.valueOf(newDamage[4]));
        damage.setSeverityId(Long.valueOf(newDamage[5]));
        damage.setVersion(Long.valueOf(newDamage[6]));
        return damage;
    }

    /**
     * create the string value of one damage that will be send to the device file
     *
     * @param newDamage the damage to format
     * @return the formatted damage.
     */
    public static String formatDamage(SdkDamage newDamage) throws ModuleException {
        // Same field order as the private overload, but this one keeps the damage's own UUID and
        // transaction UUID.
        return newDamage.getUuid() + FILE_SEPARATOR + newDamage.getTransactionUuid() + FILE_SEPARATOR
                + newDamage.getAreaId() + FILE_SEPARATOR + newDamage.getZoneId() + FILE_SEPARATOR
                + newDamage.getPartId() + FILE_SEPARATOR + newDamage.getSeverityId() + FILE_SEPARATOR
                + newDamage.getVersion() + FILE_SEPARATOR;
    }

    /**
     * create the string value of one damage that will be send to the device file
     *
     * @param transactionId the current transaction
     * @param newDamage     the damage to format, it gets a new uuid
     * @return the formatted damage.
     */
    private String formatDamage(long transactionId, KeyzeeDamage newDamage) {
        // Changes the caller's damage object. The UUID set here is the one later used to name its
        // image, and it is reported back through onChecking.
        String uuid = UUID.randomUUID().toString();
        newDamage.setUuid(uuid);
        return uuid + FILE_SEPARATOR + transactionId + FILE_SEPARATOR
                + newDamage.getAreaId() + FILE_SEPARATOR + newDamage.getZoneId() + FILE_SEPARATOR
                + newDamage.getPartId() + FILE_SEPARATOR + newDamage.getSeverityId() + FILE_SEPARATOR
                + newDamage.getVersion() + FILE_SEPARATOR;
    }

    /**
     * create the string value of the damage batch that will be send to the device file
     *
     * @param transactionId the current transaction
     * @param newDamages     the damage to format
     * @return the damage to format.
     */
    private String createDamage(long transactionId, List<KeyzeeDamage> newDamages) {
        // Lines are joined by CRLF with no trailing one, since createFile adds it. An empty list
        // gives "".
        StringBuilder damages = new StringBuilder();
        for (int i = 0; i < newDamages.size(); i++) {
            KeyzeeDamage newDamage = newDamages.get(i);
            damages.append(formatDamage(transactionId, newDamage));
            if (i != newDamages.size() - 1) {
                damages.append(FILE_SEPARATOR_LINE);
            }
        }
        return damages.toString();
    }

    /**
     * Do a checking off one state
     *
     * @param checkingListener the {@link KeyCheckingListener} that will be call for checking
     * @param newDamages        the damage list
     */
    public void checking(KeyCheckingListener checkingListener, List<KeyzeeDamage> newDamages, boolean allowAutoReconnect) {
        asyncPool.add(new AsyncChecking(checkingListener, newDamages, allowAutoReconnect));
        doPool();
    }



    /**
     * Post Checking operation to save on the dongle. After a checkin or a checkout the energy level and the kilometers are saved in the info file.
     *
     * @param checkInStageListener the {@link KeyStageListener} that will be call for checkin
     * @param energyLevel           the current energy level
     * @param kilometers            the current kilometers
     */
    public void postChecking(KeyStageListener checkInStageListener, int energyLevel, int kilometers) {
        asyncPool.add(new AsyncPostChecking(checkInStageListener, energyLevel, kilometers));
        doPool();
    }

    /**
     * do the checking, save the state and update the key autorisation.
     *
     * @param stateFile          the state file to save
     * @param transactionId      the transaction id
     * @param fromModuleDate     the date form the module
     * @param newDamages         the damage to save.
     * @param checkIn            true is checkin, check out false.
     * @param allowAutoReconnect true to allow the automatic reconnection after a checkin
     */
    public void doChecking(String stateFile, long transactionId, DateTime fromModuleDate, List<KeyzeeDamage> newDamages, boolean checkIn, boolean allowAutoReconnect) {
        key.doChecking(stateFile, transactionId, fromModuleDate, newDamages, checkIn);
        if (checkIn && allowAutoReconnect) {
            // The reconnection command is only queued here. This runs inside the checking task
            // while the flag is still set, so the command is sent only after the checking task has
            // ended.
            asyncPool.add(new AsyncCommand(AUTO_RECO));
        }
    }

    /**
     * Save the info file on the key after a post checking. After a check out the automatic reconnection is cleared.
     *
     * @param infoFile   the info file to save
     * @param transactionId  the transaction id
     * @param checkIn    true is checkin, check out false.
     */
    public void doPostChecking(String infoFile, long transactionId, boolean checkIn) {
        key.doPostChecking(infoFile, transactionId, checkIn);
        if (!checkIn) {
            // Like the reconnection command after a check-in, the clear command is queued and runs
            // after the post-checking task has ended.
            asyncPool.add(new AsyncCommand(CLEAR_AUTO_RECO));
        }
    }

    /**
     * Close the connection to the dongle
     */
    public void close() {
        // Tasks are cancelled before the pool is dropped. Their onCancelled callbacks run later,
        // which is why they check the pool for null. After close, doCommand and doLocation do
        // nothing, while checking, postChecking and the direct module reads throw
        // NullPointerException.
        if (this.logger != null) {
            this.logger.disconnect();
        }
        if (this.asyncPool != null) {
            for (AsyncPool pool : this.asyncPool) {
                pool.cancel(true);
            }
        }
        this.asyncPool = null;
        this.cache = null;
        this.logger = null;
        this.key = null;
    }

    /**
     * @return true if connect to the dongle; false is not connect to the dongle.
     */
    public boolean isConnected() {
        return this.logger == null ? false : this.logger.isConnected();
    }

    /**
     * start the pool if is not already started;
     */
    public void doPool() {
        // Only the head of the list is ever started. The flag stays true from onPreExecute until
        // the task ends, so a task queued while another runs waits, even one queued from inside
        // doInBackground. end() then removes the finished task and calls this again, so tasks run
        // one by one in insertion order.
        if (!flagOperationInProgress && asyncPool != null && !asyncPool.isEmpty()) {
            asyncPool.get(0).execute();
        }
    }

    /**
     * Base of the operations done one after the other on the pool
     */
    protected abstract class AsyncPool extends AsyncTask<Void, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            flagOperationInProgress = true;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute, so end() is not reached. The
         * cancelled task leaves the list and clears the flag but does not call doPool, so the
         * remaining tasks stay queued until the next doPool call.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (asyncPool != null) {
                asyncPool.remove(this);
            }
            flagOperationInProgress = false;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            end();
        }

        /**
         * The task must leave the list before doPool is called. doPool starts index 0, and a
         * finished task still sitting there would be executed a second time, which AsyncTask
         * rejects.
         */
        private void end() {
            if (asyncPool != null) {
                asyncPool.remove(this);
            }
            flagOperationInProgress = false;
            doPool();
        }
    }

    /**
     * Asynchronous check in or check out operation: the new transaction and damages are written in the state file of the module.
     */
    protected class AsyncChecking extends AsyncPool {
        private static final String TAG = "AsyncCheckIn";

        private KeyCheckingListener listener;
        private List<KeyzeeDamage> newDamages;
        private boolean invalidStage;
        private boolean allowAutoReconnect;

        private StateModule state = null;

        public AsyncChecking(KeyCheckingListener listener, List<KeyzeeDamage> newDamages, boolean allowAutoReconnect) {
            super();
            this.listener = listener;
            this.newDamages = newDamages;
            this.allowAutoReconnect = allowAutoReconnect;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "Begin checking operation");
                // 1 Stage and we save the old stage to be use in case of error
                KeyzeeKeyStage oldStage = key.getStage();
                // A null value means the stage allows no checking, and invalidStage is set.
                Boolean checkIn = null;
                // Only READY (check-out) and NEED_CHECKING_IN (check-in) are accepted. Any other
                // stage reports onInvalidStageChange without sending anything to the module.
                switch (oldStage) {
                    case READY:
                        // check out
                        checkIn = false;
                        break;
                    case NEED_CHECKING_IN:
                        checkIn = true;
                        break;
                    default:
                        checkIn = null;
                        invalidStage = true;
                }
                if (checkIn != null) {
                    String stateFile = null;
                    SdkReservationInformation bookingFiles = key.getInformation();
                    SdkTransaction file = null;
                    if (checkIn) {
                        file = bookingFiles.getCheckingIn();
                    } else {
                        file = bookingFiles.getCheckingOut();
                    }
                    //2 Get date
                    DateTime date = readTime();
                    //3 Get location
                    KeyzeeGeoPoint location = readPosition();
                    //4 Get Distance
                    double distance = 0;
                    // The module is asked for the distance only on a check-out.
                    if (!checkIn) {
                        distance = readDistance();
                    }
                    // The module time in milliseconds becomes the transaction id. It is used in
                    // the booking field "<vehicle id>-<id>" and as the transaction id of every new
                    // damage line.
                    long id = date.getMillis();
                    String transaction = formatTransaction(id, date, location, distance, checkIn);
                    Log.d(TAG, "New transaction line: " + transaction);
                    //7 Get Damages
                    String damages = createDamage(id, newDamages);
                    Log.d(TAG, "New Damage line: " + damages);
                    // With no saved state, the file is built from scratch. Otherwise the stored
                    // content must split on "&#&" into at least a transaction part and a damage
                    // part. If it does not, stateFile stays null and the end-marker check below
                    // decides.
                    if (check(file.getFileClean())) {
                        //8-a NEED TO CREATE the file
                        stateFile = createFile(null, transaction, null, damages);
                    } else {
                        //8-b merge the transaction with the existing state file
                        String[] stateSplite = file.getFileClean().split(FILE_SEPARATOR_STATE);
                        if (stateSplite != null && stateSplite.length > FILE_STATE_DAMAGE_PART) {
                            // damage in splited part
                            stateFile = createFile(stateSplite[FILE_STATE_TRANSACTION_PART], transaction, stateSplite[FILE_STATE_DAMAGE_PART], damages);
                        }
                    }
                    // createFile appends "|&|" only as its very last step, so its presence shows
                    // the content was fully built. Without it nothing is written, and state 1352
                    // carries the content.
                    if (contains(stateFile, FILE_END_CARACTERE)) {
                        //9 FILE IS CORRECT SAVE Temporary Existant file
                        if (!checkIn) {
                            // check out. We first try to do moving of the file ( Rename the file).
                            //If action is not possible. We try direcly to remove the file.
                            try {
                                moveFile(STATE_FILE, TEMP_STATE_FILE);
                            } catch (Exception e) {
                                removeFile(STATE_FILE);
                            }
                        }
                        //save the state
                        writeFile(STATE_FILE, stateFile);
                        //DO the calculation od new Motion
                        if (checkIn) {
                            // Motion calculation starts on a check-in and stops on a check-out,
                            // only after the new state file has been written.
                            initCalculation();
                        } else {
                            stopCalculation();
                        }
                        saveDamage(file, newDamages);
                        //11 do checkin
                        doChecking(stateFile, id, date, newDamages, checkIn, allowAutoReconnect);
                        // 12 remove temporary File if exist.
                        removeFile(TEMP_STATE_FILE);
                        //13 Save the keys
                        cache.saveSdkKeys();
                        // Do after checking operation
                        doOperationState(oldStage, key.getStage());
                        Log.d(TAG, "state key saved");
                    } else {
                        state = new StateModule(1352, stateFile);
                    }

                }

            } catch (ModuleException e) {
                state = e.getState();
            } catch (Exception e) {
                state = new StateModule(1350, e.getMessage());
                LogUtils.addException(e);
            }
            return null;
        }

        /**
         * Build the content of the state file: transactions, separator, damages, separator and end characters.
         *
         * @param oldstateFile the transactions already saved, may be null
         * @param newstateFile the new transaction line
         * @param oldDamage    the damages already saved, may be null
         * @param newDamages   the new damage lines
         * @return the state file content
         */
        private String createFile(String oldstateFile, String newstateFile, String oldDamage, String newDamages) {
            // Layout is transactions, "&#&", damages, "&#&", "|&|", with every line ending in
            // CRLF. A first check-in with one damage gives "T\r\n&#&D\r\n&#&|&|"; with no damage
            // it gives "T\r\n&#&&#&|&|". Both separators are always written, even when a part is
            // empty.
            StringBuilder stateTxt = new StringBuilder();
            //01- SAVE OLD transaction.
            if (oldstateFile != null) {
                // The old content loses its end marker so that "|&|" appears only once, at the
                // very end.
                oldstateFile = Utils.replace(oldstateFile, FILE_END_CARACTERE, "");
                if (!check(oldstateFile)) {
                    stateTxt.append(oldstateFile);
                    if (!stateTxt.toString().endsWith(FILE_SEPARATOR_LINE)) {
                        stateTxt.append(FILE_SEPARATOR_LINE);
                    }
                }
            }
            //02- ADD new Transaction
            if (newstateFile != null) {
                stateTxt.append(newstateFile).append(FILE_SEPARATOR_LINE);
            }
            stateTxt.append(FILE_SEPARATOR_STATE);
            //03- SAVE OLD DAMAGE
            if (!check(oldDamage)) {
                oldDamage = Utils.replace(oldDamage, FILE_END_CARACTERE, "");
                if (!oldDamage.endsWith(FILE_SEPARATOR_LINE)) {
                    oldDamage = oldDamage + FILE_SEPARATOR_LINE;
                }
                if (!check(oldDamage)) {
                    stateTxt.append(oldDamage);
                }
            }
            //04-ADD NEW DAMAGE
            if (!check(newDamages)) {
                stateTxt.append(newDamages).append(FILE_SEPARATOR_LINE);
            }
            stateTxt.append(FILE_SEPARATOR_STATE);
            stateTxt.append(FILE_END_CARACTERE);
            return stateTxt.toString();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener = null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The listener gets exactly one outcome, in this order of priority: invalid stage,
            // then error state, then success. With a null listener the work is still done.
            if (listener != null) {
                if (invalidStage) {
                    listener.onInvalidStageChange(key.getKey());
                } else if (state != null) {
                    Log.d(TAG, "Error module " + state);
                    listener.onError(state);
                } else {
                    listener.onChecking(key.getKey(), newDamages);
                }
            }
            listener = null;

        }
    }

    /**
     * Asynchronous command without listener
     */
    protected class AsyncCommand extends AsyncPool {
        private static final String TAG = "AsyncCommand";
        private SdkCommand command;

        public AsyncCommand(SdkCommand command) {
            super();
            this.command = command;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "Begin command operation");
                // Every exception is swallowed, so a failed command leaves no result and the next
                // queued task still starts. Feedback lines are read and checked only when the
                // command asks for feedback, one per getNbrCommand.
                if (command != null && logger.doCommand(command.getCommand()) && command.getWaitForFeedback()) {
                    String feedback = null;
                    int length = command.getNbrCommand();
                    for (int i = 0; i < length; i++) {
                        feedback = logger.readLine();
                        checkResultCommand(feedback);
                    }
                }
                Log.d(TAG, "command operation ok");

            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
        }
    }

    /**
     * Asynchronous key function operation
     */
    protected class AsyncCommandOperation extends AsyncPool {
        private static final String TAG = "AsyncCommandOperation";

        private KeyFunctionListener listener;
        private StateModule stateModule;
        private SdkVirtualKeyCommand function;

        public AsyncCommandOperation(KeyFunctionListener listener, SdkVirtualKeyCommand function) {
            super();
            this.listener = listener;
            this.function = function;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "Begin command operation");
                // A missing function gives state 1351, and a doCommand returning false gives 1350.
                // Each of the getNbrCommand feedback lines must pass checkResultCommand.
                if (function != null) {
                    if (logger.doCommand(function.getCommand())) {
                        String feedback = null;
                        int length = function.getNbrCommand();
                        for (int i = 0; i < length; i++) {
                            feedback = logger.readLine();
                            checkResultCommand(feedback);
                        }
                    } else {
                        stateModule = new StateModule(1350);
                    }
                } else {
                    stateModule = new StateModule(1351);
                }
                Log.d(TAG, "command operation ok");
            } catch (ModuleException e) {
                stateModule = e.getState();
            } catch (Exception e) {
                stateModule = new StateModule(1350, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener = null;
            function = null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Cancellation clears both the listener and the function, so a cancelled operation
            // reports nothing.
            if (listener != null && function != null) {
                if (stateModule == null) {
                    listener.onFunctionDone(function.getKeyFunction());
                } else {
                    listener.onError(function.getKeyFunction(), stateModule);
                }
            }
            listener = null;
            function = null;

        }
    }

    /**
     * Asynchronous post checking operation: the booking id, the transaction id, the energy level and the kilometers are written in the info file of the module.
     */
    protected class AsyncPostChecking extends AsyncPool {
        private static final String TAG = "AsyncPostCheckIn";

        private KeyStageListener listener;
        private int energyLevel;
        private int kilometers;
        private boolean invalidStage;
        private StateModule state = null;

        public AsyncPostChecking(KeyStageListener listener, int energyLevel, int kilometers) {
            super();
            this.listener = listener;
            this.energyLevel = energyLevel;
            this.kilometers = kilometers;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "Begin post checking operation");
                // 1 Stage and we save the old stage to be use in case of error
                KeyzeeKeyStage oldStage = key.getStage();
                Boolean checkIn = null;
                // Only the two post-checking stages are accepted. Any other stage reports
                // onInvalidStageChange without sending anything to the module.
                switch (oldStage) {
                    case NEED_POST_CHECKING_IN:
                        checkIn = true;
                        break;
                    case NEED_POST_CHECKING_OUT:
                        checkIn = false;
                        break;
                    default:
                        invalidStage = true;
                }
                if (checkIn != null) {
                    String stateFile = null;
                    SdkReservationInformation bookingFiles = key.getInformation();
                    SdkTransaction file = null;
                    if (checkIn) {
                        file = bookingFiles.getInfoIn();
                    } else {
                        file = bookingFiles.getInfoOut();
                    }
                    // 2 get the transaction Id of the checking
                    SdkTransaction transactionFile = null;
                    if (checkIn) {
                        transactionFile = bookingFiles.getCheckingIn();
                    } else {
                        transactionFile = bookingFiles.getCheckingOut();
                    }
                    // The info line points to the transaction stored by the matching checking,
                    // read from its checking-in or checking-out record.
                    long transactionId = transactionFile.getTransactionId();
                    String transaction = createInfo(key.getInformation().getReservationId(), checkIn, transactionId, energyLevel, kilometers);
                    Log.d(TAG, "New info " + transaction);
                    stateFile = createFile(file.getFileClean(), transaction);
                    if (stateFile != null && stateFile.contains(FILE_END_CARACTERE)) {
                        //FILE IS CORRECT SAVE Temporary Existant file
                        if (!checkIn) {
                            // check out. We first try to do moving of the file ( Rename the file).
                            //If action is not possible. We try directly to remove the file.
                            try {
                                moveFile(INFO_FILE, TEMP_INFO_FILE);
                            } catch (Exception e) {
                                removeFile(INFO_FILE);
                            }
                        }
                        //save the state
                        writeFile(INFO_FILE, stateFile);
                        // Here the temp copy is removed right after the write, before the key is
                        // updated, while the state flow removes it only after doChecking.
                        removeFile(TEMP_INFO_FILE);
                        //7 do checkin
                        doPostChecking(stateFile, transactionId, checkIn);

                        //8 Save the keys
                        cache.saveSdkKeys();
                    } else {
                        state = new StateModule(1352, stateFile);
                    }

                } else {
                    invalidStage = true;
                }

            } catch (ModuleException e) {
                state = e.getState();
            } catch (Exception e) {
                state = new StateModule(1350, e.getMessage());
                LogUtils.addException(e);
            }
            return null;
        }

        /**
         * Build the content of the info file: the old info lines, the new info line and the end characters.
         *
         * @param oldstateFile the info already saved, may be null
         * @param newstateFile the new info line
         * @return the info file content
         */
        private String createFile(String oldstateFile, String newstateFile) {
            // The result is the old content without its "|&|", a CRLF if it lacks one, the new
            // line and then the end marker, with no CRLF after the new line. Old "L1|&|" and new
            // "L2" give "L1\r\nL2|&|"; with no old content the result is "L2|&|".
            StringBuilder stateTxt = new StringBuilder();
            //01- SAVE OLD transaction size
            if (oldstateFile != null) {
                stateTxt.append(Utils.replace(oldstateFile, FILE_END_CARACTERE, ""));
                if (!stateTxt.toString().endsWith(FILE_SEPARATOR_LINE)) {
                    stateTxt.append(FILE_SEPARATOR_LINE);
                }
            }
            //02- ADD new Transaction Info
            if (newstateFile != null) {
                stateTxt.append(newstateFile);
            }
            //03_ add end caracters
            stateTxt.append(FILE_END_CARACTERE);
            return stateTxt.toString();
        }

        /**
         * Every field is followed by ";", the last one included. Booking 12, transaction 345,
         * energy 80 and 1000 km give "12;true;345;80;1000;".
         */
        private String createInfo(long bookingId, boolean checkIn, long transactionId, int energyLevel, int kilometers) {
            /**Booking ID;
                IsCheckIn -> true, false
                ID Transaction;
                End Fuel level;
                End KM
             */
            StringBuilder transaction = new StringBuilder();
            transaction.append(bookingId).append(FILE_SEPARATOR);                  //Booking ID
            transaction.append(checkIn).append(FILE_SEPARATOR);                    //IsCheckIn -> true, false
            transaction.append(transactionId).append(FILE_SEPARATOR);              //ID Transaction;
            transaction.append(energyLevel).append(FILE_SEPARATOR);                //End Fuel level;
            transaction.append(kilometers).append(FILE_SEPARATOR);                 //End KM
            return transaction.toString();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener = null;

        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (listener != null) {
                if (invalidStage) {
                    listener.onInvalidStageChange(key.getKey());
                } else if (state != null) {
                    Log.d(TAG, "Error module " + state);
                    listener.onError(state);
                } else {
                    listener.onStageChange(key.getKey());
                }
            }
            listener = null;

        }
    }

    /**
     * Asynchronous location event operation
     */
    protected class AsyncLocationOperation extends AsyncPool {
        private static final String TAG = "AsyncLocationOperation";

        private KeyLocationListener listener;
        private StateModule stateModule;
        private KeyzeeGeoPoint geoPoint;

        public AsyncLocationOperation(KeyLocationListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d(TAG, "Begin location operation");
                //1 Get location
                geoPoint = readPosition();
                Log.d(TAG, "Location operation ok");
            } catch (ModuleException e) {
                stateModule = e.getState();
            } catch (Exception e) {
                stateModule = new StateModule(1350, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            listener = null;
            geoPoint = null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (listener != null) {
                if (stateModule == null) {
                    listener.onLocationDone(geoPoint);
                } else {
                    listener.onError(stateModule);
                }
            }
            listener = null;
            geoPoint = null;
        }
    }

    /**
     * Do one authentication with the module
     *
     * @throws ModuleException if you are not able to authenticate on the module
     */
    public void authenticate() throws ModuleException {
        // The two steps run in a fixed order. Xz sends the expiry, the start and end timestamps
        // and the nonce. The Xa digest is sent only if checkResultXz accepts the first answer.
        // Either check throws ModuleException and stops the process.
        Log.d(TAG, "Authenticate process");
        logger.clean();
        SdkKeySecurity securities = key.getVirtualKey().getSecurities();
        String command = "Xz{EXPIRY}:{START_TIMESTAMP}{END_TIMESTAMP}{NONCE}\r\n";
        command = Utils.replace(command, "{EXPIRY}", logger.getStringFormatCommand("999"));
        command = Utils.replace(command, "{START_TIMESTAMP}", securities.getStart());
        command = Utils.replace(command, "{END_TIMESTAMP}", securities.getEnd());
        command = Utils.replace(command, "{NONCE}", securities.getNonce());
        String resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "First authenticate step result: " + resultCommand);
        checkResultXz(resultCommand);
        command = "Xa{DIGEST}\r\n";
        command = Utils.replace(command, "{DIGEST}", securities.getDigest());
        resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "Second authenticate step result: " + resultCommand);
        checkResultXa(resultCommand);
    }

    /**
     * Do the service operation. When the stage changes the ending command of the old stage and the begin command of the new one are sent.
     *
     * @param oldStage_ the stage that ends
     * @param newStage_ the stage that starts
     */
    public void doOperationState(KeyzeeKeyStage oldStage_, KeyzeeKeyStage newStage_) {
        // Commands are sent only on a real change. The ending command of the old stage is queued
        // before the begin command of the new stage, and both run in that order after the current
        // task.
        if (oldStage_ != newStage_) {
            doOperationState(oldStage_, false);
            doOperationState(newStage_, true);
        }
    }

    /**
     * @param stage      the stage that end or the stage that start
     * @param stageStart if true we send the start code, if false we send the ending code
     */
    public void doOperationState(KeyzeeKeyStage stage, boolean stageStart) {
        // send the virtual key command of the stage
        if (stage == KeyzeeKeyStage.NONE || doOperationFromServer) {
            SdkVirtualKeyCommandState commandState = key.getVirtualKey().getCommand(stage);
            if (commandState != null) {
                SdkVirtualKeyCommand command = null;
                if (stageStart) {
                    command = commandState.getBegin();
                } else {
                    command = commandState.getEnding();
                }
                if (command != null) {
                    doCommand(null, command);
                }
            }
        }
    }

    /**
     * Get information about dongle position
     *
     * @return the dongle geo position;
     * @throws ModuleException if you are not able to get the position
     */
    public KeyzeeGeoPoint readPosition() throws ModuleException {
        Log.d(TAG, "Reading position.");
        String command = "G\r\n";

        String resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "Position result: " + resultCommand);
        return checkResultG(resultCommand);
    }

    /**
     * Get the distance from the last position calculation
     *
     * @return the distance from last calculation
     * @throws ModuleException if you are not able to get the distance
     */
    public Double readDistance() throws ModuleException {
        Log.d(TAG, "Reading distance.");
        //1 Get distance
        String command = "GD\r\n";
        String resultCommand = logger.doCommandAndRead(command);
        logger.clean();
        double result = checkResultGd(resultCommand);
        Log.d(TAG, "Distance result: " + result);
        return result;
    }

    /**
     * Get the date on the module. every operation need a date that is created in UTC0 so not the phone date.
     *
     * @return the date from module information
     * @throws ModuleException if you are not able to get the date
     */
    public DateTime readTime() throws ModuleException {
        String dateFromModuleText = null;
        try {
            String command = "D\r\n";
            dateFromModuleText = logger.doCommandAndRead(command);
            Log.d(TAG, "Time result : " + dateFromModuleText);
            return checkResultD(dateFromModuleText);
        } catch (Exception e) {
            Log.d(TAG, "Date from module incorrect " + dateFromModuleText);
            throw new ModuleException(new StateModule(3300, dateFromModuleText));
        }

    }

    /**
     * This method will add one key function command to the pool.
     *
     * @param functionListener each command feedback will be return. may be null.
     * @param functionCommands the functionCommands to execute;
     */
    public void doCommand(KeyFunctionListener functionListener, SdkVirtualKeyCommand functionCommands) {
        // After close the pool is null, so the command is dropped without notifying the listener.
        if (asyncPool != null) {
            asyncPool.add(new AsyncCommandOperation(functionListener, functionCommands));
            doPool();
        }
    }

    /**
     * This operation will be use to read the location of the dongle.
     *
     * @param locationListener the listener that receives the location
     */
    public void doLocation(KeyLocationListener locationListener) {
        // After close the pool is null, so the request is dropped without notifying the listener.
        if (asyncPool != null) {
            asyncPool.add(new AsyncLocationOperation(locationListener));
            doPool();
        }
    }

    /**
     * Read one file from the module
     *
     * @param fileName the file name
     * @throws ModuleException When reading file is not possible
     */
    public String readFile(String fileName) throws ModuleException {
        Log.d(TAG, "Reading: " + fileName);
        String command = "OJ{FILE_NAME}\r\n";
        command = Utils.replace(command, "{FILE_NAME}", fileName);
        String resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "Reading first step result: " + resultCommand);
        int size = checkResultOj(resultCommand);
        // A size of 0 or less is an error (4251), so callers never receive an empty result. A read
        // failure after the size answer gives 4300.
        if (size > 0) {
            try {
                String result = logger.readString(size);
                Log.d(TAG, fileName + " result : " + resultCommand);
                return result;
            } catch (IOException e) {
                Log.d(TAG, fileName + " reading operation exception: " + e);
                throw new ModuleException(new StateModule(4300, resultCommand));
            }
        } else {
            Log.d(TAG, fileName + " empty result: " + resultCommand);
            throw new ModuleException(new StateModule(4251, resultCommand));
        }
    }

    /**
     * Write one file on the Dongle, sent in chunks of 64 characters.
     *
     * @param fileName    the module filename
     * @param stateString the state String;
     * @throws Exception if you are not able to write file
     */
    public void writeFile(String fileName, String stateString) throws Exception {
        Log.d(TAG, "Write: " + fileName + " content " + stateString);
        // Content that check() rejects is refused with state 4300 before any command reaches the
        // module. This is the same test used to detect a state file that must be created from
        // scratch.
        if (check(stateString)) {
            throw new ModuleException(new StateModule(4300, stateString));
        }
        logger.clean();
        byte[] stateByte = stateString.getBytes();
        // The announced size is the number of encoded bytes, not the string length. The slices are
        // cut from the same byte array, one char per byte, so the announced size and the number of
        // characters sent always match.
        int count = stateByte.length;
        String command = "OB{FILE_SIZE_ON_6_DIGITS}{FILE_NAME}\r\n";
        command = Utils.replace(command, "{FILE_SIZE_ON_6_DIGITS}", logger.getStringFormatCommand(String.valueOf(count)));
        command = Utils.replace(command, "{FILE_NAME}", fileName);
        logger.doCommand(command);
        // The module must answer a single '#' character before any content is sent. Any other
        // answer throws state 4300 and no content slice is sent.
        String resultCommand = String.valueOf((char) logger.readOne());
        if (contains(resultCommand, "#")) {
            int chunkSize = 64;
            // The content goes out in slices of 64 bytes, one doCommand per slice. A 300-byte file
            // is sent as four 64-byte slices and a final 44-byte slice, at offsets 0, 64, 128, 192
            // and 256.
            for (int i = 0; i < count; i = i + chunkSize) {
                command = "";
                int j = i;
                int limit = i + chunkSize;
                for (; j < limit && j < count; j++) {
                    byte b = stateByte[j];
                    char c = (char) b;
                    command = command + c;
                }
                logger.doCommand(command);
                // Files of 250 bytes or more pause 25 ms after every slice, the last one included,
                // so a 300-byte file adds 5 × 25 = 125 ms. Smaller files are sent without any
                // pause.
                if (count >= MAX_SIZE_FILE_TO_WRITE_WITHOUT_SLEEP) {
                    Thread.sleep(25);
                }
            }
        } else {
            throw new ModuleException(new StateModule(4300, stateString));
        }
        // This line is the module's answer for the whole write. It is read and checked only after
        // every slice has been sent.
        resultCommand = logger.readLine();
        Log.d(TAG, "Write: " + fileName + " result: " + resultCommand);
        checkResultOb(resultCommand);
    }

    /**
     * Remove one file on the module. If the file is not here. there an error
     *
     * @param file the file to remove
     * @throws ModuleException if you are not able to remove file
     */
    public void removeFile(String file) throws ModuleException {
        Log.d(TAG, "Remove file: " + file);
        String command = "OR{FILE_NAME}\r\n";
        command = Utils.replace(command, "{FILE_NAME}", file);
        String resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "Remove file result: " + resultCommand);
        checkResultOr(resultCommand);
    }

    /**
     * Move (rename) one file on the module.
     *
     * @param file    the file to move
     * @param newFile the new file name
     * @throws ModuleException if you are not able to move file
     */
    public void moveFile(String file, String newFile) throws ModuleException {
        Log.d(TAG, "Move file: " + file + " to: " + newFile);
        String command = "OV{FILE_NAME} {NEW_FILE_NAME}\r\n";
        command = Utils.replace(command, "{FILE_NAME}", file);
        command = Utils.replace(command, "{NEW_FILE_NAME}", newFile);
        String resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "Move file result: " + resultCommand);
        checkResultOv(resultCommand);
    }

    /**
     * Start the motion calculation on the module.
     *
     * @throws ModuleException if the module result is not correct
     */
    public void initCalculation() throws ModuleException {
        Log.d(TAG, "Init calculation.");
        String command = "CO,CI\r\n";
        String resultCommand = logger.doCommandAndRead(command, 2);
        Log.d(TAG, "Calculation result: " + resultCommand);
        checkResultCo(resultCommand);
    }

    /**
     * This command will stop the motion calculation on the module.
     *
     * @throws ModuleException if the module result is not correct
     */
    public void stopCalculation() throws ModuleException {
        Log.d(TAG, "Stop calculation.");
        String command = "CO\r\n";
        String resultCommand = logger.doCommandAndRead(command);
        Log.d(TAG, "Stop calculation result: " + resultCommand);
        checkResultCo(resultCommand);
    }

    /**
     * Polls every 50 ms, always sleeping at least once, and returns silently after 15 s (300
     * polls) even if tasks remain. Tasks leave the pool only in main-thread callbacks, so calling
     * this on the main thread always waits the full 15 s.
     */
    public void waithAllOperationEnding() {
        try {
            int timeallReadyWaith = 0;
            do {
                timeallReadyWaith += 50;
                if (timeallReadyWaith > WAIT_ALL_OPERATION_ENDING_MAX_TIME) {
                    throw new RuntimeException("Time pass for waithing operation.");
                }
                Thread.sleep(50);
            } while (this.asyncPool != null && !asyncPool.isEmpty());
        } catch (Exception e) {
            return;
        }
    }

    protected void saveDamage(SdkTransaction file, List<KeyzeeDamage> newDamages) {
        for (KeyzeeDamage damage : newDamages) {
            // Only damages with an image are saved. The path, named after the UUID set during
            // formatting, is added to the checking's upload list.
            if (damage.getImage() != null) {
                String imagePathName = cache.writeBitmap(damage.getUuid(), damage.getImage());
                Log.d(TAG, "Damage " + damage.getUuid() + " save on path: " + imagePathName);
                file.getImageToUpload().add(imagePathName);
            }
        }
    }

    protected boolean contains(String result, String command) {
        return Utils.contains(result, command);
    }

    protected boolean contains(String result, int command) {
        return Utils.contains(result, String.valueOf(command));
    }

    protected boolean check(String result) {
        return Utils.check(result);
    }


    protected void setDoOperationFromServer(boolean doOperationFromServer) {
        this.doOperationFromServer = doOperationFromServer;
    }
}
